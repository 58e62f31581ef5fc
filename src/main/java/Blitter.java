import java.io.InputStream;
import java.util.Vector;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class Blitter {
    public int plusY;
    public int anchor;
    public int tag;
    public int detailLevel;
    public int translateY;
    public int frame;
    public Blitter parent;
    public int state;
    public Blitter middle;
    public int plusX;
    public Blitter left;
    public Blitter right;
    public boolean visible;
    public int depth;
    public int sourceY;
    public int flags;
    public byte layer;
    public Blitter bottom;
    public int sourceX;
    public int timer;
    public Blitter top;
    public Quaternion rotation;
    public int span;
    public Entity entity;
    public boolean dirty;
    public int translateX;
    public int sourceZ;
    public int group;
    public int translateZ;
    public int offset;

    public static final void propagateLevel(int level, Entity dstEntity) {
        dstEntity.m_ints[2] = level;
        Object match = null;
        // Recurses into children of slot 0 whose code descends from 137. Other children keep their
        // level, and their subtrees are not visited.
        for (int i = 0; i < ((Vector) dstEntity.m_referencedObjects[0]).size(); i++) {
            Entity obj = (Entity) ((Vector) dstEntity.m_referencedObjects[0]).elementAt(i);
            if (obj != null && obj instanceof Entity && Quaternion.isAncestor(((Entity) obj).m_code, (short) 137)) {
                propagateLevel(level, obj);
            }
        }
    }

    public static final void applyMode(byte mode, Entity ag) {
        ag.mode = mode;
        // Modes 0, 1 and 2 clear the counters of slots 23 and 22 and the transforms. Any other
        // mode clears their bindings and marks scnState instead.
        if ((byte) ag.mode != 0 && (byte) ag.mode != 1 && (byte) ag.mode != 2) {
            ActorMotion.clearBinding((Entity) ag.m_referencedObjects[23]);
            ActorMotion.clearBinding((Entity) ag.m_referencedObjects[22]);
            ag.scnState = 1;
        } else {
            clearFlag((Entity) ag.m_referencedObjects[23]);
            clearFlag((Entity) ag.m_referencedObjects[22]);
            Quaternion.clearTransforms(ag);
        }
    }

    public static final void updateBit(Entity gui, Entity widget) {
        // Other widgets only ever gain bit 0x10000 here; it is never cleared. Type 236 instead
        // copies gui's flag 65536 as 0 or 1 into child 10's counter.
        if (widget.m_code != 236) {
            if (((boolean[]) gui.m_referencedObjects[0])[0]) {
                widget.m_ints[5] = widget.m_ints[5] | 0x10000;
            }
            return;
        }
        ((Entity[]) widget.m_referencedObjects[0])[10].counter = (short) (ActorMotion.hasFlag(65536, gui) ? 1 : 0);
    }

    public static final boolean isClear(int cmd, Entity scheduler) {
        if (cmd == -1)
            return false;

        // Checks seven consecutive entries, 1..7, or 9..15 when cmd is 1. Any set bit among the
        // low five flag bits makes the range not clear.
        int j = 1;
        if (cmd == 1) {
            j = 9;
        }
        int end = j + 7;
        Entity tc = (Entity) ((Entity) scheduler.m_referencedObjects[2]).m_referencedObjects[5];
        for (; j < end; j++) {
            if ((((Blitter[]) tc.m_referencedObjects[0])[j].flags & 0x1f) != 0)
                return false;
        }
        return true;
    }

    public static final int classifyTransparency(Entity so) {
        boolean selectedFlag1 = false;
        boolean selectedFlag0 = false;

        if (!((boolean[]) so.m_referencedObjects[0])[0]) {
            for (int i = 0; i < so.m_ints[6]; i++) {
                if (((boolean[]) so.m_referencedObjects[0])[i]) {
                    int flags = thesimspool.getScriptFlags(i);

                    if (flags == 1) selectedFlag1 = true;
                    if (flags == 0) selectedFlag0 = true;
                }
            }
        }

        // Only a selection that is all flag-0 or all flag-1 scripts yields 0 or 1 and marks
        // scnState. A mixed selection, an empty one, mode 0 or a set first entry returns -1.
        // Script flags other than 0 and 1 are ignored.
        if (so.mode != 0 && selectedFlag0 != selectedFlag1) {
            so.scnState = 1;
            if (selectedFlag0)
                return 0;
            return 1;
        }
        return -1;
    }

    final public static void setEnabled(boolean alpha, Entity gui) {
        // Acts only on a change, so repeated calls with the same value do nothing. Turning off
        // only records 0 and undoes nothing here.
        if (gui.m_state[5] != (alpha ? 1 : 0)) {
            gui.m_state[5] = (short) (alpha ? 1 : 0);
            if (alpha) {
                thesimspool.setChildVisible(gui.m_ints[1], true, gui);
                short[] stringSlot = (short[]) gui.m_referencedObjects[8];
                copyRgb(Quaternion.readRecord(GameScreen.getFlagsShort(gui), thesimspool.getRecordIndex(gui)), stringSlot);
                Quaternion.handleEvent(gui);
            }
        }
    }

    // Reads a variable-length value of up to three bytes; the low bit of each byte marks a continuation.
    final public static short readVarShort(Entity dand) {
        // A first byte without the continuation bit is returned alone with its sign kept, so 0xFE
        // gives -1.
        byte b = GameScreen.readByte(dand);
        int newLow = b >> 1;

        if ((b & 1) != 0) {
            byte hmm = GameScreen.readByte(dand);
            // Bits 1..7 of the second byte become bits 7..13. Its bit 0 is the next continuation
            // flag and is masked out. Bytes 0x03, 0x04 give 1 | 256 = 257.
            newLow = hmm << 6 & ~0x7F | newLow & 0x7F;

            if ((hmm & 1) != 0) {
                // Bits 1..7 of the third byte land at bits 14..20, and only bits 14 and 15 survive
                // the cast to short.
                newLow = GameScreen.readByte(dand) << 13 & ~0x3FFF | newLow & 0x3FFF;
            }
        }

        return (short) newLow;
    }

    public static final void writeByte(byte b, Entity helpFile) {
        // The dirty bit 67108864 in m_ints[1] is set only when the stored byte actually changes.
        // The cursor in m_ints[0] advances either way.
        if (((byte[]) helpFile.m_referencedObjects[0])[helpFile.m_ints[0]] != b) {
            ((byte[]) helpFile.m_referencedObjects[0])[helpFile.m_ints[0]] = b;
            int updated = GameScreen.setBit(helpFile.m_ints[1], true, 67108864);
            helpFile.m_ints[1] = updated;
        }
        helpFile.m_ints[0] = helpFile.m_ints[0] + 1;
    }

    final public static void unloadAll(Entity brit) {
        if ((Entity) brit.m_referencedObjects[6] != null) {
            Quaternion.setParentLink((Entity) brit.m_referencedObjects[5], (Entity) brit.m_referencedObjects[6]);

            Entity[] tunes = (Entity[]) ((Entity) getCurrent().m_referencedObjects[9]).m_referencedObjects[14];

            // The tunes array must hold at least six entries. Null entries are skipped.
            for (int i = 0; i < 6; i++) {
                if (tunes[i] != null) {
                    Quaternion.execute(tunes[i]);
                }
            }
        }
    }

    /**
     * Returns the position dayl was stored at. Storage is grown to the new count before the write.
     */
    public static final int addChild(Entity dayl, Entity portal) {
        if (portal.m_code != 161) {
            int index = portal.m_ints[1];
            int next = index + 1;
            thesimspool.ensureSize(next, portal);
            ((Entity[]) portal.m_referencedObjects[0])[index] = dayl;
            portal.m_ints[1] = next;
            return index;
        }
        int index = portal.m_ints[1];
        int next = index + 1;
        thesimspool.ensureSize(next, portal);
        ((Entity[]) portal.m_referencedObjects[0])[index] = dayl;
        portal.m_ints[1] = next;
        return index;
    }

    public static final void attachTo(Entity dest, Entity player) {
        player.m_referencedObjects[2] = dest;
        // The frame is synced only when the new destination is non-null, offset is 0 and
        // m_state[0] is 0.
        if ((Entity) player.m_referencedObjects[2] != null && player.offset == 0 && player.m_state[0] == 0) {
            Quaternion.setFrame(ActorMotion.getCounter((Entity) player.m_referencedObjects[2]), ((Entity) player.m_referencedObjects[2]).scnState, player);
        }
    }

    public final static void setScale(int scaleZoom, Entity renderer) {
        renderer.m_ints[0] = scaleZoom;
        // Both factors drop their low 8 bits before multiplying, and the product is taken as a
        // long. A scale of 65536 gives 256*256 >> 8 = 256, and 131072 gives 1024.
        renderer.m_ints[1] = (int) (((long) (renderer.m_ints[0] >> 8) * (renderer.m_ints[0] >> 8) >> 8));
    }

    public static final void dispatchEvent(int cmd, Entity briv) {
        if ((Entity) briv.m_referencedObjects[14] != null) {
            ActorMotion rab = (ActorMotion) nextOrAt(cmd, (Entity) ((Entity) briv.m_referencedObjects[12]).m_referencedObjects[0]);
            ActorMotion.copyBytesTo(rab, null, (Entity) briv.m_referencedObjects[14]);
        }
    }

    public static final void refreshSlot(Entity bmd) {
        // A negative index is clamped to 0 and stored back, so both the lookup and the frame
        // selection use the clamped value.
        if (bmd.m_ints[7] < 0) {
            bmd.m_ints[7] = 0;
        }
        Entity currentBitmap = Quaternion.getChildAt(bmd.m_ints[7], (Entity) bmd.m_referencedObjects[18]);
        thesimspool.attach(currentBitmap, getCurrent());

        Quaternion.selectFrame(bmd.m_ints[7], true, (Entity) bmd.m_referencedObjects[18]);
    }

    final public static Entity negatedCopy(Entity v) {
        return GameScreen.obtain(-v.m_ints[0], -v.m_ints[1], -v.m_ints[2]);
    }

    final public static void disposeAll(Entity bdb) {
        for (int i = 0; i < bdb.m_ints[7]; i++) {
            Quaternion.execute(((Entity[]) bdb.m_referencedObjects[4])[i]);
        }
        Quaternion.update((Entity) bdb.m_referencedObjects[2]);
        bdb.m_ints[6] = 128;
        GameScreen.reset(bdb);
    }

    final public static void dispatchUpdate(Entity bhd) {
        switch (bhd.m_code) {
            case 54: {
                bhd.m_state[3] = 0;
                break;
            }
            case 202: {
                // Layout runs only when slot is non-zero and the stored flags differ from the
                // current ones.
                if (bhd.slot != 0 && bhd.m_state[2] != GameScreen.getFlagsShort(bhd)) {
                    ActorMotion.layoutText(bhd);
                }
                break;
            }
            default: {
                GameScreen.resetChildFlags(bhd);
                break;
            }
        }
    }

    public static final void setSlotValue(int i, Entity gsm) {
        switch (gsm.m_code) {
            case 177:
                Entity aBound = (Entity) gsm.m_referencedObjects[4];
                // Type 177 also shows its bound for any non-zero value and hides it for 0.
                GameScreen.setVisible(i != 0 ? true : false, aBound);
                gsm.m_ints[0] = i;
                break;
            case 30:
                gsm.m_ints[1] = i;
                break;
            default:
                gsm.m_ints[9] = i;
                break;
        }
    }

    /**
     * Reads count values for one frame of a sample table into volume, starting at offset. so[0] is
     * the header length, so[2] the values per frame and so[3] the bytes per value (4, 2, or
     * anything else for 1). Sample data starts at short 8 plus the header length.
     */
    public static final void unpackSamples(int time, int[] volume, int offset, short[] so) {
        short headerSize = so[0];
        short stride = so[3];
        short count = so[2];
        int srcData = 8 + headerSize;

        // Byte offset of the frame: for stride 2, count 3 and a wrapped frame of 2 this is 12.
        int srcDataIndex = ActorMotion.wrapIndex(time, so) * stride * count;

        // Wider samples turn the byte offset into a short index inside the data, so the example
        // becomes short 6 past the data start. Single-byte samples keep the byte offset and add
        // the data start when reading.
        if (stride > 1)
            srcDataIndex = (srcDataIndex >> 1) + srcData;

        for (int xi = 0; xi < count; xi++) {
            int idx1;

            // The high short comes first, and the low short is masked so its sign does not spill
            // into the high half.
            if (stride == 4) {
                // One value spans two shorts.
                idx1 = so[srcDataIndex++] << 16 | so[srcDataIndex] & 0xFFFF;
            } else if (stride == 2) {
                idx1 = so[srcDataIndex];
            } else {
                // Signed bytes packed two per short, high byte first.
                idx1 = (byte) (so[srcData + (srcDataIndex >> 1)] >> ((~srcDataIndex & 1) << 3));
            }

            // With the increment inside the 4-byte branch, this moves one short per 2-byte value,
            // two per 4-byte value and one byte per 1-byte value.
            srcDataIndex++;
            volume[xi + offset] = idx1;
        }
    }

    public static final void setPosition(int x, int y, int z, int accelX, int accelY, Entity ag) {
        ag.m_ints[1] = y;
        ag.m_ints[0] = x;
        ag.m_ints[11] = z;
        ag.m_ints[9] = accelX;
        ag.m_ints[10] = accelY;
    }

    public static final void bindSlots(Entity bdh) {
        Quaternion.bindChild((Entity) bdh.m_referencedObjects[5], 1000, (Entity) bdh.m_referencedObjects[19]);
        Quaternion.updateState((Entity) bdh.m_referencedObjects[19]);
        Quaternion.bindChild((Entity) bdh.m_referencedObjects[5], 1002, (Entity) bdh.m_referencedObjects[21]);
        Quaternion.updateState((Entity) bdh.m_referencedObjects[21]);
    }

    public static final void initEntity(Entity dand) {
        if (dand.m_code != 136) {
            return;
        }
        Entity dagger = (Entity) ((Entity) dand.m_referencedObjects[9]).m_referencedObjects[4];
        applyStance(1, dagger);
        ActorMotion.syncRecords(1, (Entity) dagger.m_referencedObjects[0]);
    }

    public static final void linkEntities(Entity thisScheduler, Entity scheduler, Entity arg) {
        thesimspool.attach(getCurrent(), getCurrent());

        arg.m_referencedObjects[1] = thisScheduler;
        arg.m_referencedObjects[3] = scheduler;
        arg.m_referencedObjects[0] = null;

        GameScreen.refresh((Entity) arg.m_referencedObjects[4]);
    }

    public static final void setPositionTwo(int x, int y, Entity ag) {
        if (ag.m_code != 154) {
            ag.m_ints[1] = y;
            ag.m_ints[0] = x;
        } else {
            ag.m_ints[1] = y;
            ag.m_ints[0] = x;
        }
    }

    public static final void initWithFlags(Entity arg, Entity wrapper) {
        wrapper.counter = (short) (Quaternion.isFlagged2(arg) ? 1 : 0);

        Entity parent = (Entity) findFirst((byte) -21, true, false, arg);
        wrapper.m_referencedObjects[1] = parent;
        GameScreen.setActive(true, wrapper);
        wrapper.level = 1;
    }

    public static Quaternion newRenderState() {
        Quaternion state = thesimspool.obtainQuaternion();
        state.w = 0x10000000;
        state.x = 0;
        state.y = 0;
        state.z = 0;
        return state;
    }

    public static final void setTransform(int opcode, int op1, int op2, Blitter ent) {
        ent.depth = opcode;
        ent.span = op1;
        ent.anchor = op2;
        GameScreen.resetFlags(ent);
    }

    final private static void copyOrigin(Entity originPoint, Entity res) {
        int[] resultOrigin = (int[]) res.m_referencedObjects[1];
        resultOrigin[4] = originPoint.m_ints[0];
        resultOrigin[5] = originPoint.m_ints[1];
        resultOrigin[6] = originPoint.m_ints[2];
    }

    public final static int findIndex(short key, Entity bmh) {
        // Only the first five children are checked. A miss also returns 0, the same as a match at
        // the first child.
        for (int i = 0; i < 5; i++) {
            if (key == GameScreen.decodeKey((int) (byte) Quaternion.getChildAt(i, (Entity) bmh.m_referencedObjects[18]).m_state[4])) {
                return i;
            }
        }
        return 0;
    }

    final public static int lookupTable(int index, int index2) {
        // Three rows of three, read row-major: index picks the row and index2 the column, so (1,
        // 2) gives 12. An index2 above 2 reads into the next row. The last row is one, two and
        // three thirds of the top level's value, each rounded down.
        final int[] table = {
                10, 25, 50,
                4, 8, 12,
                ActorMotion.levelToValue(thesimspool.levelCount - 1) * 1 / 3, ActorMotion.levelToValue(thesimspool.levelCount - 1) * 2 / 3, ActorMotion.levelToValue(thesimspool.levelCount - 1) * 3 / 3
        };

        return table[(index * (2 + 1)) + index2];
    }

    public static final void placeAt(Entity gui, int slot, Entity arg) {
        thesimspool.setIndex(slot, arg);

        arg.m_ints[3] = gui.m_ints[0];
        arg.m_ints[7] = gui.m_ints[1];
        arg.m_ints[11] = gui.m_ints[2];
    }

    final public static int selectSlot() {
        if (((Entity) ((Entity) getCurrent().m_referencedObjects[9]).m_referencedObjects[0]).m_ints[0] == 4)
            return 9;
        return 10;
    }

    // Moves the blitter and picks a detail level from its distance on the x and z axes.
    public static final void translateBy(int dx, int dy, int dz, Blitter target) {
        target.translateX += dx;
        target.translateY += dy;
        target.translateZ += dz;

        GameScreen.resetFlags(target);

        int absX = target.translateX;
        if (absX < 0)
            absX = -absX;
        int absZ = target.translateZ;
        if (absZ < 0)
            absZ = -absZ;
        int level;
        // Only x and z take part, so y never changes the level. The bounds are exclusive: an
        // offset of exactly 65536 gives level 0 and 70000 gives level 1. Within 8738 on both axes
        // the level is -1.
        if (absX > 131072 || absZ > 131072) level = 2;
        else if (absX > 65536 || absZ > 65536) level = 1;
        else if (absX > 8738 || absZ > 8738) level = 0;
        else level = -1;

        target.detailLevel = level;
    }

    public static final void applyPathAt(int index, Entity node) {
        Quaternion.applyPath((ActorMotion) nextOrAt(index, (Entity) node.m_referencedObjects[2]), (Entity) nextOrAt(5, (Entity) node.m_referencedObjects[2]));
    }

    public static final void resetIndices(Entity reader1) {
        reader1.m_ints[1] = 0;
        reader1.m_ints[2] = 1;

        ((int[]) reader1.m_referencedObjects[10])[reader1.m_ints[1]] = 0;
        ((int[]) reader1.m_referencedObjects[11])[reader1.m_ints[1]] = 0;
    }

    public static final short sumDepth(Entity ag) {
        Entity parentGraph = (Entity) ag.m_referencedObjects[1];
        // Each level adds onto its parent's total minus the parent's offset: level 2 under a root
        // of level 3 with offset 1 gives 4. The sum is cut to short.
        if (parentGraph != null)
            return (short) (ag.level + sumDepth(parentGraph) - parentGraph.offset);
        return ag.level;
    }

    final public static void setTexture(Entity in, Entity out) {
        out.m_referencedObjects[0] = in;
        if (in != null) {
            // A new Texture2D is built on every call from the image in slot 4. A null source
            // clears both the source and texture slots.
            Texture2D tempTexture = new Texture2D((Image2D) in.m_referencedObjects[4]);
            out.m_referencedObjects[1] = tempTexture;
            return;
        }
        out.m_referencedObjects[1] = null;
    }

    public static final void applyFlag(boolean off) {
        thesimspool.setPaused(off, thesimspool.getRoot());
    }

    // Picks a variant index in 0..5 that differs from the current one, or any when current is 6.
    public static final void pickVariant(Entity target, int current, Entity owner) {
        int variant;
        if (6 == current) {
            variant = GameScreen.randomBetween((short) 0, (short) 5);
        } else {
            // Adding an offset from 1 to 5 and wrapping at 6 skips the current value: current 4
            // plus 3 gives 1.
            variant = (current + GameScreen.randomBetween((short) 1, (short) 5)) % 6;
        }
        boolean other;
        if (target != (Entity) owner.m_referencedObjects[2]) {
            other = true;
        } else {
            other = false;
        }
        Quaternion.applyVariant(variant, other, target);
    }

    public static final void releaseSlot(Entity node) {
        node.m_referencedObjects[20] = null;
        node.m_referencedObjects[19] = null;
        node.scnState = 0;
        if ((Entity) node.m_referencedObjects[5] != null) {
            ActorMotion.dispose((Entity) node.m_referencedObjects[5]);
        }
        ActorMotion.clear(node);
    }

    private static void applyCopiedPath(int index, Entity node) {
        ActorMotion copy = new ActorMotion();
        ActorMotion.copyTo((ActorMotion) nextOrAt(index, (Entity) node.m_referencedObjects[2]), copy);
        Quaternion.applyPath(copy, (Entity) node.m_referencedObjects[3]);
    }

    public static final void forwardEvent(Entity event, Entity node) {
        if (node.m_code != 117) {
            return;
        }
        thesimspool.dispatch((Entity) node.m_referencedObjects[5], event, node);
    }

    public static final void copyRotation(Quaternion src, Blitter dst) {
        Quaternion target = dst.rotation;
        target.w = src.w;
        target.x = src.x;
        target.y = src.y;
        target.z = src.z;
    }

    public static final int findRow(Entity grid) {
        // Returns the first of three rows that holds a 1 in any of its three columns, or -1.
        for (int i = 0; i < 3; i++) {
            int row = i;
            for (int col = 0; col < 3; col++) {
                if (((int[][]) grid.m_referencedObjects[9])[row][col] == 1) {
                    return row;
                }
            }
        }
        return -1;
    }

    public static final void selectImage(byte index, Entity node) {
        thesimspool.bindImage(((Entity[]) node.m_referencedObjects[22])[index], (Entity) node.m_referencedObjects[20]);
        thesimspool.applyRotation(((Quaternion[]) node.m_referencedObjects[21])[index], (Entity) node.m_referencedObjects[20]);
    }

    public static final void ensureChild(Entity node) {
        if ((Entity) node.m_referencedObjects[0] != null) {
            return;
        }
        Entity child = new Entity((ActorMotion) node.m_referencedObjects[1], 194);
        node.m_referencedObjects[0] = child;
        thesimspool.register(node);
    }

    public static final Entity getFlaggedChild(int index, Entity node) {
        if (node.m_code != 195) {
            return getFlaggedChild(index, (Entity) node.m_referencedObjects[0]);
        }
        Entity child = ((Entity[]) node.m_referencedObjects[0])[index];
        Quaternion.setFlag(33554432, child);
        return child;
    }

    public static final void refreshAndShow(Entity bmd) {
        refreshSlot(bmd);
        if ((Entity) bmd.m_referencedObjects[19] != null) {
            GameScreen.setVisible(true, (Entity) bmd.m_referencedObjects[19]);
        }
        Quaternion.applyTarget(Quaternion.getTarget(bmd).m_ints[0], bmd);
    }

    final public static void setWrapMode(int wrapModeS, int wrapModeT, Entity out) {
        int wrapS = -1;
        int wrapT = -1;
        // 240 and 241 are Texture2D.WRAP_CLAMP and WRAP_REPEAT, so 0 maps to clamp and 1 to
        // repeat.
        switch (wrapModeS) {
            case 0:
                wrapS = 240;
                break;
            case 1:
                wrapS = 241;
                break;
            default:
                new Exception("Unrecognized flag !").printStackTrace();
                break;
        }

        switch (wrapModeT) {
            case 0:
                wrapT = 240;
                break;
            case 1:
                wrapT = 241;
                break;
            default:
                new Exception("Unrecognized flag !").printStackTrace();
                break;
        }

        ((Texture2D) out.m_referencedObjects[1]).setWrapping(wrapS, wrapT);
    }

    public static final boolean canProceed(Entity node) {
        // Proceeds only when slot 20 is idle and its m_ints[2] is below 600.
        if (!ActorMotion.isBusy((Entity) node.m_referencedObjects[20]) && ((Entity) node.m_referencedObjects[20]).m_ints[2] < 600) {
            return true;
        }
        return false;
    }

    public Blitter(int z, int x, int y, int mapLayer) {
        layer = (byte) mapLayer;
        Quaternion.setAll(z, 0, 0, 0, this);
        plusX = x;
        plusY = y;
    }

    public static final Entity getChildBuffer(int mask) {
        // Java uses only the low five bits of the shift count, so mask 3 gives 8 and mask 32 gives
        // 1.
        return GameScreen.obtain(0, 0, 1 << mask);
    }

    public static final byte[] readBytes(int n, Entity randomAccessFile) {
        byte[] buffer = new byte[n];
        GameScreen.readFully(buffer, 0, n, (Entity) randomAccessFile.m_referencedObjects[1]);
        return buffer;
    }

    // Sends the start event to the current root's target only once.
    public static final void startOnce() {
        Entity root = getCurrent();
        // The flag is set even when there is no target, so a root without a target never sends the
        // event later.
        if (root.m_state[6] == 0) {
            Entity target = (Entity) root.m_referencedObjects[5];
            if (target != null) {
                thesimspool.sendEvent(target, -115, -1, target);
            }
            root.m_state[6] = 1;
        }
    }

    public final static void initEntityWithLevel(int level, Entity arg) {
        thesimspool.resetEntity(arg);
        arg.level = 1;
        arg.scnState = 1;
        Entity info = new Entity(148);
        arg.m_referencedObjects[1] = info;
        thesimspool.ensureSize(level, (Entity) arg.m_referencedObjects[1]);
    }

    private Blitter(Blitter other, int mapLayer) {
        layer = (byte) mapLayer;
        Quaternion.setAll(other.sourceX, other.sourceY, 0, other.sourceZ, this);
        plusX = 0;
        plusY = 0;
        plusX = other.plusX;
        plusY = other.plusY;
    }

    /**
     * Each of the five neighbours is copied into a new blitter on layer 4, so none may be null.
     */
    public Blitter(int plusX, int y, int z, Blitter top, Blitter left, Blitter right, Blitter bottom, Blitter middle, int plusY, int detailLevel, int group, int frame, int mapLayer) {
        layer = (byte) mapLayer;
        Quaternion.setAll(-1, y, 0, z, this);
        this.plusX = plusX;
        this.plusY = 0;
        this.detailLevel = 0;
        this.top = new Blitter(top, 4);
        this.left = new Blitter(left, 4);
        this.right = new Blitter(right, 4);
        this.bottom = new Blitter(bottom, 4);
        this.middle = new Blitter(middle, 4);
        this.group = group;
        offset = 0;
        this.frame = frame;
        this.plusY = plusY;
        this.detailLevel = detailLevel;
    }

    public static final void sendCommands(int command, Entity node) {
        Entity program = (Entity) ((Entity) getCurrent().m_referencedObjects[9]).m_referencedObjects[0];
        ActorMotion.sendCommand(command, program);
        ActorMotion.sendCommand(14, program);
    }

    public static final int levelTier(Entity node) {
        // Values outside -1..12 also give tier 0.
        int tier = 0;
        switch (node.m_ints[6]) {
            case -1:
                tier = 0;
                break;
            case 0:
            case 1:
                tier = 1;
                break;
            case 2:
            case 3:
            case 4:
                tier = 2;
                break;
            case 5:
            case 6:
            case 7:
                tier = 3;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                tier = 4;
                break;
            case 12:
                tier = 5;
                break;
            default:
                break;
        }
        return tier;
    }

    public static Entity findMatching(Entity[] els, int numEls, ActorMotion am, Entity arg) {
        for (int i = 0; i < numEls; i++) {
            Entity el = els[i];

            if (el != null && sameShape(am, (ActorMotion) el.m_referencedObjects[1])) {
                return el;
            }
        }

        return null;
    }

    public static final boolean sameShape(ActorMotion am1, ActorMotion am2) {
        // Equal only when both hold the same bytes up to their terminators. Bytes after a
        // terminator are not compared.
        int len = ActorMotion.nullTermLength(am2.m_Data);

        if (ActorMotion.nullTermLength(am1.m_Data) != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (am2.m_Data[i] != am1.m_Data[i]) {
                return false;
            }
        }
        return true;
    }

    public static final int[] copyOf3(int[] srcVelocity) {
        int[] copy = new int[3];
        copy[0] = srcVelocity[0];
        copy[1] = srcVelocity[1];
        copy[2] = srcVelocity[2];
        return copy;
    }

    public static final void setFlagAt(int nr, Entity node) {
        if (node.m_code != 173) {
            setFlagAt(nr, (Entity) node.m_referencedObjects[0]);
            return;
        }
        node.m_ints[7] = nr;
    }

    public static final boolean isSet(Entity node) {
        if (node.m_code != 76) {
            return node.counter != 0;
        }
        if (node.m_ints[4] != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isSetAt(int idx, Entity arg) {
        if (maskValue(((int[]) arg.m_referencedObjects[2])[maskValue(idx, 32767, 0)], 65535, 0) > 0) {
            return true;
        }
        return false;
    }

    public static final Entity getOwner(Entity ag) {
        if (ag.m_code != 209) {
            return (Entity) ag.m_referencedObjects[3];
        }
        return (Entity) ag.m_referencedObjects[0];
    }

    public final static void resetCounter(Entity buf) {
        buf.m_ints[3] = 0;
        updateHeading(buf);
    }

    // An index of -1 takes the next entry and advances the cursor.
    public static final Object nextOrAt(int nr, Entity arg) {
        // The cursor is read before it is bumped, so with cursor 0 the first call returns entry 0
        // and leaves the cursor at 1.
        if (nr == -1) {
            int next = arg.m_ints[3];
            arg.m_ints[3] = next + 1;
            nr = next;
        }
        return ((Object[]) arg.m_referencedObjects[3])[nr];
    }

    public static final void setPivot(int x, Entity gui) {
        if (gui.m_code != 150) {
            gui.m_ints[1] = x;
            return;
        }
        gui.m_ints[0] = x;
    }

    public static final void clearOwner(Entity node) {
        thesimspool.clearNode((Entity) node.m_referencedObjects[0]);
        thesimspool.setOwner(null, (Entity) node.m_referencedObjects[0]);
    }

    public static final boolean isInState(Entity gui) {
        if (gui.m_ints[4] != 2 && gui.m_ints[4] != 3) {
            return false;
        }
        return true;
    }

    public static final void releaseGraphics(Entity scheduler) {
        // Code 143 forwards through slot 3 until a node with another code is reached.
        if (scheduler.m_code != 143) {
            // Graphics3D.releaseTarget throws when no target is bound, so the flag guards it.
            // Clearing the flag makes a second call do nothing.
            if (thesimspool.targetBound) {
                Graphics3D.getInstance().releaseTarget();
                thesimspool.targetBound = false;
            }
            return;
        }
        releaseGraphics((Entity) scheduler.m_referencedObjects[3]);
    }

    public static final void assignThree(Entity arg0, Entity arg1, Entity arg2, Entity display) {
        display.m_referencedObjects[2] = arg0;
        display.m_referencedObjects[0] = arg1;
        display.m_referencedObjects[1] = arg2;
    }

    public static final Entity cloneAt(Entity prot, int off, Entity arg) {
        Entity spawnedBrit = obtainPooled();
        thesimspool.placeEntity(spawnedBrit, prot.m_ints[0], prot.m_ints[1], prot.m_ints[2], off, arg);
        return spawnedBrit;
    }

    public static final void propagateFlag(boolean flag, Entity scheduler) {
        Entity curr = scheduler;
        Entity root;
        // Climbs to the topmost ancestor. The flag is only applied when that ancestor is the
        // current root.
        do {
            root = curr;
            curr = Quaternion.getParent(curr);
        } while (curr != null);

        if (root == getCurrent()) {
            GameScreen.detach(scheduler);
            ActorMotion.propagate(flag, scheduler);
        }
    }

    public static final void forEachChild(Entity dandelSrc, Entity holder) {
        for (Entity child = (Entity) holder.m_referencedObjects[3]; child != null; child = (Entity) child.m_referencedObjects[0]) {
            if (thesimspool.isActive(child))
                GameScreen.notifyChild(dandelSrc, child);
        }
    }

    public static final void appendInt(int val, Entity arg) {
        ((int[]) arg.m_referencedObjects[1])[arg.counter++] = val;
    }

    private static void buildSlot(Entity arg) {
        Entity rootNode = Quaternion.getActiveRoot();
        Entity newNode = ActorMotion.create(arg.m_ints[0], rootNode);
        thesimspool.addNode((Entity) arg.m_referencedObjects[2], newNode);
    }

    public static final ActorMotion appendBytes(byte[] src, ActorMotion dst) {
        GameScreen.ensureCapacity(ActorMotion.nullTermLength(dst.m_Data) + ActorMotion.nullTermLength(src), dst);

        byte[] data = dst.m_Data;
        // Writes src over dst's terminator and copies one extra byte, so src's terminator ends the
        // result.
        ActorMotion.copyBytes(data, src, ActorMotion.nullTermLength(data), 0, ActorMotion.nullTermLength(src) + 1);

        return dst;
    }

    public static final void setAlpha(int alpha, Entity arg) {
        CompositingMode compositingMode = (CompositingMode) arg.m_referencedObjects[0];
        // The threshold is alpha over 65536, so 32768 gives 0.5. M3G accepts only 0 to 1, that is
        // alpha 0 to 65536.
        compositingMode.setAlphaThreshold((float) alpha / 65536);
    }

    public static final void offsetBounds(short x, short y, short width, short height, Entity node) {
        thesimspool.setBounds((short) (x + thesimspool.getLeft(node)), (short) (y + GameScreen.getTop(node)), width, height, node);
    }

    public static final void closeStream(Entity node) {
        try {
            ((InputStream) node.m_referencedObjects[2]).close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The slot is cleared even when close throws.
        node.m_referencedObjects[2] = null;
    }

    public static final void clearFlag(Entity node) {
        if (node.m_code != 135) {
            node.counter = 0;
            return;
        }
        node.counter = 0;
    }

    public static final void decrementCounter(Entity randomAccessFile) {
        randomAccessFile.m_ints[2] = randomAccessFile.m_ints[2] - 1;
    }

    public static final boolean containsEntity(Entity gui, Entity arg) {
        if (((Vector) arg.m_referencedObjects[0]).indexOf(gui) >= 0)
            return true;
        return false;
    }

    public static final void writeShort(short value, Entity helpFile) {
        // High byte first: 0x1234 is written as 0x12, then 0x34.
        writeByte((byte) ((value & 0xff00) >> 8), helpFile);
        writeByte((byte) (value & 0xff), helpFile);
    }

    public static final boolean isRegistered(Entity g) {
        return containsEntity(g, (Entity) getCurrent().m_referencedObjects[6]);
    }

    public static final short[] newTriple(int first, int second, int third) {
        short[] values = new short[3];
        values[0] = (short) first;
        values[1] = (short) second;
        values[2] = (short) third;
        return values;
    }

    public static final short[] newQuad(short first, short second, short third, short fourth) {
        short[] values = new short[4];
        values[0] = first;
        values[1] = second;
        values[2] = third;
        values[3] = fourth;
        return values;
    }
}
