public final class Blitter
{

  public int id;

  public int depth;

  public int colorKey;

  public int kind;

  public int posY;

  public Blitter parentNode;

  public Blitter parent;

  public int zOrder;

  public Blitter next;

  public Blitter firstChild;

  public boolean active;

  public int frame;

  public int timer;

  public int flags;

  public int speed;

  public int angle;

  public int width;

  public int height;

  public int posX;

  public int radius;

  // Places the target at a fixed distance from the origin, on the side facing away from the other node.
  public static void placeAwayFrom(Blitter origin, Blitter other, Blitter target, Entity entity)
  {
    int originX = origin.posX;
    int originY = origin.posY;
    // The offset is negated so that it points from the other node toward the origin; the target
    // ends up on the far side of the origin from the other node.
    int dx = -(other.posX - originX);
    int dy = -(other.posY - originY);
    int distSq = (int)((long) dx*dx >> 16) + (int)((long) dy*dy >> 16);
    // A zero distance leaves no direction to scale, and it would divide by zero below, so the
    // target is placed exactly on the origin.
    if(distSq == 0)
    {
      GameScreen.setBounds(originX, 2327, originY, target);
      return;
    }
    // Each square was shifted down separately in long arithmetic, so large coordinates do not
    // overflow 32 bits before the sum.
    int scale = GameScreen.integerSqrt(16, (int) (((long) 330 << 16)/distSq));
    GameScreen.setBounds(originX + (int)((long) scale*dx >> 16), 2327, originY + (int)((long) scale*dy >> 16), target);
  }

  public static void routeByKind(Entity entity)
  {
    Entity target;

    switch(entity.mode)
    {
      case 20:
        Quaternion.updateChild(2, (Entity) ((Entity) getCurrent().refs[9]).refs[0]);
        if(Quaternion.isKind78((Entity) ((Entity) entity.refs[2]).refs[3])) setDepthRecursive(2, entity);
        else if(GameScreen.isValid((Entity) ((Entity) entity.refs[2]).refs[3])) setDepthRecursive(3, entity);
        else setDepthRecursive(5, entity);
        return;
      case 32:
        applyRange(6, entity);
        applyRange(7, entity);
        applyRange(8, entity);
        Quaternion.updateChild(1, (Entity) ((Entity) getCurrent().refs[9]).refs[0]);
        setDepthRecursive(1, entity);
        return;
      case 243:
      {
        Entity rows = (Entity) ((Entity) getCurrent().refs[9]).refs[9];
        Entity owner = (Entity) entity.refs[2];
        if(owner.flag != 0)
        {
          setDepthRecursive(16, entity);
          Entity commands = (Entity) ((Entity) getCurrent().refs[9]).refs[6];
          // Value 0, or value 3 while a row is active, goes to handleKey(-48). Value 3 with no
          // active row picks -25 or -47 by flag 4096. Any other nonzero value picks -47.
          if(Quaternion.getValue(owner) != 0 && (Quaternion.getValue(owner) != 3 || findActiveRow(rows) == -1))
          {
            if(Quaternion.getValue(owner) == 3 && ActorMotion.hasFlag(4096, (Entity) owner.refs[7])) ActorMotion.executeCommand(-25, commands);
            else ActorMotion.executeCommand(-47, commands);
          }
          else ActorMotion.handleKey(-48, commands);
          return;
        }
        setDepthRecursive(1, entity);
        return;
      }
      case 72:
        target = (Entity)((Entity) entity.refs[2]).refs[3];
        if(entity.dirty != 0) setDepthRecursive(4, entity);
        else if(Quaternion.isKind78(target)) setDepthRecursive(2, entity);
        else if(GameScreen.isValid(target)) setDepthRecursive(3, entity);
        else setDepthRecursive(5, entity);
        break;
      case 141:
        setDepthRecursive(12, entity);
        break;
      case 158:
        setDepthRecursive(16, entity);
        break;
      case 163:
        setDepthRecursive(10, entity);
        break;
      case 164:
        target = (Entity)((Entity) entity.refs[0]).refs[13];
        if(target.slot != 0)
          thesimspool.changeState((byte) 1, null, null, target);
        break;
      case 268:
        entity.dirty = 1;
        break;
    }
  }

