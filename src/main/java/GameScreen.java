import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
   extends GameCanvas
{
   public Graphics graphics;
   public short dirtyFlag;
   public short keyState;
   public Entity root;
   public boolean active;
   public short mode;
   public int frame;
   public short counter;

   // Type 143 forwards to its wrapped entity; types 220 and 22 store the value directly.
   public static void setState(int value, Entity node)
   {
      short type = node.mode;
      if (type != 143)
      {
         if (type != 220 && type != 22)
         {
            int same;
            // The value and bit 4 are written only when the value changes, so repeated calls with
            // the same value leave the flag alone.
            if (value == node.values[3])
            {
               same = 1;
            }
            else
            {
               same = 0;
            }
            if (same == 0)
            {
               node.values[3] = value;
               node.values[1] = node.values[1] | 4;
            }
            return;
         }
         node.values[1] = value;
         return;
      }
      setState(value, (Entity) node.refs[3]);
   }

   public GameScreen()
   {
      super(false);
      setFullScreenMode(true);
      graphics = getGraphics();
      root = thesimspool.activeEntity;
      // Other code draws through this Graphics, which belongs to the canvas's off-screen buffer.
      root.refs[11] = graphics;
   }

   public static void applyLights(Entity scene)
   {
      ((Graphics3D) scene.refs[37]).resetLights();
      if (scene.refs[39] != null)
      {
         Transform transform = new Transform();
         ((Light) scene.refs[39]).getTransform(transform);
         ((Graphics3D) scene.refs[37]).addLight((Light) scene.refs[39], transform);
      }
      if (scene.refs[38] != null)
      {
         ((Graphics3D) scene.refs[37]).addLight((Light) scene.refs[38], null);
      }
   }

   public static void clearBuffers(Entity node)
   {
      node.values[0] = 0;
      // refs[8] and refs[9] need at least 50 elements, and refs[12] and refs[13] need at least 16.
      // Shorter arrays throw.
      for (int i = 49; i >= 0; i--)
      {
         ((int[]) node.refs[9])[i] = 0;
         ((int[]) node.refs[8])[i] = -1;
      }
      for (int i = 15; i >= 0; i--)
      {
         ((int[]) node.refs[13])[i] = 0;
         ((int[]) node.refs[12])[i] = -1;
      }
   }

   public static int evaluate(Blitter cue, Blitter target, Blitter pocket, Entity context)
   {
      return Quaternion.segmentFactor(cue, target, pocket, true, context);
   }

   // Builds a zero-terminated one-character string.
   public static ActorMotion ofChar(byte ch)
   {
      byte[] bytes = new byte[2];
      bytes[0] = ch;
      bytes[1] = 0;
      return new ActorMotion(bytes);
   }

   public static void setupContainer(Entity owner, Entity container)
   {
      ActorMotion.resetState2(container);
      container.refs[7] = new Entity[16];
      container.refs[12] = owner;
      Entity first = new Entity(137);
      container.refs[20] = first;
      Entity second = new Entity(137);
      container.refs[19] = second;
      for (int i = 0; i < 16; i++)
      {
         ((Entity[]) container.refs[7])[i] = null;
      }
      initChild((Entity) container.refs[19]);
      initChild((Entity) container.refs[20]);
   }

   // Sets both the current and the previous position.
   public static void setPosition(int x, int y, int z, Blitter ball)
   {
      ball.group = x;
      ball.offset = y;
      ball.frame = z;
      ball.sourceY = x;
      ball.timer = y;
      ball.sourceZ = z;
   }

   public static void measureText(boolean measure, Entity label)
   {
      Entity font = (Entity) label.refs[2];
      ActorMotion text = (ActorMotion) label.refs[3];
      if (text != null && font != null && (label.slot == 0 || (short[]) label.refs[4] != null))
      {
         // weights[0] must be at least 1. Only the first width is filled in. Nothing is stored if
         // the text or font is missing, or if slot is nonzero and refs[4] is null.
         short[] widths = new short[label.weights[0]];
         widths[0] = (short) ActorMotion.decodeBytes(text, 0, ActorMotion.cStringLength(text.buffer), measure, font);
         label.refs[5] = widths;
         return;
      }
   }

   public static void syncVisibility(Entity node)
   {
      Entity target = (Entity) node.refs[0];
      int value;
      // Only the low 8 bits count, so a weight of 256 also gives -1.
      if ((byte) ((Entity) ((Entity) node.refs[0]).refs[13]).weights[0] == 0)
      {
         value = -1;
      }
      else
      {
         value = 0;
      }
      target.values[6] = value;
      target.dirty = 1;
   }

   public static boolean hasFlag(int mask, Entity node)
   {
      if ((node.values[4] & mask) != 0)
      {
         return true;
      }
      return false;
   }

   // 16.16 fixed-point ratio.
   public static int ratioFixed(int start, int end, int offset)
   {
      // The shift is done in long so that values of 32768 or more do not overflow. For example,
      // start=0, end=10, offset=-5 gives (5<<16)/10 = 32768, which is 0.5. If end equals start,
      // this throws ArithmeticException.
      return (int) (((long) (-start - offset) << 16) / (end - start));
   }

   public static short[] lookupTable(Entity node)
   {
      return Quaternion.rowOf(Quaternion.keyOf(node), Quaternion.tableOf(node));
   }

   public static void setHighlight(boolean highlighted, Entity item)
   {
      if (highlighted)
      {
         propagate((Entity) item.refs[9], (Entity) item.refs[6], 0);
         item.values[2] = 1;
         return;
      }
      // Clearing the highlight only sends events when it is currently set.
      if (item.values[2] != 0)
      {
         propagate((Entity) item.refs[8], (Entity) item.refs[6], 0);
         item.values[2] = 0;
      }
   }

   public static void setMode(int newMode, Entity page)
   {
      thesimspool.initPages(page);
      page.values[8] = newMode;
      page.dirty = 1;
      // Mode 1 sets bit 0x20 and any other mode sets 0x40. Neither bit is cleared here.
      if (page.values[8] == 1)
      {
         page.values[4] = page.values[4] | 0x20;
         return;
      }
      page.values[4] = page.values[4] | 0x40;
   }

   public static Quaternion engineOf(Entity node)
   {
      return (Quaternion) node.refs[2];
   }

   public static void unlock(int index, Entity record)
   {
      // The event for an index is 3 + index, and it is sent only on the first unlock.
      if (((int[]) record.refs[0])[index] == 0)
      {
         ((int[]) record.refs[0])[index] = 1;
         Quaternion.notify(3 + index, (Entity) Quaternion.getActiveRoot().refs[2]);
      }
   }

   public static int[] getData(Entity node)
   {
      return (int[]) node.refs[4];
   }

   public static boolean isIdleState(Entity node)
   {
      int state = ((Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[6]).values[9];
      if (state != 2 && state != 1 && state != 0)
      {
         return false;
      }
      return true;
   }

   // Walks both chains up by their parents until they meet, sending events on the way.
   public static void propagate(Entity from, Entity to, int levelDiff)
   {
      if (from == to)
      {
         return;
      }
      int depth = levelDiff;
      Entity pending = null;
      if (levelDiff <= 0)
      {
         Entity current = from;
         thesimspool.handleEvent(current, -128, 0, current);
         from = Quaternion.getTargetChild(from);
         depth = levelDiff + 1;
      }
      if (levelDiff >= 0)
      {
         pending = to;
         to = Quaternion.getTargetChild(to);
         depth--;
      }
      // The from side gets its event (0) before the recursion, so it runs from the bottom up. The
      // to side gets its event (1) afterwards, so it runs from the meeting point down.
      propagate(from, to, depth);
      if (pending != null)
      {
         thesimspool.handleEvent(pending, -128, 1, pending);
      }
   }

   public static int keyToDirection(short key)
   {
      if (key == 8)
      {
         return 1;
      }
      if (key == 6)
      {
         return 2;
      }
      if (key == 4)
      {
         return 3;
      }
      if (key == 9)
      {
         return 4;
      }
      return 0;
   }

   // Character class flags: whitespace, line break, digit, letter or other.
   public static int characterClass(byte ch)
   {
      // code is the unsigned value, so bytes 128 to 255 reach the upper ranges. Bytes 192 to 255
      // get the same result as A to Z and a to z.
      int code = ch & 0xff;
      int result;
      if (ch == 0)
      {
         result = 14;
      }
      else if (ch != 32 && ch != 29 && ch != 9)
      {
         if (ch != 13 && ch != 10 && ch != 13)
         {
            if (ch == 31)
            {
               result = 32;
            }
            else if (ch == 13)
            {
               result = 30;
            }
            else if (code <= 47)
            {
               result = 2180;
            }
            else if (code <= 57)
            {
               result = 1156;
            }
            else if (code <= 64)
            {
               result = 2180;
            }
            else if (code <= 90)
            {
               result = 644;
            }
            else if (code <= 96)
            {
               result = 2180;
            }
            else if (code <= 122)
            {
               result = 644;
            }
            else if (code <= 191)
            {
               result = 2180;
            }
            else if (code <= 255)
            {
               result = 644;
            }
            else
            {
               result = 2180;
            }
         }
         else
         {
            result = 30;
         }
      }
      else
      {
         result = 14;
      }
      return result;
   }

   // A page that shows a character: its panel as any page's, the character its side has chosen,
   // and the scene package (35) it is shown in.
   public static void setupScene(Entity page)
   {
      Blitter.initPanel(page);
      Quaternion.updateSlot(Quaternion.getSide(page).values[0], page);
      Entity found = thesimspool.buildChildTree(1146915, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7]);
      page.refs[24] = found;
   }

   public static Entity[] createEntities(int count)
   {
      Entity[] entities = new Entity[count];
      for (int i = 0; i < count; i++)
      {
         entities[i] = new Entity(132);
      }
      return entities;
   }

   public static void setChild(Entity child, Entity parent)
   {
      if (parent.mode != 143)
      {
         if (child != null)
         {
            // The child gets a back reference to parent. A null child keeps the current child.
            parent.refs[3] = child;
            ((Entity) parent.refs[3]).refs[2] = parent;
         }
         return;
      }
      setChild(child, (Entity) parent.refs[3]);
   }

   public static boolean isMarked(Entity node)
   {
      if (((byte) node.level & 4) != 0)
      {
         return true;
      }
      return false;
   }

   public static short getSecondWeight(Entity node)
   {
      return node.weights[1];
   }

   // The command entry index of the screen's package (refs[2]) shows: that entry is a list, and its
   // current item (values[2]) holds the command in weights[4]. The settings toggles read theirs so.
   public static int childKind(int index, Entity screen)
   {
      Entity child = (Entity) Blitter.nextOrAt(index, (Entity) screen.refs[2]);
      return (byte) getChildAt(child.values[2], child).weights[4];
   }

   // The settings screen's choice lists (package entries 4 to 8, see childKind) show the settings
   // as they stand: sound, vibration, then the settings record's enabled, flag and level. The
   // first choice is the one that turns a setting on.
   public static void showSettings(Entity screen)
   {
      Entity settings = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19];
      int[] on = {thesimspool.isHudVisible() ? 1 : 0, thesimspool.getCachedNode().dirty, settings.enabled, settings.flag, settings.level};
      for (int i = 0; i < 5; i++)
      {
         Quaternion.setChildActive(on[i] != 0 ? 0 : 1, false, (Entity) Blitter.nextOrAt(4 + i, (Entity) screen.refs[2]));
      }
   }

   // Replaces the bits of mask in value with bits shifted left by shift.
   public static int setBits(int value, int bits, int mask, int shift)
   {
      // & binds tighter than |, so the masked bits are cleared first. For example, 0xFF with
      // bits=3, mask=0x0F, shift=0 gives 0xF3. bits<<shift is not masked, so it must fit inside
      // mask.
      return value & ~mask | bits << shift;
   }

   public static int getChanged(Entity node)
   {
      return node.dirty;
   }

   public static void setEnabled(boolean enabled, Entity node)
   {
      Entity panel = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
      panel.flag = (short) (enabled ? 1 : 0);
      if (!enabled)
      {
         thesimspool.resetState((Entity) panel.refs[0]);
      }
   }

   public static void setCompositing(Entity compositing, Entity node)
   {
      node.refs[0] = compositing;
      Appearance appearance = (Appearance) node.refs[5];
      CompositingMode compositingMode;
      // A null compositing removes the compositing mode.
      if ((Entity) node.refs[0] == null)
      {
         compositingMode = null;
      }
      else
      {
         compositingMode = (CompositingMode) ((Entity) node.refs[0]).refs[0];
      }
      appearance.setCompositingMode(compositingMode);
      ActorMotion.applyCompositing(node);
   }

   public static short getBoxWidth(Entity box)
   {
      return box.enabled;
   }

    /**
     * Advances one entity by one tick: time is the running clock handed on to children, delta is
     * the time since the last tick, and every timer here adds delta. Unknown modes do nothing.
     */
    public static void tickEntity(int time, int delta, Entity entity) {
        switch (entity.mode) {
            case 3:
            case 24:
            case 213:
            case 231:
                // Wrapper entities forward the tick to the entity they wrap; case 259 builds these
                // wrappers with mode 231 or 24 and stores the wrapped entity in refs[4].
                tickEntity(time, delta, (Entity) entity.refs[4]);
                return;
            case 7:
            case 71:
            case 112:
            case 127:
                // refs[20] is released before the action runs, so handleAction sees it already
                // released.
                releaseNode((Entity) entity.refs[20]);
                handleAction(time, delta, entity);
                return;
            case 8:
                if (!Quaternion.isLocked((Entity) entity.refs[1])) {
                    // values[0] other than -1 is a depth to jump to; when set, it replaces the
                    // normal step.
                    if (entity.values[0] != -1) {
                        Blitter.requestScreen(entity.values[0], entity);
                        return;
                    }
                    if (entity.dirty == 0) {
                        oscillate(delta, (Entity) ((Entity) ((Entity) entity.refs[2]).refs[3]).refs[0]);
                        thesimspool.updateLayout2((Entity) entity.refs[1]);
                    }
                }
                return;
            case 12:
                advancePlayback(delta, entity);
                return;
            case 16:
                {
                    // Stays 1 only if every child with a nonzero weights[1] has its package
                    // loaded (isAvailable would also ask for the parts this reads in); others are
                    // retried on later ticks.
                    int allReady = 1;
                    for (int i = 0; i < 6; i++) {
                        Entity child = ActorMotion.findById(i, entity);
                        if (child.weights[1] != 0) {
                            if (thesimspool.isReady(child)) {
                                rebuildMesh(i, entity);
                            } else {
                                allReady = 0;
                            }
                        }
                    }
                    // The reset waits until no flagged child is still unreachable, so a child is
                    // never left half rebuilt.
                    if (allReady != 0) {
                        ActorMotion.resetState(entity);
                    }
                    return;
                }
            case 20:
                // When slots are required, both the owner's own slot and the selected slot must be
                // ready before routing.
                if (Quaternion.requiresSlots(entity)) {
                    Entity owner = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    if (!thesimspool.isSlotReady(owner.values[0], owner) || !thesimspool.isSlotReady(Blitter.selectSlot(), owner)) {
                        return;
                    }
                }
                // A dirty entity routes only once slot 2 of the owner is ready; a clean one routes
                // at once.
                if (entity.dirty == 0 || thesimspool.isSlotReady(2, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0])) {
                    Blitter.routeByKind(entity);
                }
                return;
            case 28:
                entity.values[5] = entity.values[5] + delta;
                // Nothing happens until more than 3000 has accumulated; after that, one stage runs
                // per tick.
                if (entity.values[5] > 3000) {
                    Entity grid = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    Entity parent = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[10];
                    // Stage one: make the parent visible and stop for this tick.
                    if (!thesimspool.isVisible2(parent)) {
                        setVisible(true, parent);
                        return;
                    }
                    // Stage two runs once, since dirty is set to 1 first; the subtree is built
                    // with grid.dirty cleared and pivot 500, then pivot -1 and the old dirty value
                    // are restored.
                    if (entity.dirty == 0) {
                        entity.dirty = 1;
                        short prev = grid.dirty;
                        grid.dirty = 0;
                        Blitter.setPivot(500, grid);
                        thesimspool.buildChildTree(819225, grid);
                        Blitter.updateSubtree(819225, grid);
                        Blitter.setPivot(-1, grid);
                        grid.dirty = prev;
                        return;
                    }
                    // Stage three waits until slot 819225 exists and is reachable, then restarts
                    // the 3000 timer and posts command -106.
                    if (entity.dirty != 0) {
                        Entity child = thesimspool.getSlot(819225, grid);
                        if (child != null && isAvailable(child)) {
                            ActorMotion.resetState((Entity) entity.refs[5]);
                            entity.values[5] = 0;
                            Blitter.processCommand(-106, entity);
                        }
                    }
                }
                return;
            case 32:
                {
                    int allowed = 1;
                    Entity owner = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    if (ActorMotion.hasStatus(6, owner) || ActorMotion.hasStatus(14, owner)) {
                        allowed = 0;
                    }
                    // Threshold is entry 14 of the owner's int table minus 2150; for example, 3000
                    // gives 850.
                    int threshold = ((int[]) owner.refs[3])[14] - 2150;
                    // Slot 1 is switched on only when status 1 is off, slot 1 is not ready, status
                    // 14 is on and item 14 has reached the threshold.
                    if (!ActorMotion.hasStatus(1, owner) && !thesimspool.isSlotReady(1, owner) && ActorMotion.hasStatus(14, owner) && ((Entity[]) owner.refs[2])[14].values[2] >= threshold) {
                        Blitter.positionItem(1, 1, false, 0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                    }
                    if (allowed != 0) {
                        thesimspool.updateAnimation(true, entity);
                    }
                    return;
                }
            case 34:
                {
                    Entity node = (Entity) ((Entity) entity.refs[2]).refs[2];
                    Entity other = (Entity) node.refs[11];
                    int found;
                    // Done when other's values[1] leads values[2] by at least 250, or when node is
                    // dirty.
                    if (other.values[1] - other.values[2] >= 250) {
                        found = 1;
                    } else {
                        found = 0;
                    }
                    int done;
                    if (found == 0 && node.dirty == 0) {
                        done = 0;
                    } else {
                        done = 1;
                    }
                    int finished = done;
                    if (done != 0) {
                        setVisible(false, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[10]);
                        Blitter.requestScreen(11, entity);
                        return;
                    }
                    // While not done, the shared host at refs[10] is shown if hidden and node
                    // keeps ticking.
                    if (!thesimspool.isVisible2((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[10]) && finished == 0) {
                        setVisible(true, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[10]);
                    }
                    ActorMotion.advancePhysics(delta, node);
                    return;
                }
            case 43:
                entity.values[0] = entity.values[0] + delta;
                // Every tick that pushes the counter past 200 advances the frame by one; resetting
                // to 0 drops the overshoot, so a 250 tick still gives one frame.
                if (entity.values[0] > 200) {
                    Blitter.applyFrame(((Entity) entity.refs[0]).values[0] + 1, (Entity) entity.refs[0]);
                    entity.values[0] = 0;
                }
                return;
            case 70:
                // Children get time 0 and only the first values[2] array entries are ticked.
                for (int i = 0; i < entity.values[2]; i++) {
                    tickEntity(0, delta, ((Entity[]) entity.refs[2])[i]);
                }
                // values[1] == -1 turns off completion, so children keep ticking with no end.
                if (-1 != entity.values[1]) {
                    // Completes when the first child has flags >= 0 and values[2] >= values[1], or
                    // has negative flags and values[2] <= 0; in any other case it returns and
                    // waits.
                    if (ActorMotion.getFlags(((Entity[]) entity.refs[2])[0]) >= 0 || ((Entity[]) entity.refs[2])[0].values[2] > 0) {
                        int negative;
                        if (ActorMotion.getFlags(((Entity[]) entity.refs[2])[0]) < 0) {
                            negative = 1;
                        } else {
                            negative = 0;
                        }
                        if (negative != 0 || ((Entity[]) entity.refs[2])[0].values[2] < entity.values[1]) {
                            return;
                        }
                    }
                    thesimspool.resetState(entity);
                    if (entity.dirty == 0) {
                        Quaternion.updateState(entity);
                    }
                    // The completion message goes out only when a receiver is set in refs[0].
                    if ((Entity) entity.refs[0] != null) {
                        Quaternion.handleMessage(null, 1, entity.values[0], (Entity) entity.refs[0]);
                    }
                }
                return;
            case 75:
                {
                    releaseNode((Entity) entity.refs[20]);
                    handleAction(time, delta, entity);
                    int started;
                    // Until refs[14] has started (values[3] nonzero), message 2 is sent on every
                    // tick.
                    if (((Entity) entity.refs[14]).values[3] != 0) {
                        started = 1;
                    } else {
                        started = 0;
                    }
                    if (started == 0) {
                        Quaternion.handleMessage((Entity) entity.refs[14], 2, entity.values[10], entity);
                        return;
                    }
                    if (Quaternion.matchesId(2, entity)) {
                        Entity target = (Entity) entity.refs[14];
                        // Message 3 fires when the cursor of node 0 is at most half of refs[9]'s
                        // value; message 4 fires when cursor plus size is at most that half.
                        // Neither is latched, so both repeat each tick while true.
                        if (Quaternion.isLongerThanTarget(target) && getLeft(Quaternion.getNodeAt(0, (Entity) target.refs[5])) <= getBoxWidth((Entity) target.refs[9]) / 2) {
                            Quaternion.handleMessage((Entity) entity.refs[14], 3, entity.values[10], entity);
                        }
                        Entity currentTarget = (Entity) entity.refs[14];
                        if (Quaternion.isLongerThanTarget(currentTarget) && getLeft(Quaternion.getNodeAt(0, (Entity) currentTarget.refs[5])) + getBoxWidth(Quaternion.getNodeAt(0, (Entity) currentTarget.refs[5])) <= getBoxWidth((Entity) currentTarget.refs[9]) / 2) {
                            Quaternion.handleMessage((Entity) entity.refs[14], 4, entity.values[10], entity);
                        }
                    }
                    return;
                }
            case 87:
                {
                    Entity cam = (Entity) entity.refs[2];
                    Entity camTarget = (Entity) ((Entity) cam.refs[2]).refs[11];
                    // Scrolling needs a nonzero values[4] and values[5] above 250.
                    if (cam.values[4] != 0 && cam.values[5] > 250) {
                        // The step is capped at 75, so one long frame cannot move the camera more
                        // than 75 ticks' worth; for example, delta 120 moves by 75.
                        int deltaLen = 75;
                        if (delta < 75) {
                            deltaLen = delta;
                        }
                        applyOffset(cam.values[4], deltaLen, (Entity) cam.refs[3]);
                        Quaternion.update(camTarget);
                    }
                    if (cam.enabled != 0) {
                        Quaternion.update(camTarget);
                    }
                    Entity targetParent = (Entity) entity.refs[0];
                    ActorMotion.setWidgetEnabled(isPositionFree(0, (Entity) cam.refs[5]), (Entity) targetParent.refs[4]);
                    return;
                }
            case 100:
                {
                    Entity cam = (Entity) entity.refs[2];
                    Entity player = (Entity) cam.refs[3];
                    // A set layer sends the entity to depth 9 instead of advancing.
                    if (cam.layer != 0) {
                        Blitter.requestScreen(9, entity);
                        return;
                    }
                    if (Quaternion.isKind78(player)) {
                        thesimspool.update(player);
                        // Reads cam.layer again after thesimspool.update, which may have changed it.
                        if (cam.layer != 0 && isValid(player)) {
                            ActorMotion.setEnabled(true, cam);
                            Quaternion.update((Entity) ((Entity) cam.refs[2]).refs[11]);
                        }
                    }
                    return;
                }
            case 101:
                {
                    Entity node = (Entity) entity.refs[34];
                    int mode = ActorMotion.getLength(node);
                    // slot != 0 means keyframe playback. values[14] is the key index, values[15]
                    // the key count, values[16] the time inside the current segment and values[12]
                    // that segment's length from refs[44].
                    if (entity.slot != 0) {
                        entity.values[16] = entity.values[16] + delta;
                        // Only the overshoot is carried into the next segment; for example,
                        // elapsed 130 on length 100 leaves 30.
                        if (entity.values[16] > entity.values[12]) {
                            entity.values[16] = entity.values[16] - entity.values[12];
                            entity.values[14] = entity.values[14] + 1;
                            // Looping (index != 0) wraps back to key 1, not 0, because segment i
                            // blends from key i-1 to key i, so values[14] must stay >= 1.
                            if (entity.index != 0 && entity.values[14] > entity.values[15] - 1) {
                                entity.values[14] = 1;
                            } else if (entity.index == 0 && entity.values[14] > entity.values[15] - 1) {
                                entity.values[14] = entity.values[15] - 1;
                                entity.values[16] = ((int[]) entity.refs[44])[entity.values[14]];
                                entity.slot = 0;
                            }
                            // Every refs[44] entry used as a length must be nonzero, since
                            // values[12] is a divisor in the blend below.
                            entity.values[12] = ((int[]) entity.refs[44])[entity.values[14]];
                        }
                        // eased blend weight between the current and the next keyframe
                        int w = 65536 - fixedCos(16, (int) ((long) (int) (((long) entity.values[16] << 16) / entity.values[12]) * 205887 >> 16))
                                >> 1;
                        // refs[29] is first reset to the owner's state, so the lerped fields below
                        // override only what is present.
                        Entity target = (Entity) entity.refs[29];
                        Quaternion.copyState(getOwner(entity), target);
                        // refs[25] is loaded from getRotation first; if there is no refs[28] key
                        // table, that rotation stays as it is.
                        Quaternion outRotation = (Quaternion) entity.refs[25];
                        Quaternion rotation = getRotation(entity);
                        outRotation.w = rotation.w;
                        outRotation.x = rotation.x;
                        outRotation.y = rotation.y;
                        outRotation.z = rotation.z;
                        Entity outE = (Entity) entity.refs[29];
                        Quaternion outQ = (Quaternion) entity.refs[25];
                        // Position keys: each of the three components is lerped between key
                        // values[14]-1 and key values[14] with the same weight w.
                        if ((Entity[]) entity.refs[32] != null) {
                            int lerped = lerp(((Entity[]) entity.refs[32])[entity.values[14] - 1].values[0], ((Entity[]) entity.refs[32])[entity.values[14]].values[0], w);
                            outE.values[0] = lerped;
                            lerped = lerp(((Entity[]) entity.refs[32])[entity.values[14] - 1].values[1], ((Entity[]) entity.refs[32])[entity.values[14]].values[1], w);
                            outE.values[1] = lerped;
                            lerped = lerp(((Entity[]) entity.refs[32])[entity.values[14] - 1].values[2], ((Entity[]) entity.refs[32])[entity.values[14]].values[2], w);
                            outE.values[2] = lerped;
                            thesimspool.updateRefs(outE, entity);
                        }
                        // Rotation keys are blended with ActorMotion.interpolate at 16 fractional
                        // bits, then copied into refs[25] field by field.
                        if ((Quaternion[]) entity.refs[28] != null) {
                            Quaternion result = ActorMotion.interpolate(((Quaternion[]) entity.refs[28])[entity.values[14] - 1], ((Quaternion[]) entity.refs[28])[entity.values[14]], w, 16);
                            outQ.w = result.w;
                            outQ.x = result.x;
                            outQ.y = result.y;
                            outQ.z = result.z;
                            Blitter.syncBounds(outQ, entity);
                        }
                        // An int track is applied only through setStateIfChanged, so an unchanged
                        // value is not pushed again.
                        if ((int[]) entity.refs[43] != null) {
                            setStateIfChanged(lerp(((int[]) entity.refs[43])[entity.values[14] - 1], ((int[]) entity.refs[43])[entity.values[14]], w), entity);
                        }
                    } else if ((byte) entity.weights[0] == 0) {
                        int lowLimit = getOwner((Entity) entity.refs[37]).values[2];
                        int highLimit = getOwner((Entity) entity.refs[36]).values[2];
                        // values[11] 1 lowers values[2] toward the owner of refs[37]; values[11] 2
                        // raises it toward the owner of refs[36].
                        if (entity.values[11] == 1 || entity.values[11] == 2) {
                            if (mode == 5) {
                                // Works out to delta * 98; for example, delta 20 moves by 1960.
                                // Since delta << 16 is int arithmetic, this holds only for delta
                                // below 32768.
                                int scale = (int) ((long) (delta << 16) * 98 >> 16);
                                ((Entity) entity.refs[29]).values[0] = getOwner(entity).values[0];
                                ((Entity) entity.refs[29]).values[1] = getOwner(entity).values[1];
                                Entity target = (Entity) entity.refs[29];
                                int lifted;
                                // Direct input turns automatic following off (enabled = 0); mode 3
                                // turns it back on.
                                if (entity.values[11] == 1) {
                                    lifted = thesimspool.max(getOwner(entity).values[2] - scale, lowLimit);
                                } else {
                                    lifted = ActorMotion.minimum(getOwner(entity).values[2] + scale, highLimit);
                                }
                                target.values[2] = lifted;
                                thesimspool.updateRefs((Entity) entity.refs[29], entity);
                                entity.enabled = 0;
                            } else if (mode == 3) {
                                entity.enabled = 1;
                            }
                        }
                        // Automatic following moves at most step per tick whatever delta is: 2621
                        // in mode 3, 3932 in mode 5.
                        if (entity.enabled != 0 && (mode == 3 || mode == 5)) {
                            int step;
                            int goal;
                            if (mode == 3) {
                                step = 2621;
                                goal = getOwner((Entity) entity.refs[0]).values[2];
                            } else {
                                step = 3932;
                                goal = ((Blitter) ((Entity) node.refs[1]).refs[4]).sourceZ;
                            }
                            ((Entity) entity.refs[29]).values[0] = getOwner(entity).values[0];
                            ((Entity) entity.refs[29]).values[1] = getOwner(entity).values[1];
                            // There is a dead zone of 32768 around goal, and movement stops at its
                            // edge; for example, a distance of 40000 in mode 3 moves min(2621,
                            // 7232) = 2621.
                            int dist = goal - getOwner(entity).values[2];
                            if (dist > 32768) {
                                // Both directions are still clamped to the owner limits read
                                // above.
                                int movement = ActorMotion.minimum(step, dist - 32768);
                                ((Entity) entity.refs[29]).values[2] = ActorMotion.minimum(movement + getOwner(entity).values[2], highLimit);
                            } else if (-dist > 32768) {
                                int movement = ActorMotion.minimum(step, -dist - 32768);
                                ((Entity) entity.refs[29]).values[2] = thesimspool.max(getOwner(entity).values[2] - movement, lowLimit);
                            }
                            thesimspool.updateRefs((Entity) entity.refs[29], entity);
                        }
                    } else if ((Entity) entity.refs[0] != null && Blitter.isSpecialKind(node)) {
                        // Layer 0 with weights[0] == 1 is the direct control scheme; layer 1 only
                        // takes the offset to the owner of refs[0].
                        if ((byte) entity.layer == 0 && (byte) entity.weights[0] == 1) {
                            // values[11] 3 and 4 rotate by -286 and +286 per tick, independent of
                            // delta.
                            if (mode == 3 && (entity.values[11] == 3 || entity.values[11] == 4)) {
                                int pitch = 286;
                                if (entity.values[11] == 3) {
                                    pitch = -286;
                                }
                                Blitter.rotateTransform(pitch, (Entity) ((Entity) node.refs[3]).refs[0]);
                            }
                            if (mode == 5 && (entity.values[11] == 1 || entity.values[11] == 2)) {
                                int converted;
                                if (entity.values[11] == 1) {
                                    // values[18] steps by 3277 per tick and is kept within 36045
                                    // to 77332.
                                    converted = thesimspool.max(entity.values[18] - 3277, 36045);
                                } else {
                                    converted = ActorMotion.minimum(entity.values[18] + 3277, 77332);
                                }
                                entity.values[18] = converted;
                            }
                            Quaternion.applyControl((byte) entity.weights[0], (Entity) entity.refs[29], (Quaternion) entity.refs[25], entity);
                            thesimspool.updateRefs((Entity) entity.refs[29], entity);
                            Blitter.syncBounds((Quaternion) entity.refs[25], entity);
                        } else if ((byte) entity.layer == 1) {
                            Entity ownerPos = getOwner((Entity) entity.refs[0]);
                            new Entity(subtract(getOwner(entity), ownerPos), 132).values[1] = 0;
                        }
                    }
                    // Every branch of this mode ends with animate, including the one with no
                    // input.
                    ActorMotion.advanceSteering(delta, entity);
                    return;
                }
            case 103:
                // values[0] == 7 with dirty clear runs a 3000 timer once; setting dirty keeps it
                // from firing again.
                if (entity.values[0] == 7 && entity.dirty == 0) {
                    entity.values[1] = entity.values[1] + delta;
                    if (entity.values[1] >= 3000) {
                        int state = replaceStateAndInit(0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[11]);
                        entity.values[4] = state;
                        entity.dirty = 1;
                        entity.values[3] = 0;
                        entity.values[2] = 0;
                        return;
                    }
                } else {
                    // Any other values[0] while still clean resets refs[0] at once; once dirty, a
                    // second 3000 timer in values[2] resets the node.
                    if (entity.values[0] != 7 && entity.dirty == 0) {
                        ActorMotion.resetState((Entity) entity.refs[0]);
                        return;
                    }
                    if (entity.values[0] != 7) {
                        entity.values[2] = entity.values[2] + delta;
                        if (entity.values[2] >= 3000) {
                            ActorMotion.resetNode(entity);
                        }
                    }
                }
                return;
            case 105:
                // Playback advances while node 0's value is at least this entity's; otherwise
                // values[5] counts up to values[6] and the state is reset.
                if (getBoxWidth(Quaternion.getNodeAt(0, (Entity) entity.refs[5])) >= getBoxWidth((Entity) entity.refs[5])) {
                    advancePlayback(delta, entity);
                } else {
                    entity.values[5] = entity.values[5] + delta;
                    if (entity.values[5] >= entity.values[6]) {
                        thesimspool.resetState(entity);
                    }
                }
                if (entity.weights[2] != 0) {
                    int started;
                    if (entity.values[3] != 0) {
                        started = 1;
                    } else {
                        started = 0;
                    }
                    // Before start (values[3] == 0), refs[7] is replaced on every tick by a fresh
                    // copy of refs[8]'s text, and the previous one is passed on.
                    if (started == 0) {
                        ActorMotion previous = (ActorMotion) entity.refs[7];
                        ActorMotion copy = new ActorMotion((ActorMotion) ((Entity) entity.refs[8]).refs[3]);
                        entity.refs[7] = copy;
                        ActorMotion.setAppProperty(previous, entity);
                        Quaternion.update(entity);
                    }
                }
                return;
            case 124:
                if (entity.weights[4] != 0) {
                    entity.values[0] = entity.values[0] - delta;
                    // A blink: each time values[0] runs out, refs[4] flips visibility and the
                    // countdown restarts at 800.
                    if ((Entity) entity.refs[4] != null && entity.values[0] <= 0) {
                        boolean show;
                        if (!thesimspool.isVisible2((Entity) entity.refs[4])) {
                            show = true;
                        } else {
                            show = false;
                        }
                        if ((Entity) entity.refs[4] != null) {
                            entity.values[0] = 800;
                            setVisible(show, (Entity) entity.refs[4]);
                        }
                    }
                    // values[2] is a one-shot countdown; updateLayout runs on the tick it first
                    // reaches 0 or below, and values that are already <= 0 are left alone.
                    if (entity.values[2] > 0) {
                        entity.values[2] = entity.values[2] - delta;
                        if (entity.values[2] <= 0) {
                            moveCursor(1, entity);
                        }
                    }
                }
                return;
            case 136:
                {
                    Entity child = (Entity) ((Entity) entity.refs[9]).refs[1];
                    thesimspool.update(child);
                    if (ActorMotion.getLength(child) == 9) {
                        ActorMotion.resetState(entity);
                        ((Entity) entity.refs[9]).refs[1] = null;
                    }
                    return;
                }
            case 137:
                {
                    // Children get the plain delta unless a speed factor is set.
                    int step = delta;
                    if (!ActorMotion.isPaused(entity)) {
                        int normalSpeed;
                        // values[1] is a 16.16 speed factor, so 65536 means normal speed and skips
                        // the multiply.
                        if (entity.values[1] == 65536) {
                            normalSpeed = 1;
                        } else {
                            normalSpeed = 0;
                        }
                        if (normalSpeed == 0) {
                            // scale the delta by the 16.16 speed factor, keeping the fraction for the next tick
                            int[] vals = entity.values;
                            // Example: speed 32768 (half), delta 33, carry 0 gives scaled 1081344,
                            // so step 16 and a carry of 32768 into the next tick. Since delta <<
                            // 16 is int arithmetic, delta must stay below 32768.
                            int scaled = (int) ((long) (delta << 16) * entity.values[1] >> 16) + entity.values[0];
                            vals[0] = scaled - ((step = scaled >> 16) << 16);
                        }
                        // values[2] accumulates the scaled steps and goes to each child as its
                        // time.
                        entity.values[2] = entity.values[2] + step;
                        int elapsed = entity.values[2];
                        // The size is taken before the loop; children appended while ticking are
                        // still visited this tick but with step 0. Once step is set to 0 it stays
                        // 0 for the rest of the loop.
                        int size = ((Vector) entity.refs[0]).size();
                        for (int i = 0; i < ((Vector) entity.refs[0]).size(); i++) {
                            Entity child = (Entity) ((Vector) entity.refs[0]).elementAt(i);
                            if (child != null) {
                                if (i >= size) {
                                    step = 0;
                                }
                                tickEntity(elapsed, step, child);
                            }
                        }
                    }
                    // Null slots are skipped while ticking and compacted only when dirty is set.
                    if (entity.dirty != 0) {
                        Vector vector = (Vector) entity.refs[0];
                        while (true) {
                            int indexOf = vector.indexOf(null);
                            if (indexOf == -1) {
                                break;
                            }
                            // Each hole is filled with the last element, so child order is not
                            // kept; a trailing null just moves onto itself and is removed, and the
                            // loop goes on until no null is left.
                            vector.setElementAt((Entity) vector.elementAt(vector.size() - 1), indexOf);
                            vector.removeElementAt(vector.size() - 1);
                        }
                        entity.dirty = 0;
                        return;
                    }
                    return;
                }
            case 141:
                {
                    Entity node = (Entity) ((Entity) entity.refs[2]).refs[2];
                    entity.values[0] = entity.values[0] + delta;
                    Entity ctrl = (Entity) entity.refs[3];
                    // Routes once refs[5]'s values[2] reaches the base length of the entry picked
                    // by ctrl.dirty taken as a byte; until then, node ticks.
                    if (((Entity) ctrl.refs[5]).values[2] >= thesimspool.getBaseLength(((Entity[]) ctrl.refs[4])[(byte) ctrl.dirty])) {
                        Blitter.routeByKind(entity);
                        return;
                    }
                    ActorMotion.advancePhysics(delta, node);
                    return;
                }
            case 156:
                {
                    // Without a target in refs[0], nothing is sampled at all.
                    if ((Entity) entity.refs[0] == null) {
                        return;
                    }
                    short[] params = (short[]) entity.refs[2];
                    int[] outVals = (int[]) entity.refs[1];
                    int t = time;
                    // params layout used here: [2] channel count, [3] choice of fraction method,
                    // [5] interpolation kind, [6] period, [8 + k] time of key k.
                    short numChannels = params[2];
                    short period = params[6];
                    // The shared scratch buffer holds the current key in 0..3 and the next key in
                    // 4..7, so at most four channels are supported.
                    int[] sampleData = thesimspool.intScratch;
                    // Period 0 means no looping; otherwise time wraps into 0..period-1, including
                    // negative time; for example, -30 with period 100 gives 70.
                    if (period != 0) {
                        int wrapped = time % period;
                        if (wrapped < 0) {
                            wrapped += period;
                        }
                        t = wrapped;
                    }
                    int rawIdx = ActorMotion.wrapIndex(t, params);
                    Blitter.unpackSamples(rawIdx, sampleData, 0, params);
                    sample: {
                        // Kind 1 is linear, kind 3 blends rotations, and any other kind holds the
                        // current key's values.
                        if (params[5] == 1) {
                            Blitter.unpackSamples(rawIdx + 1, sampleData, 4, params);
                            // Above 2 the fraction comes from computeFraction; otherwise the
                            // integer blend below uses the key times.
                            if (params[3] > 2) {
                                int progress = thesimspool.computeFraction(t, rawIdx, rawIdx + 1, params);
                                for (int ch = 0; ch < numChannels; ch++) {
                                    outVals[ch] = lerp(sampleData[ch], sampleData[4 + ch], progress);
                                }
                                break sample;
                            }
                            int lo = ActorMotion.wrapIndex(rawIdx, params);
                            int hi = ActorMotion.wrapIndex(rawIdx + 1, params);
                            short tLo = params[8 + lo];
                            int tHi = params[8 + hi];
                            // lo > hi means the segment crosses the end of the period, so the next
                            // key time is moved up one period, and t is too when it lies in the
                            // wrapped part. Example: period 100, keys at 90 and 10, t 5 gives t
                            // 105, tHi 110 and range 20.
                            if (lo > hi) {
                                if (t < tHi) {
                                    t += period;
                                }
                                tHi += period;
                            }
                            int range = tHi - tLo;
                            // Zero range leaves the current key's values in place.
                            if (range != 0) {
                                int half = range >> 1;
                                if (half < 0) {
                                    half = -half;
                                }
                                for (int ch = 0; ch < numChannels; ch++) {
                                    // Integer blend, rounded to nearest with halves away from
                                    // zero. Example: keys 0 and 100 at times 0 and 10, t 3: blend
                                    // 300, half 5, result 305 / 10 = 30.
                                    int blend = (tHi - t) * sampleData[ch] + (t - tLo) * sampleData[4 + ch];
                                    int rounding;
                                    if (blend < 0) {
                                        rounding = -half + 1;
                                    } else {
                                        rounding = half;
                                    }
                                    // The result goes back into the scratch buffer, and the copy
                                    // loop below moves it to outVals.
                                    sampleData[ch] = (blend + rounding) / range;
                                }
                            }
                        } else if (params[5] == 3) {
                            Blitter.unpackSamples(rawIdx + 1, sampleData, 4, params);
                            int progress = thesimspool.computeFraction(t, rawIdx, rawIdx + 1, params);
                            // Channel 0 is w and channels 1..3 are x, y, z of each key's rotation.
                            Quaternion fromRotation = new Quaternion(sampleData[0], new Entity(sampleData[1], sampleData[2], sampleData[3], 132));
                            Quaternion toRotation = new Quaternion(sampleData[4], new Entity(sampleData[5], sampleData[6], sampleData[7], 132));
                            Quaternion blended = new Quaternion(ActorMotion.interpolate(fromRotation, toRotation, progress, 16));
                            outVals[0] = blended.w;
                            outVals[1] = blended.x;
                            outVals[2] = blended.y;
                            outVals[3] = blended.z;
                            break sample;
                        }
                        for (int ch = 0; ch < numChannels; ch++) {
                            outVals[ch] = sampleData[ch];
                        }
                    }
                    if ((Entity) entity.refs[0] == null) {
                        return;
                    }
                    // The first apply after setup passes false and runs once, since level is then
                    // set to 1.
                    if ((byte) entity.level == 0) {
                        Blitter.dispatchByType(entity.values[0], false, entity, (Entity) entity.refs[0]);
                        entity.level = 1;
                    }
                    int changed;
                    // outVals[8..11] caches the last applied four values; with flag still 0 there
                    // is no cache, so the apply always happens.
                    if ((byte) entity.flag != 0) {
                        int i = 0;
                        while (true) {
                            if (i >= 4) {
                                changed = 0;
                                break;
                            }
                            if (((int[]) entity.refs[1])[8 + i] != ((int[]) entity.refs[1])[i]) {
                                changed = 1;
                                break;
                            }
                            i++;
                        }
                    } else {
                        changed = 1;
                    }
                    // Applies only when one of the four channels changed, which saves repeat work
                    // when sampling lands on the same values.
                    if (changed != 0) {
                        Blitter.dispatchByType(entity.values[0], true, entity, (Entity) entity.refs[0]);
                        for (int i = 0; i < 4; i++) {
                            ((int[]) entity.refs[1])[8 + i] = ((int[]) entity.refs[1])[0 + i];
                        }
                        entity.flag = 1;
                    }
                    return;
                }
            case 164:
                {
                    Entity cam = (Entity) entity.refs[2];
                    Entity view = (Entity) cam.refs[3];
                    Entity owner = (Entity) view.refs[0];
                    // Scrolling also needs refs[0]'s refs[13] slot to be 0; the step is capped at
                    // 75 as in mode 87.
                    if (cam.values[4] != 0 && cam.values[5] > 250 && ((Entity) ((Entity) entity.refs[0]).refs[13]).slot == 0) {
                        int magnitude = 75;
                        if (delta < 75) {
                            magnitude = delta;
                        }
                        Quaternion.turnCue(cam.values[4], cam.values[5], magnitude, view);
                    }
                    if (Blitter.isSet(owner) && ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]).flag != 0) {
                        Entity label = (Entity) cam.refs[1];
                        Blitter.solveSegment(ActorMotion.invertOffset(2, owner), true, label);
                    }
                    return;
                }
            case 171:
                if (((Entity) entity.refs[2]).flag != 0) {
                    Blitter.requestScreen(15, entity);
                    return;
                }
                Blitter.requestScreen(1, entity);
                return;
            case 173:
                {
                    thesimspool.advanceState2(entity);
                    // values[5] selects the active child; it is ticked only in phase 3 or after a
                    // target change.
                    Entity chosen = ((Entity[]) entity.refs[10])[entity.values[5]];
                    if (entity.values[3] == 3 || isTargetChanged(entity)) {
                        tickEntity(time, delta, chosen);
                    }
                    Entity game = (Entity) entity.refs[14];
                    if (game.values[4] != 0) {
                        game.values[5] = game.values[5] + delta;
                    }
                    Entity owner = (Entity) ((Entity) game.refs[3]).refs[0];
                    if (Blitter.isSet(owner)) {
                        Blitter.track(chosen);
                    }
                    // Child-specific refresh runs only on ticks where the game has been enabled;
                    // it is disabled again at the end of this tick.
                    if (game.enabled != 0) {
                        refreshAll((Entity) entity.refs[9]);
                        switch (chosen.mode) {
                            case 87: {
                                ActorMotion.linkQuadrants((Entity) chosen.refs[1]);
                                break;
                            }
                            case 268: {
                                Entity child = (Entity) chosen.refs[2];
                                Entity sub = (Entity) chosen.refs[1];
                                if ((Entity) sub.refs[6] != null) {
                                    thesimspool.setActiveSlot(((int[]) child.refs[11])[child.values[1]], (Entity) chosen.refs[1]);
                                }
                                break;
                            }
                        }
                    }
                    // The status message is built once per context; level is then set to 1 so it
                    // is not rebuilt each tick.
                    if (((Entity) entity.refs[14]).level == 0) {
                        ActorMotion start = null;
                        ActorMotion end = null;
                        int depth = thesimspool.getDepth((Entity) entity.refs[14]);
                        Entity target = (Entity) ((Entity) entity.refs[14]).refs[3];
                        int mask = ((Entity) entity.refs[14]).values[6];
                        ((Entity) entity.refs[19]).weights[1] = 0;
                        // Mask bits are tested in a fixed order and the first match wins; the low
                        // bits are looked at only when none of the high bits are set.
                        if ((mask & 0x1000) != 0) {
                            start = new ActorMotion(((ActorMotion[]) entity.refs[16])[26]);
                        } else if ((mask & 0x2000) != 0) {
                            start = new ActorMotion(((ActorMotion[]) entity.refs[16])[27]);
                        } else if ((mask & 0x80) != 0) {
                            start = new ActorMotion(((ActorMotion[]) entity.refs[16])[9]);
                        } else if ((mask & 0x100) != 0) {
                            start = new ActorMotion(ActorMotion.getChild(thesimspool.getValue(target), entity));
                            Blitter.appendBytes(Quaternion.fromString(" ").buffer, start);
                            Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[21].buffer, start);
                        } else if ((mask & 0x200) != 0) {
                            start = new ActorMotion(ActorMotion.getChild((thesimspool.getValue(target) + 1) % 2, entity));
                            Blitter.appendBytes(Quaternion.fromString(" ").buffer, start);
                            Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[21].buffer, start);
                        } else if ((mask & 0x4000) != 0) {
                            Entity side = (Entity) ((Entity) entity.refs[14]).refs[3];
                            int flags = ((Entity) ((Entity) entity.refs[14]).refs[6]).values[9];
                            ActorMotion cur = new ActorMotion();
                            if (Quaternion.getValue((Entity) entity.refs[14]) != 2 && flags == 2) {
                                Blitter.appendBytes(ActorMotion.getChild(thesimspool.getValue(side), entity).buffer, cur);
                                Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[23].buffer, cur);
                            }
                            Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[5].buffer, cur);
                            Blitter.appendBytes(Quaternion.fromString(" ").buffer, cur);
                            if (flags == 1) {
                                Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[7].buffer, cur);
                            } else {
                                Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[6].buffer, cur);
                            }
                            start = cur;
                            if (((Entity) ((Entity) entity.refs[14]).refs[6]).values[9] != 2) {
                                end = thesimspool.buildStatusText(entity);
                            }
                        } else if ((mask & 0x8000) != 0) {
                            start = thesimspool.buildStatusText(entity);
                        } else if ((mask & 0x10000) != 0) {
                            start = new ActorMotion(((ActorMotion[]) entity.refs[16])[32]);
                        } else if ((mask & 0x20000) != 0) {
                            start = new ActorMotion(((ActorMotion[]) entity.refs[16])[33]);
                        } else {
                            // Depth 0 or 1 and depth 2 read different bit sets; any other depth
                            // shows no message.
                            if (depth == 0 || depth == 1) {
                                if ((mask & 1) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[10].buffer, start);
                                } else if ((mask & 2) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[11]);
                                } else if ((mask & 0x10) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[15].buffer, start);
                                } else if ((mask & 0x20) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[16].buffer, start);
                                } else if ((mask & 8) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[14].buffer, start);
                                } else if ((mask & 4) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[13].buffer, start);
                                }
                            } else if (depth == 2) {
                                if ((mask & 0x400) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[24]);
                                } else if ((mask & 1) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[10].buffer, start);
                                } else if ((mask & 0x40) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[17].buffer, start);
                                } else if ((mask & 0x10) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[15].buffer, start);
                                } else if ((mask & 0x20) != 0) {
                                    start = new ActorMotion(((ActorMotion[]) entity.refs[16])[8]);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[22].buffer, start);
                                    Blitter.appendBytes(((ActorMotion[]) entity.refs[16])[16].buffer, start);
                                }
                            }
                        }
                        if (start != null) {
                            ActorMotion.attach(start, end, entity);
                        }
                        ((Entity) entity.refs[14]).level = 1;
                    }
                    Entity tableScene = (Entity) entity.refs[9];
                    Entity child = (Entity) entity.refs[13];
                    Entity ctrl = (Entity) tableScene.refs[12];
                    int ctrlMode = ActorMotion.getLength(ctrl);
                    // child is skipped only when ctrl is disabled, child.layer is at least 3 and
                    // the control mode is 12.
                    if (ctrl.enabled != 0 || (byte) child.layer < 3 || ctrlMode != 12) {
                        if (ctrlMode == 12) {
                            thesimspool.setActiveSlot(((int[]) ctrl.refs[11])[ctrl.values[1]], tableScene);
                        } else if (Blitter.isSpecialKind(ctrl)) {
                            thesimspool.setActiveSlot(0, tableScene);
                        }
                        // child's parent link is reset before every tick it gets.
                        child.refs[0] = (Entity) tableScene.refs[6];
                        tickEntity(time, delta, child);
                        thesimspool.mergeTransform(child, tableScene);
                    }
                    // weights[1] marks a pending release of refs[37]; it is cleared after one
                    // release.
                    if (tableScene.weights[1] != 0) {
                        releaseNode((Entity) tableScene.refs[37]);
                        tableScene.weights[1] = 0;
                    }
                    if (((Entity) entity.refs[13]).axisSign != 0) {
                        changeSelection(-1, null, (Entity) entity.refs[12]);
                    }
                    Entity markerScene = (Entity) entity.refs[9];
                    Entity selView = (Entity) entity.refs[13];
                    int selType = ActorMotion.getLength((Entity) markerScene.refs[12]);
                    // Outside modes 3 and 5, or while refs[19].level is 0, markers are hidden and
                    // the overview at refs[32] is shown.
                    if (selType != 3 && selType != 5 || ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]).level == 0) {
                        int count = ((Entity) ((Entity) markerScene.refs[12]).refs[6]).values[6];
                        setVisible(true, (Entity) markerScene.refs[32]);
                        for (int i = 0; i < count; i++) {
                            setVisible(false, (Entity) ((Entity[]) markerScene.refs[7])[i].refs[2]);
                        }
                    } else {
                        int count = ((Entity) ((Entity) markerScene.refs[12]).refs[6]).values[6];
                        Entity viewPos = new Entity(Blitter.getOwner(selView), 132);
                        // idxMap has 16 entries, so count must not be more than 16.
                        int[] idxMap = new int[16];
                        for (int i = 0; i < count; i++) {
                            idxMap[i] = i;
                        }
                        // order the markers by distance from the view, farthest first
                        for (int i = 0; i < count; i++) {
                            // Bubble sort that leaves idxMap ordered by rising distance; equal
                            // distances are swapped as well.
                            for (int j = 0; j < count - i - 1; j++) {
                                if (ActorMotion.vectorLength(16, subtract(Blitter.getOwner(((Entity[]) markerScene.refs[7])[idxMap[j]]), viewPos))
                                        >= ActorMotion.vectorLength(16, subtract(Blitter.getOwner(((Entity[]) markerScene.refs[7])[idxMap[j + 1]]), viewPos))) {
                                    int swap = idxMap[j + 1];
                                    idxMap[j + 1] = idxMap[j];
                                    idxMap[j] = swap;
                                }
                            }
                        }
                        // Walks from the end of idxMap, so the farthest marker is moved first and
                        // the nearest last.
                        for (int i = count - 1; i >= 0; i--) {
                            Entity body = (Entity) ((Entity[]) markerScene.refs[7])[idxMap[i]].refs[2];
                            thesimspool.moveChild(body, (Entity) body.refs[1]);
                            releaseNode(body);
                        }
                        int total = ((Entity) ((Entity) markerScene.refs[12]).refs[6]).values[6];
                        setVisible(false, (Entity) markerScene.refs[32]);
                        // Half the first marker body's size is used to centre every marker, so all
                        // bodies are taken to share that size.
                        short half = (short) (getBoxWidth((Entity) ((Entity[]) markerScene.refs[7])[0].refs[2]) / 2);
                        for (int i = 0; i < total; i++) {
                            Entity projected = new Entity(55);
                            Entity marker = ((Entity[]) markerScene.refs[7])[i];
                            Entity body = (Entity) marker.refs[2];
                            if (marker.values[1] == 0) {
                                Entity view = (Entity) markerScene.refs[37];
                                if (ActorMotion.project(Blitter.getOwner(marker), projected, view)) {
                                    setVisible(true, body);
                                    // The shift keeps only the integer part of each projected
                                    // coordinate before centring; markers that do not project stay
                                    // as they were.
                                    Blitter.setOrigin((short) ((projected.values[0] >> 16) - half), (short) ((projected.values[1] >> 16) - half), body);
                                }
                            }
                        }
                    }
                    // values[8] == -1 triggers a single update of scene refs[20] when its
                    // values[2] is below 600; values[8] is set to 0 first.
                    if (entity.values[8] == -1) {
                        entity.values[8] = 0;
                        Entity scene = (Entity) entity.refs[9];
                        if (((Entity) scene.refs[20]).values[2] < 600) {
                            Quaternion.updateState((Entity) scene.refs[20]);
                        }
                    }
                    if (entity.dirty != 0) {
                        // Post-decrement: the work below runs on the tick where values[8] was 0
                        // and leaves it at -1, which triggers the scene update above on the next
                        // tick.
                        int countdown = entity.values[8];
                        entity.values[8] = countdown - 1;
                        if (countdown == 0) {
                            Entity scene = (Entity) entity.refs[9];
                            if (Blitter.isPending(scene)) {
                                ((Entity) scene.refs[20]).flag = 1;
                            }
                            Entity player = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                            player.values[1] = 2;
                            for (int i = 0; i < 16; i++) {
                                if (((Entity[]) player.refs[2])[i] != null) {
                                    ((Entity[]) player.refs[2])[i].flag = 1;
                                }
                            }
                            applySlots(player);
                            byte group = (byte) ((Entity) entity.refs[13]).weights[0];
                            int id = entity.values[6];
                            Entity found = null;
                            // Only the first values[9] candidates are searched; found stays null
                            // if none matches both group and id.
                            for (int i = 0; i < entity.values[9]; i++) {
                                Entity candidate = ((Entity[]) entity.refs[15])[i];
                                if (candidate != null && group == (byte) candidate.dirty && id == candidate.values[0]) {
                                    found = ActorMotion.getChild(candidate);
                                    break;
                                }
                            }
                            changeSelection(entity.values[6], found, (Entity) entity.refs[12]);
                            entity.dirty = 0;
                        }
                    }
                    // Per-tick flags are consumed here, so each of them affects exactly one tick.
                    owner.dirty = 0;
                    ActorMotion.setEnabled(false, game);
                    ((Entity) entity.refs[13]).axisSign = 0;
                    return;
                }
            case 177:
                // values[0] 3 switches to state 0 once refs[3] reaches 0 or below; values[0] 1
                // switches to state 2 at 400 or above.
                if (entity.values[0] == 3) {
                    if (((Entity) entity.refs[3]).values[2] <= 0) {
                        Quaternion.switchState(0, 0, entity);
                        return;
                    }
                } else if (entity.values[0] == 1 && ((Entity) entity.refs[3]).values[2] >= 400) {
                    Quaternion.switchState(2, 400, entity);
                }
                return;
            case 184:
                if (!Blitter.isPending((Entity) entity.refs[1])) {
                    if (entity.values[0] != -1) {
                        Blitter.requestScreen(entity.values[0], entity);
                        return;
                    }
                    Entity cam = (Entity) entity.refs[2];
                    if (cam.values[4] != 0 && cam.values[5] > 0) {
                        ActorMotion.scroll(cam.values[4], cam.values[5], delta, (Entity) cam.refs[3]);
                    }
                }
                return;
            case 188:
                {
                    // Collecting first makes the free-memory reading less noisy; the label is
                    // rebuilt only when the value changes.
                    System.gc();
                    int freeMem = (int) Runtime.getRuntime().freeMemory();
                    if (freeMem != entity.values[1]) {
                        Entity label = ActorMotion.childAt(1, (Entity) ((Entity) entity.refs[1]).refs[0]);
                        Quaternion.putText(new ActorMotion(freeMem), label);
                        entity.values[1] = freeMem;
                    }
                    return;
                }
            case 196:
                {
                    Entity owner = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    if (thesimspool.isSlotReady(14, owner)) {
                        Entity resource = (Entity) ((Entity) entity.refs[4]).refs[0];
                        int mode = entity.values[0];
                        // On this path the flag is set but the resource is not attached.
                        if (randomRange((short) 0, (short) 1) == 0 && (mode == 0 || mode == 3 || mode == 4)) {
                            Quaternion.setFlag(14, 1, true, owner);
                            return;
                        }
                        if (resource != null) {
                            // An occupied entity first drops its old state and refs, and values[0]
                            // becomes -1, before the new resource is attached.
                            if (Blitter.isOccupied(entity)) {
                                Entity oldState = (Entity) entity.refs[6];
                                thesimspool.resetState(oldState);
                                ActorMotion.resetState(oldState);
                                entity.refs[6] = null;
                                entity.refs[4] = null;
                                entity.values[0] = -1;
                            }
                            Blitter.loadFrame(resource, entity);
                            Quaternion.setFlag(14, 1, true, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                            entity.refs[4] = resource;
                            return;
                        }
                    } else if (!ActorMotion.hasStatus(14, owner)) {
                        ActorMotion.releaseResources(entity);
                    }
                    return;
                }
            case 232:
                {
                    // rolling sum of the last five frame times, shown as frames per second
                    int[] sampleBuf = (int[]) entity.refs[2];
                    int idx = entity.values[1];
                    entity.values[1] = idx + 1;
                    sampleBuf[idx] = delta;
                    // values[1] is the ring index into the five-entry sample buffer, wrapping from
                    // 5 back to 0.
                    if (entity.values[1] == 5) {
                        entity.values[1] = 0;
                    }
                    int sum = 0;
                    for (int i = 0; i < 5; i++) {
                        sum += ((int[]) entity.refs[2])[i];
                    }
                    ActorMotion newDigits = null;
                    if (sum > 16) {
                        // Equals 80000 / sum / 16, that is 5000 / sum; for example, a sum of 100
                        // shows 50.
                        int fps = (int) (((long) 80000 << 4) / (sum << 4)) >> 4;
                        if (fps != entity.values[2]) {
                            entity.values[2] = fps;
                            newDigits = new ActorMotion(fps);
                        }
                    } else if (entity.values[2] != 60) {
                        entity.values[2] = 60;
                        ActorMotion gtDigits = Quaternion.fromString(">");
                        newDigits = gtDigits;
                        Blitter.appendBytes(new ActorMotion(60).buffer, gtDigits);
                    }
                    if (newDigits != null) {
                        Quaternion.putText(newDigits, ActorMotion.childAt(1, (Entity) ((Entity) entity.refs[1]).refs[0]));
                    }
                    return;
                }
            case 243:
                {
                    Entity cam = (Entity) entity.refs[2];
                    Entity mover = (Entity) cam.refs[2];
                    Entity actor = (Entity) ((Entity) entity.refs[0]).refs[7];
                    boolean moving;
                    // Movement advances only while actor is ready, and advance may report that it
                    // has stopped.
                    if ((moving = Blitter.hasSpecialFlag(mover)) && isReady(actor)) {
                        moving = Blitter.animateChildren(delta, mover);
                        Quaternion.update((Entity) mover.refs[11]);
                    }
                    // While stopped, event 3 is sent to actor every 800.
                    if (!moving && isReady(actor)) {
                        entity.values[2] = entity.values[2] + delta;
                        if (entity.values[2] >= 800) {
                            thesimspool.handleEvent(actor, 3, 0, actor);
                            entity.values[2] = 0;
                        }
                    }
                    int idle;
                    if (!thesimspool.isVisible2(actor)) {
                        idle = 1;
                    } else {
                        idle = 0;
                    }
                    Entity owner = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    if (ActorMotion.hasStatus(3, owner) && !thesimspool.isSlotReady(3, owner)) {
                        idle = 0;
                    }
                    entity.values[0] = entity.values[0] + delta;
                    int launch;
                    if (cam.flag != 0) {
                        // Launch needs actor hidden and values[0] at 4000 when cam.flag is set, or
                        // at 2000 otherwise.
                        if (idle != 0 && entity.values[0] >= 4000) {
                            launch = 1;
                        } else {
                            launch = 0;
                        }
                    } else if (idle != 0 && entity.values[0] >= 2000) {
                        launch = 1;
                    } else {
                        launch = 0;
                    }
                    // Status 14 without slot 14 ready blocks launch, as does status 3 without slot
                    // 3 ready for idle.
                    if (ActorMotion.hasStatus(14, owner) && !thesimspool.isSlotReady(14, owner)) {
                        launch = 0;
                    }
                    if (launch != 0 && cam.level != 0) {
                        int blocked;
                        if (((Entity) ((Entity) entity.refs[0]).refs[19]).values[3] != 0) {
                            blocked = 1;
                        } else {
                            blocked = 0;
                        }
                        if (blocked == 0) {
                            Blitter.routeByKind(entity);
                        }
                    }
                    return;
                }
            case 244:
                entity.values[5] = entity.values[5] + delta;
                if (entity.values[5] > 3000) {
                    ActorMotion.resetState((Entity) entity.refs[5]);
                    entity.values[5] = 0;
                    Blitter.processCommand(-106, entity);
                }
                return;
            case 246:
                ActorMotion.advanceSteering(delta, entity);
                return;
            case 253:
                handleAction(time, delta, entity);
                return;
            case 254:
                {
                    // Post-decrement: fires on the tick where values[1] was 0, after which the
                    // value is negative and it does not fire again unless reset.
                    int timer = entity.values[1];
                    entity.values[1] = timer - 1;
                    if (timer == 0) {
                        for (int i = 0; i < 16; i++) {
                            if (((Entity[]) entity.refs[2])[i] != null) {
                                Quaternion.updateState(((Entity[]) entity.refs[2])[i]);
                            }
                        }
                        ActorMotion.resetState(entity);
                    }
                    return;
                }
            case 259:
                if ((Entity) entity.refs[3] != null) {
                    Entity target = (Entity) entity.refs[3];
                    // values[3] is a lifecycle code: 0 new, 1 set up, 2 entering, 3 active, 4
                    // leaving. Leaving is entered here from 3.
                    if (target.values[3] == 3) {
                        boolean keepState = hasFlag(32, target);
                        switch (target.mode) {
                            case 7:
                            case 71:
                            case 112:
                            case 253:
                                thesimspool.updateState(keepState, target);
                                if ((Entity) target.refs[19] != null) {
                                    setVisible(false, (Entity) target.refs[19]);
                                }
                                break;
                            case 28:
                            case 75:
                            case 90:
                            case 173:
                            case 244:
                            case 247:
                                break;
                            case 37:
                            case 40:
                            case 97:
                            case 129:
                            case 133:
                            case 228:
                            case 250:
                                Quaternion.restart((Entity) target.refs[16]);
                                break;
                            case 127:
                                setVisible(false, (Entity) target.refs[25]);
                                thesimspool.updateState(keepState, target);
                                if ((Entity) target.refs[19] != null) {
                                    setVisible(false, (Entity) target.refs[19]);
                                }
                                break;
                            default:
                                thesimspool.updateState(keepState, target);
                                break;
                        }
                        target.values[3] = 4;
                    }
                    if (target.values[3] == 4) {
                        short kind = target.mode;
                        int ready;
                        // Modes 247, 90, 28 and 244 have no exit timer and are ready at once; 173
                        // waits for its target to settle, and the rest wait until refs[16] reaches
                        // values[6].
                        if (kind != 247 && kind != 90 && kind != 28 && kind != 244) {
                            if (kind != 173) {
                                if (((Entity) target.refs[16]).values[2] >= target.values[6]) {
                                    ready = 1;
                                } else {
                                    ready = 0;
                                }
                            } else if (!isTargetChanged(target)) {
                                ready = 1;
                            } else {
                                ready = 0;
                            }
                        } else {
                            ready = 1;
                        }
                        if (ready != 0) {
                            // A queued entity in refs[2] replaces refs[1], and the old refs[1] is
                            // released first.
                            if ((Entity) entity.refs[2] != null) {
                                GameScreen.releaseObject((Entity) entity.refs[1]);
                                entity.refs[1] = (Entity) entity.refs[2];
                                entity.refs[2] = null;
                            }
                            Entity activeRef = (Entity) entity.refs[1];
                            Entity currentRoot = Blitter.getCurrent();
                            int loading;
                            if (activeRef != null && !isAvailable(activeRef)) {
                                loading = 1;
                            } else {
                                loading = 0;
                            }
                            int mustWait;
                            // Must wait while the incoming entity is unreachable, or when it is
                            // the leaving one and its channel differs from the current value.
                            if (loading == 0 && (activeRef != target || getChannel((Entity) target.refs[1]) == thesimspool.getCurrentValue())) {
                                mustWait = 0;
                            } else {
                                mustWait = 1;
                            }
                            Entity camHost = (Entity) ((Entity) currentRoot.refs[9]).refs[10];
                            // Waiting only delays release until the host in refs[10] is shown;
                            // once it is visible, the leaving entity is released even if the wait
                            // condition still holds.
                            if (mustWait != 0 && !thesimspool.isVisible2(camHost)) {
                                setVisible(true, camHost);
                            } else {
                                Entity leaving = (Entity) entity.refs[3];
                                Quaternion.setParentLink(null, (Entity) leaving.refs[5]);
                                thesimspool.setActive(false, leaving);
                                ActorMotion.resetState(leaving);
                                leaving.values[3] = 0;
                                if (leaving.mode != 173) {
                                    leaving.refs[5] = null;
                                } else {
                                    leaving.refs[5] = null;
                                    leaving.refs[9] = null;
                                }
                                GameScreen.releaseObject(leaving);
                                entity.refs[3] = null;
                                Entity grid = (Entity) ((Entity) currentRoot.refs[9]).refs[7];
                                // The grid has 81 slots; parented, reachable units with bit 0x4000
                                // on another channel are detached.
                                for (int i = 0; i < 81; i++) {
                                    Entity unit = ((Entity[]) grid.refs[1])[i];
                                    if (unit != null && Quaternion.hasParent(unit) && isAvailable(unit)) {
                                        int detach = 0;
                                        if ((unit.values[1] & 0x4000) != 0 && getChannel(unit) != thesimspool.getCurrentValue()) {
                                            detach = 1;
                                        }
                                        if (detach != 0) {
                                            thesimspool.detachParent(unit);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (isDisplayed(entity)) {
                    int busy;
                    if ((Entity) entity.refs[3] != null) {
                        busy = 1;
                    } else {
                        busy = 0;
                    }
                    if (busy == 0) {
                        // refs[1] is read without a null check, so it must be set whenever
                        // isDisplayed holds and nothing is leaving.
                        Entity next = (Entity) entity.refs[1];
                        Entity currentRoot = Blitter.getCurrent();
                        if (next.values[3] == 0) {
                            Entity grid = (Entity) ((Entity) currentRoot.refs[9]).refs[7];
                            short prevDirty = grid.dirty;
                            // grid.dirty is forced to 1 during setup and restored afterwards.
                            grid.dirty = 1;
                            Entity menuSlot = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[20];
                            if (!hasFlag(4, next)) {
                                // Bit 2 of menuSlot.values[0] records whether the four grid
                                // subtrees are present, so they are added or removed only once per
                                // change.
                                if ((menuSlot.values[0] & 2) == 0) {
                                    Entity gridNode = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                                    Blitter.updateSubtree(131076, gridNode);
                                    Blitter.updateSubtree(-2144632753, gridNode);
                                    Blitter.updateSubtree(32769, gridNode);
                                    Blitter.updateSubtree(196614, gridNode);
                                    menuSlot.values[0] = menuSlot.values[0] | 2;
                                }
                            } else if ((menuSlot.values[0] & 2) != 0) {
                                Entity current = Blitter.getCurrent();
                                Entity gridNode = (Entity) ((Entity) current.refs[9]).refs[7];
                                Quaternion.removeRecursive(131076, gridNode);
                                Quaternion.removeRecursive(-2144632753, gridNode);
                                Quaternion.removeRecursive(32769, gridNode);
                                Entity panel = (Entity) ((Entity) current.refs[9]).refs[13];
                                // Clearing the panel stops what the menus play; the sound
                                // setting (the bank's flag) stays as the player set it.
                                thesimspool.resetState((Entity) panel.refs[0]);
                                Quaternion.refresh(panel);
                                Entity panelRoot = (Entity) panel.refs[1];
                                if ((Entity) panelRoot.refs[1] != null) {
                                    Entity gridRoot = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                                    // The menu's sounds give their package back to the registry.
                                    thesimspool.updateTimers((Entity) panelRoot.refs[1], gridRoot);
                                    panelRoot.refs[1] = null;
                                }
                                // Subtree 196614 is removed only after the panel is cleared and
                                // detached from the grid.
                                Quaternion.removeRecursive(196614, gridNode);
                                menuSlot.values[0] = menuSlot.values[0] & ~2;
                            }
                            Entity camSel = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[11];
                            if (!hasFlag(4, next) && !hasFlag(2, next)) {
                                replaceStateAndInit(0, camSel);
                            } else {
                                replaceStateAndInit(1, camSel);
                            }
                            ActorMotion.initByKind(next);
                            next.values[3] = 1;
                            grid.dirty = prevDirty;
                        }
                        // State 1 takes at least two ticks: the first creates and registers the
                        // wrapper in refs[5], a later one prepares the entity and moves it to
                        // state 2.
                        if (next.values[3] == 1 && isAvailable(next)) {
                            if ((Entity) next.refs[5] == null) {
                                if (next.mode != 173) {
                                    // The wrapper's refs[4] points back at next, which is what the
                                    // forwarding modes 231 and 24 tick.
                                    Entity created = new Entity(231);
                                    next.refs[5] = created;
                                } else {
                                    Entity created = new Entity((Entity) next.refs[14], 24);
                                    next.refs[5] = created;
                                    next.refs[9] = (Entity) next.refs[5];
                                }
                                Entity wrapper = (Entity) next.refs[5];
                                wrapper.refs[4] = next;
                                Quaternion.setBounds(getLeft(currentRoot), thesimspool.getBoxTop(currentRoot), getBoxWidth(currentRoot), thesimspool.getHeight(currentRoot), wrapper);
                                ActorMotion.registerObject(true, wrapper);
                            } else {
                                Quaternion.setParentLink(Blitter.getCurrent(), (Entity) next.refs[5]);
                                Quaternion.prepare(next);
                                // The screen ticks once prepare has read its package.
                                enqueueGlobal(next);
                                next.values[3] = 2;
                                boolean keepState = hasFlag(32, next);
                                switch (next.mode) {
                                    case 28:
                                    case 75:
                                    case 90:
                                    case 173:
                                    case 244:
                                    case 247:
                                        break;
                                    case 37:
                                    case 40:
                                    case 97:
                                    case 129:
                                    case 133:
                                    case 228:
                                    case 250:
                                        Quaternion.restart((Entity) next.refs[15]);
                                        break;
                                    default:
                                        {
                                            boolean hasExtra;
                                            if ((Entity) next.refs[13] == null) {
                                                hasExtra = false;
                                            } else {
                                                hasExtra = true;
                                            }
                                            boolean extra = hasExtra;
                                            Quaternion.restart((Entity) next.refs[15]);
                                            if (next.dirty != 0 && keepState) {
                                                int duration = Blitter.layoutRows(true, hasExtra, (Entity) next.refs[18], next);
                                                int longest;
                                                // The entry duration only grows: values[5] keeps the
                                                // larger of its old value and the measured
                                                // transition.
                                                if (duration > (longest = next.values[5])) {
                                                    longest = duration;
                                                }
                                                next.values[5] = longest;
                                                break;
                                            }
                                            int duration = Blitter.layoutRows(true, extra, null, next);
                                            int longest;
                                            if (duration > (longest = next.values[5])) {
                                                longest = duration;
                                            }
                                            next.values[5] = longest;
                                            break;
                                        }
                                }
                                setVisible(false, (Entity) ((Entity) currentRoot.refs[9]).refs[10]);
                            }
                        } else if (next.values[3] == 2) {
                            short kind = next.mode;
                            int finished;
                            if (kind != 247 && kind != 90 && kind != 173 && kind != 28 && kind != 244) {
                                int elapsed;
                                // Entry ends when timer refs[15] reaches values[5]; the timer is
                                // then reset.
                                if (((Entity) next.refs[15]).values[2] >= next.values[5]) {
                                    elapsed = 1;
                                } else {
                                    elapsed = 0;
                                }
                                finished = elapsed;
                                if (elapsed != 0) {
                                    Entity timer = (Entity) next.refs[15];
                                    thesimspool.resetState(timer);
                                    ActorMotion.resetState(timer);
                                }
                            } else {
                                finished = 1;
                            }
                            if (finished != 0) {
                                currentRoot.values[1] = 0;
                                // next becomes current in refs[0] and refs[1] is cleared; a queued
                                // refs[2] is handed over instead of running the usual entry for
                                // the mode.
                                entity.refs[0] = next;
                                entity.refs[1] = null;
                                next.values[3] = 3;
                                if ((Entity) entity.refs[2] != null) {
                                    Blitter.transfer((Entity) entity.refs[2], next, entity);
                                    entity.refs[2] = null;
                                } else {
                                    switch (next.mode) {
                                        case 7:
                                        case 71:
                                        case 112:
                                        case 253:
                                            Blitter.refreshAndShow(next);
                                            break;
                                        case 28:
                                        case 40:
                                        case 90:
                                        case 173:
                                        case 244:
                                        case 247:
                                        case 250:
                                            thesimspool.relinkChildren((Entity) next.refs[5], Blitter.getCurrent());
                                            break;
                                        case 37:
                                        case 129:
                                        case 133:
                                        case 228:
                                            thesimspool.relinkChildren((Entity) next.refs[5], Blitter.getCurrent());
                                            thesimspool.relinkChildren((Entity) next.refs[18], Blitter.getCurrent());
                                            break;
                                        case 75:
                                            Blitter.refreshAndShow(next);
                                            if (next.mode != 75) {
                                                Blitter.start(next);
                                                break;
                                            }
                                            ActorMotion.setDefaultRange(next);
                                            break;
                                        case 97:
                                            thesimspool.relinkChildren((Entity) next.refs[5], Blitter.getCurrent());
                                            if (next.mode != 75) {
                                                Blitter.start(next);
                                                break;
                                            }
                                            ActorMotion.setDefaultRange(next);
                                            break;
                                        case 127:
                                            setVisible(true, (Entity) next.refs[25]);
                                            Blitter.refreshAndShow(next);
                                            break;
                                        default:
                                            thesimspool.relinkChildren((Entity) next.refs[5], Blitter.getCurrent());
                                            if (next.mode == 245) showSettings(next);
                                            // A list screen's list (refs[18]) takes the focus on
                                            // its selected option, the first when none is yet;
                                            // the keys move it from there (Blitter.handleEvent).
                                            // The option it kept from its last opening first lets
                                            // the focus go, as a key moving it does, so that it
                                            // takes it again (-127: a statistics row writes its
                                            // figures).
                                            Entity list = (Entity) next.refs[18];
                                            if (list != null && list.mode == 224 && list.values[1] > 0) {
                                                if (list.values[2] >= 0) {
                                                    setVisible(false, false, ((Entity[]) list.refs[4])[list.values[2]]);
                                                }
                                                selectPage(Math.max(list.values[2], 0), true, true, false, list);
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // refs[4] is reset on every tick while not running, not just once.
                if (!Quaternion.isRunning(entity)) {
                    ActorMotion.resetState((Entity) entity.refs[4]);
                }
                return;
            case 268:
                {
                    if (thesimspool.isSlotReady(0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0])) {
                        ActorMotion.clearSlot(0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                    }
                    entity.values[0] = entity.values[0] + delta;
                    Entity cam = (Entity) entity.refs[2];
                    Entity mover = (Entity) cam.refs[2];
                    Entity counter = (Entity) ((Entity) cam.refs[2]).refs[11];
                    int done;
                    if (entity.dirty != 0) {
                        setDelay(500, mover);
                        counter.values[2] = counter.values[1];
                        if (mover.dirty != 0) {
                            Quaternion.update(counter);
                            ActorMotion.setReady(cam);
                            ActorMotion.setEnabled(true, cam);
                        }
                        done = 1;
                    } else {
                        ActorMotion.advancePhysics(delta, mover);
                        int elapsed = entity.values[0] - cam.values[8];
                        int shown = counter.values[0];
                        // The counter rises by one unit per 32 of elapsed time and stops at
                        // values[1]; for example, elapsed 320 shows 10.
                        int wanted = elapsed / 32;
                        int clamped;
                        if (wanted < (clamped = counter.values[1])) {
                            clamped = wanted;
                        }
                        int reached = clamped;
                        if (shown != clamped) {
                            counter.values[0] = clamped;
                            ActorMotion.setReady(cam);
                            ActorMotion.setEnabled(true, cam);
                            // values[2] keeps the value shown before this change.
                            counter.values[2] = shown;
                        }
                        // Done only on the tick after the target is shown, so the final value is
                        // displayed for at least one tick.
                        if (reached >= counter.values[1] && shown == reached) {
                            done = 1;
                        } else {
                            done = 0;
                        }
                    }
                    // Leaves for depth 13 only when the counter is done and mover is dirty.
                    if (mover.dirty != 0 && done != 0) {
                        Blitter.requestScreen(13, entity);
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Only these five codes map to a level; every other code, including zero and positive values,
     * falls through to level 1.
     */
    public static short codeToLevel(int code) {
        switch (code) {
            case -114:
                return 4;
            case -115:
                return 6;
            case -116:
                return 5;
            case -117:
                return 8;
            case -118:
                return 9;
        }
        return 1;
    }

    public static void initChildren(Entity entity) {
        // The label is attached to the entity and stored in slot 5. The label child is then
        // created under that stored label. Slots 3 and 4 are not set here.
        Entity label = new Entity(entity, 235);
        entity.refs[5] = label;
        Entity labelParent = (Entity) entity.refs[5];
        Entity labelChild = new Entity(labelParent, 248);
        entity.refs[1] = labelChild;
        Entity panel = new Entity(entity, 89);
        entity.refs[6] = panel;
        Entity canvas = new Entity(entity, 110);
        entity.refs[2] = canvas;
        // Unlike the other children, the screen is created without a parent.
        Entity screen = new Entity(236);
        entity.refs[0] = screen;
    }

    public static void animateBoard(Entity entity) {
        // Mode 198 only clears state. Every other mode recurses before laying out this board, so
        // the recursion ends only when that entity reaches mode 198.
        if (entity.mode == 198) {
            thesimspool.clearState(entity);
        } else {
            animateBoard((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9]);
            Entity board = (Entity) entity.refs[5];
            int type = thesimspool.getDepth(entity);
            // values[1] is the cell count from the sort key table and is set before layoutAndDraw
            // runs. The triangular loop places values[1] - 1 cells.
            board.values[0] = 0;
            board.values[1] = thesimspool.tableSizes[type];
            layoutAndDraw(0, 1, false, board);
            if (type == 0 || type == 1) {
                // cell orders for the triangular layout, one of them is picked at random
                int[][] patterns = new int[][]{
                        {1, 10, 9, 3, 8, 2, 13, 6, 11, 12, 14, 4, 7, 15, 5},
                        {3, 9, 10, 1, 8, 6, 11, 2, 13, 14, 12, 5, 7, 15, 4},
                        {5, 15, 9, 7, 8, 4, 14, 6, 12, 11, 13, 2, 3, 10, 1},
                        {2, 11, 12, 5, 8, 4, 15, 7, 10, 9, 14, 1, 6, 13, 3},
                        {4, 10, 14, 2, 8, 3, 12, 1, 15, 13, 9, 6, 7, 11, 5},
                        {6, 12, 11, 4, 8, 1, 9, 2, 13, 10, 15, 3, 7, 14, 5}};
                // The index must stay within 0..5, one entry per pattern row.
                int[] pattern = patterns[randomRange((short) 0, (short) 5)];
                int rowX = board.values[8] >> 1;
                int rowLength = 1;
                int inRow = 0;
                int rowStep = fixedSqrt(16, 246);
                int x = board.values[8] >> 1;
                int y = board.values[2] >> 2;
                Quaternion rotation = new Quaternion();
                // Each pattern has 15 entries, so values[1] must not exceed 16. Entries run 1..15,
                // so the cell array needs at least 16 slots; slot 0 is never placed by this loop.
                int remaining = board.values[1] - 1;
                int cell = 0;
                while (remaining > 0) {
                    ++inRow;
                    ActorMotion.reset(x, y, ((Blitter[]) board.refs[0])[pattern[cell]]);
                    randomizeRotation(rotation, board);
                    Blitter.copyRotation(rotation, ((Blitter[]) board.refs[0])[pattern[cell]]);
                    if (inRow == rowLength) {
                        // each row holds one more cell and starts half a cell further right
                        ++rowLength;
                        inRow = 0;
                        y -= rowStep;
                        x = rowX += 2327;
                    } else {
                        // 4653 is about twice 2327, so each cell sits one full cell left of the
                        // previous one. For example, a row starting at rowX + 2327 puts its next
                        // cell at rowX - 2326, which keeps the rows centred.
                        x -= 4653;
                    }
                    remaining--;
                    cell++;
                }
            } else if (type == 2) {
                // cell orders for the diamond layout, one of them is picked at random
                int[][] patterns = new int[][]{
                        {1, 3, 2, 6, 9, 5, 4, 8, 7},
                        {1, 8, 6, 7, 9, 4, 2, 3, 5},
                        {1, 6, 8, 3, 9, 7, 5, 2, 4},
                        {1, 4, 7, 8, 9, 2, 3, 6, 5},
                        {1, 2, 5, 6, 9, 3, 7, 4, 8},
                        {1, 5, 4, 2, 9, 7, 6, 3, 8},
                        {1, 4, 3, 7, 9, 6, 5, 2, 8}};
                // The index must stay within 0..6, one entry per pattern row. Every pattern starts
                // with cell 1 and puts cell 9 at position 4, the middle of the three-cell row.
                int[] pattern = patterns[randomRange((short) 0, (short) 6)];
                // number of cells in each row of the diamond
                int[] rowSizes = new int[]{1, 2, 3, 2, 1, 0};
                int rowX;
                int x = rowX = board.values[8] >> 1;
                int y = board.values[2] >> 2;
                int rowStep = fixedSqrt(16, 246);
                int row = 0;
                int inRow = 0;
                Quaternion rotation = new Quaternion();
                for (int cell = 0; cell < 9; cell++) {
                    ++inRow;
                    ActorMotion.reset(x, y, ((Blitter[]) board.refs[0])[pattern[cell]]);
                    randomizeRotation(rotation, board);
                    Blitter.copyRotation(rotation, ((Blitter[]) board.refs[0])[pattern[cell]]);
                    if (inRow == rowSizes[row]) {
                        // Rows shift half a cell right while the next row is longer and half a
                        // cell left once rows shrink.
                        if (rowSizes[row] < rowSizes[row + 1]) rowX += 2327;
                        else rowX -= 2327;
                        y -= rowStep;
                        x = rowX;
                        ++row;
                        inRow = 0;
                    } else {
                        x -= 4653;
                    }
                }
            } else {
                // Any other type uses a fixed layout picked by the mode of this nested entity.
                Entity node = (Entity) ((Entity) board.refs[3]).refs[6];
                switch (((Entity) node.refs[3]).mode) {
                case 77: {
                    int y = board.values[2];
                    int x = board.values[8] - 2327;
                    Blitter.placeCell(0, board.values[8] >> 1, (y * 7) >> 3, false, true, board);
                    Blitter.placeCell(1, x, (y >> 1) + 9306, false, true, board);
                    // (205887 * 3) >> 1 is 308830. All four samples use this same value.
                    ActorMotion.addOffsetSample(3, 1, (205887 * 3) >> 1, 0, false, true, board);
                    ActorMotion.addOffsetSample(2, 3, (205887 * 3) >> 1, 0, false, true, board);
                    ActorMotion.addOffsetSample(5, 2, (205887 * 3) >> 1, 0, false, true, board);
                    ActorMotion.addOffsetSample(6, 5, (205887 * 3) >> 1, 0, false, true, board);
                    Blitter.placeCell(4, x, (y >> 1) - 2327, false, true, board);
                    break;
                }
                case 38: {
                    int y = board.values[2] >> 2;
                    int x = board.values[8];
                    // fixed-point positions scaled by 83230 / 65536
                    Blitter.placeCell(0, (int) (((long) 31458 * 83230) >> 16), (int) (((long) 98304 * 83230) >> 16),
                            false, true, board);
                    Blitter.placeCell(1, x >> 1, y, false, true, board);
                    Blitter.placeCell(2, 4653, 4653, false, true, board);
                    break;
                }
                case 31: {
                    int y = (board.values[2] * 5) >> 3;
                    int x = board.values[8] >> 1;
                    // The first two cells are laid out and drawn before cells 3 and 4 are placed
                    // beside them.
                    layoutAndDraw(0, 1, true, board);
                    Blitter.placeCell(3, x - 6489, y, false, true, board);
                    Blitter.placeCell(4, x + 6489, y, false, true, board);
                    // Integer division truncates: 205887 * 152 / 180 gives 173860. Each product
                    // stays below int range.
                    ActorMotion.addOffsetSample(1, 3, 205887 * 152 / 180, 0, false, false, board);
                    ActorMotion.addOffsetSample(2, 4, 205887 * 208 / 180, 0, false, false, board);
                    ActorMotion.addOffsetSample(5, 1, 205887 * 199 / 180, 0, false, false, board);
                    ActorMotion.addOffsetSample(6, 2, 205887 * 161 / 180, 0, false, false, board);
                    break;
                }
                case 186: {
                    int x0 = (int) (((long) 43247 * 83230) >> 16);
                    int y0 = (int) (((long) 125140 * 83230) >> 16);
                    int x1 = (int) (((long) 62180 * 83230) >> 16);
                    int y1 = (int) (((long) 126405 * 83230) >> 16);
                    int x2 = (int) (((long) 63484 * 83230) >> 16);
                    int y2 = (int) (((long) 66931 * 83230) >> 16);
                    Blitter.placeCell(0, x0, y0, false, true, board);
                    Blitter.placeCell(1, x1, y1, false, true, board);
                    Blitter.placeCell(2, x2, y2, false, true, board);
                    break;
                }
                case 147: {
                    // Unlike the neighbouring cases, these positions are used unscaled.
                    int x0 = 27525;
                    int y0 = 125140;
                    int x1 = 35979;
                    int y1 = 8244;
                    Blitter.placeCell(0, x0, y0, false, true, board);
                    Blitter.placeCell(1, x1, y1, false, true, board);
                    break;
                }
                case 109: {
                    int x = board.values[8] >> 1;
                    int y = board.values[2];
                    Blitter.placeCell(0, x + 2327, (y * 7) >> 3, false, true, board);
                    Blitter.placeCell(1, x, (y * 11) >> 4, false, true, board);
                    Blitter.placeCell(2, (int) (((long) 35182 * 83230) >> 16), (int) (((long) 85273 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(3, (int) (((long) 33529 * 83230) >> 16), (int) (((long) 80733 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(4, (int) (((long) 35125 * 83230) >> 16), (int) (((long) 76348 * 83230) >> 16), false, true, board);
                    break;
                }
                case 98:
                    Blitter.placeCell(0, 13332, (int) (((long) 97628 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(1, (int) (((long) 33357 * 83230) >> 16), (int) (((long) 97320 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(2, (int) (((long) 36634 * 83230) >> 16), (int) (((long) 94437 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(3, (int) (((long) 63484 * 83230) >> 16), 2595, false, true, board);
                    break;
                case 240:
                    Blitter.placeCell(0, 20807, (int) (((long) 98959 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(1, 25205, (int) (((long) 96347 * 83230) >> 16), false, true, board);
                    break;
                case 238: {
                    int baseX = (int) (((long) 63484L * 83230) >> 16);
                    int topY = (int) (((long) 97628L * 83230) >> 16);
                    // Cells 1 to 4 share one row, stepping 4653 left from baseX. Only the first
                    // of them is placed with the last flag set to true.
                    Blitter.placeCell(0, baseX - 16289, topY, false, true, board);
                    Blitter.placeCell(1, baseX, (int) (((long) 65490L * 83230) >> 16), false, true, board);
                    Blitter.placeCell(2, baseX - 4653, (int) (((long) 65490L * 83230) >> 16), false, false, board);
                    Blitter.placeCell(3, baseX - 9306, (int) (((long) 65490L * 83230) >> 16), false, false, board);
                    Blitter.placeCell(4, baseX - 13959, (int) (((long) 65490L * 83230) >> 16), false, false, board);
                    Blitter.placeCell(5, (int) (((long) 60543L * 83230) >> 16), (int) (((long) 126735L * 83230) >> 16), false, true, board);
                    break;
                }
                case 11: {
                    int y = board.values[2] >> 1;
                    int x = board.values[8] - 2327;
                    // Cell 0 is laid out first, then cells 1 and 2 go at the left and right edges,
                    // each 2327 in from the side.
                    layoutAndDraw(0, 0, true, board);
                    Blitter.placeCell(1, 2327, y, false, true, board);
                    Blitter.placeCell(2, x, y, false, true, board);
                    break;
                }
                case 15: {
                    int x = board.values[8];
                    int y = board.values[2];
                    int halfY = board.values[2] >> 1;
                    Blitter.placeCell(0, (x * 3) >> 2, (y * 9) >> 4, false, true, board);
                    Blitter.placeCell(1, x - 4653, 4653, false, true, board);
                    Blitter.placeCell(2, x - 4653, halfY - 2327, false, true, board);
                    Blitter.placeCell(3, 10497, 8834, false, true, board);
                    break;
                }
                default:
                    Blitter.placeCell(0, 13120, 96973, false, true, board);
                    Blitter.placeCell(1, 32702, 96665, false, true, board);
                    Blitter.placeCell(2, 36634, 93782, false, true, board);
                }
            }
            Entity panel = (Entity) entity.refs[6];
            // The panel gets 3 only when the value read from refs[2] is exactly 3; every other
            // value gives 2.
            if (Quaternion.getValue((Entity) panel.refs[2]) == 3) panel.values[9] = 3;
            else panel.values[9] = 2;
            Entity current = (Entity) Blitter.getCurrent().refs[9];
            Entity slot = (Entity) Quaternion.getParent((Entity) current.refs[8]).refs[5];
            panel.values[6] = slot.values[1];
            // Once layout is finished, the entity's flag, slot 0 and values[3] are reset and the
            // entity is marked dirty.
            entity.flag = 0;
            entity.dirty = 1;
            Blitter.setSlotValue(0, entity);
            entity.values[3] = 0;
        }
    }

    public static short getLeft(Entity box) {
        return box.level;
    }

    public static void readNodeState(Entity input, Entity node) {
        // The reference and the int are stored into node before setVisible runs, so it sees
        // both new values.
        node.refs[0] = (Entity) Blitter.readValue((byte) -1, true, false, input);
        node.values[0] = readInt(input);
        setVisible(Quaternion.readBoolean(input), node);
    }

    /**
     * Walks the scene graph depth first, with mesh as the running state: refs[0] is the rotation,
     * values[0..2] the position, refs[2] the scale, refs[1] a scratch vector, and dirty the scale
     * mode. Each transform case saves this state, recurses into node.refs[1], then restores it so
     * that siblings see the parent's state. Returning before the restore would leak the change to
     * later nodes.
     */
    public static void renderNode(Entity mesh, Entity node) {
        switch (node.mode) {
            case 249: // scale node
                {
                    // A nonzero layer skips this transform and goes straight to the child. The
                    // rotation and translation nodes follow the same rule.
                    if (node.layer != 0) {
                        renderNode(mesh, (Entity) node.refs[1]);
                        return;
                    }
                    // saved keeps the inherited scale, which is copied back after the subtree.
                    Entity saved = new Entity((Entity) mesh.refs[2], 132);
                    short mode = mesh.dirty;
                    Entity scale = new Entity(132);
                    // With dirty 0, the node scale is multiplied by the inherited scale per axis
                    // in 16.16. For example, 1.5 (98304) times 2.0 (131072) >> 16 = 196608, which
                    // is 3.0. Otherwise the node scale replaces the inherited one.
                    if (mode == 0) {
                        Entity product = new Entity(
                            (int) ((long) ((Entity) node.refs[2]).values[0] * saved.values[0] >> 16),
                            (int) ((long) ((Entity) node.refs[2]).values[1] * saved.values[1] >> 16),
                            (int) ((long) ((Entity) node.refs[2]).values[2] * saved.values[2] >> 16),
                            132
                        );
                        Quaternion.copyState(product, scale);
                    } else {
                        Quaternion.copyState((Entity) node.refs[2], scale);
                    }
                    // dirty is cleared while the subtree renders, so nested scale and translation
                    // nodes compose with this scale. The caller's mode is restored afterwards.
                    mesh.dirty = 0;
                    Quaternion.copyState(scale, (Entity) mesh.refs[2]);
                    renderNode(mesh, (Entity) node.refs[1]);
                    Quaternion.copyState(saved, (Entity) mesh.refs[2]);
                    mesh.dirty = mode;
                    return;
                }
            case 116: // attaches the node's appearance to a render slot
                {
                    if (ActorMotion.classifyBox(mesh, node) == -1) {
                        return;
                    }
                    Entity renderer = (Entity) mesh.refs[3];
                    Entity frag = (Entity) node.refs[1];
                    Entity slots = (Entity) renderer.refs[3];
                    // M3G appearance layers lie in -63..63, so the byte cast keeps the value,
                    // which selects the slot.
                    byte layer = (byte) ((Appearance) frag.refs[5]).getLayer();
                    Entity slot = Quaternion.acquireSlot(layer, slots);
                    // The transform is flushed before renderer.refs[30] is copied into the slot.
                    thesimspool.flushTransform(renderer);
                    slot.refs[0] = frag;
                    Entity dataBbox = (Entity) renderer.refs[30];
                    Entity dataProj = (Entity) slot.refs[1];
                    Quaternion.copyState(dataBbox, dataProj);
                    slot.refs[4] = (Entity) node.refs[6];
                    slot.refs[3] = (Entity) node.refs[4];
                    Entity statePool = (Entity) slot.refs[2];
                    Entity blitSrc = Blitter.getOwner(node);
                    Quaternion.copyState(blitSrc, statePool);
                    slot.refs[5] = null;
                    slot.dirty = (short) node.flag;
                    return;
                }

            case 206: // rotation node
                {
                    if (node.layer != 0) {
                        renderNode(mesh, (Entity) node.refs[1]);
                        return;
                    }
                    Quaternion rotation = (Quaternion) mesh.refs[0];
                    // These saved components restore the inherited rotation once the subtree is
                    // done. In 4.28, 1.0 is 1 << 28.
                    int bw = rotation.w, bx = rotation.x, by = rotation.y, bz = rotation.z;
                    Quaternion nodeRotation = (Quaternion) node.refs[2];
                    int obw = nodeRotation.w, obx = nodeRotation.x, oby = nodeRotation.y, obz = nodeRotation.z;

                    // quaternion product in 4.28 fixed point
                    int rw = (int) ((long) rotation.w * obw >> 28) - ((int) ((long) rotation.x * obx >> 28)
                                + (int) ((long) rotation.y * oby >> 28) + (int) ((long) rotation.z * obz >> 28));
                    int rx = (int) ((long) rotation.w * obx >> 28) + (int) ((long) rotation.x * obw >> 28)
                                + (int) ((long) rotation.y * obz >> 28) - (int) ((long) rotation.z * oby >> 28);
                    int ry = (int) ((long) rotation.w * oby >> 28) + (int) ((long) rotation.y * obw >> 28)
                                - (int) ((long) rotation.x * obz >> 28) + (int) ((long) rotation.z * obx >> 28);
                    int rz = (int) ((long) rotation.w * obz >> 28) + (int) ((long) rotation.z * obw >> 28)
                                + (int) ((long) rotation.x * oby >> 28) - (int) ((long) rotation.y * obx >> 28);

                    rotation.w = rw; rotation.x = rx; rotation.y = ry; rotation.z = rz;

                    // These squares feed the renormalisation below, which keeps fixed-point
                    // rounding in the product from building up through nested rotation nodes.
                    int xSq = (int) ((long) rotation.x * rotation.x >> 28);
                    int ySq = (int) ((long) rotation.y * rotation.y >> 28);
                    int zSq = (int) ((long) rotation.z * rotation.z >> 28);
                    int wSq = (int) ((long) rotation.w * rotation.w >> 28);

                    // Division binds tighter than the shift, so this is (2^62 / root) >> 6. When
                    // the root is 2^28 (1.0 in 4.28), that gives 2^34 >> 6 = 2^28, so invMag is
                    // 1.0. A smaller root gives a larger invMag, which scales the quaternion back
                    // to unit length.
                    int invMag = (int) (4611686018427387904L / fixedSqrt(28, xSq + ySq + zSq + wSq) >> 6);

                    rotation.w = (int) ((long) rotation.w * invMag >> 28);
                    rotation.x = (int) ((long) rotation.x * invMag >> 28);
                    rotation.y = (int) ((long) rotation.y * invMag >> 28);
                    rotation.z = (int) ((long) rotation.z * invMag >> 28);

                    renderNode(mesh, (Entity) node.refs[1]);

                    rotation.w = bw; rotation.x = bx; rotation.y = by; rotation.z = bz;
                    return;
                }

            case 203: // translation node
                {
                    if (node.layer != 0) {
                        renderNode(mesh, (Entity) node.refs[1]);
                        return;
                    }
                    int sx = mesh.values[0], sy = mesh.values[1], sz = mesh.values[2];
                    Entity rotated = (Entity) mesh.refs[1];
                    Entity translation = (Entity) node.refs[2];

                    // The offset is scaled by the inherited scale under the same dirty rule, then
                    // rotated by the current rotation into the scratch vector mesh.refs[1].
                    if (mesh.dirty == 0) {
                        Entity scale = (Entity) mesh.refs[2];
                        Quaternion.rotateVector(rotated, (int) (((long) translation.values[0] * scale.values[0]) >> 16), (int) (((long) translation.values[1] * scale.values[1]) >> 16), (int) (((long) translation.values[2] * scale.values[2]) >> 16), 16, (Quaternion) mesh.refs[0]);
                    } else {
                        Quaternion.rotateVector(rotated, translation.values[0], translation.values[1], translation.values[2], 16, (Quaternion) mesh.refs[0]);
                    }
                    // The sums are taken before recursing because the subtree reuses mesh.refs[1]
                    // as scratch; the orientation node writes it.
                    mesh.values[0] = sx + rotated.values[0];
                    mesh.values[1] = sy + rotated.values[1];
                    mesh.values[2] = sz + rotated.values[2];

                    renderNode(mesh, (Entity) node.refs[1]);

                    mesh.values[0] = sx;
                    mesh.values[1] = sy;
                    mesh.values[2] = sz;
                    return;
                }

            case 172: // orients the subtree about the node's axis
                {
                    Quaternion rotation = (Quaternion) mesh.refs[0];
                    int ow = rotation.w, ox = rotation.x, oy = rotation.y, oz = rotation.z;

                    Entity axis = (Entity) node.refs[2];
                    // If the axis matches a new zero transform, the subtree is drawn with
                    // getControl's rotation instead of the inherited one, and position is left
                    // unchanged.
                    if (Blitter.sameValue(Quaternion.newZeroTransform(), axis)) {
                        Quaternion control = getControl(mesh);
                        rotation.w = control.w; rotation.x = control.x; rotation.y = control.y; rotation.z = control.z;

                        renderNode(mesh, (Entity) node.refs[1]);

                        rotation.w = ow; rotation.x = ox; rotation.y = oy; rotation.z = oz;
                        return;
                    }

                    Quaternion facing = new Quaternion(Blitter.newRenderState());
                    Entity position = new Entity(mesh.values[0], mesh.values[1], mesh.values[2], 132);
                    Entity forward = (Entity) mesh.refs[1];

                    // The -Z unit vector (-65536 is -1.0 in 16.16) is rotated by facing into the
                    // shared scratch vector mesh.refs[1].
                    Quaternion.rotateVector(forward, 0, 0, -65536, 16, facing);

                    Entity fromViewer = new Entity(ActorMotion.obtainCopy(16, subtract(ActorMotion.resolveTarget(mesh), position)), 132);

                    Entity difference = subtract((Entity) node.refs[2], fromViewer);

                    // This is the squared length in 16.16. The threshold 10 is about 0.00015, so
                    // the angle is only computed when the axis and fromViewer differ noticeably;
                    // otherwise facing is used as first built.
                    if ((int) ((long) difference.values[0] * difference.values[0] >> 16) + (int) ((long) difference.values[1] * difference.values[1] >> 16) + (int) ((long) difference.values[2] * difference.values[2] >> 16) > 10) {
                        int dot1 = Blitter.dotProductShift(forward, 16, (Entity) node.refs[2]);

                        // planar is forward minus the axis scaled by their dot product: the part
                        // of forward across the axis.
                        Entity planar = scaleCopy(dot1, 16, (Entity) node.refs[2]);
                        planar = subtract(planar, forward);
                        Entity planarCopy = new Entity(planar, 132);

                        // refAxis is fromViewer x axis and activeAxis is axis x refAxis. proj and
                        // view are planarCopy's coordinates along these two axes.
                        Entity refAxis = new Entity(ActorMotion.obtainCopy(16, Blitter.crossProduct(fromViewer, 16, (Entity) node.refs[2])), 132);

                        Entity activeAxis = new Entity(ActorMotion.obtainCopy(16, Blitter.crossProduct((Entity) node.refs[2], 16, refAxis)), 132);

                        int proj = Blitter.dotProductShift(planarCopy, 16, activeAxis);
                        int view = -Blitter.dotProductShift(planarCopy, 16, refAxis);

                        // 205887 is pi in 16.16 fixed point
                        int angle = 205887 >> 1;
                        // This follows atan2(view, proj). When proj is under 10 (about 0.00015),
                        // the angle is pi/2 (102943), -pi/2 when view is negative, or 0 when view
                        // is also near zero.
                        if (proj < 0 ? -proj < 10 : proj < 10) {
                            if (view < 0 ? -view < 10 : view < 10) {
                                angle = 0;
                            } else if (view < 0) {
                                angle = -(205887 >> 1);
                            }
                        } else {
                            // view/proj in 16.16. For a negative proj the angle is mirrored to pi
                            // minus atan of the absolute ratio and takes the sign of view. For
                            // example, view equal to a positive proj gives div 65536, which is
                            // atan of 1.0.
                            int div = (int) (((long) view << 16) / proj);
                            if (proj < 0) {
                                angle = 205887 - ActorMotion.fixedAtan(16, div < 0 ? -div : div);
                                if (view < 0) angle = -angle;
                            } else {
                                angle = ActorMotion.fixedAtan(16, div);
                            }
                        }

                        Quaternion angleQ = new Quaternion((Entity) node.refs[2], angle, 16);
                        facing.w = angleQ.w; facing.x = angleQ.x; facing.y = angleQ.y; facing.z = angleQ.z;
                    }

                    int sx = mesh.values[0], sy = mesh.values[1], sz = mesh.values[2];
                    mesh.values[0] = position.values[0]; mesh.values[1] = position.values[1]; mesh.values[2] = position.values[2];
                    // The subtree's rotation is replaced by facing rather than composed with the
                    // inherited one. Rotation and position are both put back after the recursion.
                    rotation.w = facing.w; rotation.x = facing.x; rotation.y = facing.y; rotation.z = facing.z;

                    renderNode(mesh, (Entity) node.refs[1]);

                    rotation.w = ow; rotation.x = ox; rotation.y = oy; rotation.z = oz;
                    mesh.values[0] = sx; mesh.values[1] = sy; mesh.values[2] = sz;
                    return;
                }

            case 65: // skinned mesh
                {
                    // The mesh is skipped only when classifyBox gives -1 and the node is
                    // disabled. Unlike the transform nodes, layer 0 here skips the mesh.
                    if (ActorMotion.classifyBox(mesh, node) == -1 && node.enabled == 0) return;
                    if (node.layer == 0) return;
                    // Slot 2 means the group was already traversed. Slot 1 traverses once and then
                    // becomes 2, and any other value traverses on every visit.
                    if ((byte) node.slot != 2) {
                        Entity firstChild = Quaternion.firstChildOf((Entity) node.refs[8]);
                        ActorMotion.traverseGroup(firstChild, 0, mesh, node);
                        if ((byte) node.slot == 1) {
                            node.slot = 2;
                        }
                    }
                    // Skinning is applied on every visit, whatever the slot.
                    Quaternion.applySkin((SkinnedMesh) node.refs[11], mesh);
                    return;
                }

            case 14: // level of detail: renders the first child whose range exceeds the squared distance
                {
                    if (!isEmptyList((Entity) node.refs[1])) {
                        // A flag of 0 switches this level-of-detail node off.
                        if (node.flag == 0) {
                            return;
                        }
                        Entity rootNode = ActorMotion.resolveTarget(mesh);
                        int dx = mesh.values[0] - rootNode.values[0];
                        int dy = mesh.values[1] - rootNode.values[1];
                        int dz = mesh.values[2] - rootNode.values[2];
                        // Each term keeps 16.16: a distance of 2.0 (131072) squares to 262144,
                        // which is 4.0. The int cast wraps once the sum passes about 32767,
                        // roughly 181 units away.
                        int distSq = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16)
                                + (int) ((long) dz * dz >> 16);
                        // Ranges are tested in list order and the first with values[0] above
                        // distSq is drawn, so entries must ascend. Beyond the last range nothing
                        // is drawn.
                        for (int i = 0; i < thesimspool.getCount((Entity) node.refs[1]); i++) {
                            if (getElementAt(i, (Entity) node.refs[1]).values[0] > distSq) {
                                renderNode(mesh, (Entity) getElementAt(i, (Entity) node.refs[1]).refs[0]);
                                return;
                            }
                        }
                    }
                    return;
                }

            default:
                // Level 0 hides a group and everything under it. Case 173 of releaseObject sets
                // this.
                if (node.level == 0) return;
                for (int i = 0; i < thesimspool.getCount((Entity) node.refs[1]); i++) {
                    renderNode(mesh, getElementAt(i, (Entity) node.refs[1]));
                }
                return;
        }
    }

    public static void setFogFor(Entity mesh, Entity uniform) {
        // The mesh is stored before it is read back, so a null mesh clears the fog on the
        // Appearance.
        uniform.refs[1] = mesh;
        Appearance appearance = (Appearance) uniform.refs[5];

        Fog fogVal;
        if ((Entity) uniform.refs[1] == null) {
            fogVal = null;
        } else {
            fogVal = (Fog) ((Entity) uniform.refs[1]).refs[0];
        }

        appearance.setFog(fogVal);
    }

    /**
     * Tears an object down according to its mode. Several cases hand a reference to updateTimers
     * together with the active scene's refs[7] before nulling it.
     */
    public static void releaseObject(Entity node) {
        switch (node.mode) {
            case 3:
                thesimspool.releaseResources(node);
                return;

            case 7:
            case 71:
                Quaternion.shutdown(node);
                return;

            case 12:
                node.refs[5] = null;
                return;

            case 24:
                {
                    setDepthTest(true, node);
                    Entity scenegraph = (Entity) node.refs[36];
                    Entity scene = (Entity) scenegraph.refs[6];
                    // This always takes index 0 and detaches it, so detachNode must lower the
                    // count or the loop never ends.
                    while (thesimspool.getCount((Entity) scene.refs[1]) != 0) {
                        Entity child = Quaternion.getNodeAt(0, scene);
                        Quaternion.append((Entity) node.refs[32], child);
                        thesimspool.detachNode(child, scene);
                    }
                    // The link in refs[37] is only cleared when its target child is node itself.
                    if (Quaternion.getTargetChild((Entity) node.refs[37]) == node) {
                        ActorMotion.setParent(null, (Entity) node.refs[37]);
                        Quaternion.setParentLink(null, (Entity) node.refs[37]);
                    }
                    node.refs[37] = null;
                    node.refs[37] = null;
                    thesimspool.releaseResources(node);
                    return;
                }

            case 28:
            case 90:
            case 244:
                Quaternion.releaseResources(node);
                return;

            case 37:
            case 129:
            case 133:
            case 228:
                node.refs[18] = null;
                thesimspool.releaseButtonTree(node);
                return;

            case 40:
                thesimspool.releaseButtonTree(node);
                return;

            case 42:
            case 188:
            case 232:
                ActorMotion.resetState((Entity) node.refs[0]);
                if ((Entity) node.refs[1] != null) {
                    // The parent link is reset only when the reference is reachable.
                    if (isAvailable((Entity) node.refs[1])) {
                        Quaternion.setParentLink(null, Quaternion.getTargetChild(node));
                    }
                    Entity scene = (Entity) Blitter.getCurrent().refs[9];
                    Entity pool = (Entity) scene.refs[7];
                    thesimspool.updateTimers((Entity) node.refs[1], pool);
                    node.refs[1] = null;
                }
                return;

            case 56:
                ActorMotion.resetState(node);
                return;

            case 64:
                // refs[19] must hold at least 14 entries.
                for (int i = 0; i < 14; i++) {
                    ((ActorMotion[]) node.refs[19])[i] = null;
                }
                ActorMotion.resetCounter(node);
                return;

            case 75:
                {
                    node.values[10] = -1;
                    node.values[11] = -1;
                    if ((Entity) node.refs[26] != null) {
                        Quaternion.release2((Entity) node.refs[26]);
                        node.refs[26] = null;
                        // refs[32] is dropped together with refs[26].
                        node.refs[32] = null;
                    }
                    if ((Entity) node.refs[27] != null) {
                        Quaternion.release2((Entity) node.refs[27]);
                        node.refs[27] = null;
                    }
                    if ((Entity) node.refs[25] != null) {
                        Quaternion.release2((Entity) node.refs[25]);
                        node.refs[25] = null;
                    }
                    for (int i = 0; i < 5; i++) {
                        // refs[29] must hold at least 5 entries.
                        if (((Entity[]) node.refs[29])[i] != null) {
                            Quaternion.release2(((Entity[]) node.refs[29])[i]);
                            ((Entity[]) node.refs[29])[i] = null;
                        }
                    }
                    if ((Entity) node.refs[28] != null) {
                        Quaternion.release2((Entity) node.refs[28]);
                        node.refs[28] = null;
                    }
                    // The queue is flushed unless values[13] is 1.
                    if (node.values[13] != 1) {
                        flushQueue((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]);
                    }
                    Quaternion.shutdown(node);
                    return;
                }

            case 97:
                if ((Entity) node.refs[20] != null) {
                    Quaternion.release2((Entity) node.refs[20]);
                    node.refs[20] = null;
                }
                if ((Entity) node.refs[19] != null) {
                    Quaternion.release2((Entity) node.refs[19]);
                    node.refs[19] = null;
                }
                if ((Entity) node.refs[21] != null) {
                    Quaternion.release2((Entity) node.refs[21]);
                    node.refs[21] = null;
                }
                thesimspool.releaseButtonTree(node);
                return;

            case 101:
                {
                    if ((Entity) node.refs[33] != null) {
                        Entity scene = (Entity) Blitter.getCurrent().refs[9];
                        Entity pool = (Entity) scene.refs[7];
                        thesimspool.updateTimers((Entity) node.refs[33], pool);
                        node.refs[33] = null;
                    }
                    node.weights[0] = -1;
                    node.refs[0] = null;
                    node.values[11] = 0;
                    node.slot = 0;
                    node.values[14] = 0;
                    node.enabled = 1;
                    node.index = 0;
                    for (int i = 0; i < 5; i++) {
                        ((Entity[]) node.refs[38])[i] = null;
                        ((Entity[]) node.refs[35])[i] = null;
                    }
                    Quaternion.resetEntity(node);
                    return;
                }

            case 105:
                thesimspool.resetState(node);
                if ((Entity) node.refs[9] != null) {
                    Quaternion.setParentLink(null, (Entity) node.refs[9]);
                    node.refs[9] = null;
                }
                if ((Entity) node.refs[8] != null) {
                    ActorMotion.attach(new ActorMotion(), null, node);
                    node.refs[8] = null;
                }
                if ((Entity) node.refs[6] != null) {
                    Entity scene = (Entity) Blitter.getCurrent().refs[9];
                    Entity pool = (Entity) scene.refs[7];
                    thesimspool.updateTimers((Entity) node.refs[6], pool);
                    node.refs[6] = null;
                }
                node.refs[5] = null;
                return;

            case 108:
                if ((Entity[]) node.refs[19] != null) {
                    // The bound is values[10], not the array length, and the count is zeroed
                    // afterwards.
                    for (int i = 0; i < node.values[10]; i++) {
                        ((Entity[]) node.refs[19])[i] = null;
                    }
                }
                node.refs[19] = null;
                node.values[10] = 0;
                ActorMotion.resetCounter(node);
                return;

            case 112:
                {
                    Quaternion.setParentLink(null, getNodeAt(Quaternion.getActiveRoot()));
                    Entity scene = (Entity) Blitter.getCurrent().refs[9];
                    Entity pool = (Entity) scene.refs[7];
                    Entity side = Quaternion.getSide(node);
                    int color = Blitter.colorForIndex(side.values[0]);
                    if (Blitter.isSetAt(color, pool)) {
                        Entity currentScene = (Entity) Blitter.getCurrent().refs[9];
                        Entity currentPool = (Entity) currentScene.refs[7];
                        Quaternion.removeRecursive(color, currentPool);
                    }
                    Quaternion.shutdown(node);
                    return;
                }

            case 123:
                if ((Entity) node.refs[0] != null) {
                    if (isAvailable((Entity) node.refs[0])) {
                        setVisible(false, node);
                        Quaternion.setParentLink(null, node);
                    }
                    ActorMotion.resetState((Entity) node.refs[1]);
                    node.flag = 0;
                    Entity scene = (Entity) Blitter.getCurrent().refs[9];
                    Entity pool = (Entity) scene.refs[7];
                    thesimspool.updateTimers((Entity) node.refs[0], pool);
                    node.refs[0] = null;
                }
                return;

            case 127:
                node.refs[25] = null;
                Quaternion.shutdown(node);
                return;

            case 154:
                {
                    // The language chosen (flag, Blitter.processCommand case 154) becomes the game's.
                    if (node.flag != 0) {
                        ActorMotion.applyOption(node.flag);
                    }
                    ActorMotion.resetCounter(node);
                    return;
                }

            case 165:
                {
                    node.refs[14] = null;
                    node.refs[15] = null;
                    node.refs[13] = null;
                    setActive(false, node);
                    if ((Entity) node.refs[12] != null) {
                        Entity scene = (Entity) Blitter.getCurrent().refs[9];
                        Entity pool = (Entity) scene.refs[7];
                        thesimspool.updateTimers((Entity) node.refs[12], pool);
                        node.refs[12] = null;
                    }
                    if ((Entity) node.refs[9] != null) {
                        node.refs[9] = null;
                    }
                    node.refs[6] = null;
                    node.refs[8] = null;
                    for (int i = 0; i < ((Entity[]) node.refs[10]).length; i++) {
                        ((Entity[]) node.refs[10])[i] = null;
                    }
                    for (int i = 0; i < ((Entity[]) node.refs[11]).length; i++) {
                        ((Entity[]) node.refs[11])[i] = null;
                    }
                    for (int i = 0; i < ((short[][]) node.refs[16]).length; i++) {
                        ((short[][]) node.refs[16])[i] = null;
                    }
                    ActorMotion.resetState(node);
                    return;
                }

            case 173:
                {
                    // Level 0 makes renderNode's default branch skip this object's children.
                    node.level = 0;
                    // refs[7], [13], [12] and [19] are released without a null check, and
                    // releaseObject reads mode straight away, so they must be set. Only refs[9]
                    // may be null.
                    releaseObject((Entity) node.refs[7]);
                    for (int i = 0; i < ((Entity) node.refs[14]).values[7]; i++) {
                        Entity child = ((Entity[]) ((Entity) node.refs[14]).refs[4])[i];
                        if (Quaternion.isKind78(child)) {
                            if ((Entity) child.refs[7] != null) {
                                Entity scene = (Entity) Blitter.getCurrent().refs[9];
                                Entity pool = (Entity) scene.refs[7];
                                thesimspool.updateTimers((Entity) child.refs[7], pool);
                                child.refs[7] = null;
                            }
                            child.refs[8] = null;
                        }
                    }
                    releaseObject((Entity) node.refs[13]);
                    ActorMotion.drainQueue((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5]);
                    node.values[6] = -1;
                    node.dirty = 0;
                    node.values[8] = 0;
                    releaseObject((Entity) node.refs[12]);
                    for (int i = 0; i < 20; i++) {
                        if (((Entity[]) node.refs[15])[i] != null) {
                            ((Entity[]) node.refs[15])[i] = null;
                            // values[9] counts the occupied entries of refs[15] and drops by one
                            // for each one cleared.
                            node.values[9] = node.values[9] - 1;
                        }
                    }
                    if ((Entity) node.refs[9] != null) {
                        releaseObject((Entity) node.refs[9]);
                        node.refs[9] = null;
                    }
                    Entity activeScene = (Entity) Blitter.getCurrent().refs[9];
                    Entity pool = (Entity) activeScene.refs[7];
                    Entity slotPool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    // The first 11 slots of the pool are cleared and emptied.
                    for (int i = 0; i < 11; i++) {
                        ActorMotion.clearSlot(i, slotPool);
                        ((Entity[]) slotPool.refs[2])[i] = null;
                    }
                    if ((Entity) node.refs[11] != null) {
                        thesimspool.updateTimers((Entity) node.refs[11], pool);
                        node.refs[11] = null;
                    }
                    Entity queue = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                    // The queue is flushed before releaseGameSounds and before its head is read.
                    flushQueue(queue);
                    Blitter.releaseGameSounds(queue);
                    Entity queueHead = (Entity) queue.refs[1];
                    if ((Entity) queueHead.refs[0] != null) {
                        Entity scene = (Entity) Blitter.getCurrent().refs[9];
                        Entity currentPool = (Entity) scene.refs[7];
                        thesimspool.updateTimers((Entity) queueHead.refs[0], currentPool);
                        queueHead.refs[0] = null;
                    }
                    thesimspool.resetState(thesimspool.getCachedNode());
                    releaseObject((Entity) node.refs[19]);
                    if ((Entity) node.refs[14] != null) {
                        if (thesimspool.isNotTwo((Entity) node.refs[14])) {
                            Quaternion.flushEntry((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
                        }
                    }
                    Quaternion.releaseResources(node);
                    return;
                }

            case 177:
                {
                    if ((Entity) node.refs[3] != null) {
                        // The entity is ticked with zeros before its state is reset.
                        tickEntity(0, 0, (Entity) node.refs[3]);
                        ActorMotion.resetState((Entity) node.refs[3]);
                        node.refs[3] = null;
                    }
                    ActorMotion.resetState(node);
                    node.refs[4] = null;
                    node.refs[5] = null;
                    return;
                }

            case 208:
            case 245:
                ActorMotion.resetCounter(node);
                return;

            case 226:
                node.refs[0] = null;
                node.refs[3] = null;
                node.refs[4] = null;
                return;

            case 230:
                // It is removed from the camera node's Vector only while active.
                if (isDisplayed(node)) {
                    ((Vector) thesimspool.cameraNode.refs[3]).removeElement(node);
                }
                node.refs[3] = null;
                node.flag = 0;
                return;

            case 246:
                Quaternion.resetEntity(node);
                return;

            case 247:
                Quaternion.releaseResources(node);
                return;

            case 250:
                {
                    if ((Entity) node.refs[18] != null) {
                        setVisible(false, (Entity) node.refs[18]);
                        node.refs[18] = null;
                    }
                    thesimspool.releaseButtonTree(node);
                    return;
                }

            case 253:
                Quaternion.shutdown(node);
                return;

            case 264:
                node.refs[4] = null;
                node.refs[0] = null;
                node.values[0] = -2;
                for (int i = 0; i < ((Entity[]) node.refs[2]).length; i++) {
                    ((Entity[]) node.refs[2])[i] = null;
                }
                for (int i = 0; i < ((Entity[]) node.refs[1]).length; i++) {
                    ((Entity[]) node.refs[1])[i] = null;
                }
                return;

            default:
                ActorMotion.resetCounter(node);
                return;
        }

    }

    /**
     * Mode 33 counts as unset when values[0] is 0, mode 241 when values[1] is 0, and every other
     * mode when values[0] is -1.
     */
    public static boolean isUnset(Entity entity) {
        short mode = entity.mode;
        if (mode != (short) 33) {
            if (mode != (short) 241) {
                return entity.values[0] == -1;
            }
            return entity.values[1] == 0;
        }
        return entity.values[0] == 0;
    }

    /**
     * Every mode appends child to the Vector in parent.refs[0], so that slot must hold a Vector.
     * Vector.addElement does not check for duplicates, so appending twice lists the child twice.
     */
    public static void appendChild(Entity child, Entity parent) {
        if (parent.mode == (short) 104) {
            ((Vector) parent.refs[0]).addElement(child);
        } else if (parent.mode != (short) 125) {
            ((Vector) parent.refs[0]).addElement(child);
        } else {
            ((Vector) parent.refs[0]).addElement(child);
        }
    }

    /**
     * The first parameter is the render target, not a Graphics. Its refs[11] holds the Graphics,
     * weights[0] and weights[1] the drawing origin, and slot, index, axisSign and enabled the clip
     * rectangle as x, y, width and height. The mode of the second entity selects how its other
     * fields are read.
     */
    public static void drawEntity(Entity graphics, Entity entity) {
        switch (entity.mode) {
            case (short) 192: {
                // solid colour rectangle, clipped against the target's clip area
                short x = entity.level;
                short y = entity.layer;
                short width = entity.enabled;
                short height = entity.flag;
                short colorRed = ((short[]) entity.refs[2])[0];
                short colorGreen = ((short[]) entity.refs[2])[1];
                short colorBlue = ((short[]) entity.refs[2])[2];
                // This case draws only onto a target of mode 107. Any other target returns before
                // the colour is changed.
                if (graphics.mode != (short) 107) {
                    return;
                }
                ((Graphics) graphics.refs[11]).setColor(colorRed, colorGreen, colorBlue);
                short screenX = (short) (x + graphics.weights[0]);
                short screenY = (short) (y + graphics.weights[1]);
                short left = screenX;
                short top = screenY;
                int clipRight = graphics.slot + graphics.axisSign;
                int right = screenX + width;
                int clipBottom = graphics.index + graphics.enabled;
                int bottom = screenY + height;
                if (graphics.slot > screenX) {
                    left = graphics.slot;
                }
                if (graphics.index > screenY) {
                    top = graphics.index;
                }
                if (clipRight < right) {
                    right = clipRight;
                }
                if (clipBottom < bottom) {
                    bottom = clipBottom;
                }
                // Example: x 10 with origin 5 gives screenX 15, and width 100 ends at 115. A clip
                // from 0 with width 80 trims right to 80, so fillWidth is 65. A rectangle outside
                // the clip yields a width or height of zero or less, which fillRect draws as
                // nothing. The short casts wrap above 32767.
                short fillWidth = (short) (right - left);
                short fillHeight = (short) (bottom - top);
                setClip(left, top, fillWidth, fillHeight, graphics);
                ((Graphics) graphics.refs[11]).fillRect(left, top, fillWidth, fillHeight);
                return;
            }
            case (short) 54: {
                if (entity.refs[2] != null && entity.index != (short) 0) {
                    short left = (short) (getLeft(entity) + thesimspool.getFirstShort(graphics));
                    short top = (short) (thesimspool.getBoxTop(entity) + getSecondWeight(graphics));
                    short width = getBoxWidth(entity);
                    short height = thesimspool.getHeight(entity);
                    // With slot 0 the image is trimmed to the target's clip area; otherwise the
                    // full bounds are passed.
                    if (entity.slot == (short) 0) {
                        short clipX = Blitter.getTop(graphics);
                        short clipY = Quaternion.getClipY(graphics);
                        int clipRight = clipX + graphics.axisSign;
                        int right = left + width;
                        int clipBottom = clipY + ActorMotion.getClipHeight(graphics);
                        int bottom = top + height;
                        if (clipX > left) {
                            left = clipX;
                        }
                        if (clipY > top) {
                            top = clipY;
                        }
                        if (clipRight < right) {
                            right = clipRight;
                        }
                        if (clipBottom < bottom) {
                            bottom = clipBottom;
                        }
                        width = (short) (right - left);
                        height = (short) (bottom - top);
                    }
                    // The source offset is the clamped position minus the scroll. Trimming the
                    // left or top edge by the clip therefore shifts the source region by the same
                    // amount, and the visible part stays in place.
                    Blitter.drawImageRegion((Entity) entity.refs[2], left, top,
                            (short) (left - thesimspool.getFirstShort(graphics)), (short) (top - getSecondWeight(graphics)),
                            width, height, (byte) 0, (short) 255, graphics);
                }
                if (entity.refs[6] == null) {
                    return;
                }
                prepareView(graphics, (Entity) entity.refs[10]);
                boolean visible;
                // With slot set the view is tested against its own bounds, otherwise against the
                // target's clip area.
                if (entity.slot != (short) 0) {
                    visible = thesimspool.checkRange((short) (getLeft(entity) + thesimspool.getFirstShort(graphics)),
                            (short) (thesimspool.getBoxTop(entity) + getSecondWeight(graphics)), getBoxWidth(entity),
                            thesimspool.getHeight(entity), entity);
                } else {
                    visible = thesimspool.checkRange(Blitter.getTop(graphics), Quaternion.getClipY(graphics),
                            graphics.axisSign, ActorMotion.getClipHeight(graphics), entity);
                }
                // An invisible view still releases its frame buffer, which prepareView set up just
                // above.
                if (!visible) {
                    Blitter.releaseGraphics((Entity) entity.refs[10]);
                    return;
                }
                // refs[7] goes into the view ahead of refs[6] only when no background image was
                // drawn (index 0).
                if (entity.index == (short) 0 && entity.refs[7] != null && entity.weights[2] == (short) 0) {
                    renderNode((Entity) entity.refs[10], (Entity) entity.refs[7]);
                }
                if (entity.weights[2] == (short) 0) {
                    renderNode((Entity) entity.refs[10], (Entity) entity.refs[6]);
                } else {
                    Quaternion.update(entity);
                    Quaternion.updateHitBox(entity);
                    // A rebuild happens when weights[0] is set or the model reports needsReload.
                    // weights[0] is cleared afterwards, so one request rebuilds once. The old node
                    // leaves the World before the new one is created, and a null node is never
                    // added.
                    if ((entity.weights[0] != (short) 0
                            || entity.refs[6] != null && Quaternion.needsReload((Entity) entity.refs[6]))
                            && entity.refs[6] != null) {
                        // rebuild the scene node of the model
                        clearContents((Entity) entity.refs[6]);
                        ((World) entity.refs[14]).removeChild((Node) entity.refs[12]);
                        Node node = thesimspool.buildNode((Entity) entity.refs[6]);
                        entity.refs[12] = node;
                        if (entity.refs[12] != null) {
                            ((World) entity.refs[14]).addChild((Node) entity.refs[12]);
                        }
                        entity.weights[0] = (short) 0;
                        // Cleared first so that populate starts from an empty list.
                        clearContents((Entity) entity.refs[8]);
                        Quaternion.populate((Entity) entity.refs[8], (Entity) entity.refs[6]);
                    }
                    if (entity.refs[6] != null) {
                        Quaternion.applyState((Entity) entity.refs[10], (Entity) entity.refs[6]);
                        for (int i = 0; i < thesimspool.getCount((Entity) entity.refs[8]); i++) {
                            Entity item = getElementAt(i, (Entity) entity.refs[8]);
                            renderNode((Entity) entity.refs[10], item);
                        }
                    }
                    Quaternion.bindToScene((World) entity.refs[14], (Entity) entity.refs[10]);
                }
                // A negative values[2] on the target stops once the scene is prepared, without
                // binding, rendering or releasing the frame buffer.
                if (graphics.values[2] < 0) {
                    return;
                }
                Blitter.bindRenderTarget((Entity) entity.refs[10]);
                if (graphics.refs[2] != null) {
                    ActorMotion.clearDepthBuffer((Entity) graphics.refs[2]);
                }
                ActorMotion.renderScene(graphics);
                // look for an enclosing 3D view that still holds a model
                Entity link = entity;
                boolean found;
                // Walks the refs[1] chain, starting at this entity. The frame buffer stays bound
                // only if some refs[0] on the way is a kind-54 entity whose refs[6] holds a model.
                // A non-null refs[0] of another kind ends the search as not found, while a null
                // refs[0] just moves on.
                while (true) {
                    if (link == null) {
                        found = false;
                        break;
                    }
                    if (link.refs[0] != null) {
                        Object parent = link.refs[0];
                        if (!(parent instanceof Entity) || !Quaternion.isAncestor(((Entity) parent).mode, (short) 54)) {
                            found = false;
                            break;
                        }
                        if (((Entity) link.refs[0]).refs[6] != null) {
                            found = true;
                            break;
                        }
                    }
                    link = (Entity) link.refs[1];
                }
                if (!found) {
                    Blitter.releaseGraphics((Entity) entity.refs[10]);
                }
                return;
            }
            case (short) 45: {
                Entity image = (Entity) entity.refs[2];
                if (image != null) {
                    // A weights[1] of zero draws nothing.
                    if (entity.weights[1] == (short) 0) {
                        return;
                    }
                    // The scaled path is taken when axisSign or weights[0] is set, and the whole
                    // image is stretched into the level, layer, enabled, flag rectangle. Otherwise
                    // the image is drawn at the entity's bounds, with slot and index passed as two
                    // boolean flags.
                    if (entity.axisSign != (short) 0 || entity.weights[0] != (short) 0) {
                        short imageWidth = ActorMotion.levelOf(image);
                        short imageHeight = image.flag;
                        ActorMotion.drawTiledRegion(image, ActorMotion.levelOf(image), image.flag, (short) 0, (short) 0,
                                (short) 0, (short) 0, imageWidth, imageHeight, entity.level, entity.layer,
                                entity.enabled, entity.flag, entity.weights[1], graphics);
                        return;
                    }
                    Blitter.clipAndDraw(image, getLeft(entity), thesimspool.getBoxTop(entity), (short) 0,
                            (short) 0, getBoxWidth(entity), thesimspool.getHeight(entity),
                            entity.slot != (short) 0, entity.index != (short) 0, entity.weights[1], graphics);
                }
                return;
            }
            case (short) 202: {
                ActorMotion text = (ActorMotion) entity.refs[3];
                Entity font = (Entity) entity.refs[2];
                boolean empty = text.buffer[0] == 0;
                if (!empty) {
                    if (font == null) {
                        return;
                    }
                    // The multi-line path needs slot set and more than one line. Otherwise the
                    // whole text is drawn as one line offset by lineOffsets[0].
                    if (entity.slot != (short) 0 && entity.weights[0] > 1) {
                        // multi-line text: draw only the lines inside the clip area
                        short[] lineStarts = (short[]) entity.refs[4];
                        short lineCount = entity.weights[0];
                        short x = entity.level;
                        short y = entity.layer;
                        short width = entity.enabled;
                        short height = entity.flag;
                        short firstLine = entity.axisSign;
                        byte align = (byte) entity.index;
                        short[] lineOffsets = (short[]) entity.refs[5];
                        short color = entity.weights[1];
                        if (font == null) {
                            return;
                        }
                        int lineHeight = Quaternion.getLineHeight(font);
                        int firstStep = lineHeight;
                        int lineStep = lineHeight + thesimspool.getByteValue(font);
                        short screenX = (short) (x + graphics.weights[0]);
                        short originY = graphics.weights[1];
                        short screenY = (short) (y + originY);
                        boolean fitsHorizontally = screenX >= graphics.slot
                                && (short) (screenX + width - 1) <= (short) (graphics.slot + graphics.axisSign - 1);
                        short clipTop = graphics.index;
                        short clipBottom = (short) (graphics.index + graphics.enabled - 1);
                        short bottom = (short) (screenY + height - 1);
                        int hidden = clipTop - screenY;
                        int line = firstLine;
                        int visibleTop = screenY;
                        if (hidden > 0) {
                            visibleTop = screenY + hidden;
                            if (hidden > lineHeight) {
                                // The first line takes lineHeight and every later one takes
                                // lineStep. Example: lineHeight 10, spacing 2 and hidden 30 give
                                // line = firstLine + 1 + 20 / 12 = firstLine + 2, the first line
                                // not wholly above the clip top. A hidden of lineHeight or less
                                // keeps firstLine.
                                line = firstLine + 1 + (hidden - lineHeight) / lineStep;
                                firstStep = lineStep;
                            }
                        }
                        // Nothing is drawn when the clip top lies below the last line.
                        if (line > lineCount - 1) {
                            return;
                        }
                        short visibleBottom = bottom;
                        if (bottom > clipBottom) {
                            visibleBottom = clipBottom;
                        }
                        int skipped = (line - firstLine) * lineStep;
                        // drawY equals y + skipped, because text positions are passed relative to
                        // the origin, as x is.
                        short drawY = (short) (screenY - graphics.weights[1] + skipped);
                        int topLimit = visibleTop - originY;
                        int bottomLimit = visibleBottom - originY;
                        int current = line;
                        int lineTop = y + skipped;
                        int lineBottom = lineTop + firstStep;
                        do {
                            // flag is 1 only for a line lying wholly inside the clip on both axes.
                            // It is reset to 0 after the loop so later draws do not inherit it.
                            boolean unclipped = fitsHorizontally && lineTop >= topLimit && lineBottom - 1 <= bottomLimit;
                            graphics.flag = (short) (unclipped ? 1 : 0);
                            // lineStarts must hold lineCount + 1 entries, since each length reads
                            // the start of the following line.
                            int length = lineStarts[current + 1] - lineStarts[current];
                            Blitter.drawGlyphRun(graphics, text,
                                    (short) (x + thesimspool.scaleDelta(align, width, lineOffsets[current])), drawY,
                                    lineStarts[current], length, color, font);
                            drawY += lineStep;
                            current++;
                            lineTop = lineBottom;
                            lineBottom += lineStep;
                        } while (current < lineCount && lineTop <= bottomLimit);
                        graphics.flag = (short) 0;
                        return;
                    }
                    short x = entity.level;
                    short y = entity.layer;
                    short width = entity.enabled;
                    short height = entity.flag;
                    byte align = (byte) entity.index;
                    int length = ActorMotion.cStringLength(((ActorMotion) entity.refs[3]).buffer);
                    short lineOffset = ((short[]) entity.refs[5])[0];
                    short color = entity.weights[1];
                    if (text.buffer[0] == 0) {
                        return;
                    }
                    short screenX = (short) (x + graphics.weights[0]);
                    short screenY = (short) (y + graphics.weights[1]);
                    short clipX = graphics.slot;
                    short clipY = graphics.index;
                    short clipWidth = graphics.axisSign;
                    short clipHeight = graphics.enabled;
                    // A text box wholly inside the clip is drawn with flag 1, and a partial
                    // overlap is drawn with flag 0. With no overlap the method returns. Touching
                    // edges count as overlapping because of the >= tests.
                    if (screenX >= clipX && screenY >= clipY
                            && (short) (screenX + width - 1) <= (short) (clipX + clipWidth - 1)
                            && (short) (screenY + height - 1) <= (short) (clipY + clipHeight - 1)) {
                        graphics.flag = (short) 1;
                    } else {
                        boolean overlaps = screenX + width >= clipX && screenY + height >= clipY
                                && clipX + clipWidth >= screenX && clipY + clipHeight >= screenY;
                        if (!overlaps) {
                            return;
                        }
                    }
                    Blitter.drawGlyphRun(graphics, text, (short) (x + thesimspool.scaleDelta(align, width, lineOffset)), y, 0,
                            length, color, font);
                    graphics.flag = (short) 0;
                }
                return;
            }
            case (short) 95:
                if (entity.refs[3] == null) {
                    return;
                }
                ActorMotion.transformNode(entity.values[0], graphics, entity.level, entity.layer, entity.enabled, entity.flag,
                        entity.slot != (short) 0, entity.index != (short) 0, entity.weights[1],
                        entity.axisSign != (short) 0, entity.weights[0] != (short) 0, (Entity) entity.refs[3]);
                return;
            default: {
                // axisSign and weights[0] act as a content offset: level 20 with axisSign 5
                // translates by 15. The translation is undone at the end, so both calls must stay
                // paired on every path.
                short left = (short) (entity.level - entity.axisSign);
                short top = (short) (entity.layer - entity.weights[0]);
                Blitter.moveBy(left, top, graphics);
                if (entity.slot != (short) 0) {
                    // clip the children against the intersection of both areas
                    short clipX = (short) (Blitter.getTop(graphics) - thesimspool.getFirstShort(graphics));
                    short clipY = (short) (Quaternion.getClipY(graphics) - getSecondWeight(graphics));
                    short clipWidth = graphics.axisSign;
                    short clipHeight = ActorMotion.getClipHeight(graphics);
                    short childLeft = entity.axisSign;
                    short childTop = entity.weights[0];
                    int clipRight = clipX + clipWidth;
                    int right = entity.axisSign + entity.enabled;
                    int clipBottom = clipY + clipHeight;
                    int bottom = entity.weights[0] + entity.flag;
                    if (clipX > entity.axisSign) {
                        childLeft = clipX;
                    }
                    if (clipY > entity.weights[0]) {
                        childTop = clipY;
                    }
                    if (clipRight < right) {
                        right = clipRight;
                    }
                    if (clipBottom < bottom) {
                        bottom = clipBottom;
                    }
                    short width = (short) (right - childLeft);
                    short height = (short) (bottom - childTop);
                    // Children are skipped when the intersection is empty. Afterwards the clip
                    // goes back to the area read before.
                    if (width > 0 && height > 0) {
                        Blitter.setClip(childLeft, childTop, width, height, graphics);
                        Blitter.drawChild(graphics, entity);
                        Blitter.setClip(clipX, clipY, clipWidth, clipHeight, graphics);
                    }
                } else {
                    Blitter.drawChild(graphics, entity);
                }
                Blitter.moveBy((short) (-left), (short) (-top), graphics);
                return;
            }
        }
    }

    private static void randomizeRotation(Quaternion quat, Entity entity) {
        Entity axis = new Entity(Quaternion.newZeroTransform(), 132);
        // Resets quat to the identity, 1.0 in 28 fractional bits, before it is multiplied by the
        // random rotation.
        quat.w = 0x10000000;
        quat.x = 0;
        quat.y = 0;
        quat.z = 0;
        axis.values[0] = 6 * randomRange((short) 0, (short) Short.MAX_VALUE);
        axis.values[1] = 6 * randomRange((short) 0, (short) Short.MAX_VALUE);
        axis.values[2] = 6 * randomRange((short) 0, (short) Short.MAX_VALUE);
        int length = thesimspool.computeLength(axis);
        int turnW;
        int turnX;
        int turnY;
        int turnZ;
        // Rotation vectors shorter than 10 multiply by the identity, leaving quat unchanged apart
        // from normalisation.
        if (length < 10) {
            turnW = 0x10000000;
            turnX = 0;
            turnY = 0;
            turnZ = 0;
        } else {
            int halfAngle = length >> 1;
            int sin = fixedSin(16, halfAngle);
            int cos = fixedCos(16, halfAngle);
            // The sine and cosine are asked for 16 fractional bits, and the shift left by 12
            // moves them to the 28-bit format of the quaternion. Each axis term is normalised as
            // (v << 16) / length, scaled by the sine in 16.16, then moved to 28 bits the same way.
            turnW = (cos << 12);
            turnX = (int) ((long) (int) (((long) axis.values[0] << 16) / length) * sin >> 16) << 12;
            turnY = (int) ((long) (int) (((long) axis.values[1] << 16) / length) * sin >> 16) << 12;
            turnZ = (int) ((long) (int) (((long) axis.values[2] << 16) / length) * sin >> 16) << 12;
        }
        // fixed-point (28 fractional bits) quaternion product
        int w = (int) ((long) quat.w * turnW >> 28) - ((int) ((long) quat.x * turnX >> 28) + (int) ((long) quat.y * turnY >> 28) + (int) ((long) quat.z * turnZ >> 28));
        int x = (int) ((long) quat.x * turnW >> 28) + (int) ((long) quat.w * turnX >> 28) + (int) ((long) quat.z * turnY >> 28) - (int) ((long) quat.y * turnZ >> 28);
        int y = (int) ((long) quat.y * turnW >> 28) + (int) ((long) quat.w * turnY >> 28) - (int) ((long) quat.z * turnX >> 28) + (int) ((long) quat.x * turnZ >> 28);
        int z = (int) ((long) quat.z * turnW >> 28) + (int) ((long) quat.w * turnZ >> 28) + (int) ((long) quat.y * turnX >> 28) - (int) ((long) quat.x * turnY >> 28);
        // Results are written back only after all four are computed, since each formula reads the
        // old w, x, y and z.
        quat.w = w;
        quat.x = x;
        quat.y = y;
        quat.z = z;
        int qx = quat.x;
        int qy = quat.y;
        int qz = quat.z;
        int qw = quat.w;
        // normalize by the inverse of the length
        int scale = (int) (4611686018427387904L / fixedSqrt(28, (int) ((qx * (long) qx) >> 28) + (int) ((qy * (long) qy) >> 28) + (int) ((qz * (long) qz) >> 28) + (int) ((qw * (long) qw) >> 28)) >> 6);
        quat.w = (int) ((long) quat.w * scale >> 28);
        quat.x = (int) ((long) quat.x * scale >> 28);
        quat.y = (int) ((long) quat.y * scale >> 28);
        quat.z = (int) ((long) quat.z * scale >> 28);
    }

    public static void ensureResource(Entity entity) {
        // Filled lazily. A null lookup result leaves refs[1] null, so the lookup runs again on the
        // next call.
        if (entity.refs[1] == null) {
            Entity resource = thesimspool.buildChildTree(196614, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7]);
            entity.refs[1] = resource;
        }
    }

    public static void updateTransform(Entity out, Entity source) {
        // A zero dirty field yields the zero vector without reading the other fields.
        if (source.dirty == 0) {
            out.values[0] = 0;
            out.values[1] = 0;
            out.values[2] = 0;
            return;
        }
        Entity move = getMoveVector((Entity) source.refs[0]);
        Entity turn = getTurnVector((Entity) source.refs[0]);
        Quaternion quaternion = getRotation((Entity) source.refs[0]);
        // Runs before the two rotations, which read the quaternion in refs[1].
        thesimspool.invert((Quaternion) source.refs[1], quaternion);

        Entity moved = thesimspool.addNodes(move, (Entity) source.refs[11]);
        Quaternion.rotateVector((Entity) source.refs[9], moved.values[0], moved.values[1], moved.values[2], 16, (Quaternion) source.refs[1]);

        Entity turned = thesimspool.addNodes(turn, (Entity) source.refs[12]);
        Quaternion.rotateVector((Entity) source.refs[10], turned.values[0], turned.values[1], turned.values[2], 16, (Quaternion) source.refs[1]);

        // Each component is a sum of two 16.16 products: refs[5] times refs[9] plus refs[4] times
        // refs[10].
        out.values[0] = (int) (((long) ((Entity) source.refs[5]).values[0] * ((Entity) source.refs[9]).values[0]) >> 16) + ((int) (((long) ((Entity) source.refs[4]).values[0] * ((Entity) source.refs[10]).values[0]) >> 16));
        out.values[1] = (int) (((long) ((Entity) source.refs[5]).values[1] * ((Entity) source.refs[9]).values[1]) >> 16) + ((int) (((long) ((Entity) source.refs[4]).values[1] * ((Entity) source.refs[10]).values[1]) >> 16));
        out.values[2] = (int) (((long) ((Entity) source.refs[5]).values[2] * ((Entity) source.refs[9]).values[2]) >> 16) + ((int) (((long) ((Entity) source.refs[4]).values[2] * ((Entity) source.refs[10]).values[2]) >> 16));
        // Each component is capped from above by refs[6] and then from below by refs[7], both
        // scaled by values[0]. If a lower bound exceeds the upper one, the lower wins. Example:
        // values[0] 0x8000 (0.5) and refs[6].values[0] 0x40000 (4.0) cap x at 0x20000 (2.0).
        if (out.values[0] > ((int) (((long) ((Entity) source.refs[6]).values[0] * source.values[0]) >> 16))) {
            out.values[0] = (int) (((long) ((Entity) source.refs[6]).values[0] * source.values[0]) >> 16);
        }
        if (out.values[1] > ((int) (((long) ((Entity) source.refs[6]).values[1] * source.values[0]) >> 16))) {
            out.values[1] = (int) (((long) ((Entity) source.refs[6]).values[1] * source.values[0]) >> 16);
        }
        if (out.values[2] > ((int) (((long) ((Entity) source.refs[6]).values[2] * source.values[0]) >> 16))) {
            out.values[2] = (int) (((long) ((Entity) source.refs[6]).values[2] * source.values[0]) >> 16);
        }
        if (out.values[0] < ((int) (((long) ((Entity) source.refs[7]).values[0] * source.values[0]) >> 16))) {
            out.values[0] = (int) (((long) ((Entity) source.refs[7]).values[0] * source.values[0]) >> 16);
        }
        if (out.values[1] < ((int) (((long) ((Entity) source.refs[7]).values[1] * source.values[0]) >> 16))) {
            out.values[1] = (int) (((long) ((Entity) source.refs[7]).values[1] * source.values[0]) >> 16);
        }
        if (out.values[2] < ((int) (((long) ((Entity) source.refs[7]).values[2] * source.values[0]) >> 16))) {
            out.values[2] = (int) (((long) ((Entity) source.refs[7]).values[2] * source.values[0]) >> 16);
        }
        // The clamped vector is rotated by the quaternion from getRotation.
        Quaternion.rotateVector(out, out.values[0], out.values[1], out.values[2], 16, quaternion);
    }

    public static int getSize2(Entity entity) {
        return readInt(entity);
    }

    public static void waitFor(int timeout, Entity entity) {
        // Milliseconds are truncated to int. The int subtraction below still gives the elapsed
        // time when the low 32 bits wrap.
        int start = (int) System.currentTimeMillis();
        // Steps at least once, then stops when dirty becomes nonzero, refs[11] reports finished,
        // or timeout milliseconds pass. A timeout of zero or less means exactly one step.
        do {
            ActorMotion.advancePhysics(100, entity);
        } while (entity.dirty == 0 && !ActorMotion.needsUpdate((Entity) entity.refs[11])
                && (int) System.currentTimeMillis() - start < timeout);
    }

    /**
     * Reads one record into stateNode, with the field layout chosen by stateNode.mode. Reads
     * advance through input, so fields must be read in exactly this order, and discarded ones must
     * still be read. Most layouts run only when bit 0x8000000 of input.values[1] is set; 0xcc and
     * the default always read. A byte flag becomes 1 only when the byte is exactly 1; any other
     * value gives 0.
     */
    public static void loadRecord(Entity input, Entity stateNode) {
        int result;
        switch (stateNode.mode) {
            case 0x4 -> {
                if ((input.values[1] & 0x8000000) != 0) {
                    result = readByte(input);
                    int active = (result == 1) ? 1 : 0;
                    ActorMotion.readShort(input);
                    // Read and discarded to keep the later fields aligned.
                    readByte(input);
                    readByte(input);
                    ActorMotion.readShort(input);
                    ActorMotion.readShort(input);
                    result = readByte(input);
                    boolean toggle = result == 1;
                    int selection = readInt(input);
                    result = readByte(input);
                    stateNode.layer = (short) ((result == 1) ? 1 : 0);
                    result = readByte(input);
                    stateNode.enabled = (short) ((result == 1) ? 1 : 0);
                    result = readByte(input);
                    stateNode.dirty = (short) ((result == 1) ? 1 : 0);
                    result = readByte(input);
                    stateNode.flag = (short) ((result == 1) ? 1 : 0);
                    result = readByte(input);
                    stateNode.level = (short) ((result == 1) ? 1 : 0);
                    short value = ActorMotion.readShort(input);
                    stateNode.values[0] = value;
                    // This record also pushes its settings into the current options node. When
                    // active is 0, the options child is cleared before its value is set to 255.
                    Entity options = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                    options.flag = (short) active;
                    if (active == 0) {
                        thesimspool.resetState((Entity) options.refs[0]);
                    }
                    Blitter.setVolume((short) 255, (Entity) options.refs[0]);
                    thesimspool.setActive(toggle, thesimspool.getCachedNode());
                    ActorMotion.applyOption((short) selection);
                }
            }
            case 0x12 -> {
                if ((input.values[1] & 0x8000000) != 0) {
                    result = readByte(input);
                    stateNode.dirty = (short) ((result == 1) ? 1 : 0);
                    new ActorMotion();
                    int length = readInt(input);
                    var buffer = new ActorMotion();
                    var count = readInt(input);
                    for (int i = 0; i < count; i++) {
                        // Each code appends its entry's bytes. Only the first length bytes of the
                        // combined buffer reach stateNode.refs[3].
                        Blitter.appendBytes(ofChar((byte) ActorMotion.readShort(input)).buffer, buffer);
                    }
                    ActorMotion.copyTo(subBuffer(0, length, buffer), (ActorMotion) stateNode.refs[3]);
                    Quaternion.setMode2(readByte(input), false, stateNode);
                    stateNode.values[2] = readByte(input);
                    stateNode.values[7] = readByte(input);
                    stateNode.values[1] = readByte(input);
                    stateNode.values[5] = readByte(input);
                    stateNode.values[3] = readInt(input);
                    stateNode.values[6] = readInt(input);
                    readByte(input);
                    stateNode.refs[1] = null;
                    stateNode.refs[1] = new Entity(83);
                    // For each slot, a flag byte comes first, then an int.
                    for (int i = 0; i < 4; ++i) {
                        result = readByte(input);
                        ((boolean[]) stateNode.refs[0])[i] = result == 1;
                        Blitter.setIntAt(i, readInt(input), stateNode);
                    }
                    // The nested record for refs[2] follows this one directly in the input.
                    loadRecord(input, (Entity) stateNode.refs[2]);
                }
            }
            case 0xd4 -> {
                if ((input.values[1] & 0x8000000) != 0) {
                    stateNode.values[1] = readByte(input);
                    thesimspool.resetState((Entity) stateNode.refs[0]);
                    var slots = (Entity) stateNode.refs[0];
                    // Order matters: the four slot references are cleared after resetState and
                    // before initSlots, and disposeAll runs only after readState has filled the
                    // node.
                    for (int i = 0; i < 4; ++i) {
                        ((Entity[]) slots.refs[4])[i] = null;
                    }
                    ActorMotion.initSlots((Entity) stateNode.refs[0]);
                    initChildren((Entity) stateNode.refs[0]);
                    Quaternion.readState(input, (Entity) stateNode.refs[0]);
                    Blitter.disposeAll((Entity) stateNode.refs[0]);
                }
            }
            case 0xcc -> {
                Quaternion.setFogMode(0x1000000, stateNode);
                result = readInt(input);
                ActorMotion.setFlagBits(result == 1, stateNode);
                // This is a raw copy of getArrayLength(stateNode) bytes from the input offset
                // values[1], after which the offset moves past them. System.arraycopy throws
                // IndexOutOfBoundsException if fewer bytes remain or the target is shorter. The
                // flag above is read as a full int.
                var target = (byte[]) stateNode.refs[0];
                int length = ActorMotion.getArrayLength(stateNode);
                System.arraycopy((byte[]) input.refs[0], input.values[1], target, 0, length);
                input.values[1] = input.values[1] + length;
                stateNode.values[1] = applyMask(stateNode.values[1], false, 0x4000000);
            }
            case 0x10 -> {
                if ((input.values[1] & 0x8000000) != 0) {
                    // refs[1] is updated only if its own record left dirty at 0. Afterwards
                    // refs[2] is the same object as refs[1], not a copy.
                    loadRecord(input, (Entity) stateNode.refs[1]);
                    if (((Entity) stateNode.refs[1]).dirty == 0) {
                        Quaternion.update((Entity) stateNode.refs[1]);
                    }
                    loadRecord(input, (Entity) stateNode.refs[3]);
                    stateNode.refs[2] = (Entity) stateNode.refs[1];
                }
            }
            case 0xc6 -> {
                if ((input.values[1] & 0x8000000) != 0) {
                    // The values are interleaved per index in the order refs 3, 2, 4, 6, 7, 5, not
                    // array by array. These loops together with values[3] read 18 + 1 + 11 + 12 +
                    // 12 = 54 ints, and each array must be at least as long as its loop bound.
                    for (int i = 0; i < 3; ++i) {
                        ((int[]) stateNode.refs[3])[i] = readInt(input);
                        ((int[]) stateNode.refs[2])[i] = readInt(input);
                        ((int[]) stateNode.refs[4])[i] = readInt(input);
                        ((int[]) stateNode.refs[6])[i] = readInt(input);
                        ((int[]) stateNode.refs[7])[i] = readInt(input);
                        ((int[]) stateNode.refs[5])[i] = readInt(input);
                    }
                    stateNode.values[3] = readInt(input);
                    for (int i = 0; i < 11; ++i) {
                        ((int[]) stateNode.refs[0])[i] = readInt(input);
                    }
                    // Each matrix row of three ints is followed by its refs[8] entry.
                    for (int row = 0; row < 3; ++row) {
                        for (int col = 0; col < 3; ++col) {
                            ((int[][]) stateNode.refs[9])[row][col] = readInt(input);
                        }
                        ((int[]) stateNode.refs[8])[row] = readInt(input);
                    }
                    for (int i = 0; i < 12; ++i) {
                        ((int[]) stateNode.refs[1])[i] = readInt(input);
                    }
                    stateNode.values[2] = readInt(input);
                    result = readByte(input);
                    stateNode.dirty = (short) ((result == 1) ? 1 : 0);
                    result = readByte(input);
                    stateNode.enabled = (short) ((result == 1) ? 1 : 0);
                    result = readInt(input);
                    stateNode.values[0] = result;
                    result = readInt(input);
                    stateNode.values[1] = result;
                    result = readByte(input);
                    stateNode.flag = (short) ((result == 1) ? 1 : 0);
                    result = readByte(input);
                    stateNode.level = (short) ((result == 1) ? 1 : 0);
                    result = readByte(input);
                    stateNode.layer = (short) ((result == 1) ? 1 : 0);
                }
            }
            // Any other mode reads three bytes into refs[0], without the bit check.
            default -> {
                for (int i = 0; i < 3; i++) {
                    ((int[]) stateNode.refs[0])[i] = readByte(input);
                }
            }
        }
    }

    /**
     * Pauses the app and marks it dirty when the canvas is hidden.
     */
    public final void hideNotify() {
        thesimspool.app.pauseApp();
        thesimspool.app.dirty = true;
    }

    /**
     * When shown again, restarts the app and releases the camera node's first reference.
     */
    public final void showNotify() {
        thesimspool.app.startApp();
        releaseNode((Entity) thesimspool.cameraNode.refs[0]);
    }

    /**
     * The size is fixed at 320 x 240. sizeChanged ignores resizes, so layout never follows the
     * device.
     */
    public final int getWidth() {
        return 320;
    }

    public final int getHeight() {
        return 240;
    }

    public final void sizeChanged(int w, int h) {
    }

    /**
     * dispatchEvent receives 0 for a press and 1 for a release.
     */
    public final void keyPressed(int keyCode) {
        Quaternion.dispatchEvent(keyCode, 0, thesimspool.app);
    }

    public final void keyReleased(int keyCode) {
        Quaternion.dispatchEvent(keyCode, 1, thesimspool.app);
    }

    /**
     * For each input.mode, node.flags picks the counter value parentNode must hold, and a match
     * increments input.values[0]. A flags value with no case clears input.dirty. A listed flags
     * value with the wrong counter leaves dirty alone.
     */
    public static void evaluateCondition(Blitter node, Entity input) {
        switch (input.mode) {
            case 0x1f -> {
                boolean matched = switch (node.sourceX) {
                    case 1 -> node.parent.plusX == 2;
                    case 2 -> node.parent.plusX == 3;
                    case 3 -> node.parent.plusX == 4;
                    case 4 -> node.parent.plusX == 5;
                    case 5 -> node.parent.plusX == 0;
                    case 6 -> node.parent.plusX == 1;
                    default -> {
                        input.dirty = 0;
                        yield false;
                    }
                };
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                }
            }
            case 0xba -> {
                boolean matched = switch (node.sourceX) {
                    case 1 -> node.parent.plusX == 5;
                    case 2 -> node.parent.plusX == 3;
                    default -> {
                        input.dirty = 0;
                        yield false;
                    }
                };
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                }
            }
            case 0x6d -> {
                boolean matched = switch (node.sourceX) {
                    case 1 -> node.parent.plusX == 2;
                    case 2 -> node.parent.plusX == 3;
                    // Flags 1 and 3 both expect counter 2.
                    case 3 -> node.parent.plusX == 2;
                    default -> {
                        input.dirty = 0;
                        yield false;
                    }
                };
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                }
            }
            case 0xb -> {
                boolean matched = switch (node.sourceX) {
                    case 1 -> node.parent.plusX == 2;
                    case 2 -> node.parent.plusX == 3;
                    default -> {
                        input.dirty = 0;
                        yield false;
                    }
                };
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                }
            }
            case 0x59 -> {
                // flags indexes the boolean array, so it must lie within that array's length.
                int mask = node.sourceX;

                ((boolean[]) input.refs[0])[mask] = true;

                // values[2] counts every event. values[11] counts only those passing the type or
                // display test for the current depth.
                input.values[2] = input.values[2] + 1;

                int depth = thesimspool.getDepth((Entity) input.refs[2]);

                if (mask != 0) {
                    if ((depth == 0 || depth == 1) && thesimspool.isTypeMatch(mask, input)
                            || depth == 2 && Blitter.shouldDisplay(input)) {
                        input.values[11] = input.values[11] + 1;
                    }
                    // enabled changes here only while it is 0. At depths 0 and 1 it follows the
                    // owner's group, where -1 accepts any group. Depth 2 always enables it, and
                    // other depths leave it 0.
                    if (input.enabled == 0) {
                        if (depth != 0 && depth != 1) {
                            if (depth == 2) {
                                input.enabled = 1;
                            }
                        } else {
                            var owner = ((Entity) Blitter.getCurrent().refs[9]).refs[8];
                            int group = ((Entity) Quaternion.getParent((Entity) owner).refs[3]).values[0];
                            if (group == -1) {
                                input.enabled = 1;
                            } else {
                                input.enabled = (short) ((thesimspool.groupOf(mask) == group) ? 1 : 0);
                            }
                        }
                    }
                }

                // The same node is applied down the chain linked through refs[3].
                if (input.refs[3] != null) {
                    evaluateCondition(node, (Entity) input.refs[3]);
                }
            }
            case 0x4d -> {
                boolean matched = switch (node.sourceX) {
                    case 4 -> node.parent.plusX == 3;
                    default -> {
                        input.dirty = 0;
                        yield false;
                    }
                };
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                }
            }
            case 0xf -> {
                boolean matched = switch (node.sourceX) {
                    case 1 -> node.parent.plusX == 1;
                    case 2 -> node.parent.plusX == 3;
                    case 3 -> node.parent.plusX == 0;
                    default -> {
                        input.dirty = 0;
                        yield false;
                    }
                };
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                }
            }
            case 0x26 -> {
                boolean matched = switch (node.sourceX) {
                    case 1 -> node.parent.plusX == 4;
                    case 2 -> node.parent.plusX == 0;
                    default -> {
                        input.dirty = 0;
                        yield false;
                    }
                };
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                }
            }
            case 0x93 -> {
                // Unlike the switch-based modes, any mismatch here clears dirty, including a wrong
                // counter.
                boolean matched = node.sourceX == 1 && node.parent.plusX == 5;
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                } else {
                    input.dirty = 0;
                }
            }
            case 0xf0 -> {
                boolean matched = node.sourceX == 1 && node.parent.plusX == 3;
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                } else {
                    input.dirty = 0;
                }
            }
            default -> {
                // Unlisted modes ignore the counter: any nonzero flags counts as a match.
                if (node.sourceX == 0) {
                    input.dirty = 0;
                } else {
                    input.values[0] = input.values[0] + 1;
                }
            }
        }
    }

    /**
     * Returns the six-plane Bounds in refs[27], rebuilding it only while flag is 0. After a
     * rebuild flag is 1, and later calls return the stored planes unchanged. Mode 0x8f delegates
     * to refs[3].
     */
    public static Bounds buildTransform(Entity input) {
        if (input.mode == 0x8f) {
            return buildTransform((Entity) input.refs[3]);
        }
        if (input.flag == 0) {
            Quaternion.copyState((Entity) ((Entity) input.refs[25]).refs[1], (Entity) input.refs[15]);
            Quaternion.setRotationMatrix((Entity) input.refs[5], 16, (Quaternion) ((Entity) input.refs[25]).refs[0]);

            var view = (Entity) input.refs[25];
            // The plane for refs[21] uses values[1] with +0x10000 (1.0 in 16.16); the plane for
            // refs[19] uses values[0] with -0x10000.
            thesimspool.drawTexturedQuad((Entity) input.refs[17], new Entity(0, 0, input.values[1], 132), view);

            var basis = (Entity) input.refs[5];
            thesimspool.attachChild((Entity) input.refs[16], new Entity(0, 0, 0x10000, 132), 16, basis);

            ActorMotion.updateFromTable((Entity) input.refs[17], (Entity) input.refs[16], (BufferHolder) input.refs[21]);

            view = (Entity) input.refs[25];
            thesimspool.drawTexturedQuad((Entity) input.refs[17], new Entity(0, 0, input.values[0], 132), view);

            basis = (Entity) input.refs[5];
            thesimspool.attachChild((Entity) input.refs[16], new Entity(0, 0, -0x10000, 132), 16, basis);

            ActorMotion.updateFromTable((Entity) input.refs[17], (Entity) input.refs[16], (BufferHolder) input.refs[19]);

            ((Entity) input.refs[18]).values[0] = -0x10000;
            ((Entity) input.refs[18]).values[1] = 0;
            ((Entity) input.refs[18]).values[2] = -((Entity) ((Entity) input.refs[2]).refs[1]).values[0];
            // refs[18] and refs[14] are scratch shared by all four side planes, so each applyTo,
            // attachChild and updateFromTable must run before refs[18] is refilled.
            ActorMotion.applyTo((Entity) input.refs[14], 0x10, (Entity) input.refs[18]);
            thesimspool.attachChild((Entity) input.refs[16], (Entity) input.refs[14], 0x10, (Entity) input.refs[5]);
            ActorMotion.updateFromTable((Entity) input.refs[15], (Entity) input.refs[16], (BufferHolder) input.refs[22]);

            ((Entity) input.refs[18]).values[0] = 0x10000;
            ((Entity) input.refs[18]).values[1] = 0;
            ((Entity) input.refs[18]).values[2] = ((Entity) ((Entity) input.refs[2]).refs[0]).values[0];
            ActorMotion.applyTo((Entity) input.refs[14], 0x10, (Entity) input.refs[18]);
            thesimspool.attachChild((Entity) input.refs[16], (Entity) input.refs[14], 0x10, (Entity) input.refs[5]);
            ActorMotion.updateFromTable((Entity) input.refs[15], (Entity) input.refs[16], (BufferHolder) input.refs[23]);

            ((Entity) input.refs[18]).values[0] = 0;
            ((Entity) input.refs[18]).values[1] = 0x10000;
            ((Entity) input.refs[18]).values[2] = ((Entity) ((Entity) input.refs[2]).refs[0]).values[1];
            ActorMotion.applyTo((Entity) input.refs[14], 0x10, (Entity) input.refs[18]);
            thesimspool.attachChild((Entity) input.refs[16], (Entity) input.refs[14], 0x10, (Entity) input.refs[5]);
            ActorMotion.updateFromTable((Entity) input.refs[15], (Entity) input.refs[16], (BufferHolder) input.refs[24]);

            ((Entity) input.refs[18]).values[0] = 0;
            ((Entity) input.refs[18]).values[1] = -0x10000;
            ((Entity) input.refs[18]).values[2] = -((Entity) ((Entity) input.refs[2]).refs[1]).values[1];
            ActorMotion.applyTo((Entity) input.refs[14], 0x10, (Entity) input.refs[18]);
            thesimspool.attachChild((Entity) input.refs[16], (Entity) input.refs[14], 0x10, (Entity) input.refs[5]);
            ActorMotion.updateFromTable((Entity) input.refs[15], (Entity) input.refs[16], (BufferHolder) input.refs[20]);

            var bounds = (Bounds) input.refs[27];
            var near = (BufferHolder) input.refs[21];
            var far = (BufferHolder) input.refs[19];
            var left = (BufferHolder) input.refs[22];
            var right = (BufferHolder) input.refs[23];
            var up = (BufferHolder) input.refs[24];
            var down = (BufferHolder) input.refs[20];

            // The plane order in bounds is fixed: near, far, left, right, up, down at indices 0 to
            // 5.
            Quaternion.copyPlane(near, bounds.planes[0]);
            Quaternion.copyPlane(far, bounds.planes[1]);
            Quaternion.copyPlane(left, bounds.planes[2]);
            Quaternion.copyPlane(right, bounds.planes[3]);
            Quaternion.copyPlane(up, bounds.planes[4]);
            Quaternion.copyPlane(down, bounds.planes[5]);
            input.flag = 1;
        }
        return (Bounds) input.refs[27];
    }

    /**
     * Builds one segment record in 16.16 coordinates and stores it at table.refs[2][col], replacing
     * any earlier entry there.
     */
    public static void buildSegment(int row, int col, int x1, int y1, int x2, int y2,
                                    int angle1, int angle2, int t, Entity table) {
        int sin0 = fixedSin(0x10, angle1);
        int cos0 = fixedCos(0x10, angle1);
        // originEnd points against angle1 and boundaryStart along angle2. The five helper Blitters
        // take consecutive ids row through row + 4.
        Blitter originEnd = new Blitter(row, x1, y1, -sin0, -cos0, 0x4);

        int sin1 = fixedSin(0x10, angle2);
        int cos1 = fixedCos(0x10, angle2);
        Blitter boundaryStart = new Blitter(row + 1, x2, y2, sin1, cos1, 0x4);

        // Half deltas, rounded toward negative infinity by the arithmetic shift, so (mx, my) is
        // the midpoint to within one unit.
        int dx = (x2 - x1) >> 1;
        int dy = (y2 - y1) >> 1;
        int mx = x1 + dx;
        int my = y1 + dy;

        // 16.16 fixed-point unit normal (-dy, dx) of the half segment
        int len2 = (int) ((long) -dy * -dy >> 16) + (int) ((long) dx * dx >> 16);
        int len = fixedSqrt(0x10, len2);
        // 0x4000000000000000 is 2^62, so dividing by len and shifting right 30 gives 2^32 / len,
        // which is 1 / len in 16.16. Example: a half segment of dx = 3.0, dy = 4.0 gives len2 =
        // 25.0, len = 5.0 (0x50000) and scale = 13107, about 0.2. len must be nonzero or the
        // division throws ArithmeticException.
        int scale = (int) (0x4000000000000000L / len >> 30);

        // In the example above nx is about -0.8 and ny about 0.6, so (nx, ny) has length 1.0 and
        // is perpendicular to the segment.
        int nx = (int) ((long) scale * -dy >> 16);
        int ny = (int) ((long) scale * dx >> 16);

        Blitter center = new Blitter(row + 2, x1, y1, -dy, dx, 0x4);

        // The start point is the midpoint moved t along the unit normal, so t is a 16.16 distance.
        int sx = (int) ((long) nx * t >> 16) + mx;
        int sy = (int) ((long) ny * t >> 16) + my;

        Blitter startPerp = new Blitter(row + 3, sx, sy, -dy, dx, 0x4);

        // Offsets along the normal, as fractions of 65536. The factor for oX2 is exactly half the
        // factor for oX1.
        int oX1 = (int) ((long) nx * 7658 >> 16);
        int oY1 = (int) ((long) ny * 7658 >> 16);
        Blitter sideA = new Blitter(row + 4, oX1 + sx, oY1 + sy, dy, -dx, 0x4);

        int oX2 = (int) ((long) nx * 3829 >> 16);
        int oY2 = (int) ((long) ny * 3829 >> 16);

        int oX3 = (int) ((long) nx * 6658 >> 16);
        int oY3 = (int) ((long) ny * 6658 >> 16);

        ((Blitter[]) table.refs[2])[col] = new Blitter(col, oX2 + sx, oY2 + sy,
                originEnd, boundaryStart, center,
                startPerp, sideA,
                oX3 + sx, oY3 + sy,
                mx, my, 0x3);
    }

    /**
     * Turns the rotation in input.refs[0] toward the nearest matching candidate. If no candidate
     * qualifies, nothing is written. If computeLength returns 0, only input.refs[1] is updated.
     */
    public static void aimAtNearest(Entity input) {
        var slot = Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
        var candidates = (Entity) slot.refs[6];
        var board = (Entity) slot.refs[5];
        var origin = ((Blitter[]) board.refs[0])[0];
        int ox = origin.sourceY;
        int oy = origin.sourceZ;
        Blitter nearest = null;
        int best = Integer.MAX_VALUE;
        // Walks down from values[6] - 1 and stops before 0, because slot 0 is the origin the
        // distances are measured from. Only entries with any of the low five flags bits set and a
        // type match count.
        for (int i = candidates.values[6] - 1; i > 0; i--) {
            Blitter entry = ((Blitter[]) board.refs[0])[i];
            if ((entry.flags & 0x1f) != 0 && thesimspool.isTypeMatch(i, candidates)) {
                int dx = ox - entry.sourceY;
                int dy = oy - entry.sourceZ;
                // This is the squared distance in 16.16. Because the loop runs downward, the
                // strict < keeps the highest index when distances are equal.
                int dist = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16);
                if (dist < best) {
                    nearest = entry;
                    best = dist;
                }
            }
        }
        if (nearest != null) {
            var currentSlot = Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
            Blitter self = ((Blitter[]) ((Entity) currentSlot.refs[5]).refs[0])[0];
            int rx = self.sourceY;
            int ry = self.sourceZ;
            int ex = rx - nearest.sourceY;
            int ey = ry - nearest.sourceZ;
            ((Entity) input.refs[1]).values[0] = ex;
            ((Entity) input.refs[1]).values[2] = ey;
            int len2d = thesimspool.computeLength((Entity) input.refs[1]);
            // Dot product of (0, 1.0) with (ex, ey), which reduces to ey. Divided by the length,
            // it is the cosine passed to arcCos.
            int dot = (int) (0L * ex >> 16) + (int) ((long) 0x10000 * ey >> 16);
            if (len2d != 0) {
                int decoded = ActorMotion.arcCos((int) (((long) dot << 16) / len2d));
                int angle = decoded;
                // The sign of ex mirrors the angle to the other side.
                if (ex < 0) {
                    angle = -decoded;
                }
                Entity rotNode = (Entity) input.refs[0];
                var turn = new Quaternion(createBlock(16), angle, 16);
                Quaternion dst = (Quaternion) rotNode.refs[2];
                // The components are copied into the existing quaternion instead of replacing
                // refs[2], so every holder of that object sees the new rotation. dirty = 1 flags
                // the change.
                dst.w = turn.w;
                dst.x = turn.x;
                dst.y = turn.y;
                dst.z = turn.z;
                rotNode.dirty = 1;
            }
        }
    }

    /**
     * Builds a chain of {@code count} nodes of kind 199 linked through slot 0 and returns its head.
     * When {@code circular} is set, the last node links back to the head.
     */
    public static Entity createNodeChain(int count, boolean circular, Entity owner) {
        Entity last = new Entity(199);
        Entity head = last;
        // Nodes are prepended, so the first node built becomes the tail. A count of 0 or 1 still
        // yields one node, which links to itself when circular is set.
        for (int n = 1; n < count; n++) {
            Entity node = new Entity(199);
            node.refs[0] = head;
            head = node;
        }
        if (circular) {
            last.refs[0] = head;
        }
        return head;
    }

    public static int lookupOffset(Entity table, byte slot, boolean withoutExtra, boolean first, boolean second, Entity context) {
        short[] offsets = (short[]) table.refs[1];
        int index = Quaternion.indexOf(Blitter.slotFor(slot, context), context);
        int result;
        // 255 means the slot has no entry; the offset is then 0 and the table is not read.
        if (index == 255) {
            result = 0;
        } else {
            // Each entry spans 8 shorts; e.g. index 3 reads offsets 26 or 30, plus 28 unless
            // withoutExtra.
            int base = index << 3;
            if (first && second) {
                result = offsets[base + 2];
            } else {
                result = offsets[base + 6];
            }
            if (!withoutExtra) {
                result += offsets[base + 4];
            }
        }
        return result;
    }

    /** Returns a pseudo-random value in [min, max] using a linear congruential generator. */
    public static short randomRange(short min, short max) {
        // A one-value range returns without advancing the seed.
        if (max == min) {
            return min;
        }
        int[] seed = thesimspool.cameraNode.values;
        // Linear congruential step; the int product wraps modulo 2^32. The state is shared and
        // written back, so every call advances one global sequence.
        int next = thesimspool.cameraNode.values[0] * 214013 + 2531011;
        seed[0] = next;
        // Bits 16..30 give 0..32767, reduced modulo the width; expects min <= max, and widths
        // above 32768 never reach the top of the range. E.g. min 3, max 5 yields 3 + r % 3.
        return (short) (min + (next >> 16 & 0x7fff) % (max - min + 1));
    }

    /**
     * Reentrant two-thread lock: the render thread and the other thread each own a counter,
     * and the turn flag decides who waits while both want the lock.
     */
    public static void acquireLock() {
        Thread thread = Thread.currentThread();
        int self;
        // Every thread other than the renderer uses slot 0, so the lock separates the renderer
        // from the rest, not those threads from each other.
        if (thread == thesimspool.instance.gameThread) {
            self = 1;
        } else {
            self = 0;
        }
        if (thesimspool.lockCounts[self] <= 0) {
            int other;
            if (thread == thesimspool.instance.gameThread) {
                other = 0;
            } else {
                other = 1;
            }
            // The own counter is raised before the turn is handed away; swapping these two steps
            // lets both threads enter at once.
            thesimspool.lockCounts[self] = 1;
            thesimspool.lockTurn = other;
            // Waits only while the other thread holds or wants the lock and the turn was handed to
            // it. Polls every 10 ms and ignores interrupts.
            while (thesimspool.lockCounts[other] > 0 && thesimspool.lockTurn != self) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {}
            }
            return;
        }
        // A thread that already holds the lock only increments its counter, so nested calls never
        // block.
        thesimspool.lockCounts[self]++;
    }

    public static void resetState(Entity node) {
        short kind = node.mode;
        if (kind != 54) {
            // These kinds are left untouched and their children are not visited; other kinds
            // recurse through the child list in slot 3 and the sibling link in slot 0.
            if (kind != 180 && kind != 45 && kind != 192 && kind != 202 && kind != 95) {
                for (Entity child = (Entity) node.refs[3]; child != null; child = (Entity) child.refs[0]) {
                    resetState(child);
                }
                return;
            }
            return;
        }
        node.weights[3] = 0;
    }

    /**
     * Finds where the segment (x1, z1)-(x2, z2) meets the edge selected by the edge actor's direction
     * and moves the target there.
     */
    public static boolean intersectEdge(int x1, int z1, int x2, int z2, Blitter edge, Blitter target, Entity context) {
        Entity bounds = (Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[5];
        int side = edge.plusX;
        int edgePos;
        int dist1;
        int dist2;
        int span;
        // Sides 0 and 1 are edges at a fixed x, sides 2 and 3 edges at a fixed z; the span is then
        // measured along the other axis.
        if (side != 2 && side != 3) {
            if (side == 0) {
                edgePos = bounds.values[5];
            } else {
                edgePos = bounds.values[3];
            }
            int delta1 = x1 - edgePos;
            if (delta1 < 0) {
                dist1 = -delta1;
            } else {
                dist1 = delta1;
            }
            int delta2 = x2 - edgePos;
            if (delta2 < 0) {
                dist2 = -delta2;
            } else {
                dist2 = delta2;
            }
            int length = z2 - z1;
            if (length < 0) {
                span = -length;
            } else {
                span = length;
            }
        } else {
            if (side == 2) {
                edgePos = bounds.values[6];
            } else {
                edgePos = bounds.values[4];
            }
            int delta1 = z1 - edgePos;
            if (delta1 < 0) {
                dist1 = -delta1;
            } else {
                dist1 = delta1;
            }
            int delta2 = z2 - edgePos;
            if (delta2 < 0) {
                dist2 = -delta2;
            } else {
                dist2 = delta2;
            }
            int length = x2 - x1;
            if (length < 0) {
                span = -length;
            } else {
                span = length;
            }
        }
        int startOnEdge;
        if (dist1 == 0) {
            startOnEdge = 1;
        } else {
            startOnEdge = 0;
        }
        boolean crossed;
        // An endpoint already on the edge returns false and leaves the target where it is; this
        // also keeps both divisions below away from zero.
        if (startOnEdge == 0 && dist2 != 0) {
            int part1;
            int part2;
            if (dist2 > dist1) {
                // Dividing the smaller distance by the larger keeps the 16.16 ratio at or below
                // 1.0, so the divisor stays within 65536..131072. part2 = span*dist1/(dist1+dist2)
                // is the offset from the first point and part1 the remainder. E.g. dist1 10, dist2
                // 30, span 40: ratio 21845, part1 30, part2 10.
                part2 = span - (part1 = (int) (((long) span << 16) / (65536 + (int) (((long) dist1 << 16) / dist2))));
            } else {
                part1 = span - (part2 = (int) (((long) span << 16) / (65536 + (int) (((long) dist2 << 16) / dist1))));
            }
            int hitX;
            int hitZ;
            if (side != 2 && side != 3) {
                // The offset is added from the endpoint with the smaller coordinate, using part2
                // from the first point or part1 from the second.
                if (z1 < z2) {
                    hitZ = z1 + part2;
                } else {
                    hitZ = z2 + part1;
                }
                hitX = edgePos;
            } else {
                if (x1 < x2) {
                    hitX = x1 + part2;
                } else {
                    hitX = x2 + part1;
                }
                hitZ = edgePos;
            }
            setPosition(hitX, 2327, hitZ, target);
            crossed = true;
        } else {
            crossed = false;
        }
        return crossed;
    }

    /** Computes the CRC-32 of {@code length} bytes of {@code data} starting at {@code offset}. */
    public static long crc32(byte[] data, int offset, int length) {
        // The 256-entry table is rebuilt on every call.
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1L) != 0L) {
                    // Reflected CRC-32 polynomial, so the bytes of "123456789" give 0xCBF43926.
                    crc = 0xedb88320L ^ crc >> 1;
                } else {
                    crc >>= 1;
                }
            }
            table[n] = crc;
        }
        long crc = 4294967295L;
        for (int pos = offset; pos < length + offset; pos++) {
            // The XOR sign-extends negative bytes; masking with 0xff keeps only the low byte, so
            // bytes above 127 index correctly.
            crc = table[(int) (crc ^ data[pos]) & 0xff] ^ crc >> 8;
        }
        // Final inversion; a length of 0 yields 0. The result fits in 32 bits and is held in a
        // long to stay unsigned.
        return crc ^ 0xffffffffL;
    }

    public static Entity lastChild(Entity parent) {
        // The index is count - 1, so an empty parent asks for index -1.
        return getElementAt(thesimspool.getCount(parent) - 1, parent);
    }

    /** Returns the first visible item accepted by the list's filter, or the first item. */
    public static Entity firstMatchingItem(Entity list) {
        Entity[] items = (Entity[]) list.refs[4];
        for (int n = 0; n < list.values[1]; n++) {
            if (thesimspool.isVisible(items[n])) {
                Entity filter = (Entity) list.refs[7];
                if (Blitter.containsEntity(Quaternion.keyOf(items[n]), filter)) {
                    return items[n];
                }
            }
        }
        // The fallback ignores visibility and filter; the list must hold at least one item.
        return items[0];
    }

    /** Moves the text cursor of an input field and places the caret node on screen. */
    public static void moveCursor(int delta, Entity field) {
        field.values[1] = field.values[1] + delta;
        short blink = field.weights[4];
        if ((Entity) field.refs[4] != null) {
            field.values[0] = 800;
            setVisible(blink != 0, (Entity) field.refs[4]);
        }
        Entity label = (Entity) field.refs[7];
        int position = field.values[1];
        short[] location;
        if (label.slot == 0) {
            location = Quaternion.pair((short) position, (short) 0);
        } else {
            short line;
            // Stops at the first line whose start is not below the position; a position before
            // that start lies on the line above, and past the last start the last line is used.
            for (line = 0; line < label.weights[0] && position > ((short[]) label.refs[4])[line]; line++) {}
            if (line == label.weights[0] || position < ((short[]) label.refs[4])[line]) {
                line--;
            }
            location = Quaternion.pair((short) (position - ((short[]) label.refs[4])[line]), line);
        }
        short[] cursor = new short[2];
        cursor[0] = location[0];
        cursor[1] = location[1];
        Entity textNode = (Entity) field.refs[7];
        short cursorLine = cursor[1];
        ActorMotion fullText = (ActorMotion) textNode.refs[3];
        ActorMotion lineText;
        if (textNode.slot == 0) {
            lineText = fullText;
        } else {
            short lineStart = ((short[]) textNode.refs[4])[cursorLine];
            ActorMotion source = (ActorMotion) textNode.refs[3];
            short start = ((short[]) textNode.refs[4])[cursorLine];
            int lineEnd;
            // A line starting on the 0 terminator is empty: lineEnd = start - 1 gives length 0.
            if (source.buffer[start] == 0) {
                lineEnd = start - 1;
            } else {
                short nextStart = ((short[]) textNode.refs[4])[cursorLine + 1];
                int atEnd;
                if (source.buffer[nextStart] == 0) {
                    atEnd = 1;
                } else {
                    atEnd = 0;
                }
                int end = nextStart - 1;
                byte last;
                if (end < 0) {
                    last = 0;
                } else {
                    last = source.buffer[end];
                }
                int trimSpace;
                // A trailing space is dropped only on a wrapped line, when the next line is not
                // the end of text and no line break was removed; e.g. "ab cd" wrapped at 3 yields
                // "ab".
                if (atEnd == 0) {
                    trimSpace = 1;
                } else {
                    trimSpace = 0;
                }
                // strip a trailing line break (LF, then CR) before the next line
                if (last == 10) {
                    byte previous;
                    if (--end < 0) {
                        previous = 0;
                    } else {
                        previous = source.buffer[end];
                    }
                    last = previous;
                    trimSpace = 0;
                }
                if (last == 13) {
                    byte previous;
                    if (--end < 0) {
                        previous = 0;
                    } else {
                        previous = source.buffer[end];
                    }
                    last = previous;
                    trimSpace = 0;
                }
                if (last == 32 && trimSpace != 0) {
                    end--;
                }
                lineEnd = end;
            }
            lineText = new ActorMotion(fullText, lineStart, lineEnd - lineStart + 1);
        }
        ActorMotion copy = new ActorMotion(lineText);
        Entity font = (Entity) ((Entity) field.refs[7]).refs[2];
        int lineWidth = ActorMotion.decodeBytes(copy, 0, ActorMotion.cStringLength(copy.buffer), false, font);
        int cursorX = ActorMotion.decodeBytes(copy, 0, cursor[0], false, (Entity) ((Entity) field.refs[7]).refs[2]);
        int caretX = cursorX;
        short alignOffset = thesimspool.scaleDelta((byte) ((Entity) field.refs[7]).index, getBoxWidth((Entity) field.refs[7]), (short) lineWidth);
        if ((Entity) field.refs[4] != null) {
            // When the text holds params[5] bytes and the cursor sits at the line end, the caret
            // is pulled back by its own width.
            if (ActorMotion.cStringLength(copy.buffer) == field.weights[5] && cursorX >= lineWidth) {
                caretX = cursorX - getBoxWidth((Entity) field.refs[4]);
            }
            Entity caret = (Entity) field.refs[4];
            int x = caretX + alignOffset;
            int maxX;
            // Caret x is clamped to the field width; y is the line index times the font line
            // height.
            if (x < (maxX = getBoxWidth((Entity) field.refs[7]))) {
                maxX = x;
            }
            Blitter.setOrigin((short) maxX, (short) (cursor[1] * Quaternion.getLineHeight((Entity) ((Entity) field.refs[7]).refs[2])), caret);
        }
    }

    public static void setPartVisible(int part, boolean visible, Entity panel) {
        // Parts 0 to 3 map to slots 18, 16, 14 and 17; other values do nothing.
        switch (part) {
            case 0:
                setVisible(visible, (Entity) panel.refs[18]);
                return;
            case 1:
                setVisible(visible, (Entity) panel.refs[16]);
                break;
            case 2:
                setVisible(visible, (Entity) panel.refs[14]);
                return;
            case 3:
                setVisible(visible, (Entity) panel.refs[17]);
                return;
            default:
                break;
        }
    }

    public static boolean isAvailable(Entity node) {
        switch (node.mode) {
            case 7:
            case 71:
            case 112:
            case 127:
                return isActiveWithChild(node);
            case 28:
                if (thesimspool.isEnabled(node) && isAvailable((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1])) {
                    return true;
                }
                return false;
            case 42:
            case 188:
            case 232:
                // These kinds delegate to the first slot of the node in slot 1; a null slot counts
                // as unavailable.
                if ((Entity) node.refs[1] != null && isAvailable((Entity) ((Entity) node.refs[1]).refs[0])) {
                    return true;
                }
                return false;
            case 43:
                if ((Entity) node.refs[1] != null && isAvailable((Entity) node.refs[1])) {
                    return true;
                }
                return false;
            case 49:
                if ((Entity) node.refs[1] != null && isAvailable((Entity) node.refs[1])) {
                    return true;
                }
                return false;
            case 56:
                return Quaternion.isOpen(node);
            case 75:
                if (isActiveWithChild(node) && isAvailable((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1])) {
                    return true;
                }
                return false;
            case 76:
                if ((Entity) node.refs[0] != null && isAvailable((Entity) node.refs[0])) {
                    return true;
                }
                return false;
            case 90:
            case 244:
            case 247:
                return thesimspool.isEnabled(node);
            case 123:
                if ((Entity) node.refs[0] != null && isAvailable((Entity) node.refs[0])) {
                    return true;
                }
                return false;
            case 165:
                if (Quaternion.isOpen(node) && thesimspool.isReady(node)) {
                    return true;
                }
                return false;
            // The sound bank (root.refs[9].refs[13].refs[1]) is ready once its menu package 6
            // (refs[1], see ensureResource) is; the game screen waits for package 7 (refs[0]).
            case 6:
                return (Entity) node.refs[1] != null && isAvailable((Entity) node.refs[1]);
            case 168:
                if ((Entity) node.refs[0] != null && isAvailable((Entity) node.refs[0])) {
                    return true;
                }
                return false;
            case 173:
                {
                    Entity session = Quaternion.getActiveRoot();
                    int n = 0;
                    boolean result;
                    while (true) {
                        // Kind 173 is false as soon as the character of any of its first
                        // values[7] players (the catalog record ActorMotion.getElement gives) is
                        // not loaded yet (isAvailable); only then are enablement, slot 11 and
                        // the sound bank checked.
                        if (n >= ((Entity) node.refs[14]).values[7]) {
                            if (thesimspool.isEnabled(node) && isAvailable((Entity) node.refs[11])) {
                                Entity focus = (Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1];
                                if ((Entity) focus.refs[0] != null && isAvailable((Entity) focus.refs[0])) {
                                    return true;
                                }
                            }
                            result = false;
                            return result;
                        }
                        if (!isAvailable(ActorMotion.findById(ActorMotion.getElement(n, node).values[0], session))) {
                            break;
                        }
                        n++;
                    }
                    result = false;
                    return result;
                }
            case 196:
                if ((Entity) node.refs[3] != null && isAvailable((Entity) node.refs[3])) {
                    return true;
                }
                return false;
            case 208:
            case 250:
                if (thesimspool.canCollect(node) && isAvailable((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1])) {
                    return true;
                }
                return false;
            case 230:
                if ((byte) node.flag == 6) {
                    return true;
                }
                return false;
            case 253:
                return ActorMotion.isAllowed(node);
            default:
                return thesimspool.canCollect(node);
        }
    }

    public static Entity resolveTarget(Entity node) {
        short kind = node.mode;
        if (kind != 203) {
            if (kind != 30) {
                return (Entity) node.refs[12];
            }
            // Kind 30 follows slot 4 recursively until another kind is reached, so such nodes must
            // not form a cycle.
            return resolveTarget((Entity) node.refs[4]);
        }
        return (Entity) node.refs[2];
    }

    /** Wraps or clamps the scrolled content of a view to its visible area. */
    public static void clampScroll(Entity view) {
        Entity content = Quaternion.getNodeAt(0, (Entity) view.refs[5]);
        short[] bounds = Blitter.newQuad(content.level, content.layer, content.enabled, content.flag);
        short[] rect = new short[4];
        rect[0] = bounds[0];
        rect[1] = bounds[1];
        rect[2] = bounds[2];
        rect[3] = bounds[3];
        short width = getBoxWidth((Entity) view.refs[5]);
        short height = thesimspool.getHeight((Entity) view.refs[5]);
        if (view.weights[1] != 0) {
            // Wrap mode: a rect fully past one side moves by view size plus its own size and
            // reenters from the opposite side. E.g. width 100, x -50, w 40: right edge -11, x
            // becomes 90.
            while ((short) (rect[0] + rect[2] - 1) <= 0) {
                ActorMotion.offset(width + rect[2], 0, rect);
            }
            while (rect[0] >= width) {
                ActorMotion.offset(-width - rect[2], 0, rect);
            }
            while ((short) (rect[1] + rect[3] - 1) <= 0) {
                ActorMotion.offset(0, height + rect[3], rect);
            }
            while (rect[1] >= height) {
                ActorMotion.offset(0, -height - rect[3], rect);
            }
        } else {
            int stoppedX;
            if (view.values[0] == 0) {
                stoppedX = 1;
            } else {
                stoppedX = 0;
            }
            int doneX = stoppedX;
            int doneY;
            if (view.values[1] == 0) {
                doneY = 1;
            } else {
                doneY = 0;
            }
            // Without wrapping, content may move left until just off-screen, and vertically keeps
            // top at or above 0 and bottom at or below height.
            if (rect[0] + rect[2] < 0) {
                rect[0] = (short) -rect[2];
                // Hitting a limit ends motion on that axis unless values[0] is positive; values[1]
                // works the same for each vertical limit.
                if (doneX == 0 && view.values[0] > 0) {
                    doneX = 0;
                } else {
                    doneX = 1;
                }
            }
            if (rect[1] + rect[3] < height) {
                rect[1] = (short) (height - rect[3]);
                if (doneY == 0 && view.values[1] > 0) {
                    doneY = 0;
                } else {
                    doneY = 1;
                }
            }
            if (rect[1] > 0) {
                rect[1] = 0;
                if (doneY == 0 && view.values[1] < 0) {
                    doneY = 0;
                } else {
                    doneY = 1;
                }
            }
            // Scrolling stops only when both axes are settled.
            if (doneX != 0 && doneY != 0) {
                thesimspool.resetState(view);
                if (view.mode != 12 && view.weights[1] != 0) {
                    if (getLeft(Quaternion.getNodeAt(0, (Entity) view.refs[5])) >= 0) {
                        view.values[2] = 25;
                        view.values[0] = -1;
                        view.values[1] = 0;
                        ActorMotion.handleVibrate(1000, view);
                    } else if (ActorMotion.isWithinLimit(view)) {
                        view.values[2] = 25;
                        view.values[0] = 1;
                        view.values[1] = 0;
                        ActorMotion.handleVibrate(1000, view);
                    }
                }
            }
        }
        Entity layer = Quaternion.getNodeAt(0, (Entity) view.refs[5]);
        thesimspool.setBounds(rect[0], rect[1], rect[2], rect[3], layer);
    }

    /**
     * Multiplies the quaternion (w, x, y, z) by the conjugate of {@code rotation} in 4.28 fixed point
     * and stores the vector part in {@code result}, scaled down to {@code precision} fraction bits.
     */
    public static void rotateVector(int w, int x, int y, int z, Entity result, int precision, Quaternion rotation) {
        // Each product is shifted back to 28 fraction bits before summing, so the sum stays within
        // int; the scalar part is not computed.
        result.values[0] = (int) ((long) rotation.w * x >> 28) - (int) ((long) rotation.x * w >> 28) - (int) ((long) rotation.z * y >> 28)
                + (int) ((long) rotation.y * z >> 28);
        result.values[1] = (int) ((long) rotation.w * y >> 28) - (int) ((long) rotation.y * w >> 28) + (int) ((long) rotation.z * x >> 28)
                - (int) ((long) rotation.x * z >> 28);
        result.values[2] = (int) ((long) rotation.w * z >> 28) - (int) ((long) rotation.z * w >> 28) - (int) ((long) rotation.y * x >> 28)
                + (int) ((long) rotation.x * y >> 28);
        // precision must be at most 28; e.g. 16 shifts right by 12, rounding toward negative
        // infinity.
        int shift = 28 - precision;
        result.values[0] = result.values[0] >> shift;
        result.values[1] = result.values[1] >> shift;
        result.values[2] = result.values[2] >> shift;
    }

    public static boolean isDisplayed(Entity node) {
        // Kind 259 depends on slot 1 being set; others are displayed unless the low byte of height
        // is 0 or 6.
        if (node.mode != 259) {
            if ((byte) node.flag != 6 && (byte) node.flag != 0) {
                return true;
            }
            return false;
        }
        if ((Entity) node.refs[1] != null) {
            return true;
        }
        return false;
    }

    /**
     * Fixed-point sine; {@code shift} is the number of fraction bits of angle and result. It gives
     * the vector part of a turn, a jaw normal's x, the cosine of the angle from a plane's normal
     * as the sine of its complement (scheduleWallContact).
     */
    public static int fixedSin(int shift, int angle) {
        int piScaled;
        // 205887 is pi in 16.16 fixed point, rescaled to the requested fraction bits; below 16
        // bits precision is lost, e.g. shift 8 gives 804.
        if (shift == 16) {
            piScaled = 205887;
        } else if (shift < 16) {
            piScaled = 205887 >> 16 - shift;
        } else {
            piScaled = 205887 << shift - 16;
        }
        int pi = piScaled;
        int piToHalve;
        if (shift == 16) {
            piToHalve = 205887;
        } else if (shift < 16) {
            piToHalve = 205887 >> 16 - shift;
        } else {
            piToHalve = 205887 << shift - 16;
        }
        int halfPi = piToHalve >> 1;
        int reduced = angle;
        int piToDouble;
        if (shift == 16) {
            piToDouble = 205887;
        } else if (shift < 16) {
            piToDouble = 205887 >> 16 - shift;
        } else {
            piToDouble = 205887 << shift - 16;
        }
        int twoPi = piToDouble << 1;
        // Reduction into [0, 2pi] steps one turn per loop pass, so the cost grows with the size of
        // the angle.
        if (angle < 0) {
            while ((reduced += twoPi) < 0) {}
        } else if (angle > twoPi) {
            int again;
            do {
                if ((reduced -= twoPi) > twoPi) {
                    again = 1;
                } else {
                    again = 0;
                }
            } while (again != 0);
        }
        int sign = 1;
        // Folds into [0, pi/2]: sin(2pi - a) = -sin a, sin a = -sin(a - pi) in the third quadrant,
        // sin(pi - a) = sin a.
        if (reduced > pi) {
            if (reduced > pi + halfPi) {
                reduced = (pi << 1) - reduced;
                sign = -1;
            } else {
                reduced -= pi;
                sign = -1;
            }
        } else if (reduced > halfPi) {
            reduced = pi - reduced;
        }
        int squared = (int) ((long) reduced * reduced >> shift);
        int fifthOrder;
        if (shift == 16) {
            fifthOrder = 498;
        } else if (shift < 16) {
            fifthOrder = 498 >> 16 - shift;
        } else {
            fifthOrder = 498 << shift - 16;
        }
        int term = (int) ((long) fifthOrder * squared >> shift);
        int thirdOrder;
        if (shift == 16) {
            thirdOrder = 10882;
        } else if (shift < 16) {
            thirdOrder = 10882 >> 16 - shift;
        } else {
            thirdOrder = 10882 << shift - 16;
        }
        // Evaluates a*(1 + a²*(c5*a² - c3)), shifting every product back to shift fraction bits.
        // At shift 16, pi/2 (102943) gives about 65526.
        return (int) ((long) ((int) ((long) (term - thirdOrder) * squared >> shift) + (1 << shift)) * reduced >> shift) * sign;
    }

    public static void updateValue(int value, Entity node) {
        int same;
        if (value == node.values[4]) {
            same = 1;
        } else {
            same = 0;
        }
        // Bit value 2 of values[1] is set only on a change and never cleared here, so repeated
        // equal values leave the flags as they are.
        if (same == 0) {
            node.values[4] = value;
            node.values[1] = node.values[1] | 2;
        }
    }

    /**
     * Fixed-point cosine; {@code shift} is the number of fraction bits of angle and result. It
     * gives the w of a turn, a jaw normal's z, the eased weights.
     */
    public static int fixedCos(int shift, int angle) {
        int piScaled;
        if (shift == 16) {
            piScaled = 205887;
        } else if (shift < 16) {
            piScaled = 205887 >> 16 - shift;
        } else {
            piScaled = 205887 << shift - 16;
        }
        int pi = piScaled;
        int piToHalve;
        if (shift == 16) {
            piToHalve = 205887;
        } else if (shift < 16) {
            piToHalve = 205887 >> 16 - shift;
        } else {
            piToHalve = 205887 << shift - 16;
        }
        int halfPi = piToHalve >> 1;
        int reduced = angle;
        int piToDouble;
        if (shift == 16) {
            piToDouble = 205887;
        } else if (shift < 16) {
            piToDouble = 205887 >> 16 - shift;
        } else {
            piToDouble = 205887 << shift - 16;
        }
        int twoPi = piToDouble << 1;
        if (angle < 0) {
            while ((reduced += twoPi) < 0) {}
        } else if (angle > twoPi) {
            int again;
            do {
                if ((reduced -= twoPi) > twoPi) {
                    again = 1;
                } else {
                    again = 0;
                }
            } while (again != 0);
        }
        int sign = 1;
        // Folds into [0, pi/2]: cos(2pi - a) = cos a, cos a = -cos(a - pi), cos(pi - a) = -cos a.
        if (reduced > pi) {
            if (reduced > pi + halfPi) {
                reduced = (pi << 1) - reduced;
            } else {
                reduced -= pi;
                sign = -1;
            }
        } else if (reduced > halfPi) {
            reduced = pi - reduced;
            sign = -1;
        }
        int squared = (int) ((long) reduced * reduced >> shift);
        int fourthOrder;
        if (shift == 16) {
            fourthOrder = 2428;
        } else if (shift < 16) {
            fourthOrder = 2428 >> 16 - shift;
        } else {
            fourthOrder = 2428 << shift - 16;
        }
        int term = (int) ((long) fourthOrder * squared >> shift);
        int secondOrder;
        if (shift == 16) {
            secondOrder = 32551;
        } else if (shift < 16) {
            secondOrder = 32551 >> 16 - shift;
        } else {
            secondOrder = 32551 << shift - 16;
        }
        // Evaluates 1 + a²*(c4*a² - c2); unlike the sine there is no final multiply by a.
        return ((int) ((long) (term - secondOrder) * squared >> shift) + (1 << shift)) * sign;
    }

    /** Attaches a new node of kind 213 in slot 0 that links back to its owner. */
    public static void initLinkedNode(Entity node) {
        node.values[0] = 81;
        Entity child = new Entity(213);
        // The child points back to its owner through slot 4, so the two reference each other.
        node.refs[0] = child;
        ((Entity) node.refs[0]).refs[4] = node;
    }

    /** Checks whether the actor lies within the squared distance of the closest of six anchors. */
    public static boolean isNearAnchor(Blitter actor, int maxDistance, Entity anchors) {
        int x = actor.sourceY;
        int z = actor.sourceZ;
        int nearest = 7;
        int best = Integer.MAX_VALUE;
        // The nearest anchor is chosen from x and z only; ties keep the lower index.
        for (int n = 0; n < 6; n++) {
            int distance = ActorMotion.distanceSquared(x, z, ((Blitter[]) anchors.refs[2])[n]);
            if (distance < best) {
                best = distance;
                nearest = n;
            }
        }
        int dx = ((Blitter[]) anchors.refs[2])[nearest].group - actor.sourceY;
        int dy = ((Blitter[]) anchors.refs[2])[nearest].offset - actor.timer;
        int dz = ((Blitter[]) anchors.refs[2])[nearest].frame - actor.sourceZ;
        // Squared distance in 16.16 with each term shifted separately, so maxDistance is a squared
        // 16.16 value; e.g. offsets of 2.0 on every axis give 12.0 = 786432.
        if ((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16) <= maxDistance) {
            return true;
        }
        return false;
    }

	public static void setActive(boolean newStatus, Entity currentEntity) {
		// These modes keep their flag regardless of newStatus.
		switch(currentEntity.mode) {
			case 14:
			case 65:
			case 116:
			case 128:
			break;
			
			default:
				currentEntity.flag = (short) (newStatus ? 1 : 0 );			
			break;			
		}
	}
	public static void bindChildren(Entity parent, Entity source) {
		Quaternion.setParentLink(parent, (Entity)source.refs[0]);
		Quaternion.setParentLink(parent, (Entity)source.refs[1]);
	}
	/****************************************************
	* Signals all cells to refresh their content on the
	* following movie tick.
	****************************************************/
	public static void refreshAll(Entity matrix) {
		// Process each cell
		int len = ((Entity)((Entity)matrix.refs[12]).refs[6]).values[6];
		for (int i=0 ; i < len ; i++) {
			int cellIndex = i;
			// Retrieve the cell's current data
			Entity oldRow = new Entity(132);
			Quaternion rot = new Quaternion();
			Entity oldSlot = new Entity(132);
			Entity slot = (Entity)matrix.refs[12];
			int flags = Quaternion.readBallState(i, oldRow, rot, oldSlot, (Entity)((Entity)slot.refs[2]).refs[11]);
			// Initialize a pointer to the cell's current visual representation
			Entity uiCell = ((Entity[])matrix.refs[7])[i];
			// Cell 0 is never offset. For other cells with either bit of 0x600 set, the row is
			// zeroed in values[1..2] and values[0] is moved back by 80861 + 2327 = 83188.
			if ((flags & 0x600) != 0 && cellIndex != 0) {
				if (uiCell.values[1] == 0) {
					Blitter.setSlotValue(1, uiCell);
					thesimspool.detachNode((Entity)uiCell.refs[4], (Entity)matrix.refs[32]);
					Quaternion.append((Entity)((Entity)matrix.refs[36]).refs[6], (Entity)uiCell.refs[4]);
				}
				
				oldRow.values[1] = 0;
				oldRow.values[2] = 0;
				oldRow.values[0] = oldRow.values[0] - 80861 - 2327;
			}
			
			// Show the highlight box around this cell if it is the currently selected one
			boolean state;
			// The highlight only ever shows on cell 0, when the length is 3 and its position is
			// taken.
			if (ActorMotion.getLength(slot) == 3 && !isPositionFree(cellIndex, (Entity)slot.refs[5]) && cellIndex == 0) {
				state = true;
			} else {
				state = false;
			}
			
			Entity highlight = (Entity)uiCell.refs[1];
			if (highlight != null) {
				setVisible(state, highlight);
			}
			
			// Update cell's refs in its wrapper
			thesimspool.updateRefs(oldRow, uiCell);
			Blitter.syncBounds(rot, uiCell);
			Quaternion.copyState(oldSlot, (Entity)uiCell.refs[0]);
		}
		// Released once, after every cell has been updated.
		releaseNode(matrix);
	}
	/****************************************************
	* Stores a two-bit slot value in 'reference', at the
	* position given by the group's index.
	****************************************************/
	public static void setSlot(Entity group, int slot, Entity reference) {
		int offset = thesimspool.getValue(group);
		int mask = 3;
		// Each slot is a 2-bit field in values[7]. For offset 2 the mask is 3 << 4 = 0x30; those
		// bits are cleared, then slot << 4 is ORed in. slot is not masked, so a value above 3
		// spills into the next field.
		int resetField = ~(mask << (2 * offset)) & reference.values[7];
		reference.values[7] = resetField;
		reference.values[7] |= slot << 2*offset;
	}
	/****************************************************
	* This is the main routine used by client code to
	* notify the UI module that a key has been pressed,
	* or released.
	****************************************************/
	public static boolean handleKey(int key, Entity receiver) {
		switch(receiver.mode) {
			case 8:
				if (key == 5) {
					if (!Quaternion.isLocked((Entity)receiver.refs[1]) && ActorMotion.getLength((Entity)((Entity)receiver.refs[0]).refs[7]) == 0)
						receiver.dirty = 1;
				}
			break;
			case 87:
				// Keys 1..4 map to directions 0, 2, 1 and 3.
				if (key == 1)
					Quaternion.setPairState(0, true, (Entity)receiver.refs[1]);
				else if (key == 2)
					Quaternion.setPairState(2, true, (Entity)receiver.refs[1]);
				else if (key == 3)
					Quaternion.setPairState(1, true, (Entity)receiver.refs[1]);
				else if (key == 4)
					Quaternion.setPairState(3, true, (Entity)receiver.refs[1]);
			break;
			case 173:
				Entity game = (Entity)receiver.refs[14];
				game.values[4] = key;
				game.values[5] = 0;
				// The key is forwarded to the currently selected phase, values[5], after being
				// recorded in the game.
				handleKey(key, ((Entity[])receiver.refs[10])[receiver.values[5]]);
				setMask(key, true, (Entity)receiver.refs[13]);
			break;
			case 184:
				// Handle keyboard user input, but only if the cursor is not moving
				if (receiver.values[0] == -1 &&
				   !Blitter.isPending((Entity)receiver.refs[1]) &&
				   ActorMotion.getLength((Entity)((Entity)receiver.refs[0]).refs[7]) == 0
				   ) {
					// Notify the cursor that a key has been pressed.
					if (key == 1)
						Quaternion.setPairState(0, true, (Entity)receiver.refs[1]);
					else if (key == 2)
						Quaternion.setPairState(2, true, (Entity)receiver.refs[1]);
					else if (key == 3)
						Quaternion.setPairState(1, true, (Entity)receiver.refs[1]);
					else if (key == 4)
						Quaternion.setPairState(3, true, (Entity)receiver.refs[1]);
					
					// Runs for any key once the cursor is idle, not only for keys 1..4.
					ActorMotion.moveAxis(key, 0, 0, (Entity)((Entity)receiver.refs[2]).refs[3]);
				}
			break;
		}
		// Always returns false, whatever the mode did with the key.
		return false;
	}
	
	public static void startPlayer(Entity player) {
		if (player.mode != 23) {
			// If the player has been loaded, claim a slot in the pool for it
			if (getPlayerState((Entity)player.refs[0]) == Player.REALIZED) {
				Entity playerEntity = (Entity)player.refs[0];
				if ((Player)playerEntity.refs[2] == null)	{
					ActorMotion.loadPlayer(playerEntity);				
				}
				
				Entity soundPlayerMan = getBuffer();
				int useEmptySlots = 1;
				int done = 0;
				// Each pass tries to claim one of the 4 pool slots. A pass that prefetches
				// successfully leaves done at 0, so the next pass sees the player prefetched and
				// ends the loop. A pass that throws retries with empty slots disallowed, so an
				// occupied slot gets evicted instead.
				while (done == 0) {
					acquireLock();
					claim: {
						try {
							if (((Player)playerEntity.refs[2]).getState() != Player.PREFETCHED) {
								Entity poolShell = (Entity)soundPlayerMan.refs[0];
								String soundName = (String)playerEntity.refs[1];
								int allowEmpty = useEmptySlots;
								int bestTotal = Integer.MAX_VALUE;
								int bestIndex = -1;
								Entity[] pool = (Entity[])poolShell.refs[0];
								// Every acquireLock on the paths below is matched by exactly one
								// decrementBusy. The two releases after an eviction balance this
								// call and the one inside the eviction, and the outer lock is
								// released after the claim block.
								acquireLock();
								int i = 0;
								while (true) {
									int result;
									search: {
										if (i < 4) {
											if (pool[i] != null) {
												// Prefer the oldest slot, and a slot which is already playing this sound
												int age = ((int[])poolShell.refs[1])[i];
												int penalty;
												if (soundName.equals(pool[i].refs[1])) {
													penalty = 0;
												} else {
													penalty = 1879048192;
												}
												int total = age + penalty;
												if (total < bestTotal) {
													bestTotal = total;
													bestIndex = i;
												}
												i++;
												continue;
											}
											// With empty slots disallowed, free slots are skipped
											// and only occupied ones can be chosen.
											if (allowEmpty == 0) {
												i++;
												continue;
											}
											thesimspool.decrementBusy();
											result = i;
										} else if (bestIndex != -1) {
											// No free slot: release the chosen one
											Entity itemZero = pool[bestIndex];
											// Only the buffer's first entry is checked. If it
											// points at the evicted player, the player is unlinked
											// and deallocated here; otherwise Quaternion.release
											// handles it.
											for (int item=0 ; item < 1 ; item++) {
												if ((Entity)((Entity)((Entity[])getBuffer().refs[1])[item].refs[1]).refs[0] == itemZero) {
													acquireLock();
													try {
														removeFromSlots(itemZero, (Entity)getBuffer().refs[0]);
														((Player)itemZero.refs[2]).deallocate();
													}
													catch(Throwable e) { }
													thesimspool.decrementBusy();
													thesimspool.decrementBusy();
													result = bestIndex;
													break search;
												}
											}
											Quaternion.release(itemZero);
											thesimspool.decrementBusy();
											result = bestIndex;
										} else {
											thesimspool.decrementBusy();
											result = bestIndex;
										}
									}
									// -1 means no slot was free or occupied, so nothing is
									// prefetched and the loop ends.
									if (result == -1) {
										break;
									}
									
									((Player)playerEntity.refs[2]).prefetch();
									
									// Mark this slot as being used by this player 
									Entity buffer = (Entity)soundPlayerMan.refs[0];
									acquireLock();
									((Entity[])buffer.refs[0])[result] = playerEntity;
									// Ages come from a counter that only grows, so a lower age
									// means the slot was claimed earlier.
									int[] ages = (int[])buffer.refs[1];
									int age = buffer.values[0];
									buffer.values[0] = age + 1;
									ages[result] = age;
									thesimspool.decrementBusy();
									break claim;
								}
							}
							done = 1;
						} catch(Throwable t) {
							useEmptySlots = 0;
						}
					}
					thesimspool.decrementBusy();
				}
			}
			
			// If the player has been prefetched, start the actual sound. 
			acquireLock();
			try {
				// The sound starts only when the player is prefetched, the flag is clear and
				// the shared buffer is not busy. Any failure here is swallowed so the lock is
				// still released.
				if (
					getPlayerState((Entity)player.refs[0]) == Player.PREFETCHED  
					&& player.flag == 0 
					&& !ActorMotion.hasFlag(getBuffer())
					) {
					((Player)((Entity)player.refs[0]).refs[2]).start();
				}
			}
			catch(Throwable e) { }
			
			thesimspool.decrementBusy();
			return;
		}
		// Mode 23 wraps another player entity; the call is repeated on the wrapped one.
		startPlayer((Entity)player.refs[0]);
	}
	/****************************************************
	* Appends 'child' to the end of the child list
	* of 'parent'.
	****************************************************/
	public static void appendLinkedChild(Entity child, Entity parent)
	{
		Entity latestChild = (Entity)parent.refs[2];
		// The next link is cleared so the new tail ends the list. On an empty list (no tail) it
		// also becomes the head in refs[3].
		child.refs[0] = null;
		if (latestChild != null) {		
			latestChild.refs[0] = child;		
		} else {		
			parent.refs[3] = child;		
		}
		parent.refs[2] = child;
		releaseNode(child);
	}
	public static void setVisible(boolean status, Entity node)
	{
		switch(node.mode) {
			case 14:
				node.flag = (short) (status ? 1 : 0);
			break;
			case 43:
				if ((Entity)node.refs[0] == null) {
					// The instance is created lazily on the first visibility change and reused
					// after that.
					node.refs[0] = (Entity)Blitter.nextOrAt(0, (Entity)((Entity)node.refs[1]).refs[0]);
				}
				Blitter.setIndex(0, (Entity)node.refs[0]);
				if (status)
				{
					Entity parent;
					if ((parent = (Entity)node.refs[2]) == null)
						parent = Blitter.getCurrent();
					
					Quaternion.setParentLink(parent, (Entity)node.refs[0]);
					
					// Center the battery within its parent
					Entity battery = (Entity)node.refs[0];
					Entity playerList = Quaternion.getTargetChild(battery);
					
					short batteryWidth = getBoxWidth(battery);
					short batteryHeight = thesimspool.getHeight(battery);
					
					short availableWidth = getBoxWidth(playerList);
					short availableHeight = thesimspool.getHeight(playerList);
								
					// Both halves use integer division before subtracting. Example: available
					// width 240 and battery width 40 give 120 - 20 = 100; odd sizes round each
					// half down.
					short batteryX = (short) ((availableWidth / 2) -  (batteryWidth / 2));
					short batteryY = (short) ((availableHeight / 2) -  (batteryHeight / 2));
					
					Blitter.setOrigin(batteryX, batteryY, battery);
					
					enqueueGlobal(node);
				} else
				{
					ActorMotion.resetState(node);
					Quaternion.setParentLink(null, (Entity)node.refs[0]);
				}
				node.dirty = (short) (status ? 1 : 0);
			break;
			case 65:
			case 116:
				node.layer = (short) (status ? 1 : 0); 
				for (int i = 0; i < ((Vector)node.refs[0]).size(); i++) {
					((Node)((Vector)node.refs[0]).elementAt(i)).setRenderingEnable(status);
				}
			break;
			case 115:
				node.level = (short) (status ? 1 : 0);
				for (int i = 0; i < ((Vector)node.refs[0]).size(); i++) {
					((Node)((Vector)node.refs[0]).elementAt(i)).setRenderingEnable(status);
				}
			break;
			case 123:
				if ((Entity)node.refs[2] != null) {
					setVisible(status, (Entity)node.refs[2]);
				}
			break;
			case 134:
				node.flag = (short) (status ? 1 : 0);
				node.dirty = 1;
			break;
			case 151:
			case 172:
			case 203:
			case 206:
			case 249:
				if ((Entity)node.refs[1] != null) {
					setVisible(status, (Entity)node.refs[1]);
				}
			break;
			default:
				// Only acts on a real change. A linked mode-202 entity with a nonzero slot is
				// released twice.
				if (node.dirty != (status ? 1 : 0)) {
					node.dirty = (short) (status ? 1 : 0);
					
					if (node.mode == 202 && (thesimspool.isLinked(node)) && node.slot != 0)
						releaseNode(node);
					releaseNode(node);
				}
			break;
		}
	}
	public static void setCullMode(int flag, Entity node)
	{
		switch(flag)
		{
			case 0:
				((PolygonMode)node.refs[0]).setCulling(PolygonMode.CULL_NONE);
				break;
			case 1:
				((PolygonMode)node.refs[0]).setCulling(PolygonMode.CULL_BACK);				
				break;
			case 2:
				((PolygonMode)node.refs[0]).setCulling(PolygonMode.CULL_FRONT);
				break;
			// Any other flag prints a stack trace and leaves culling unchanged.
			default:
				try {
					throw new Exception("Unrecognized flag !");
				} catch(Exception e) { e.printStackTrace(); }
				break;
		}
	}
	public static void pushStackEntry(int kind, int first, int second, Entity wrapper) {
		// Don't add duplicate key press
		int last  =  (((int[])wrapper.refs[11])[wrapper.values[2]-1]);
		// 18 is the fallback when no earlier value applies.
		int newLast = 18;
		boolean doPush = false;
		switch(kind) {
			case 0:
				if (((Entity)wrapper.refs[6]).values[9] == 2) {										
					if (last == 0) {								
						doPush = true;
					}
				} else if (first == last && second != 0) {
					doPush = true;
					newLast = second;
				} else if (second == last && first != 0) {
					doPush = true;
					newLast = first; 
				}			
				break;
			case 2:
				if (first == (((int[])wrapper.refs[11])[wrapper.values[2]-1])) {
					doPush = true;
					// The walk starts at the entry below the top, or at the top when only one
					// entry exists.
					int index = (wrapper.values[2] > 1 ? (wrapper.values[2] - 2) : (wrapper.values[2] - 1));	
					
					// Walk back to the latest cell that is set and not marked
					while (index >= 0) {
						Blitter cell = (((Blitter[])((Entity)wrapper.refs[5]).refs[0])[index]);
						if ((cell.flags & 0x1f) != 0 && (cell.flags & 1) == 0) break;
						index--;
					}
					
					// If no earlier cell qualifies, the fallback of 18 is used.
					if (index == -1) newLast = 18;
					else		 newLast = (((int[])wrapper.refs[11])[index]);
				}
				break;
		}
		if (doPush) {
			// If the top entry was pushed at a value not below the current one, it is overwritten
			// instead of a new entry being added.
			if (
					(((int[])wrapper.refs[10])[wrapper.values[2]-1]) 
					>= ((Entity)((Entity)wrapper.refs[2]).refs[11]).values[1]															
			)
				wrapper.values[2]--;
			
			((int[])wrapper.refs[11])[wrapper.values[2]]                = newLast;
			((int[])wrapper.refs[10])[wrapper.values[2]] = ((Entity)((Entity)wrapper.refs[2]).refs[11]).values[1];
			wrapper.values[2]++;
		}
	}
	public static Quaternion getControl(Entity node)
	{
		// Mode 143 entities delegate to refs[3] until another mode is reached.
		if (node.mode != 143)
			return (Quaternion)((Entity)node.refs[25]).refs[0];
		return getControl((Entity)node.refs[3]);			
	}
	/****************************************************
	* Clips a list item to its own position and size and
	* hides the pedestal's background.
	****************************************************/
	public static void layoutItem(Entity listCell, Entity pedestal)
	{
		// Retrieve the current cursor's position & size
		short x  = getLeft(listCell);
		short y = thesimspool.getBoxTop(listCell);
		short width  = getBoxWidth(listCell);
		short height = thesimspool.getHeight(listCell);
		Blitter.containsEntity(thesimspool.activeEntity, (Entity)listCell.refs[10]);
		
		Blitter.clipToRect(x, y, width, height, (short)0, (short)0, listCell);
		// Turn the background off
		Entity listBackground = ((Entity)pedestal.refs[37]);
		
		thesimspool.setActive(false, listBackground);
	}
	
	
	private static void handleAction(int mask, int increment, Entity button)
	{
		// Ignore this event if the action hadn't been triggered
		if (button.flag == 0) return;
		
		Entity activeRoot = Quaternion.getActiveRoot();
		// Ignore this event if the button is off screen
		if (!thesimspool.isVisible(ActorMotion.findById(Quaternion.getSide(button).values[0], activeRoot)))
			return;
		
		switch (button.mode) {
			case 253:
				ActorMotion.updateCount(button);
			break;
			case 112:
				int index = thesimspool.getValue(getNodeAt(Quaternion.getActiveRoot()));
				
				refreshTarget(button);
				
				Entity targetEntity = Quaternion.getNodeAt(1, getChildAt(2, (Entity)button.refs[18]));
				// The three flags come from the row chosen by the node's value and go to children
				// 2, 3 and 4 in turn.
				Quaternion.selectFrame((short)(((int[])((Entity[])button.refs[26])[index].refs[0])[0]), false, targetEntity);
				
				targetEntity = Quaternion.getNodeAt(1, getChildAt(3, (Entity)button.refs[18]));
				Quaternion.selectFrame((short)(((int[])((Entity[])button.refs[26])[index].refs[0])[1]), false, targetEntity);
				
				ActorMotion.applyToLinks(2, 0, true, button);
				ActorMotion.applyToLinks(3, 1, true, button);
				
				targetEntity = Quaternion.getNodeAt(1, getChildAt(4, (Entity)button.refs[18]));
				Quaternion.selectFrame((short)(((int[])((Entity[])button.refs[26])[index].refs[0])[2]), false, targetEntity);
				ActorMotion.applyToLinks(4, 2, true, button);
			break;
			case 75:
				// Execute the control-event
				refreshTarget(button);
				Entity list = (Entity)((Entity)Blitter.getCurrent().refs[9]).refs[5];
				activeRoot = Quaternion.getActiveRoot();
				Blitter.selectItem((Entity)ActorMotion.findById(Quaternion.getSide(button).values[0], activeRoot).refs[15], 9, list);
			break;
			default:
				refreshTarget(button);
		}		
	}
	/****************************************************
	* Returns the shared player pool, creating it on
	* first use.
	****************************************************/
	public static Entity	getBuffer() {
		// Created as a mode-176 entity on first use and shared after that.
		if (((Entity)thesimspool.cameraNode.refs[1]) == null) {
			Entity node = thesimspool.cameraNode;
			node.refs[1] = new Entity(176);
		}
		
		return (Entity)thesimspool.cameraNode.refs[1];
	}
	
	
	
	public static boolean isPositionFree(int index, Entity board) {
		Blitter cell = ((Blitter[])board.refs[0])[index];
		int x = cell.sourceY;
		int y = cell.sourceZ;
		
		// A position outside 0..values[8] on x or 0..values[2] on y is never free.
		if (x < 0 || x > board.values[8])
			return false;
		if (((y < 0) || y > board.values[2]) )
			return false;
		
		for (int i=0 ; i < board.values[1] ; i++) {
			if (i == index) continue;
			Blitter other = ((Blitter[])board.refs[0])[i];
			// Only other cells with any of the low 5 flag bits set count as occupied; the cell
			// itself is skipped.
			if ((other.flags & 0x1f) != 0) {
				int dx = x - other.sourceY;
				int dy = y - other.sourceZ;
				// Squares are taken in 64-bit and shifted back by 16, so positions are treated as
				// 16.16 fixed point without int overflow. Example: dx = dy = 4096 gives 256 + 256
				// = 512, which is not below 329, so this cell does not block.
				int len = (int)(((long)dx*dx) >> 16) + (int)(((long)dy*dy) >> 16);
				if (len < 329) return false;
			}
		}
		
		return true;
	}
	
	
	
	public static Entity readTrack(Entity buffer, Entity source) {
		if (source.mode != 187) {
			source.refs[1] = (short[])Blitter.readValue((byte)(3), false, false, buffer);
			// refs[0] must already be a byte array of length 2 or more. The short array is sized
			// from the next int in the stream.
			source.refs[2] = new short[readInt(buffer)];
			((byte[])source.refs[0])[0] = readByte(buffer);
			((byte[])source.refs[0])[1] = readByte(buffer);
			return source;
		} else {		
			source.dirty = (short)(Quaternion.readBoolean(buffer) ? 1 : 0);
			source.flag = ActorMotion.readShort(buffer);
			if (source.dirty != 0) {
				source.values[0] = (0xffff & ActorMotion.readShort(buffer));
				// This branch is followed by a trailing int that is read and discarded.
				int len = source.flag * (source.dirty != 0 ? Blitter.cellIndexOf((thesimspool.pixelFormat(source))) : 3 );
				source.refs[0] = Blitter.readBytes((source.dirty != 0 ? len : ((byte[])source.refs[0]).length), buffer);
				readInt(buffer);
			} else {
				// dirty is 0 in this branch, so len is flag * 3 + 4; for example, flag 10 reads 34
				// bytes.
				int len = source.flag * (source.dirty != 0 ? Blitter.cellIndexOf((thesimspool.pixelFormat(source))) : 3 ) + 4;				
				source.refs[0] = Blitter.readBytes(len, buffer);	
			}
			return source;
		}
	}	
	/*****************************************************
	* Retrieves the node whose id is stored in refs[2]
	*****************************************************/
	public static Entity getNodeAt(Entity node) {
		return ActorMotion.findById(((Entity)node.refs[2]).values[0], node);
	}
	
	
	public static Entity obtain(int x, int y, int z) {
		
		if (thesimspool.selectedIndex >= 0) {
			// Reuses pooled entities while any remain, popping from the top. Only values[0..2] are
			// reset; other fields keep what the last user left.
			Entity pooled = thesimspool.entities[thesimspool.selectedIndex--];
			pooled.values[0] = x;
			pooled.values[1] = y;
			pooled.values[2] = z;
			return pooled;
		} else {
			return new Entity(x, y, z, 132);
		}
	}
	/**
	 * The caller's array must hold at least 15 entries. Unknown values return 0 and write nothing.
	 */
	public static int mapFormats(int format, int[] outFormats, Entity resMgr) {
		int outLen = 0;
		switch (format) {
			case -2144632753:
			case -2144468912:
				outFormats[0] = -2144796594;
				outLen = 1;
				break;
			case 32769:
				outFormats[0] = 131076;
				outLen = 1;
				break;
			case 98307:
				outFormats[0] = 2523213;
				outLen = 1;
				break;
			case 360459:
				outFormats[0] = 393228;
				outFormats[1] = 1572912;
				outFormats[2] = 622611;
				outFormats[3] = 753687;
				outFormats[4] = 2523213;
				outLen = 5;
				break;
			case 393228:
				outFormats[0] = -2144468912;
				outFormats[1] = 2523213;
				outLen = 2;
				break;
			case 425997:
				// These groups fall through on purpose: the first case writes two entries, then
				// the shared case appends a third at index 2. For example, 425997 returns 3, while
				// 1179684 alone returns 1.
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1179684:
				outFormats[outLen++] = 1212453;
				break;
			case 458766:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1376298:
				outFormats[outLen++] = 1409067;
				break;
			case 491535:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1245222:
				outFormats[outLen++] = 1277991;
				break;
			case 524304:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1441836:
				outFormats[outLen++] = 1474605;
				break;
			case 557073:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1310760:
				outFormats[outLen++] = 1343529;
				break;
			case 589842:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1507374:
				outFormats[outLen++] = 1540143;
				break;
			case 688149:
				outFormats[0] = 655380;
				outFormats[1] = 753687;
				outLen = 2;		
				break;
			case 720918:
				outFormats[0] = 753687;
				outLen = 1;
				break;
			case 786456:
				outFormats[0] = 720918;
				outLen = 1;
				break;
			case 819225:
				outFormats[0] = 2523213;
				outFormats[1] = 163845;
				outFormats[2] = 294921;
				outFormats[3] = 98307;
				outFormats[4] = 622611;
				outFormats[5] = 753687;
				outFormats[6] = 655380;
				outFormats[7] = 851994;
				outFormats[8] = 1114146;
				outLen = 9;
				break;
			case 851994:
				outFormats[0] = 655380;
				outFormats[1] = 720918;
				outFormats[2] = 622611;
				outLen = 3;
				break;
			case 884763:
			case 917532:
			case 950301:
			case 983070:
			case 1015839:
			case 1048608:
			case 1081377:
				outFormats[0] = 720918;
				outLen = 1;
				break;
			case 1114146:
				outFormats[0] = 655380;
				outFormats[1] = 720918;
				outLen = 2;
				break;
			case 1146915:
				outFormats[0] = 655380;
				outLen = 1;
				break;
			case 1572912:
				outFormats[0] = 2523213;
				outLen = 1;
				break;
			case 1605681:
			case 1671219:
			case 1703988:
			case 1736757:
			case 1769526:
			case 1802295:
			case 1835064:
			case 1867833:
			case 1933371:
			case 1966140:
			case 1998909:
			case 2129985:
			case 2162754:
			case 2195523:
			case 2261061:
			case 2293830:
			case 2326599:
			case 2359368:
			case 2392137:
			case 2490444:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144632753;
				outFormats[4] = 131076;
				outFormats[5] = 98307;
				outLen = 6;
				break;
			case 1900602:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144632753;
				outFormats[4] = 131076;
				outFormats[5] = 98307;
				outLen = 6;
				break;
			case 2031678:
			case 2228292:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144632753;
				outFormats[4] = 131076;
				outFormats[5] = 98307;
				outFormats[6] = 327690;
				outLen = 7;
				break;
			case 2064447:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144468912;
				outFormats[4] = 294921;
				outFormats[5] = 98307;
				outFormats[6] = 360459;
				outFormats[7] = 393228;                                
				outFormats[8] = 1572912;                                
				outFormats[9] = 622611;
				outFormats[10] = 753687;
				outFormats[11] = 655380;
				outFormats[12] = 819225;
				outFormats[13] = 851994;
				outFormats[14] = 1114146;
				outLen = 15;
				break;
			case 2424906:
			case 2457675:
				outFormats[0] = 2523213;
				outLen = 1;
				break;
			case 2523213:
				outFormats[0] = 262152;
				outLen = 1;
				break;
			default:
				break;
		}
		return outLen;
	}
	public static boolean isReady(Entity player) {
		// Mode 194 counts as ready once its stream is present; other modes need values[0] == 2.
		if (player.mode != 194) {
			return player.values[0] ==  2;
		} else {
			return ((InputStream)player.refs[2]) !=  null;
		}
	}

    public static int replaceStateAndInit(int state, Entity target) {
        Entity mapping = Blitter.getCurrent();
        if (state != 0) {
            Quaternion.setShortAt(9, 1, mapping);
            Quaternion.setShortAt(11, 3, mapping);
            Quaternion.setShortAt(12, 5, mapping);
            Quaternion.setShortAt(13, 4, mapping);
            Quaternion.setShortAt(15, 2, mapping);
            Quaternion.setShortAt(45, 1, mapping);
            Quaternion.setShortAt(31, 3, mapping);
            Quaternion.setShortAt(32, 5, mapping);
            Quaternion.setShortAt(33, 4, mapping);
            Quaternion.setShortAt(27, 2, mapping);
            Quaternion.setShortAt(50, 10, mapping);
            Quaternion.setShortAt(47, 14, mapping);
            Quaternion.setShortAt(38, 7, mapping);
            Quaternion.setShortAt(39, 16, mapping);
        } else {
            Quaternion.setShortAt(9, 0, mapping);
            Quaternion.setShortAt(11, 0, mapping);
            Quaternion.setShortAt(12, 0, mapping);
            Quaternion.setShortAt(13, 0, mapping);
            Quaternion.setShortAt(15, 0, mapping);
        }

        // Returns the previous state so callers can restore it. State 0 clears only the first five
        // mapping slots, and the other nine keep whatever they held.
        int prevState = target.values[0];
        target.values[0] = state;

        return prevState;
    }

    public static void setAllSlots(boolean flag, Entity target) {
        for (int i = 0; i < 4; i++) {
            short value = (short) (20 + i);
            ActorMotion.setStateFlag(value, flag, target);
            if (!flag) {
                // Clearing also resets flags 24 to 27. Setting touches only flags 20 to 23.
                value = (short) (24 + i);
                ActorMotion.setStateFlag(value, false, target);
            }
        }
    }

    public static void setStateFlag(boolean newState, Entity target) {
        // The old state counts as true when the low byte of dirty is 0. A change only marks the
        // entity dirty and resets level, and newState itself is not stored.
        boolean oldState = ((byte) target.dirty != 0) ? false : true;

        if (newState != oldState) {
            target.dirty = 1;
            target.level = 0;
        }
    }

    // Normalizes the vector in values[0..2] to the given fixed-point precision
    public static void scaleVector(int outputScale, Entity vector) {
        // scale is 2^(2*outputScale) / length, so each component becomes component * 2^outputScale
        // / length. Example: (3, 4, 0) with length 5 and outputScale 16 gives scale 858993459 and
        // x = 39321, about 0.6 in 16.16. A zero length throws ArithmeticException.
        int scale = (int) (0x4000000000000000L / thesimspool.computeLength(vector) >> (62 - 2 * outputScale));

        vector.values[0] = (int) ((long) vector.values[0] * scale >> outputScale);
        vector.values[1] = (int) ((long) vector.values[1] * scale >> outputScale);
        vector.values[2] = (int) ((long) vector.values[2] * scale >> outputScale);
    }

    public static void markSlot(int idx, Entity target) {
        ((int[]) target.refs[0])[idx] = 2;
    }

    public static byte readByte(Entity src) {
        switch (src.mode) {
            case 0xC2: {
                // The current part is exhausted: move on to the next one
                if (src.values[0x02] >= src.values[0x04]) {
                    Blitter.closeStream(src);
                    src.values[0] = src.values[0] + 1;
                    GameScreen.openResourceStream(src.values[0], src);
                }

                byte[] dest = (byte[]) src.refs[0x00];

                try {
                    // Loop until exactly 1 byte has been read
                    int count = ((InputStream) src.refs[0x02]).read(dest, 0x00, 1);
                    while (count < 1) {
                        if (count < 0) {
                            throw new IOException();
                        }
                        count = ((InputStream) src.refs[0x02]).read(dest, 0x00, 1);
                    }
                } catch (Exception e) {
                }

                src.values[0x02] = src.values[0x02] + 1;

                return dest[0x00];
            }
            case 0xE6: {
                // Redirect to delegate
                Entity delegate = (Entity) src.refs[0x01];
                return GameScreen.readByte(delegate);
            }
            default: {
                int idx = src.values[0x00];
                byte[] table = (byte[]) src.refs[0x00];

                // Read and increment
                src.values[0x00] = idx + 1;
                return table[idx];
            }
        }
    }

    public static void exitApp(thesimspool midlet) {
        // Resources are released and collected before platformRequest, and notifyDestroyed runs
        // even if that request throws.
        midlet.destroyed = true;

        Blitter.initEntity(thesimspool.currentObject);

        Quaternion.releaseAll(GameScreen.getBuffer());

        System.gc();

        boolean hasUrl = midlet.loaded;

        if (hasUrl) {
            try {
                ((MIDlet) midlet).platformRequest(midlet.label);
            } catch (Exception e) {
            }
        }

        ((MIDlet) midlet).notifyDestroyed();
    }

    public static int readInt(Entity src) {
        int result;

        switch (src.mode) {
            case 0xC2: {
                byte[] bytes = (byte[]) src.refs[0x00];
                GameScreen.readFully(bytes, 0x00, 4, src);

                // Big-endian
                result = ((bytes[0x00] & 0xFF) << 24) | ((bytes[0x01] & 0xFF) << 16) | ((bytes[0x02] & 0xFF) << 8) | (bytes[0x03] & 0xFF);
                break;
            }
            case 0xE6: {
                // Redirect to delegate
                Entity delegate = (Entity) src.refs[0x01];
                return GameScreen.readInt(delegate);
            }
            case 0xCC: {
                // Combine two short reads
                int high = ActorMotion.readShort(src);
                int low  = ActorMotion.readShort(src);
                result = (high << 16) & 0xFFFF0000;
                result = result | (low & 0xFFFF);
                break;
            }
            default: {
                // Direct read from memory
                byte[] data = (byte[]) src.refs[0x00];
                int cur = src.values[0x01];

                // Big-endian, read from the cursor in values[1], which then moves 4 bytes. Reading
                // past the array end throws ArrayIndexOutOfBoundsException.
                result = ((data[cur]     & 0xFF) << 24) |
                        ((data[cur + 1] & 0xFF) << 16) |
                        ((data[cur + 2] & 0xFF) << 8)  |
                        (data[cur + 3] & 0xFF);

                src.values[0x01] = src.values[0x01] + 4;
                break;
            }
        }

        return result;
    }

    private static void advancePlayback(int dt, Entity target) {
        switch (target.values[0x03]) {
            case 0:
            case 1: {
                if (target.values[0x04] <= dt) {
                    target.values[0x03] = 2;
                    break;
                }
                target.values[0x04] = target.values[0x04] - dt;
                return;
            }
            case 2: {
                break;
            }
            default:
                return;
        }

        // State 0 or 1 counts down the initial delay in values[4]. When it runs out, the state
        // becomes 2 and the same dt also starts the periodic firing.
        target.values[0x04] = target.values[0x04] - dt;

        // Fire once for every elapsed period
        while (target.values[0x04] <= 0) {
            int first = target.values[0x00];
            int second = target.values[0x01];
            thesimspool.applyEffect((short) (first + ActorMotion.getPoolValue(target)), target);
            thesimspool.applyAttribute((short) (thesimspool.getFirstValue(target) + second), target);

            target.values[0x04] = target.values[0x04] + target.values[0x02];
        }
    }

    public static void enqueueUnique(Entity entry, Entity queue) {
        if (!Blitter.containsEntity(entry, queue)) {
            Vector vec = (Vector) queue.refs[0x00];
            vec.addElement(entry);
        }
    }

    private static boolean isActiveWithChild(Entity target) {
        if (ActorMotion.isReady2(target)) {

            Entity child = (Entity) target.refs[0x18];

            if (child != null && GameScreen.isAvailable(child)) {
                return true;
            }
        }
        return false;
    }

    public static void updateSlotValue(Entity target) {
        Entity rootStrip = (Entity) Quaternion.getActiveRoot().refs[0x02];
        Entity label = (Entity) rootStrip.refs[0x02];

        Entity typeWrapper = (Entity) target.refs[0x12];
        Entity singleChild = getChildAt(0x04, typeWrapper);
        Entity dataNode = Quaternion.getNodeAt(0x01, singleChild);
        short newValue = (short) dataNode.values[0x02];

        ((int[]) label.refs[0x00])[0x02] = newValue;

        int subId = rootStrip.values[0x00];
        Entity subtitle = ((Entity[]) target.refs[0x1A])[subId];
        ((int[]) subtitle.refs[0x00])[0x02] = newValue;
    }

    public static boolean isTargetChanged(Entity target) {
        int requested = target.values[0x0A];
        // -1 in values[0x0A] means no target.
        boolean isNotEmpty = (requested != 0xFFFFFFFF);
        boolean isDifferent = (requested != target.values[0x05]);
        if (isNotEmpty && isDifferent) {
            return true;
        }
        return false;
    }

    public static void initSpriteRefs(Entity target) {
        Entity config = (Entity) Blitter.getCurrent().refs[0x09];
        Entity template = (Entity) config.refs[0x07];

        Entity materialInfo = thesimspool.buildChildTree(0x18003, template);
        target.refs[0x06] = materialInfo;

        Entity tex0 = (Entity) Blitter.nextOrAt(0x00, (Entity) ((Entity) target.refs[0x06]).refs[0x00]);
        target.refs[0x09] = tex0;

        Entity tex1 = (Entity) Blitter.nextOrAt(0x01, (Entity) ((Entity) target.refs[0x06]).refs[0x00]);
        target.refs[0x08] = tex1;
    }

    public static ActorMotion subBuffer(int beginIndex, int length, ActorMotion source) {
        int strLen = ActorMotion.cStringLength(source.buffer);

        if (beginIndex >= strLen) {
            return new ActorMotion();
        }

        int remaining = strLen - beginIndex;

        // A negative length means "up to the end"
        if (length < 0 || length > remaining) {
            length = remaining;
        }

        return new ActorMotion(source, beginIndex, length);
    }

    public static void layoutAndDraw(int slot, int style, boolean flag, Entity target) {
        int width = target.values[0x08];
        int x = width >> 1;

        // Default: three quarters of the height
        int y = target.values[0x02];
        y = y * 3;
        y = y >> 2;

        // Style 0 uses half the height, style 2 a quarter, and any other style three quarters.
        // With height 200 these are 100, 50 and 150.
        if (style != 0) {
            if (style == 2) {
                y = target.values[0x02];
                y = y >> 2;
            }
        } else {
            y = target.values[0x02];
            y = y >> 1;
        }

        Blitter.placeCell(slot, x, y, false, flag, target);
    }

    public static void centerOn(Entity src, Entity geo) {
        Entity target = Quaternion.getTargetChild(src);

        int wTarget = GameScreen.getBoxWidth(target);
        int wSource = GameScreen.getBoxWidth(src);
        // Integer division truncates toward zero. Width 101 centered in 50 gives -25.
        short x = (short) ((wTarget - wSource) / 2);

        int hTarget = thesimspool.getHeight(target);
        int hSource = thesimspool.getHeight(src);
        short y = (short) ((hTarget - hSource) / 2);

        Blitter.setOrigin(x, y, src);
    }

    public static void loadButtonTree(Entity target) {
        Entity currentRoot = Blitter.getCurrent();

        Entity systemButtons = (Entity) ((Entity) currentRoot.refs[0x09]).refs[0x07];

        Entity buttonConfig = thesimspool.buildChildTree(target.values[0x01], systemButtons);

        target.refs[0x01] = buttonConfig;

        Entity dataArray = (Entity) ((Entity) target.refs[0x01]).refs[0x00];
        target.refs[0x02] = dataArray;

        Entity[] connectPool = (Entity[]) ((Entity) currentRoot.refs[0x09]).refs[0x0E];

        for (int i = 0; i < 6; i++) {
            if (connectPool[i] != null) {
                ActorMotion.initByKind(connectPool[i]);
            }
        }
    }

    public static int getPlayerState(Entity player) {
        int result = 0;

        // Every acquireLock is paired with decrementBusy. Without a player the result is 0, the
        // value of Player.CLOSED.
        acquireLock();

        if ((Player) player.refs[0x02] != null) {
            result = ((Player) player.refs[0x02]).getState();
        }

        thesimspool.decrementBusy();

        return result;
    }

    // Adds the language-specific possessive form to a name
    public static void transformSuffix(int start, Entity self) {
        ActorMotion suffix = new ActorMotion(ActorMotion.getChild(start, self));

        switch (thesimspool.getCurrentValue()) {
            case 5: {
                // Append "'" and then "S" unless the name already ends in S
                Blitter.appendBytes(Quaternion.fromString("'").buffer, suffix);

                // After the apostrophe is appended, the name's last character sits two before the
                // end. "JAMES" stays "JAMES'" and "ANNA" becomes "ANNA'S". Only uppercase 83 ('S')
                // is checked. An empty name gives index -1 and throws.
                int checkIdx = ActorMotion.cStringLength(suffix.buffer) - 2;

                if (suffix.buffer[checkIdx] != 83) {
                    Blitter.appendBytes(Quaternion.fromString("S").buffer, suffix);
                }
                break;
            }
            case 8: {
                // "D'" before a vowel or H, "DE " otherwise
                byte first = suffix.buffer[0];
                if (first != 65 && first != 69 && first != 73 && first != 79 && first != 85 && first != 89 && first != 72) {
                    // Inserting at 0 in reverse order builds the prefix. Space, then 'E', then 'D'
                    // below gives "DE name". The apostrophe branch gives "D'name". The vowel test
                    // compares uppercase ASCII only.
                    insertByte(0, (byte) 32, suffix);
                    insertByte(0, (byte) 69, suffix);
                } else {
                    insertByte(0, (byte) 39, suffix);
                }

                insertByte(0, (byte) 68, suffix);
                break;
            }
            default:
                break;
        }

        Quaternion.putText(suffix, (Entity) self.refs[0x11]);
    }

    public static Entity getElementAt(int index, Entity list) {
        Entity result;

        switch (list.mode) {
            case 0x68:
                result = (Entity) ((Vector) list.refs[0x00]).elementAt(index);
                break;
            case 0xA1:
                result = ((Entity[]) list.refs[0x00])[index];
                break;
            case 0x7D:
                result = (Entity) ((Vector) list.refs[0x00]).elementAt(index);
                break;
            case 0x54:
                result = ((Entity[]) list.refs[0x00])[index];
                break;
            case 0xF1:
                result = ((Entity[]) list.refs[0x00])[index];
                break;
            default: {
                return (Entity) ((Vector) list.refs[0x00]).elementAt(index);
            }
        }
        return result;
    }

    public static boolean isLinkedActive(Entity target) {
        Entity linked = (Entity) target.refs[0x01];
        if (linked != null && GameScreen.isAvailable(linked)) {
            return true;
        }

        return false;
    }

    public static Entity getChildAt(int index, Entity src) {
        Entity[] childArray = (Entity[]) src.refs[0x04];
        if (childArray == null) {
            return null;
        }
        return childArray[index];
    }

    public static void changeSelection(int index, Entity current, Entity target) {
        int old = target.values[0x00];
        // The same index is a no-op. Playback is enabled only when an index is chosen and current
        // is null.
        if (index != old) {
            boolean selected = (index != -1 && current == null);
            thesimspool.updateSlots(index, target);
            Entity holder = (Entity) target.refs[0x03];
            Blitter.attachTo(current, holder);
            boolean selectable = selected;
            if (selected) {
                Entity newSelection = (Entity) target.refs[0x04];

                if (newSelection.index != 0) {
                    GameScreen.updateOverlay(newSelection);
                }
            }

            ActorMotion.setPlaying(selectable, (Entity) target.refs[0x04]);
            target.values[0x00] = index;
        }
    }

    public static int applyMask(int value, boolean set, int mask) {
        if (set) {
            return value | mask;
        }
        return value & ~mask;
    }

    public static int combinedFactor(Blitter cue, Blitter bounce, Blitter target, Blitter pocket, boolean forward, Entity context) {
        int second;
        int first;
        if (forward) {
            int raw = Quaternion.segmentFactor(cue, bounce, target, false, context);
            second = Quaternion.segmentFactor(bounce, target, pocket, true, context);
            // In the forward direction the first factor is scaled by 45875/65536, about 0.7. The
            // product is then scaled by 62259/65536, about 0.95. The backward direction swaps
            // bounce and target in both segment calls.
            first = (int) ((long) raw * 45875 >> 16);
        } else {
            first = Quaternion.segmentFactor(cue, target, bounce, true, context);
            second = Quaternion.segmentFactor(target, bounce, pocket, false, context);
        }
        return (int) ((long) (int) ((long) first * second >> 16) * 62259 >> 16);
    }

    public static void bindSlot(int id, Entity target) {
        Entity found = ActorMotion.findById(id, target);
        thesimspool.resetEntity(found);
        thesimspool.linkEntity(((Entity[]) target.refs[5])[id], found);
    }

    public static int readFully(byte[] dest, int offset, int length, Entity src) {
        int remaining = length;
        int end = offset + length;
        // values[0] is the part number, values[2] the position in the part and values[4] the part
        // size. A request that crosses a part boundary is split, and the next part is opened as
        // needed.
        do {
            int available = src.values[4] - src.values[2];
            // The current part is exhausted: move on to the next one
            if (available <= 0) {
                Blitter.closeStream(src);
                src.values[0] = src.values[0] + 1;
                openResourceStream(src.values[0], src);
                available = src.values[4];
            }
            int chunk = available;
            if (remaining < available) {
                chunk = remaining;
            }
            try {
                int done = 0;
                while (true) {
                    // Bytes go to offset plus the bytes already consumed, so chunks from
                    // consecutive parts land back to back.
                    done += ((InputStream) src.refs[2]).read(dest, end - remaining + done, chunk - done);
                    if (done == chunk) {
                        break;
                    }
                    if (done < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception e) {
            }
            src.values[2] = src.values[2] + chunk;
            remaining -= chunk;
        } while (remaining > 0);
        // length is returned even when a read failed, because errors are swallowed.
        return length;
    }

    public static int radiansToDegrees(int shift, int radians) {
        int halfTurn = 180 << shift;
        // 205887 is pi in 16.16 fixed point
        int pi;
        if (shift == 16) {
            pi = 205887;
        } else if (shift < 16) {
            pi = 205887 >> 16 - shift;
        } else {
            pi = 205887 << shift - 16;
        }
        // (halfTurn << shift) / pi is 180/pi at the requested precision. With shift 16 that is
        // 3754936, so radians 65536 (1.0) gives about 57.3 degrees in 16.16. Shifts below 16 drop
        // low bits of pi, and 180 << shift overflows an int once shift reaches 24.
        return (int) ((long) (int) (((long) halfTurn << shift) / pi) * radians >> shift);
    }

    // track[0] holds the key count, track[6] a fallback time, track[7] the last found index;
    // key times start at track[8]
    private static int findKeyIndex(int time, short[] track) {
        if (track[7] != -1) {
            short last = track[7];
            short next;
            if (last < track[0] - 1) {
                next = (short) (last + 1);
            } else {
                next = 0;
            }
            if (track[8 + last] <= time && (next == 0 || track[8 + next] > time)) {
                return last;
            }
            short afterNext;
            if (next < track[0] - 1) {
                afterNext = (short) (next + 1);
            } else {
                afterNext = 0;
            }
            if (track[8 + next] <= time && (afterNext == 0 || track[8 + afterNext] > time)) {
                track[7] = next;
                return next;
            }
        }
        // The binary search finds the last key whose time is at or before the given time. An exact
        // match returns early and updates the cache.
        int mid = track[0] >> 1;
        int high = track[0] - 1;
        int low = 0;
        while (high != low) {
            short key = track[8 + mid];
            if (key < time) {
                low = mid;
                int step = high - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }
            if (key <= time) {
                track[7] = (short) mid;
                return mid;
            }
            high = mid - 1;
            mid = high - (high - low >> 1);
        }
        // If the time is before the first key, the cache is cleared and the search runs once more
        // with the fallback time in track[6]. That second call cannot recurse again because its
        // time equals track[6]. -1 means no key applies.
        if (low == 0 && track[8] > time) {
            track[7] = -1;
            if (track[6] != 0 && track[6] != time) {
                return findKeyIndex(track[6], track);
            }
            return -1;
        }
        track[7] = (short) low;
        return low;
    }

    public static void initWithChild(Entity target) {
        thesimspool.initVectors(target);
        Entity child = new Entity(Quaternion.newZeroTransform(), 132);
        target.refs[3] = child;
        target.layer = 1;
    }

    public static void initGroup(Entity first, int id, boolean enabled, Entity target) {
        target.values[0] = -1;
        target.refs[2] = null;
        target.values[2] = 1;
        target.values[1] = id;
        target.flag = (short) (enabled ? 1 : 0);
        target.dirty = 1;
        Entity link = new Entity(213);
        target.refs[1] = link;
        ((Entity) target.refs[1]).refs[4] = target;
        target.refs[2] = new Entity[target.values[2]];
        ((Entity[]) target.refs[2])[0] = first;
    }

    public static short[] copyTriple(short[] src, short[] dest) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        return dest;
    }

    public static int fixedSqrt(int shift, int value) {
        // Shifting before the root keeps the result at the same precision. Value 4 << 16 gives
        // 131072, which is 2.0 in 16.16. A negative value yields NaN, which the cast turns into 0.
        return (int) Math.sqrt((long) value << shift);
    }

    public static void submitRequest(Entity request, Entity queue) {
        // While queue.dirty is set, requests are released without being counted or dispatched.
        if (queue.dirty == 0) {
            request.values[2] = request.values[2] + 1;
            if (!Quaternion.isDeferred(queue)) {
                Blitter.dispatch(request, (Entity) queue.refs[0], queue);
                return;
            }
            // Only the latest deferred request is kept
            if ((Entity) queue.refs[2] != null) {
                GameScreen.releaseObject((Entity) queue.refs[2]);
                queue.refs[2] = request;
                return;
            }
            queue.refs[2] = request;
            return;
        }
        GameScreen.releaseObject(request);
    }

    public static void selectPage(int page, boolean announce, boolean show, boolean immediate, Entity target) {
        int previous = target.values[2];
        target.values[2] = page;
        // A negative previous page means nothing was shown, so nothing is hidden. values[3]
        // mirrors the new page.
        if (previous >= 0 && previous != page) {
            setVisible(false, false, ((Entity[]) target.refs[4])[previous]);
        }
        Entity selected = ((Entity[]) target.refs[4])[page];
        thesimspool.applyTransformStep(selected, false, (Entity) target.refs[7]);
        ActorMotion.updateState(true, show, immediate, selected);
        thesimspool.updateBounds(target);
        if (announce) {
            thesimspool.relinkChildren(selected, Blitter.getCurrent());
        }
        target.values[3] = target.values[2];
    }

    public static int getBlendIndex(Entity target) {
        // The cases are the Texture2D FUNC_ constants from FUNC_ADD (224) to FUNC_REPLACE (228),
        // mapped in reverse order to 4 through 0. Any other blending gives -1.
        switch (((Texture2D) target.refs[1]).getBlending()) {
            case 224:
                return 4;
            case 225:
                return 3;
            case 226:
                return 2;
            case 227:
                return 1;
            case 228:
                return 0;
            default:
                return -1;
        }
    }

    public static void clearContents(Entity list) {
        switch (list.mode) {
            case 119:
                list.refs[4] = null;
                list.refs[3] = null;
                list.refs[0] = null;
                list.refs[5] = null;
                return;
            case 201:
                ((Vector) list.refs[0]).removeAllElements();
                return;
            case 125:
                ((Vector) list.refs[0]).removeAllElements();
                return;
            // Modes 84 and 241 are array-backed, as in getElementAt. Setting the count in
            // values[1] to zero empties them and keeps the array.
            case 84:
                list.values[1] = 0;
                return;
            case 241:
                list.values[1] = 0;
                return;
            default:
                ((Vector) list.refs[0]).removeAllElements();
                return;
        }
    }

    public static void enqueueGlobal(Entity entry) {
        enqueueUnique(entry, (Entity) Blitter.getCurrent().refs[6]);
    }

    // A clock set going (Blitter.positionItem): unpaused and ticked with the running list in
    // root.refs[6]. ActorMotion.clearSlot stops it again.
    public static void updateNode(Entity clock) {
        thesimspool.setFlag(false, clock);
        enqueueGlobal(clock);
    }

    public static void updateOverlay(Entity target) {
        if ((Entity) target.refs[7] != null && target.index != 0) {
            Blitter.setImageSize(getData(thesimspool.activeEntity));
            if ((Entity) target.refs[2] == null) {
                Entity overlay = new Entity(207);
                target.refs[2] = overlay;
                thesimspool.setLowWord(3072, (Entity) target.refs[2]);
                short width = getBoxWidth(target);
                // Keep the width even
                if ((width & 1) == 1) {
                    width++;
                }
                Entity created = (Entity) target.refs[2];
                Quaternion.setSize(width, thesimspool.getHeight(target), created);
            }
            Quaternion.attachOverlay((Entity) target.refs[2], target);
            return;
        }
    }

    // Opens the numbered part of a resource that is split into chunks of values[3] bytes
    public static void openResourceStream(int part, Entity src) {
        // Part sizes come from the total in values[1]. Example: total 2500 with chunk 1000 gives
        // parts of 1000, 1000 and 500. If chunkSize is not positive, values[4] keeps its old size.
        int chunkSize = src.values[3];
        if (chunkSize > 0) {
            int fullChunks = src.values[1] / chunkSize;
            int size;
            if (part < fullChunks) {
                size = chunkSize;
            } else {
                size = src.values[1] - fullChunks * chunkSize;
            }
            src.values[4] = size;
        }
        src.values[2] = 0;
        ActorMotion baseName = (ActorMotion) src.refs[1];
        String name = ActorMotion.decodeString(ActorMotion.duplicate(new ActorMotion(part).buffer, baseName));
        InputStream stream = System.out.getClass().getResourceAsStream(name);
        // A missing resource leaves refs[2] null, and the next read from this source then fails
        // inside the swallowed exception.
        if (stream == null) {
            src.refs[2] = null;
            return;
        }
        src.refs[2] = stream;
    }

    public static int lerp(int from, int to, int t) {
        // t is 16.16 in 0..65536. 0 gives from and 65536 gives to. Example: from 100, to 200, t
        // 32768 gives 150.
        return (int) ((long) (65536 - t) * from >> 16) + (int) ((long) to * t >> 16);
    }

    public static void setVisible(boolean visible, boolean animate, Entity target) {
        ActorMotion.updateState(visible, animate, true, target);
    }

    public static void applyColor(short[] color, Entity target) {
        switch (target.mode) {
            case 143:
                applyColor(color, (Entity) target.refs[3]);
                return;
            case 22:
                copyTriple(color, (short[]) target.refs[29]);
                Quaternion.ensureLight(target);
                ((Light) target.refs[39]).setColor(Blitter.packRgb(color));
                markDirty(true, target);
                return;
            case 220:
                copyTriple(color, (short[]) target.refs[29]);
                return;
            default:
                applyColor(color, (Entity) target.refs[10]);
                return;
        }
    }

    public static void setClip(int x, int y, int width, int height, Entity target) {
        ((Graphics) target.refs[11]).setClip(x, y, width, height);
    }

    public static void setFacing(int direction, Entity target) {
        Blitter.setDirection(direction, target);
        if (direction == 1) {
            ActorMotion.setY(65536, (Entity) target.refs[3]);
        } else {
            Entity motion = (Entity) target.refs[3];
            // Any direction other than 1 negates the current speed, so two such calls restore it.
            ActorMotion.setY(-ActorMotion.getFlags((Entity) target.refs[3]), motion);
        }
        Quaternion.refreshTransform((Entity) target.refs[3]);
        enqueueGlobal(target);
    }

    public static boolean isCompleted(Blitter src) {
        boolean ready;
        if (src.layer == 2) {
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    public static short parseLocaleCode(ActorMotion src) {
        if (ActorMotion.cStringLength(src.buffer) < 2) {
            return 1;
        }

        ActorMotion buffer = Quaternion.fromString(ActorMotion.decodeString(src).toLowerCase());

        // Remove the separator between language and country
        byte[] separators = new byte[3];
        separators[0] = 32;
        separators[1] = 95;
        separators[2] = 45;
        for (int i = 0; i < 3; i++) {
            int pos = ActorMotion.indexOfByte(separators[i], 0, buffer);
            if (pos != -1) {
                ActorMotion.shiftBytes(pos, 1, buffer);
            }
        }

        if (Blitter.sameValue(Quaternion.fromString("menu"), buffer)) {
            return 2;
        }
        // Full regional codes are matched before the buffer is cut to two letters. 4101 is 0x1005
        // and 8197 is 0x2005, both built on 5, the code returned for "en".
        if (Blitter.sameValue(Quaternion.fromString("engb"), buffer)) {
            return 4101;
        }
        if (Blitter.sameValue(Quaternion.fromString("enus"), buffer)) {
            return 8197;
        }
        ActorMotion.copyTo(subBuffer(0, 2, buffer), buffer);
        if (Blitter.sameValue(Quaternion.fromString("de"), buffer)) {
            return 4;
        }
        if (Blitter.sameValue(Quaternion.fromString("en"), buffer)) {
            return 5;
        }
        if (Blitter.sameValue(Quaternion.fromString("es"), buffer)) {
            return 6;
        }
        if (Blitter.sameValue(Quaternion.fromString("fr"), buffer)) {
            return 8;
        }
        if (Blitter.sameValue(Quaternion.fromString("it"), buffer)) {
            return 9;
        }
        // Input shorter than two bytes or an unknown language gives 1.
        return 1;
    }

    // The player in turn is shown on the game screen's plates: values[6] is the plate selection
    // (0 or 1 a player, 2 both, -1 none) that the screen's tick hands to changeSelection once
    // dirty is set, as the phases set it for both players (2) or none (-1).
    public static void setTarget(int index, Entity screen) {
        screen.values[6] = index;
        screen.dirty = 1;
    }

    public static void refreshBinding(int index, Entity target) {
        Entity root = Quaternion.getActiveRoot();

        thesimspool.relinkChildren(Blitter.getCurrent(), Blitter.getCurrent());

        boolean changed = Quaternion.getSide(target) != (Entity) root.refs[2];

        Quaternion.setParentLink(null, ActorMotion.findById(Quaternion.getSide(target).values[0x00], root));
        Quaternion.setMode2(index, changed, Quaternion.getSide(target));

        target.flag = 1;
    }

	/**
	 * Until the end of this method, texture.level and texture.flag are read as the source width
	 * and height in pixels. Its last two lines then replace them with the new size, so anything
	 * reading them must come after this call.
	 */
	public static void createTexture(final short width, final short height, final byte[] src, final Entity texture) {

		thesimspool.sizeBuffer[0] = width;
		thesimspool.sizeBuffer[1] = height;

		ActorMotion.roundUpPow2(thesimspool.sizeBuffer);

		// Flag 0x8000 selects RGBA, and otherwise RGB is used. bpp is taken from the same flags,
		// so the two must agree.
		final int format = (thesimspool.pixelFormat(texture) & 0x8000) != 0 ? Image2D.RGBA : Image2D.RGB;

		if (src == null) {
			texture.refs[4] = new Image2D(format, thesimspool.sizeBuffer[0], thesimspool.sizeBuffer[1]);
		} else {

			thesimspool.pixelBuffer = src;
			final short[] textureSize = thesimspool.sizeBuffer;

			final int bpp = Blitter.cellIndexOf(thesimspool.pixelFormat(texture));
			final int srcLineSize = texture.level * bpp;

			// Non power-of-two sizes are copied into a padded buffer, bottom rows first
			if (((width & (width - 1)) != 0) || ((height & (height - 1)) != 0)) {

				final int targetLineSize = textureSize[0] * bpp;

				final byte[] padded = new byte[targetLineSize * textureSize[1]];

				int j = targetLineSize * (textureSize[1] - 1);
				int k = srcLineSize * (texture.flag - 1);

				for (int i = 0; i < textureSize[1]; ++i, j -= targetLineSize) {

					if (i >= (textureSize[1] - texture.flag)) {
						for (int a = 0; a < srcLineSize; ++a) {
							padded[j + a] = thesimspool.pixelBuffer[k + a];
						}

						for (int a = srcLineSize; a < targetLineSize; a += bpp) {
							for (int l = 0; l < bpp; ++l) {
								// Padding bytes are 0xff for 4 bytes per pixel and 0 otherwise.
								if (bpp == 4) {
									padded[j + a + l] = (byte) 0xff;
								} else {
									padded[j + a + l] = 0;
								}
							}
						}

						k -= srcLineSize;
					} else {
						for (int a = 0; a < targetLineSize; a += bpp) {
							for (int l = 0; l < bpp; ++l) {
								if (bpp == 4) {
									padded[j + a + l] = (byte) 0xff;
								} else {
									padded[j + a + l] = 0;
								}
							}
						}
					}
				}

				thesimspool.pixelBuffer = padded;
			}

			texture.refs[4] = new Image2D(format, thesimspool.sizeBuffer[0], thesimspool.sizeBuffer[1],
					thesimspool.pixelBuffer);

			// The shared static buffer is dropped once the Image2D is built, so it never keeps a
			// reference to the pixel data.
			thesimspool.pixelBuffer = null;
		}

		texture.level = width;
		texture.flag = height;
	}

	public static Entity createBlock(final int bit) {
		return obtain(0, 1 << bit, 0);
	}

	public static void setSoftKeys(final Entity screen) {

		int rightCommand = 0;
		int leftCommand = 0;
		final Entity game = Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);

		ActorMotion rightText = null;
		ActorMotion leftText = null;

		// Values outside 0..3 leave both commands 0 and set no text.
		switch (screen.values[13]) {
		case 0:
			rightCommand = -97;
			rightText = (ActorMotion) Blitter.nextOrAt(11, (Entity) screen.refs[2]);
			leftCommand = 0;
			leftText = (ActorMotion) Blitter.nextOrAt(14, (Entity) screen.refs[2]);
			break;
		case 1:
			rightCommand = -13;
			rightText = (ActorMotion) Blitter.nextOrAt(12, (Entity) screen.refs[2]);
			leftCommand = -103;
			leftText = (ActorMotion) Blitter.nextOrAt(10, (Entity) screen.refs[2]);
			break;
		case 2:
			rightCommand = -103;
			rightText = (ActorMotion) Blitter.nextOrAt(13, (Entity) screen.refs[2]);
			leftCommand = 25;
			leftText = (ActorMotion) Blitter.nextOrAt(10, (Entity) screen.refs[2]);
			break;
		case 3:
			rightCommand = -28;
			rightText = (ActorMotion) Blitter.nextOrAt(13, (Entity) screen.refs[2]);

			// Only in case 3 does the left command depend on the game: a value of 3 leads to the
			// challenge list (-25), any other to the after-game menu (-47).
			if (thesimspool.getValue(game) == 3) {
				leftCommand = -25;
			} else {
				leftCommand = -47;
			}

			leftText = (ActorMotion) Blitter.nextOrAt(10, (Entity) screen.refs[2]);
			break;
		default:
			break;
		}

		if (leftText != null) {
			Quaternion.setText(leftText, (Entity) screen.refs[4]);
		}

		ActorMotion.setCommand(leftCommand, (Entity) screen.refs[4]);

		if (rightText != null) {
			Quaternion.setText(rightText, (Entity) screen.refs[3]);
		}

		ActorMotion.setCommand(rightCommand, (Entity) screen.refs[3]);
	}

	public static void clearCache(final Entity node) {
		for (int i = 0; i < 15; ++i) {
			if (((short[][]) node.refs[17])[i] != null) {
				((short[][]) node.refs[17])[i] = null;
				((short[][]) node.refs[17])[i] = null;
			}
		}
	}

	public static void ensureCapacity(final int minCapacity, final ActorMotion buffer) {
		if ((minCapacity + 1) > buffer.buffer.length) { // +1 for null character

			final byte[] oldValue = buffer.buffer;
			// The new capacity is (minCapacity + 1) rounded down to a multiple of 16, plus 16. So
			// 20 gives 32, and 31 gives 48, which is always more than minCapacity + 1.
			final int newCapacity = (((minCapacity + 1) >> 4) + 1) << 4;

			buffer.buffer = new byte[newCapacity];
			final byte[] newValue = buffer.buffer;

			// This copies up to and including the first zero byte, so the old buffer must hold a
			// terminator.
			for (int i = 0;; ++i) {
				newValue[i] = oldValue[i];

				if (oldValue[i] == 0) {
					break;
				}
			}
		}
	}

	public static void prepareDraw(final Entity screen) {

		final ActorMotion palette = new ActorMotion();

		if (Quaternion.isMode(2, screen)) {

			final ActorMotion paletteShadows = (ActorMotion) Blitter.nextOrAt(30, (Entity) screen.refs[2]);
			Blitter.appendBytes(((ActorMotion) ((Entity) Quaternion.getActiveRoot().refs[2]).refs[3]).buffer, palette);
			Blitter.appendBytes(paletteShadows.buffer, palette);

		} else if (Quaternion.isMode(3, screen)) {

			final Entity state = (Entity) Quaternion.getActiveRoot().refs[2];

			final ActorMotion paletteShadows;

			// When any of the four flags is set, the palette is chosen by active index and the
			// flags are cleared. The next call then falls back to the index-based palette.
			if (anyFlagSet(state)) {
				paletteShadows = (ActorMotion) Blitter.nextOrAt(24 + Quaternion.getActiveIndex(state), (Entity) screen.refs[2]);
				ActorMotion.clearFlags(state);
			} else {
				paletteShadows = (ActorMotion) Blitter.nextOrAt(18 + ActorMotion.getIndex(state), (Entity) screen.refs[2]);
			}
			ActorMotion.copyTo(paletteShadows, palette);

		} else {
			ActorMotion.copyTo((ActorMotion) Blitter.nextOrAt(16 + randomRange((short) 0, (short) 1), (Entity) screen.refs[2]),
					palette);
		}

		((Entity) screen.refs[14]).values[6] = 3000;
		ActorMotion.attach(palette, null, (Entity) screen.refs[14]);
		thesimspool.resetState((Entity) screen.refs[14]);
	}

	public static int percentOf(final int index, final Entity stats) {
		final int sum = ActorMotion.totalAt(index, stats);
		// A zero total yields 0 instead of dividing by zero. The multiply by 100 comes first to
		// keep integer precision, so 1 of 3 gives 33.
		if (sum != 0) {
			return 100 * ((int[]) stats.refs[3])[index] / sum;
		}
		return 0;
	}

	/**
	 * Actualise les données dans les layers suivant les données dans les objets
	 * parents.
	 */
	public static void refreshLayers(final Entity renderer) {

		Quaternion.reset(renderer);

		final int colorModifier = getColorModifier(thesimspool.getState());

		setMask(colorModifier, true, (Entity) renderer.refs[9]);
		Quaternion.setParentLink((Entity) renderer.refs[6], (Entity) renderer.refs[9]);

		setVisible(true, (Entity) renderer.refs[9]);

		setMask(colorModifier, true, (Entity) renderer.refs[8]);
		Quaternion.setParentLink((Entity) renderer.refs[6], (Entity) renderer.refs[8]);

		setVisible(true, (Entity) renderer.refs[8]);

		// refs[7] is optional, and when present it is parented but kept hidden.
		if (((Entity) renderer.refs[7]) != null) {
			Quaternion.setParentLink((Entity) renderer.refs[6], (Entity) renderer.refs[7]);
			setVisible(false, (Entity) renderer.refs[7]);
		}

		if (((Entity) renderer.refs[14]) != null) {

			final Entity mapModifier = (Entity) renderer.refs[14];
			final Entity hud = ((Entity) renderer.refs[6]);

			// Palette
			final Entity paletteCopy = Quaternion.duplicate((Entity) mapModifier.refs[8]);

			// Mode 12 takes the duplicated palette directly in refs[5] after invalidation, while
			// other modes go through setPalette.
			if (mapModifier.mode != 12) {
				Blitter.setPalette(paletteCopy, mapModifier);
			} else {
				thesimspool.resetState(mapModifier);
				mapModifier.refs[5] = paletteCopy;
			}
			Quaternion.setParentLink(hud, (Entity) mapModifier.refs[9]);

		}

		// Both values are reset last, after all layers are reattached.
		renderer.values[5] = 0;
		renderer.values[6] = 0;
	}

	public static boolean inBounds(final int y, final int index, final int h, final int margin, final Entity run) {
		final int extra = ((int[]) run.refs[4])[index];
		final int limit = h - margin;
		// y is accepted below h - margin, or up to refs[4][index] further unless that entry is -1,
		// which disables the extra allowance.
		return (y < limit) || ((-1 != extra) && (y <= (limit + extra)));
	}

	public static Entity computeTransform(final Entity place, final Entity point, final Entity matrix) {

		final Entity pose = (Entity) ((Entity) place.refs[3]).refs[0];

		Entity position = new Entity(132);

		final Quaternion rotation = new Quaternion();
		final Entity translation = new Entity(132);
		final Entity scaleMatrix = (Entity) ((Entity) place.refs[2]).refs[11];
		scaleMatrix.values[0] = 0;

		Quaternion.readBallState(0, position, rotation, translation, scaleMatrix);

		final Entity forward = new Entity(ActorMotion.getComponents(2, pose), 132);

		final Entity positionCopy = new Entity(position.values[0], position.values[1], position.values[2], 132);

		position = new Entity(subtract(scaleCopy(2327, 16, forward), positionCopy), 132);

		final Quaternion transform = getRotation((Entity) ((Entity) place.refs[3]).refs[0]);

		return thesimspool.addNodes(position, Blitter.createTransformed(point.values[0], point.values[1],
				point.values[2], 16, transform));

	}

	public static boolean hasSlot(final int slot) {
		return ActorMotion.executeCommand(slot, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[6]);
	}

	public static void layoutItems(final Entity list, final int minReserved) {

		final Entity containerZone = Quaternion.getNodeAt(0, list);
		final Entity listField = Quaternion.getNodeAt(1, list);

		final Entity padding = Quaternion.getNodeAt(0, containerZone);
		final Entity margin = Quaternion.getNodeAt(1, containerZone);

		int listLength = thesimspool.getHeight(list);

		final int zoneHeight = thesimspool.getHeight(containerZone);

		list.refs[5] = padding;
		list.refs[6] = margin;
		list.refs[7] = listField;

		final int itemCount = list.values[1];

		// The items go into listField, and their heights are summed.
		int totalItemsSize = 0;
		// Each item is placed right under the previous one, at the running total of heights.
		for (int n = 0; n < itemCount; n++) {
			final Entity box = ((Entity[]) list.refs[4])[n];
			final int itemSize = thesimspool.getHeight(box);
			Quaternion.setParentLink(listField, box);

			Blitter.setOrigin(getLeft(box), (short) totalItemsSize, box);

			totalItemsSize += itemSize;
		}

		// Items overflow: keep only what fits, snapped to the line height of a scrollable item
		if (totalItemsSize >= (listLength - minReserved)) {
			Blitter.setOrigin(getLeft(containerZone), (short) (listLength - zoneHeight),
					containerZone);

			int fittedSize = 0;

			final short zoneLength = thesimspool.getHeight(containerZone);

			final short reserved = (zoneLength > (short) minReserved) ? zoneLength : (short) minReserved;

			listLength = listLength - reserved;
			for (int n = 0; n < itemCount; n++) {
				final Entity box = ((Entity[]) list.refs[4])[n];

				final int itemHeight = thesimspool.getHeight(box);

				// The first item that does not fit ends the list. A kind-202 item is cut to whole
				// lines: 50 pixels left with 12-pixel lines shows 48.
				if ((fittedSize + itemHeight) > listLength) {
					if (box instanceof Entity && Quaternion.isAncestor(box.mode, (short) 202)) {
						final int lineHeight = Quaternion.getLineHeight((Entity) box.refs[2]);
						fittedSize += ((listLength - fittedSize) / lineHeight) * lineHeight;
					}
					break;
				}

				fittedSize = fittedSize + itemHeight;
			}

			// When nothing fits, the list keeps the reduced length instead of shrinking to 0.
			if (fittedSize > 0) {
				listLength = fittedSize;
			}

		}

		// The field takes the list's width and the length found.
		Quaternion.setSize(getBoxWidth(list), (short) listLength, listField);

		Quaternion.refresh(list);
	}

	public static int findActiveIndex(final Entity engine) {
		int index = -1;

		// This returns the first of the 11 entries equal to 1, or -1 when none is.
		for (int i = 0; i < 11; ++i) {
			if (((int[]) engine.refs[0])[i] == 1) {
				index = i;
				break;
			}
		}

		return index;
	}

	public static void applyOffset(final int direction, final int step, final Entity node) {

		final int orientation = ((Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8])
				.refs[6]).values[9];
		final boolean toTop = orientation == 2 || orientation == 0;
		// A step of 0 uses 655 instead of 66 * 0. For directions 1 and 3 the offset is negated.
		int offset = (step == 0) ? 655 : (66 * step);

		if (direction == 3 || direction == 1) {
			offset = -offset;
		}

		final Entity screen = Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);

		// Directions 3 and 4 move along y and directions 1 and 2 along z. Any other direction only
		// marks the transform dirty.
		if (direction == 3 || direction == 4) {
			final Entity board = ((Entity) screen.refs[5]);
			thesimspool.placeSprite(0, offset, 0, toTop, board);
		} else if (direction == 1 || direction == 2) {
			final Entity board = ((Entity) screen.refs[5]);
			thesimspool.placeSprite(0, 0, offset, toTop, board);
		}

		ActorMotion.setDirty(true, screen);
	}

	public static void releaseNode(final Entity node) {

		// Mode 56 is left as is. Mode 54 gets state 1 before release, and mode 165 is only
		// deactivated, not released.
		switch (node.mode) {
		case 56:
			break;
		case 54:
			node.axisSign = 1;
			thesimspool.updateClipRect(node);
			break;
		case 165:
			setActive(false, node);
			break;
		default:
			thesimspool.updateClipRect(node);
		}

	}

	public static void resetFlags(final Blitter ball) {
		// This acts only when one of the low five flag bits is set.
		if ((ball.flags & 0x1f) != 0) {

			if ((ball.translateX | ball.translateY | ball.translateZ | ball.depth | ball.span | ball.anchor) == 0) {
				// Nothing set: back to the initial state
				ball.dirty = false;
				ball.visible = false;
				ball.flags = 1;
				ball.detailLevel = -1;
			} else {
				ball.dirty = true;
				ball.visible = true;
				ball.flags = 2;
			}
		}

	}

	public static int distance(final Blitter a, final Blitter b, final Entity context) {

		final int dx = b.group - a.group;
		final int dz = b.frame - a.frame;

		// dx and dz are 16.16 values. Each square is taken in long and shifted back by 16 so it
		// stays 16.16. The vertical axis is not used.
		return fixedSqrt(16, (int) (((long) dx * dx) >> 16) + (int) (((long) dz * dz) >> 16));

	}

	public static short[] readShortArray(final int count, final Entity input) {
		final short[] array = new short[count];
		for (int i = 0; i < array.length; i++) {
			array[i] = ActorMotion.readShort(input);
		}
		return array;
	}

	public static void removeFromSlots(final Entity child, final Entity registry) {
		acquireLock();
		// Only the first of the four slots holding child is cleared. acquireLock and
		// thesimspool.decrementBusy must stay paired.
		for (int i = 0; i < 4; i++) {
			if (((Entity[]) registry.refs[0])[i] == child) {
				((Entity[]) registry.refs[0])[i] = null;
				break;
			}
		}
		thesimspool.decrementBusy();
	}

	private static void refreshTarget(final Entity button) {

		ActorMotion.refreshSide(button);
		final Entity currentRoot = Blitter.getCurrent();
		final Entity viewState = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[21];
		final Entity item = ActorMotion.findById(Quaternion.getSide(button).values[0], viewState);

		Blitter.selectItem((Entity) item.refs[15], 8, (Entity) ((Entity) currentRoot.refs[9]).refs[5]);

		final Entity part = (Entity) ((Entity) currentRoot.refs[9]).refs[16];
		Quaternion.bind(item, Blitter.getOwner(button), part);

		Quaternion.setFlag(14, 1, true, (Entity) ((Entity) currentRoot.refs[9]).refs[0]);
		final Entity host = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[10];
		setVisible(false, host);
		Quaternion.setParentLink(null, host);
	}

	// Each rules variant (the game's depth) has its own bit in a layer's colour mask.
	public static int getColorModifier(final int state) {
		return 1 << state;
	}

	public static void setMask(int mask, final boolean apply, final Entity modifier) {

		// Mode 246 modifiers never change their mask. With apply false the mask is stored as 0
		// whatever was passed.
		if (modifier.mode != 246) {
			if (!apply) {
				mask = 0;
			}
			modifier.values[11] = mask;
		}
	}

	// Moves values[3] back and forth between 0 and 65536, level holding the direction
	public static void oscillate(final int step, final Entity target) {
		// The step is capped at 150, and delta is step * 64 (<<16 >>10). At the cap that gives
		// 9600, so about seven calls cross the full 0..65536 range.
		int clamped = 150;
		if (step < 150) {
			clamped = step;
		}
		final int delta = clamped << 16 >> 10;
		int signedDelta = delta;
		if (target.level == 0) {
			signedDelta = -delta;
		}
		final int next = target.values[3] + signedDelta;
		int value = next;
		// Reaching either bound clamps the value and reverses the direction kept in level.
		if (next > 65536) {
			value = 65536;
			target.level = 0;
		} else if (next < 0) {
			value = 0;
			target.level = 1;
		}
		target.values[3] = value;
		Quaternion.update(target);
	}

	public static void releaseResources(final Entity node) {
		switch (node.mode) {
		// The skinned mesh is only detached from a parent Group, and other parents are left alone.
		case 65: {
			final Node parent = ((SkinnedMesh) node.refs[11]).getParent();
			if (parent != null && parent instanceof Group) {
				((Group) parent).removeChild((SkinnedMesh) node.refs[11]);
			}
			break;
		}
		case 116:
		case 128:
			break;
		case 115:
			// The release recurses into each element of the list in refs[1].
			for (int n = 0; n < thesimspool.getCount((Entity) node.refs[1]); ++n) {
				releaseResources(getElementAt(n, (Entity) node.refs[1]));
			}
			break;
		case 14:
			for (int n = 0; n < thesimspool.getCount((Entity) node.refs[1]); ++n) {
				releaseResources((Entity) getElementAt(n, (Entity) node.refs[1]).refs[0]);
			}
			break;
		default:
			if ((Entity) node.refs[1] != null) {
				releaseResources((Entity) node.refs[1]);
			}
		}

		((Vector) node.refs[0]).setSize(0);
	}

	// A node's place, where thesimspool.updateRefs writes it: the camera (101) keeps it in refs[12]
	// (its turn is getRotation's), a translation (203) in refs[2], and a table view's ball (30) in
	// its place (refs[4]); other nodes as Blitter.getOwner gives it.
	public static Entity getOwner(final Entity node) {
		switch (node.mode) {
		case 101:
			return (Entity) node.refs[12];
		case 203:
			return (Entity) node.refs[2];
		case 30:
			return getOwner((Entity) node.refs[4]);
		default:
			return Blitter.getOwner(node);
		}
	}

	public static Quaternion getRotation(final Entity node) {
		// Mode 206 keeps its data in refs[2], and every other mode keeps it in refs[1].
		if (node.mode != 206) {
			return (Quaternion) node.refs[1];
		}
		return (Quaternion) node.refs[2];
	}

	public static boolean anyFlagSet(final Entity node) {
		boolean result = false;

		for (int i = 0; i < 4; ++i) {
			if (((boolean[]) node.refs[0])[i]) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Each component is multiplied by factor and shifted right by shift in long, so large values
	 * do not overflow before the shift.
	 */
	public static Entity scaleCopy(final int factor, final int shift, final Entity vector) {
		if (vector.mode != 55) {
			return obtain((int) (((long) vector.values[0] * factor) >> shift),
					(int) (((long) vector.values[1] * factor) >> shift),
					(int) (((long) vector.values[2] * factor) >> shift));
		} else {
			return new Entity((int) (((long) vector.values[0] * factor) >> shift),
					(int) (((long) vector.values[1] * factor) >> shift), 55);
		}
	}

	/**
	 * The result is to - from, with the second argument minus the first. Mode 55 entities have two
	 * components, others three.
	 */
	public static Entity subtract(final Entity from, final Entity to) {
		if (to.mode != 55) {
			return obtain(to.values[0] - from.values[0], to.values[1]
					- from.values[1], to.values[2] - from.values[2]);
		} else {
			return new Entity(to.values[0] - from.values[0],
					to.values[1] - from.values[1], 55);
		}
	}

	public static Entity getLinked(final Entity node) {
		if (node.mode != 30) {
			return (Entity) node.refs[20];
		} else {
			return (Entity) node.refs[0];
		}
	}

	public static void insertByte(final int index, final byte b, final ActorMotion stringBuffer) {
		final int length = ActorMotion.cStringLength(stringBuffer.buffer);

		// An index past the current length leaves the buffer unchanged.
		if (index <= length) {
			ensureCapacity(length + 1, stringBuffer);

			// The shift starts at length + 1, so the terminator moves too. ensureCapacity(length +
			// 1) guarantees that slot exists.
			for (int i = length + 1; i > index; --i) {
				stringBuffer.buffer[i] = stringBuffer.buffer[i - 1];
			}

			stringBuffer.buffer[index] = b;
		}
	}

	public static short getChannel(final Entity node) {

		if (node.mode != 229) {
			return (short) Blitter.maskShift(node.values[1], 16711680, 16);
		} else {
			return node.dirty;
		}

	}

	public static void applyTextureWrap(final int index, final Entity modifier, final Entity appearance) {

		final Entity subModifier = getTextureLayer(index, appearance);
		final Entity target = new Entity(211);
		Blitter.setTexture(modifier, target);

		// Only the RGB bytes of the blend color are carried over, and its alpha is dropped.
		final int blendColor = ((Texture2D) subModifier.refs[1]).getBlendColor();
		Blitter.applyBlendColor(Blitter.rgb((byte) ((blendColor & 0xff0000) >> 16), (byte) ((blendColor & 0xff00) >> 8),
				(byte) (blendColor & 0xff)), target);

		final int uScale;
		if (subModifier.mode != 242) {
			uScale = getBlendIndex(subModifier);
		} else {
			uScale = Blitter.blendModeIndex(subModifier);
		}

		thesimspool.setBlendFlag(uScale, target);

		thesimspool.setFilteringMode(subModifier.values[1], subModifier.values[0], target);

		// Clamp maps to 0, repeat to 1, and any other wrapping mode stays -1.
		int uWrap = -1;
		int vWrap = -1;

		switch (((Texture2D) subModifier.refs[1]).getWrappingS()) {
		case Texture2D.WRAP_CLAMP:
			uWrap = 0;
			break;
		case Texture2D.WRAP_REPEAT:
			uWrap = 1;
			break;

		default:
			break;
		}

		switch (((Texture2D) subModifier.refs[1]).getWrappingT()) {
		case Texture2D.WRAP_CLAMP:
			vWrap = 0;
			break;
		case Texture2D.WRAP_REPEAT:
			vWrap = 1;
			break;

		default:
			break;
		}

		Blitter.setWrapMode(uWrap, vWrap, target);
		Quaternion.setLayer(index, target, appearance);
	}

	public static void setShadeMode(final int shading, final Entity node) {

		switch (shading) {
		case 0:
			((PolygonMode) node.refs[0]).setShading(PolygonMode.SHADE_FLAT);
			break;
		case 1:
			((PolygonMode) node.refs[0]).setShading(PolygonMode.SHADE_SMOOTH);
			break;

		default:
			// An unknown index only prints a stack trace, leaving shading unchanged without
			// throwing.
			new Exception("Unrecognized flag !").printStackTrace();
			break;
		}
	}

	public static void initBuffers(final int[] window, final Entity context) {
		context.refs[7] = new short[3];
		context.refs[8] = new short[3];
		context.refs[9] = new short[3];
		context.refs[6] = new short[3];
		context.refs[3] = new int[3];

		context.refs[1] = null;

		// 64 entities are allocated up front. The window array is copied, so later changes to the
		// caller's array do not reach refs[4].
		final Entity[] entities = new Entity[64];
		for (int i = 0; i < 64; i++) {
			entities[i] = new Entity(84);
		}
		context.refs[0] = entities;

		context.values[0] = -1;

		context.level = 1;

		final int[] windowCopy = Blitter.copyOf3(window);
		context.refs[4] = windowCopy;

		final short[] gameWindow = Blitter.newQuad((short) 0, (short) 0, (short) window[0], (short) window[1]);

		context.refs[10] = gameWindow;

		context.refs[5] = new short[3];
		context.values[1] = window[0];
		context.weights[2] = 0;

		// refs[1] is reset to null above and only set here, after the other buffers exist.
		context.refs[1] = new Entity[5];
		context.values[2] = -1;
	}

	public static boolean isBelowLimit(final int ball, final int otherBall, final int limit, final Entity context) {
		final int entry = ((int[][]) context.refs[14])[otherBall][ball];
		if (entry < limit) {
			return true;
		} else {
			return false;
		}
	}

	public static void updateSegment(final Entity animatable) {

		final Entity first = Quaternion.getNodeAt(0, (Entity) animatable.refs[18]);
		final Entity second = Quaternion.getNodeAt(1, (Entity) animatable.refs[18]);

		final Entity selector = Quaternion.getNodeAt(1, second);

		final int segmentIndex = selector.values[2];

		final Entity field = Quaternion.getNodeAt(3, Quaternion.getNodeAt(1, first));
		final ActorMotion[] trackSegments = (ActorMotion[]) animatable.refs[27];
		final ActorMotion segmentText = trackSegments[segmentIndex];
		Quaternion.setText(segmentText, (Entity) field.refs[7]);

		ActorMotion.copyTo((ActorMotion) ((Entity) field.refs[7]).refs[3], (ActorMotion) field.refs[6]);

		final int end = ActorMotion.cStringLength(((ActorMotion) field.refs[6]).buffer);

		field.values[1] = end;
		Quaternion.update(field);
		moveCursor(0, field);

	}

	private static void flushQueue(final Entity queue) {
		thesimspool.resetState((Entity) queue.refs[0]);
		thesimspool.linkParent(null, (Entity) queue.refs[0]);
	}

	public static void computeDelta(final Blitter from, final Blitter to, final Entity delta) {

		// Only the bottom and pending differences are kept, and values[1] is always 0.
		delta.values[0] = (to.group) - from.group;
		delta.values[1] = 0;
		delta.values[2] = (to.frame) - from.frame;
		delta.values[1] = 0;
	}

	public static void setDepthTest(final boolean enable, final Entity node) {

		final CompositingMode compositingMode = (CompositingMode) ((Entity) node.refs[31]).refs[0];

		compositingMode.setDepthTestEnable(enable);
	}

	/**
	 * Shows both markers unless the start and end tiles are all zero.
	 */
	public static void updateCollisionFlags(final Entity instance) {

		if (((Entity) instance.refs[5]) == null) {
			return;
		}

		boolean showMarkers = false;

		// With values[1] at 0 or below, both markers are hidden without reading tiles.
		if (instance.values[1] > 0) {

			final short[] tile = new short[2];

			Blitter.computeClipOffset(tile, firstMatchingItem(instance), false, (Entity) instance.refs[7]);
			final boolean startColZero = (tile[0] == 0);
			final boolean startRowZero = (tile[1] == 0);

			Blitter.computeClipOffset(tile, ActorMotion.getEndPoint(instance), true, (Entity) instance.refs[7]);

			final boolean endColZero = (tile[0] == 0);
			final boolean endRowZero = (tile[1] == 0);

			showMarkers = !(startColZero && startRowZero && endColZero && endRowZero);

		}

		setVisible(showMarkers, (Entity) instance.refs[5]);
		setVisible(showMarkers, (Entity) instance.refs[6]);
	}

    /**
     * Gives a node a back-linked 213 child in refs[0]; activating the node puts that child in the
     * world's update list, which forwards each tick to the node. A 137 group ticks its own
     * children and joins that list itself.
     */
    public static void initChild(Entity node) {
        if (node.mode == 137) {
            enqueueGlobal(node);
            return;
        }
        initLinkedNode(node);
    }

    // Writes count bytes of data, starting at offset, to the output record.
    public static void copyBytes(byte[] data, int offset, int count, Entity out) {
        byte[] part = new byte[count];
        System.arraycopy(data, offset, part, 0, count);
        ActorMotion.writeBytes(part, count, out);
    }

    // Advances the scroll position in values[0] by speed per unit of time.
    public static void stepScroll(int speed, int step, Entity target) {
        target.values[0] = target.values[0] + speed * step;
    }

    // The element's box as x, y, width and height.
    public static short[] getBox(Entity element) {
        return Blitter.newQuad(element.level, element.layer, element.enabled, element.flag);
    }

    public static Entity getLabel(Entity item) {
        return (Entity) item.refs[0];
    }

    // The two motion vectors of a body: refs[4] moves it and refs[5] turns it.
    public static Entity getMoveVector(Entity body) {
        return (Entity) body.refs[4];
    }

    public static Entity getTurnVector(Entity body) {
        return (Entity) body.refs[5];
    }

    // Texture layer index of an appearance (code 9 keeps them in refs[4]).
    public static Entity getTextureLayer(int index, Entity appearance) {
        return ((Entity[]) appearance.refs[4])[index];
    }

    // The first row of the statistics (code 198) holding a new mark (Blitter.findRow), -1 when
    // none: with no new slot either, command -48 shows the empty-selection screen.
    public static int highlightedIndex(Entity stats) {
        return Blitter.findRow(stats);
    }

    // The player's record (code 18) keeps its challenge level at slot low of its int table (0 to
    // count - 1; the code cheat sets the top one): level L opens the first (L + 1) * high / count
    // of the high challenges.
    public static boolean isInRange(int index, int low, int high, int count, Entity session) {
        return index < (((int[]) session.refs[4])[low] + 1) * high / count;
    }

    // A slot has reached its goal once its motion (refs[0]) is marked finished.
    public static boolean isAtGoal(Entity slot) {
        return ((Entity) slot.refs[0]).dirty != 0;
    }

    // values[0] counts the entries written so far; a contact chain (167) keeps there the index of
    // its last entry, -1 while empty (Blitter.resetPath).
    public static boolean isEmptyList(Entity list) {
        if (list.mode == 167) {
            return list.values[0] == -1;
        }
        return list.values[0] == 0;
    }

    public static boolean isEnabled(Entity option) {
        return option.flag != 0;
    }

    // The player in turn has the cue ball in hand: after a foul (the game's progress values[9] 1)
    // or a scratch on the break (0, behind the head string), as ActorMotion.computeFlags leaves it.
    public static boolean isValid(Entity player) {
        return ((Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[6]).values[9] < 2;
    }

    // A body hinged to an owner in refs[0] follows that owner instead of moving freely.
    public static boolean isVisible(Entity body) {
        return (Entity) body.refs[0] != null;
    }

    // values[5] is the current screen index and values[7] the pending one (-1 for none).
    public static boolean isSwitching(Entity menu) {
        return menu.values[7] != -1 && menu.values[5] != -1 && menu.values[7] != menu.values[5];
    }

    // enabled is the pending-change flag that the matrix update of code 22 clears.
    public static void markDirty(boolean dirty, Entity node) {
        node.enabled = (short) (dirty ? 1 : 0);
    }

    // The motion's phase is values[0].
    public static void setPhase(int phase, Entity motion) {
        motion.values[0] = phase;
        motion.dirty = 1;
    }

    // Stops the slot's motion and marks it finished.
    public static void stop(Entity slot) {
        setPhase(0, (Entity) slot.refs[0]);
    }

    public static void setWaiting(boolean waiting, Entity actor) {
        actor.slot = (short) (waiting ? 1 : 0);
    }

    public static void setFree(boolean free, Entity actor) {
        actor.enabled = (short) (free ? 1 : 0);
    }

    // A camera's distance scale (values[18], 16.16) from its per-pose table refs[40].
    public static void setFrameRate(int scale, Entity camera) {
        camera.values[18] = scale;
        camera.dirty = 1;
    }

    // The camera takes the value as its distance scale; other movers restart their countdown at it.
    public static void setDelay(int delay, Entity target) {
        if (target.mode == 101) {
            setFrameRate(delay, target);
            return;
        }
        target.values[0] = delay;
    }

    // values[4] is the camera's sine value from refs[41]; an unchanged value is not pushed again.
    public static void setStateIfChanged(int value, Entity camera) {
        if (camera.values[4] != value) {
            camera.values[4] = value;
            camera.dirty = 1;
        }
    }

    // Clears entry index of the int table in refs[0].
    public static void resetAt(int index, Entity table) {
        ((int[]) table.refs[0])[index] = 0;
    }

    // A moved container updates each child of its list (refs[3], linked through refs[0]).
    public static void resetChildFlags(Entity node) {
        if (node.refs.length > 3 && node.refs[3] instanceof Entity) {
            for (Entity child = (Entity) node.refs[3]; child != null; child = (Entity) child.refs[0]) {
                Blitter.dispatchUpdate(child);
            }
        }
    }

    // Character index of the catalog reads its parts from its loaded package.
    public static void rebuildMesh(int index, Entity model) {
        Quaternion.prepare(ActorMotion.findById(index, model));
    }

    /**
     * The view's viewport (refs[1]: refs[1] the top left, refs[0] the bottom right, in 16.16)
     * becomes the target's clip rectangle: slot, index, axisSign and enabled are x, y, width and
     * height. The scene then queues its meshes in the target (refs[3]), and the target renders
     * them through the scene's camera (refs[2]).
     */
    public static void prepareView(Entity target, Entity view) {
        if (view.mode == 143) {
            prepareView(target, (Entity) view.refs[3]);
            return;
        }
        Entity from = (Entity) ((Entity) view.refs[1]).refs[1];
        Entity to = (Entity) ((Entity) view.refs[1]).refs[0];
        from.values[0] = target.slot << 16;
        from.values[1] = target.index << 16;
        to.values[0] = target.slot + target.axisSign << 16;
        to.values[1] = target.index + target.enabled << 16;
        view.refs[3] = target;
        target.refs[2] = view;
    }

    // The switcher (259) brings screen in: at once when idle (the current one, refs[0], leaves
    // first), else it is queued (refs[2]) behind the one coming in. A screen shown again while
    // current leaves and comes back, reloaded in the current language. The switcher's tick
    // entry (refs[4]) goes back on the root's tick list; it takes itself off when idle.
    public static void showSelection(Entity screen, Entity switcher) {
        enqueueGlobal((Entity) switcher.refs[4]);
        if ((Entity) switcher.refs[1] != null) {
            switcher.refs[2] = screen;
        } else if ((Entity) switcher.refs[0] == screen) {
            switcher.refs[3] = screen;
            switcher.refs[1] = screen;
        } else {
            Blitter.transfer(screen, (Entity) switcher.refs[0], switcher);
        }
    }

    // The screen goes on top of the router's stack (refs[0]) and is shown.
    public static void openScreen(Entity screen, Entity menu) {
        GameScreen.enqueueUnique(screen, (Entity) menu.refs[0]);
        showSelection(screen, (Entity) menu.refs[1]);
    }

    // Applies the current state of every slot of the node (refs[2]) without advancing time, and
    // has the registry ticked until its countdown (values[1]) sets its clocks going again.
    public static void applySlots(Entity node) {
        Entity[] slots = (Entity[]) node.refs[2];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                tickEntity(0, 0, slots[i]);
            }
        }
        enqueueGlobal(node);
    }

    // Empties the node's child list (head refs[3], tail refs[2], linked through refs[0]).
    public static void clearNode(Entity node) {
        Entity child = (Entity) node.refs[3];
        while (child != null) {
            Entity next = (Entity) child.refs[0];
            child.refs[0] = null;
            releaseNode(child);
            child = next;
        }
        node.refs[3] = null;
        node.refs[2] = null;
    }
}