  public static boolean handleEvent(Entity source, int event, int key, Entity list)
  {
    if(event == -114)
    {
      updateScrollbar(list);
      return true;
    }
    if(event == -128)
    {
      if(list.refs[5] != null)
      {
        boolean enabled = key != 0;
        GameScreen.setLoopFlags(enabled, false, (Entity) list.refs[5]);
        GameScreen.setLoopFlags(enabled, false, (Entity) list.refs[6]);
      }
      return false;
    }
    if(event == -125)
    {
      boolean hitFirst = list.refs[5] != null && isInChain(source, (Entity) list.refs[5]);
      boolean hitSecond = list.refs[6] != null && isInChain(source, (Entity) list.refs[6]);
      if((key == 0 || 2 == key) && (hitFirst || hitSecond)) thesimspool.handleEvent(list, -111, 1, list);
    }
    else if(event == -121 || event == -120 || event == -119)
    {
      int step = 0;
      // A nonzero weights[1] means a vertical list, which steps on keys 1 and 2. Otherwise keys 3
      // and 4 step.
      if(list.weights[1] != 0)
      {
        if(key == 1) step = -1;
        else if(key == 2) step = 1;
      }
      else if(key == 3) step = -1;
      else if(key == 4) step = 1;

      if(step != 0)
      {
        // On an empty list a step key is still consumed, but nothing moves.
        if(list.values[1] <= 0) return true;
        if(list.refs[5] != null)
        {
          Entity arrow;
          // Step 1 uses refs[5], which layoutChildren sets to the forward arrow; step -1 uses
          // refs[6], the back arrow.
          if(step == 1)
            arrow = (Entity) list.refs[5];
          else arrow = (Entity) list.refs[6];
          // The arrow is enabled for -120 and -119 and disabled for -121. Only -119 actually moves
          // the selection.
          ActorMotion.setEnabledFlag(-121 != event, arrow);
        }
        else if(-121 == event)
          thesimspool.handleEvent(list, -111, 1, list);

        if(event == -119)
        {
          if(list.mode != 224) stepSelection(step, true, list);
          else stepSelection(step, true, list);
        }
        return true;
      }

      if(list.mode == 224)
      {
        for(int index = 0; index < list.values[1]; index++)
        {
          Entity item = ((Entity[]) list.refs[4])[index];
          // An item is skipped when it is disabled and the list skips disabled items, or when its
          // weights[5] byte does not match the key.
          if(item.weights[1] == 0 && list.weights[4] != 0 || key != (byte) item.weights[5]) continue;
          GameScreen.selectIndex(index, true, true, true, list);
          ActorMotion.setEnabledFlag(event != -121, item);
          return true;
        }
      }
    }
    return false;
  }

  private static void stepSelection(int direction, boolean animate, Entity list)
  {
    if(list.mode != 224)
    {
      int found = -1;
      short[] offset = new short[2];
      Entity[] items = (Entity[]) list.refs[4];
      // Forward picks the first visible item with a positive clip offset; backward picks the last
      // visible item with a negative one.
      if(direction == 1)
      {
        for(int index = 0; index < list.values[1]; index++)
        {
          computeClipOffset(offset, items[index], true, (Entity) list.refs[7]);
          if(offset[1] > 0 && thesimspool.isVisible2(items[index]))
          {
            found = index;
            break;
          }
        }
      }
      else
      {
        for(int index = list.values[1] - 1; index >= 0; index--)
        {
          computeClipOffset(offset, items[index], false, (Entity) list.refs[7]);
          if(offset[1] < 0 && thesimspool.isVisible2(items[index]))
          {
            found = index;
            break;
          }
        }
      }

      if(found >= 0)
      {
        Entity item = items[found];
        if(item instanceof Entity && Quaternion.isAncestor(item.mode, (short) 202))
        {
          Entity content = (Entity) items[found].refs[2];
          Entity view = (Entity) list.refs[7];
          int size = Quaternion.readFirstByte(content);
          translateBy((short) 0, (short) (direction * (thesimspool.getByteValue(content) + size)), view);
        }
        else
        {
          Entity view = (Entity) list.refs[7];
          thesimspool.applyTransformStep(items[found], direction == 1, view);
        }

        thesimspool.updateBounds(list);
        thesimspool.handleEvent(list, -111, 0, list);
      }
      return;
    }

    // values[2] is the current index and values[1] the item count. With wrap off, the index stops
    // at the ends instead of cycling.
    int start = list.values[2];
    int index = start;
    int count = list.values[1];
    short wrap = list.weights[3];
    short skipDisabled = list.weights[4];

    do
    {
      index = index + direction;
      int unclamped = index;
      if(index < 0)
      {
        index = count - 1;
      }
      if(index >= count)
      {
        index = 0;
      }

      if(wrap != 0)
      {
        // A full cycle with nothing selectable ends back on the start index.
        if(index == start) break;
      }
      else if(index != unclamped)
      {
        // At an edge the index falls back to the last in-range step. Example: count 5, start 4,
        // direction 1 gives 5, then 0, then back to 4. If that item is disabled, the current index
        // is kept.
        index = unclamped - direction;
        if(skipDisabled != 0 && ((Entity[]) list.refs[4])[index].weights[1] == 0)
          index = list.values[2];
        break;
      }
    }
    while(skipDisabled != 0 && ((Entity[]) list.refs[4])[index].weights[1] == 0);

    if(animate)
    {
      // With animate, values[3] is committed to values[2] before selectIndex runs. Without it, the
      // new index is written directly.
      if(list.values[3] != list.values[2])
        list.values[2] = list.values[3];
      GameScreen.selectIndex(index, true, true, false, list);
      return;
    }
    list.values[2] = index;
  }

  // Fixed-point sine approximation; 205887 is pi in 16.16 format, rescaled to the given shift.
  public static int sinFixed(int shift, int value)
  {
    int pi;
    // The three constants are rescaled the same way. For example, shift 12 gives pi = 205887 >> 4
    // = 12867. Up to shift 28, twoPi still fits in an int.
    if(shift == 16) pi = 205887;
    else if(shift < 16) pi = 205887 >> (16-shift);
    else pi = 205887 <<(shift-16);

    int twoPi = pi << 1;
    // This reduces the value into [0, twoPi]. A value equal to twoPi is kept as is.
    while (value > twoPi)
    {
      value = value-twoPi;
    }

    while (value<0)
    {
      value = value+twoPi;
    }

    int square = (int)((long) value*value >> shift);

    int coefficient;
    if(shift == 16) coefficient = 13323;
    else if(shift < 16) coefficient = 13323 >> (16-shift);
    else coefficient = 13323 <<(shift-16);

    int term = (int)((long) coefficient*square >> shift);
    int offset;
    if(shift == 16) offset = 20810;
    else if(shift < 16) offset = 20810 >> (16-shift);
    else offset = 20810 <<(shift-16);

    // Result = x * (1 + x^2 * (coefficient * x^2 + offset)), with every product computed in long
    // and shifted back to the given format.
    return (int) ((long) ((int)((long) (term+offset)*square >> shift) + (1<<shift))*value >> shift);
  }

  public static int angleBetween(Entity first, Entity second)
  {
    int result;

    int dot = dotProductShift(second, 16, first);
    // Clamped dot products return 0 or pi directly, so decodeInt only sees values strictly inside
    // (-1, 1) in 16.16.
    if(dot >= 65536) result = 0;
    else if(dot <= -65536) result = 205887;
    else
    {
      result = ActorMotion.decodeInt(dot);
      // When the cross term of the x and z components is negative, the angle is mirrored to 2pi -
      // result, so the result covers the whole turn.
      if((int) ((long) first.values[2]*second.values[0] >> 16) - (int) ((long) first.values[0]*second.values[2] >> 16) < 0)
      {
        result = (205887 << 1) - result;
      }
    }
    return result;
  }

  public static void flagNearTarget(Entity source, Entity target)
  {
    if(target.mode != 236)
    {
      if(target.refs[0] != null && source.layer != 0 && (((Blitter) target.refs[0]).flags & 0xf40) != 0)
      {
        Blitter anchor = ((Blitter) target.refs[0]).parentNode;
        int anchorX = anchor.posX;
        int dy = anchor.posY - target.values[4];
        int dx = anchorX - target.values[3];
        // values[0] is compared against a squared distance. Bit 0x2000 is set once the anchor is
        // at or beyond it, and it is never cleared here.
        if((int) ((long) dy*dy >> 16) + (int) ((long) dx*dx >> 16) >= target.values[0]) target.values[5] = target.values[5] | 0x2000;
      }
      return;
    }

    ((Entity[]) target.refs[0])[2].dirty = (short) (ActorMotion.hasFlag(8192, source) ? 1 : 0);
  }

  public static Entity crossProduct(Entity left, int shift, Entity right)
  {
    Entity result = obtainPooled();
    // Component by component this is right x left, so swapping the arguments negates the result.
    result.values[0] = (int) ((long) right.values[1]*left.values[2] >> shift)-(int) ((long) right.values[2]*left.values[1] >> shift);
    result.values[1] = (int) ((long) right.values[2]*left.values[0] >> shift)-(int) ((long) right.values[0]*left.values[2] >> shift);
    result.values[2] = (int) ((long) right.values[0]*left.values[1] >> shift)-(int) ((long) right.values[1]*left.values[0] >> shift);
    return result;
  }

  public static void accelerate(int delta, Entity entity)
  {
    entity.values[5] = entity.values[5]+ delta;
    int along = entity.values[5];
    int across = entity.values[4];
    // This keeps (values[4], values[5]) within unit length. values[5] is capped at +-sqrt(1 -
    // values[4]^2), with the sign of delta. Example: values[4] = 39321 (0.6) caps it at about
    // 52428 (0.8).
    if((int) ((long) along*along >> 16) + (int) ((long) across*across >> 16) > 65536)
    {
      int limit = 65536-(int) ((long) entity.values[4]*entity.values[4] >> 16);
      limit = GameScreen.integerSqrt(16, limit);
      if(delta > 0) entity.values[5] = limit;
      else entity.values[5] = -limit;
    }

    entity.dirty = 1;
  }

  public static void syncBounds(Quaternion src, Entity entity)
  {
    Quaternion stored;
    boolean same;

    switch(entity.mode)
    {
      case 30:
        syncBounds(src, (Entity) entity.refs[3]);
        return;
      case 206:
        stored = (Quaternion) entity.refs[2];
        stored.w = src.w;
        stored.x = src.x;
        stored.y = src.y;
        stored.z = src.z;
        stored = (Quaternion) entity.refs[2];
        Quaternion zero = Quaternion.newZeroTransform();
        // layer becomes 1 only when the copied transform equals the zero transform.
        same = stored.w == zero.w && stored.x == zero.x && stored.y == zero.y && stored.z == zero.z;

        entity.layer = (short) (same ? 1 : 0);
        entity.level = 1;
        break;
      default:
        stored = (Quaternion) entity.refs[1];
        same = src.w == stored.w && src.x == stored.x && src.y == stored.y && src.z == stored.z;
        // Bit 1 of values[1] is set only when the stored transform really changed.
        if(!same)
        {
          stored = (Quaternion) entity.refs[1];
          stored.w = src.w;
          stored.x = src.x;
          stored.y = src.y;
          stored.z = src.z;
          entity.values[1] = entity.values[1] | 1;
        }
        break;
    }
  }

  public static boolean sameShape(Entity first, Entity second)
  {
    // The kind comes from second alone, so both entities are expected to be of the same kind.
    switch(second.mode) {
      case 55:
        return second.values[0] == first.values[0] && second.values[1] == first.values[1];
      case 132:
        return second.values[0] == first.values[0] && second.values[1] == first.values[1] && second.values[2] == first.values[2];
      case 210:
        return sameShape((Entity) first.refs[1], (Entity) second.refs[1]) && sameShape((Entity) first.refs[0], (Entity) second.refs[0]);
      default:
        for (int index = 0; index < 3; ++index) {
          if (((int[]) second.refs[0])[index] != ((int[]) first.refs[0])[index]) {
            return false;
          }
        }
        return true;
    }
  }

  public static int lerpFactor(int value, int base, int range, Entity table)
  {
    // range must be nonzero. Ratios of 4.0 (262144) or more in either direction clamp to 0 or
    // 65536.
    int ratio = (int) (((long)(value-base) << 16)/range);
    boolean negative = ratio < 0;

    if(negative) ratio = -ratio;
    if(ratio >= 262144)
    {
      if(negative) return 0;
      return 65536;
    }

    // tens*10+units equals ratio*100>>16, the ratio in hundredths, so the curve needs 400 entries.
    // Example: a ratio of 0.5 (32768) reads curve[50].
    int tens = (ratio*100 >> 16)/10;
    int units = (ratio*100 >> 16)%10;
    int[] curve = (int[]) ((Entity) table.refs[1]).refs[0];
    int result = curve[tens*10+units];
    if(negative)
      result = 65536- result;
    return result;
  }

  public static void loadFrame(Entity source, Entity target)
  {
    Entity registry = (Entity) ((Entity) getCurrent().refs[9]).refs[0];
    int frameIndex;
    if(((Entity) target.refs[0]).values[0] == 0)
      frameIndex = ((int[]) source.refs[1])[GameScreen.randomShort((short) 0, (short) (source.dirty - 1))];
    else
      frameIndex = ((int[]) source.refs[2])[GameScreen.randomShort((short) 0, (short) (source.flag - 1))];

    target.values[0] = frameIndex;
    Entity node = thesimspool.rebuildNode((Entity) ((Entity) target.refs[0]).refs[14], ((Entity[]) target.refs[1])[target.values[0]]);
    target.refs[6] = node;
    int value = ((Entity[]) target.refs[1])[target.values[0]].values[0];
    ((Entity[]) registry.refs[2])[14] = (Entity) target.refs[6];
    ((int[]) registry.refs[3])[14] = value;
  }

  public static boolean shouldDisplay(Entity item)
  {
    if(item.values[4] == 18) return false;

    if(Quaternion.getValue(Quaternion.getParent((Entity) ((Entity) getCurrent().refs[9]).refs[8])) == 2) return true;

    int state = thesimspool.getDepth((Entity) item.refs[2]);
    if(state != 0 && state != 1)
    {
      if(state == 2)
      {
        // Bit 0x40 records a mismatch in state 2. Bits 8 and 4 below record the other reasons an
        // item is hidden.
        boolean matches = item.values[4] == item.values[8];
        if(!matches)
          item.values[5] = item.values[5] | 0x40;
        return matches;
      }
      return true;
    }

    int group = ((Entity) Quaternion.getParent((Entity) ((Entity) getCurrent().refs[9]).refs[8]).refs[3]).values[0];
    boolean visible = true;
    if(item.level != 0)
    {
      visible = item.values[4] == 8;
    }
    else if(group == -1)
    {
      if(item.values[4] == 8)
      {
        item.values[5] = item.values[5] | 8;
        visible = false;
      }
    }
    else if(group != thesimspool.groupOf(item.values[4]))
    {
      item.values[5] = item.values[5] | 4;
      visible = false;
    }
    return visible;
  }

  private static Entity makeSpawned(int type, Entity context) {
    Entity result = null;
    Entity config = (Entity) ((Entity) getCurrent().refs[9]).refs[15];
    if (type == -16) {
      Entity created = new Entity(133);
      result = created;
      Quaternion.setAllFields(20, 1835064, 20, 21, 0, 7, -97, 6, created);
    } else if (type != -20 && type != -21) {
      if (type == -17) {
        Entity created = new Entity(108);
        result = created;
        setPosition(21, 2490444, created);
        setTargetLink(new Entity(123), created);
      } else if (type == -15) {
        // -15 produces the same entity as -17.
        result = makeSpawned(-17, context);
      } else if (type == -22) {
        ActorMotion src = (ActorMotion) config.refs[1];
        ActorMotion prefix = Quaternion.fromString("MG_BUYURI_");
        ActorMotion joined = new ActorMotion(appendBytes(src.buffer, prefix));
        thesimspool game = thesimspool.instance;
        // A result is created only when the launch fails. Otherwise the caller gets null, as it
        // also does for unlisted types.
        if (!ActorMotion.launchBrowser(ActorMotion.decodeString(joined), true, game)) {
          result = thesimspool.createInstanceForType(-103, context);
        }
      } else if (type == -23) {
        ActorMotion src = (ActorMotion) config.refs[1];
        ActorMotion prefix = Quaternion.fromString("MG_CATURI_");
        ActorMotion joined = new ActorMotion(appendBytes(src.buffer, prefix));
        thesimspool game = thesimspool.instance;
        if (!ActorMotion.launchBrowser(ActorMotion.decodeString(joined), true, game)) {
          result = thesimspool.createInstanceForType(-103, context);
        }
      }
    } else {
      int action = -22;
      if (type == -21) {
        action = -23;
      }
      Entity created = new Entity(62);
      result = created;
      setFrame(22, 1867833, action, -97, 14, created);
    }

    return result;
  }

  public static void updateHeading(Entity entity)
  {
    // values[3] is scaled by pi, so 65536 maps to pi. The value (65536 - sine) / 2 lies in [0,
    // 65536] for a sine within +-1, and it is then scaled by 18612 / 65536.
    int heading = (int) ((long) (-GameScreen.fixedSin(16, (int) ((long) entity.values[3]*205887 >> 16)) + 65536 >> 1)*18612 >> 16);
    entity.values[0] = heading;
    entity.dirty = 1;
  }

  public static void setupLayout(Entity source, int slot, int itemIndex, byte state, Entity owner)
  {
    Entity registry = (Entity) ((Entity) getCurrent().refs[9]).refs[0];
    Entity items = (Entity) ((Entity) getCurrent().refs[9]).refs[5];

    rebindItem((Entity) source.refs[15], itemIndex, items);
    Quaternion.setFrame(source, 7, (Entity) ((Entity) getCurrent().refs[9]).refs[16]);
    resetRange(slot, 1, registry);
    ActorMotion.clearSlot(slot, registry);
    Entity panel = (Entity) owner.refs[0];
    panel.values[6] = 2;
    panel.dirty = 1;
    resetRange(14, 1, registry);
    thesimspool.changeState(state, null, null, (Entity) ((Entity) owner.refs[0]).refs[13]);
  }

  public static void layoutChildren(Entity list)
  {
    Entity frame = Quaternion.getNodeAt(0, list);
    Entity view = Quaternion.getNodeAt(1, list);
    Entity firstItem = Quaternion.getChildAt(0, list);
    Entity backArrow = Quaternion.getNodeAt(1, frame);
    Entity forwardArrow = Quaternion.getNodeAt(2, frame);
    short listWidth = GameScreen.getFlagsShort(list);
    short listHeight = thesimspool.getHeight(list);
    short itemWidth = GameScreen.getFlagsShort(firstItem);
    short itemHeight = thesimspool.getHeight(firstItem);
    short itemY = thesimspool.getWidth(firstItem);
    short arrowWidth = GameScreen.getFlagsShort(backArrow);
    short arrowHeight = thesimspool.getHeight(backArrow);
    // A back arrow exactly 17 wide is centered on the item row. A wider one is shifted right by
    // the excess and centered on the frame's first node.
    int arrowInset = arrowWidth - 17;
    // Example: listWidth 176 and arrowWidth 17 leave 142 for labels.
    int contentWidth = listWidth - 2 * arrowWidth;
    setOrigin(arrowWidth, (short) 0, view);
    Quaternion.setSize(itemWidth, itemHeight, view);
    list.refs[5] = forwardArrow;
    list.refs[6] = backArrow;
    list.refs[7] = view;
    Quaternion.setSize(listWidth, listHeight, frame);
    setOrigin((short) 0, (short) 0, frame);
    int arrowY;
    if(arrowInset == 0)
    {
      arrowY = itemY + (itemHeight - arrowHeight) / 2;
      setOrigin((short) 0, (short) arrowY, backArrow);
    }
    else
    {
      arrowY = itemY + (thesimspool.getHeight(Quaternion.getNodeAt(0, frame)) - arrowHeight) / 2;
      setOrigin((short) arrowInset, (short) arrowY, backArrow);
    }

    setOrigin((short) (listWidth - arrowWidth), (short) arrowY, forwardArrow);
    int count = list.values[1];
    int offsetX = 0;
    for(int index = 0; index < count; index++)
    {
      Entity item = Quaternion.getChildAt(index, list);
      Quaternion.setParentLink(view, item);
      setOrigin((short) offsetX, itemY, item);
      // Items are laid out left to right, so item i starts at i * itemWidth.
      offsetX += itemWidth;

      Entity content = Quaternion.getNodeAt(0, item);
      if(content instanceof Entity && Quaternion.isAncestor(content.mode, (short) 202))
      {
        Entity label = Quaternion.getNodeAt(0, item);
        Quaternion.setSize((short) contentWidth, thesimspool.getHeight(item), label);
      }
    }

    updateScrollbar(list);
  }

  public static void updateScrollbar(Entity list)
  {
    // An empty list keeps its view offset, but its collision flags and bounds are still refreshed.
    if(list.values[1] > 0)
    {
      Entity first = GameScreen.findMatchingChild(list);
      Entity last = ActorMotion.findPlayable(list);
      Entity view = (Entity) list.refs[7];
      boolean overflows;
      if(list.weights[1] != 0)
        overflows = thesimspool.getContentHeight(last) - thesimspool.getWidth(first) > thesimspool.getHeight(view);
      else
        overflows = getContentWidth(last) - GameScreen.getCursor(first) > GameScreen.getFlagsShort(view);

      short offsetX = view.axisSign;
      short offsetY = view.weights[0];
      // content that fits is centered, otherwise it is aligned to the first child
      if(list.weights[2] != 0 && !overflows)
      {
        if(list.weights[1] != 0)
          offsetY = (short) (-(thesimspool.getHeight(view) + thesimspool.getWidth(first) - thesimspool.getContentHeight(last)) / 2);
        else
          offsetX = (short) (-(GameScreen.getFlagsShort(view) + GameScreen.getCursor(first) - getContentWidth(last)) / 2);
      }
      else if(list.weights[1] != 0)
        offsetY = thesimspool.getWidth(first);
      else
        offsetX = GameScreen.getCursor(first);

      view.axisSign = offsetX;
      view.weights[0] = offsetY;
      thesimspool.layoutChildren(view);
    }

    GameScreen.updateCollisionFlags(list);
    thesimspool.updateBounds(list);
  }

  public static void initFromResources(Entity stream, Entity list)
  {
    // Fields are read in stream order, so this sequence must match the resource format.
    thesimspool.copyFields(stream, list);
    Entity forwardArrow = (Entity) readObject((byte) 35, true, false, stream);
    list.refs[5] = forwardArrow;
    Entity backArrow = (Entity) readObject((byte) 35, true, false, stream);
    list.refs[6] = backArrow;
    Entity view = (Entity) readObject((byte) 6, true, false, stream);
    list.refs[7] = view;
    list.weights[1] = (short) (Quaternion.readBoolean(stream) ? 1 : 0);
    list.weights[2] = (short) (Quaternion.readBoolean(stream) ? 1 : 0);
    list.values[1] = GameScreen.readInt(stream);
    list.values[0] = GameScreen.readInt(stream);
    // The array is sized by the capacity in values[0] and filled up to the count in values[1]; the
    // count must not exceed the capacity.
    list.refs[4] = new Entity[list.values[0]];
    for(int index = 0; index < list.values[1]; index++)
    {
      Entity item = (Entity) readObject((byte) -47, true, false, stream);
      ((Entity[]) list.refs[4])[index] = item;
    }
    updateScrollbar(list);
  }

  public static void initPanel(Entity panel)
  {
    GameScreen.releaseResources2(panel);
    if(panel.refs[7] != null)
      ActorMotion.initByKind((Entity) panel.refs[7]);

    Entity tree = thesimspool.buildChildTree(-2144632753, (Entity) ((Entity) getCurrent().refs[9]).refs[7]);
    panel.refs[12] = tree;
    // ensureChild is skipped when the panel value is 4, 5 or 6.
    if(thesimspool.getValue(panel) != 4 && thesimspool.getValue(panel) != 5 && thesimspool.getValue(panel) != 6)
    {
      GameScreen.ensureChild((Entity) ((Entity) ((Entity) getCurrent().refs[9]).refs[13]).refs[1]);
    }

    tree = thesimspool.buildChildTree(131076, (Entity) ((Entity) getCurrent().refs[9]).refs[7]);
    panel.refs[11] = tree;
    panel.refs[15] = new Entity(137);
    panel.refs[16] = new Entity(137);
  }

}
