import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Blitter {
    /**
     * The first constructor takes y here and the direction constructor leaves the unit z direction
     * here in 16.16. animateChildren moves sourceY toward this value and counts reaching it as
     * done, and solveSegment reads the plusY of the four wall records to find the table centre.
     */
    public int plusY;
    /**
     * Third component of the rate that animateChildren turns into a rotation step, with depth and
     * span; all three are set together by setTransform and scaled by the elapsed time before use.
     */
    public int anchor;
    public int tag;
    /**
     * translateBy sets it from -1 to 2 by how far the translation reaches on x or z. The
     * 13-argument constructor takes it as given, and steerNode passes the parent's value to
     * isWithinLimit as a coordinate.
     */
    public int detailLevel;
    public int translateY;
    /**
     * Used as a z coordinate: solveSegment probes the grid at group and frame, and steerNode
     * compares frame with a segment's values[6] and values[4].
     */
    public int frame;
    /**
     * The node steerNode steers toward and whose neighbours it checks; steerNode sets it to null
     * when the node leaves across the bottom edge. flagNearTarget measures distances from the
     * parent of the target's Blitter.
     */
    public Blitter parent;
    public int state;
    /**
     * middle, left, right, top and bottom are copies made by the 13-argument constructor with
     * layer 4, so later changes to the Blitters passed in do not reach them. steerNode tests each
     * of them against its limit.
     */
    public Blitter middle;
    public int plusX;
    public Blitter left;
    public Blitter right;
    public boolean visible;
    /**
     * First component of the rotation rate in animateChildren; span is the second and anchor the
     * third.
     */
    public int depth;
    /**
     * sourceY and sourceZ are the planar x and z position used by the aim and steering code;
     * animateChildren also drives sourceY toward plusY.
     */
    public int sourceY;
    /**
     * Bits tested across the class: the low five bits (0x1f) mark a piece still in play for
     * isClear, solveSegment and steerNode; 512 marks an animating child and 1024 a finished one.
     * steerNode writes 64 and the two-argument constructor starts at 2048.
     */
    public int flags;
    public byte layer;
    public Blitter bottom;
    /**
     * Compared with a neighbour's sourceX by GameScreen.isBelowLimit in steerNode.
     */
    public int sourceX;
    public int timer;
    public Blitter top;
    /**
     * Orientation in 4.28 fixed point, where 1.0 is 1 << 28. animateChildren integrates into it
     * and copyRotation overwrites its fields, so the same Quaternion object is kept for the
     * Blitter's life.
     */
    public Quaternion rotation;
    public int span;
    /**
     * Scratch Entity whose first three values hold the rotation step that animateChildren hands to
     * computeLength before integrating it.
     */
    public Entity entity;
    public boolean dirty;
    /**
     * translateX, translateY and translateZ are the velocity set by setVelocity and summed by
     * translateBy; animateChildren also uses translateX as the rate at which sourceY moves toward
     * plusY.
     */
    public int translateX;
    public int sourceZ;
    /**
     * Used as an x coordinate next to frame in solveSegment, steerNode and attachSocket; the
     * 13-argument constructor stores its group argument here.
     */
    public int group;
    public int translateZ;
    /**
     * steerNode compares it with 2327 to pick which neighbours to test, and attachSocket passes it
     * as the height of the bank target's position.
     */
    public int offset;

    /**
     * Sets values[2] on node and on the children reachable through the Vector in refs[0],
     * recursing depth first. Children that are null or fail Quaternion.isAncestor with 137 are
     * skipped together with everything below them.
     */
    public static final void propagateLevel(int level, Entity node) {
        node.values[2] = level;
        for (int i = 0; i < ((Vector) node.refs[0]).size(); i++) {
            Entity child = (Entity) ((Vector) node.refs[0]).elementAt(i);
            if (child != null && child instanceof Entity && Quaternion.isAncestor(child.mode, (short) 137)) {
                propagateLevel(level, child);
            }
        }
    }

    /**
     * layer is written first and then read back through a byte cast, so the branch below follows
     * the new mode rather than the old one.
     */
    public static final void applyMode(byte mode, Entity node) {
        node.layer = mode;
        // Modes 0, 1 and 2 clear the dirty flags of slots 23 and 22 and the transforms. Any other
        // mode clears their bindings and marks flag instead.
        if ((byte) node.layer != 0 && (byte) node.layer != 1 && (byte) node.layer != 2) {
            ActorMotion.markFinished((Entity) node.refs[23]);
            ActorMotion.markFinished((Entity) node.refs[22]);
            node.flag = 1;
        } else {
            clearFlag((Entity) node.refs[23]);
            clearFlag((Entity) node.refs[22]);
            Quaternion.clearTransforms(node);
        }
    }

    public static final void updateBit(Entity gui, Entity widget) {
        // Other widgets only ever gain bit 0x10000 here; it is never cleared. Type 236 instead
        // copies gui's flag 65536 as 0 or 1 into child 10's dirty.
        if (widget.mode != 236) {
            // The first entry of gui's boolean array in refs[0] is the condition; when it is false
            // the widget's values[5] is left unchanged.
            if (((boolean[]) gui.refs[0])[0]) {
                widget.values[5] = widget.values[5] | 0x10000;
            }
            return;
        }
        ((Entity[]) widget.refs[0])[10].dirty = (short) (ActorMotion.hasFlag(65536, gui) ? 1 : 0);
    }

    public static final boolean isClear(int group, Entity game) {
        // Group -1 counts as not clear without looking at any ball.
        if (group == -1)
            return false;

        // Checks seven consecutive entries, 1..7, or 9..15 when group is 1. Any set bit among the
        // low five flag bits makes the range not clear.
        int j = 1;
        if (group == 1) {
            j = 9;
        }
        int end = j + 7;
        // balls.refs[0] is the same Blitter array that solveSegment walks; entries 0 and 8 fall
        // outside both ranges and never affect the answer.
        Entity balls = (Entity) ((Entity) game.refs[2]).refs[5];
        for (; j < end; j++) {
            if ((((Blitter[]) balls.refs[0])[j].flags & 0x1f) != 0)
                return false;
        }
        return true;
    }

    public static final int flaggedGroup(Entity selection) {
        boolean hasGroup1 = false;
        boolean hasGroup0 = false;

        // values[6] bounds the scan and groupOf maps each selected index to its group. When entry
        // 0 is set the scan is skipped entirely.
        if (!((boolean[]) selection.refs[0])[0]) {
            for (int i = 0; i < selection.values[6]; i++) {
                if (((boolean[]) selection.refs[0])[i]) {
                    int group = thesimspool.groupOf(i);

                    // Example: entries 2 and 4 set and both in group 1 set only hasGroup1, so with
                    // a nonzero layer the result is 1 and flag becomes 1. One entry in each group
                    // sets both and the result is -1.
                    if (group == 1) hasGroup1 = true;
                    if (group == 0) hasGroup0 = true;
                }
            }
        }

        // Only a selection that is all group-0 or all group-1 balls yields 0 or 1 and marks
        // flag. A mixed selection, an empty one, layer 0 or a set first entry returns -1.
        // Balls of no group are ignored.
        if (selection.layer != 0 && hasGroup0 != hasGroup1) {
            selection.flag = 1;
            if (hasGroup0)
                return 0;
            return 1;
        }
        return -1;
    }

    final public static void setEnabled(boolean enabled, Entity gui) {
        // weights[5] holds the current state as 0 or 1, so a call that repeats it does nothing.
        // Turning it off only stores 0; selection, size and event run only when turning it on.
        if (gui.weights[5] != (enabled ? 1 : 0)) {
            gui.weights[5] = (short) (enabled ? 1 : 0);
            if (enabled) {
                thesimspool.setSelected(gui.values[1], true, gui);
                short[] size = (short[]) gui.refs[8];
                // copyRgb copies just two shorts, so refs[8] receives the box width and height as
                // a pair before the event is sent.
                copyRgb(Quaternion.pair(GameScreen.getBoxWidth(gui), thesimspool.getHeight(gui)), size);
                Quaternion.handleEvent(gui);
            }
        }
    }

    // Reads a variable-length value of up to three bytes; the low bit of each byte marks a continuation.
    final public static short readVarShort(Entity stream) {
        byte b = GameScreen.readByte(stream);
        // b is signed, so b >> 1 keeps its sign. A one-byte value can therefore be negative, for
        // example 0xFE gives -1; when a continuation follows, the & 0x7F below drops those sign
        // bits.
        int value = b >> 1;

        if ((b & 1) != 0) {
            byte second = GameScreen.readByte(stream);
            // The continuation bit of the second byte lands on bit 6 and ~0x7F clears it, so bits
            // 1 to 7 of that byte fill bits 7 to 13. Example: bytes 0x05 then 0x04 give 2 from the
            // first and 0x100 from the second, 258 in all.
            value = second << 6 & ~0x7F | value & 0x7F;

            if ((second & 1) != 0) {
                // The third byte works the same way one level up: its low bit falls on bit 13 and
                // is cleared. The short cast then keeps bits 14 and 15 only, which are bits 1 and
                // 2 of the third byte.
                value = GameScreen.readByte(stream) << 13 & ~0x3FFF | value & 0x3FFF;
            }
        }

        return (short) value;
    }

    /**
     * out.refs[0] is a fixed byte array and values[0] its write cursor; nothing here grows the
     * array, so the caller must size it for everything written. writeObjectState's mode 204 case
     * clears the same 0x4000000 bit on the node it saves.
     */
    public static final void writeByte(byte b, Entity out) {
        // The dirty bit 67108864 in values[1] is set only when the stored byte actually changes.
        // The cursor in values[0] advances either way.
        if (((byte[]) out.refs[0])[out.values[0]] != b) {
            ((byte[]) out.refs[0])[out.values[0]] = b;
            out.values[1] = GameScreen.applyMask(out.values[1], true, 67108864);
        }
        out.values[0] = out.values[0] + 1;
    }

    final public static void unloadAll(Entity owner) {
        // Nothing happens while refs[6] is null.
        if ((Entity) owner.refs[6] != null) {
            Quaternion.setParentLink((Entity) owner.refs[5], (Entity) owner.refs[6]);

            // The six tune slots come from the current root's refs[9].refs[14]; empty slots are
            // skipped and the rest go to Quaternion.execute one by one, after refs[5] has been
            // linked to refs[6].
            Entity[] tunes = (Entity[]) ((Entity) getCurrent().refs[9]).refs[14];

            for (int i = 0; i < 6; i++) {
                if (tunes[i] != null) {
                    Quaternion.execute(tunes[i]);
                }
            }
        }
    }

    /**
     * Returns the position child was stored at. Storage is grown to the new count before the write.
     */
    public static final int addChild(Entity child, Entity parent) {
        if (parent.mode != 161) {
            // values[1] is the live count and also the next free index. Example: a count of 3
            // stores child at index 3, raises the count to 4 and returns 3.
            int index = parent.values[1];
            int next = index + 1;
            thesimspool.ensureArrayCapacity(next, parent);
            ((Entity[]) parent.refs[0])[index] = child;
            parent.values[1] = next;
            return index;
        }
        int index = parent.values[1];
        int next = index + 1;
        thesimspool.ensureArrayCapacity(next, parent);
        ((Entity[]) parent.refs[0])[index] = child;
        parent.values[1] = next;
        return index;
    }

    public static final void attachTo(Entity dest, Entity player) {
        // The new destination is stored even when it is null or the size sync below is skipped.
        player.refs[2] = dest;
        // The frame is synced only when the new destination is non-null, axisSign is 0 and
        // weights[0] is 0.
        if ((Entity) player.refs[2] != null && player.axisSign == 0 && player.weights[0] == 0) {
            Quaternion.setSize(ActorMotion.levelOf((Entity) player.refs[2]), ((Entity) player.refs[2]).flag, player);
        }
    }

    public final static void setScale(int scale, Entity renderer) {
        renderer.values[0] = scale;
        // Each factor is shifted down by 8 before multiplying, and the product by another 8, so
        // values[1] is the square of a 16.16 scale in 8.8 form. Example: scale 65536 gives 256 *
        // 256 >> 8 = 256, which is 1.0 in 8.8, and scale 131072 gives 1024, which is 4.0.
        renderer.values[1] = (int) (((long) (renderer.values[0] >> 8) * (renderer.values[0] >> 8) >> 8));
    }

    /**
     * Nothing is dispatched while refs[14] is null; otherwise the chosen motion is attached to
     * refs[14] with a null second argument.
     */
    public static final void dispatchEvent(int cmd, Entity owner) {
        if ((Entity) owner.refs[14] != null) {
            // cmd is an index for nextOrAt, so -1 takes the next entry of refs[12].refs[0] and
            // advances that list's cursor in values[3].
            ActorMotion motion = (ActorMotion) nextOrAt(cmd, (Entity) ((Entity) owner.refs[12]).refs[0]);
            ActorMotion.attach(motion, null, (Entity) owner.refs[14]);
        }
    }

    public static final void refreshSlot(Entity list) {
        // A negative index is written back as 0 before use, so the child lookup in refs[18] and
        // selectFrame both see index 0.
        if (list.values[7] < 0) {
            list.values[7] = 0;
        }
        thesimspool.relinkChildren(GameScreen.getChildAt(list.values[7], (Entity) list.refs[18]), getCurrent());

        Quaternion.selectFrame(list.values[7], true, (Entity) list.refs[18]);
    }

    final public static Entity negatedCopy(Entity v) {
        // Each component is negated into a fresh vector from GameScreen.obtain and v is left
        // unchanged; Integer.MIN_VALUE negates to itself.
        return GameScreen.obtain(-v.values[0], -v.values[1], -v.values[2]);
    }

    final public static void disposeAll(Entity owner) {
        // values[7] is the number of live entries in refs[4]; each is executed before refs[2] is
        // updated.
        for (int i = 0; i < owner.values[7]; i++) {
            Quaternion.execute(((Entity[]) owner.refs[4])[i]);
        }
        Quaternion.update((Entity) owner.refs[2]);
        // values[6] is set to 128 before clearBuffers runs.
        owner.values[6] = 128;
        GameScreen.clearBuffers(owner);
    }

    final public static void dispatchUpdate(Entity node) {
        switch (node.mode) {
            case 54: {
                // clipToRect treats weights[3] of 0 as a stale cache, so after this the next
                // clipToRect call on the node recomputes its rectangles.
                node.weights[3] = 0;
                break;
            }
            case 202: {
                // Layout runs only when slot is non-zero and the stored width differs from the
                // current box width.
                if (node.slot != 0 && node.weights[2] != GameScreen.getBoxWidth(node)) {
                    ActorMotion.layoutText(node);
                }
                break;
            }
            default: {
                // Other modes reset the flags of their children through GameScreen.
                GameScreen.resetChildFlags(node);
                break;
            }
        }
    }

    public static final void setSlotValue(int value, Entity node) {
        switch (node.mode) {
            case 177:
                Entity bound = (Entity) node.refs[4];
                // Mode 177 shows refs[4] for a nonzero value and hides it for 0, then keeps the
                // value in values[0].
                GameScreen.setVisible(value != 0 ? true : false, bound);
                node.values[0] = value;
                break;
            case 30:
                node.values[1] = value;
                break;
            default:
                node.values[9] = value;
                break;
        }
    }

    /**
     * Reads count values for one frame of a sample table into out, starting at offset. table[0]
     * is the header length, table[2] the values per frame and table[3] the bytes per value (4, 2, or
     * anything else for 1). Sample data starts at short 8 plus the header length.
     */
    public static final void unpackSamples(int time, int[] out, int offset, short[] table) {
        short headerSize = table[0];
        short stride = table[3];
        short count = table[2];
        int srcData = 8 + headerSize;

        // wrapIndex turns time into a frame number; frame times values per frame times bytes per
        // value is the frame's byte offset into the sample data.
        int srcDataIndex = ActorMotion.wrapIndex(time, table) * stride * count;

        // Two- and four-byte values are read as whole shorts, so the byte offset is halved and
        // srcData added once here. Example: stride 2, count 3 and frame 2 give byte 12, short 6,
        // so reading starts at srcData + 6. One-byte samples keep the byte offset and add srcData
        // on each read instead.
        if (stride > 1)
            srcDataIndex = (srcDataIndex >> 1) + srcData;

        for (int index = 0; index < count; index++) {
            int value;

            // For four-byte values the low short is masked with 0xFFFF so its sign does not spread
            // into the high half.
            if (stride == 4) {
                // One value spans two shorts.
                value = table[srcDataIndex++] << 16 | table[srcDataIndex] & 0xFFFF;
            } else if (stride == 2) {
                value = table[srcDataIndex];
            } else {
                // Signed bytes packed two per short, high byte first.
                value = (byte) (table[srcData + (srcDataIndex >> 1)] >> ((~srcDataIndex & 1) << 3));
            }

            // For four-byte values this is the second step of the pair. For one-byte values, index
            // 5 reads short srcData + 2 with shift 0, its low byte, and index 4 reads the high
            // byte of that same short.
            srcDataIndex++;
            out[index + offset] = value;
        }
    }

    public static final void setPosition(int x, int y, int z, int accelX, int accelY, Entity node) {
        // Only these five slots are written. buildItem and makeSpawned fill frame items with it,
        // passing values such as -97 and 9 in the later slots.
        node.values[1] = y;
        node.values[0] = x;
        node.values[11] = z;
        node.values[9] = accelX;
        node.values[10] = accelY;
    }

    public static final void bindSlots(Entity owner) {
        // refs[19] is linked under refs[5] with key 1000 and refs[21] with key 1002, each followed
        // by its own updateState.
        thesimspool.linkChild((Entity) owner.refs[5], 1000, (Entity) owner.refs[19]);
        Quaternion.updateState((Entity) owner.refs[19]);
        thesimspool.linkChild((Entity) owner.refs[5], 1002, (Entity) owner.refs[21]);
        Quaternion.updateState((Entity) owner.refs[21]);
    }

    public static final void initEntity(Entity node) {
        if (node.mode != 136) {
            return;
        }
        // Only mode 136 gets here. Its refs[9].refs[4] is given stance 1, which makes applyStance
        // write the walk and camera state out, before that child's refs[0] records are synced.
        Entity child = (Entity) ((Entity) node.refs[9]).refs[4];
        applyStance(1, child);
        ActorMotion.syncRecords(1, (Entity) child.refs[0]);
    }

    public static final void linkEntities(Entity thisScheduler, Entity scheduler, Entity node) {
        // The current root is relinked to itself before the node's own links change.
        thesimspool.relinkChildren(getCurrent(), getCurrent());

        node.refs[1] = thisScheduler;
        node.refs[3] = scheduler;
        // refs[0] is cleared while refs[1] and refs[3] take the two schedulers, and refs[4] is
        // refreshed afterwards.
        node.refs[0] = null;

        Quaternion.refresh((Entity) node.refs[4]);
    }

    public static final void setPositionTwo(int x, int y, Entity node) {
        if (node.mode != 154) {
            node.values[1] = y;
            node.values[0] = x;
        } else {
            node.values[1] = y;
            node.values[0] = x;
        }
    }

    public static final void initWithFlags(Entity stream, Entity wrapper) {
        wrapper.dirty = (short) (Quaternion.readBoolean(stream) ? 1 : 0);

        // Because readType is true, the -21 passed here is replaced by a type byte from the stream
        // whenever the value is inline (tag 0); a tag of 1 leaves refs[1] null.
        Entity parent = (Entity) readValue((byte) -21, true, false, stream);
        wrapper.refs[1] = parent;
        GameScreen.setActive(true, wrapper);
        wrapper.level = 1;
    }

    public static Quaternion newRenderState() {
        Quaternion state = thesimspool.obtainQuaternion();
        // 0x10000000 is 1 << 28, 1.0 in the 4.28 format of the quaternion code in this class, so
        // with a zero vector part the result is the identity rotation.
        state.w = 0x10000000;
        state.x = 0;
        state.y = 0;
        state.z = 0;
        return state;
    }

    public static final void setTransform(int depth, int span, int anchor, Blitter target) {
        // depth, span and anchor are the three rates animateChildren scales by elapsed time and
        // integrates into rotation.
        target.depth = depth;
        target.span = span;
        target.anchor = anchor;
        GameScreen.resetFlags(target);
    }

    final private static void copyOrigin(Entity originPoint, Entity res) {
        // Slots 4 to 6 of res.refs[1] are where dispatchByType's read-back branches leave current
        // values for a track; the three coordinates are copied by value.
        int[] resultOrigin = (int[]) res.refs[1];
        resultOrigin[4] = originPoint.values[0];
        resultOrigin[5] = originPoint.values[1];
        resultOrigin[6] = originPoint.values[2];
    }

    public final static int findIndex(short key, Entity list) {
        for (int i = 0; i < 5; i++) {
            // weights[4] of each of the first five children is read as a byte and turned into a
            // direction to compare with key. When none matches, 0 is returned, the same as a match
            // at index 0.
            if (key == GameScreen.keyToDirection((short) (byte) GameScreen.getChildAt(i, (Entity) list.refs[18]).weights[4])) {
                return i;
            }
        }
        return 0;
    }

    final public static int lookupTable(int row, int column) {
        // Three rows of three, read row-major, so (row 1, column 2) gives 12. A column above 2
        // reads into the next row. The last row is one, two and
        // three thirds of the top level's value, each rounded down.
        final int[] table = {
                10, 25, 50,
                4, 8, 12,
                ActorMotion.levelThreshold(thesimspool.levelCount - 1) * 1 / 3, ActorMotion.levelThreshold(thesimspool.levelCount - 1) * 2 / 3, ActorMotion.levelThreshold(thesimspool.levelCount - 1) * 3 / 3
        };

        return table[(row * (2 + 1)) + column];
    }

    public static final void placeAt(Entity position, int slot, Entity target) {
        thesimspool.setMaskBits(slot, target);

        // Slots 3, 7 and 11 are the same translation slots that storeTranslation fills.
        target.values[3] = position.values[0];
        target.values[7] = position.values[1];
        target.values[11] = position.values[2];
    }

    final public static int selectSlot() {
        // values[0] equal to 4 in the current root's refs[9].refs[0] picks 9; any other value
        // picks 10.
        if (((Entity) ((Entity) getCurrent().refs[9]).refs[0]).values[0] == 4)
            return 9;
        return 10;
    }

    // Moves the blitter and picks a detail level from its distance on the x and z axes.
    public static final void translateBy(int dx, int dy, int dz, Blitter target) {
        target.translateX += dx;
        target.translateY += dy;
        target.translateZ += dz;

        // The flags are reset before the level is recomputed from the new translation.
        GameScreen.resetFlags(target);

        int absX = target.translateX;
        if (absX < 0)
            absX = -absX;
        int absZ = target.translateZ;
        if (absZ < 0)
            absZ = -absZ;
        int level;
        // Example: translateX 70000 and translateZ -5000 give absX 70000, above 65536 but not
        // 131072, so level 1. Both axes within 8738 give -1.
        if (absX > 131072 || absZ > 131072) level = 2;
        else if (absX > 65536 || absZ > 65536) level = 1;
        else if (absX > 8738 || absZ > 8738) level = 0;
        else level = -1;

        target.detailLevel = level;
    }

    public static final void applyPathAt(int index, Entity node) {
        // Arguments are evaluated left to right, so with index -1 the path entry is taken and the
        // cursor advanced before entry 5 is fetched; entry 5 is read by index and leaves the
        // cursor alone.
        Quaternion.putText((ActorMotion) nextOrAt(index, (Entity) node.refs[2]), (Entity) nextOrAt(5, (Entity) node.refs[2]));
    }

    public static final void resetIndices(Entity reader) {
        // The depth in values[1] returns to 0 and values[2] to 1, and slot 0 of both int arrays is
        // zeroed so the first level starts clean.
        reader.values[1] = 0;
        reader.values[2] = 1;

        ((int[]) reader.refs[10])[reader.values[1]] = 0;
        ((int[]) reader.refs[11])[reader.values[1]] = 0;
    }

    public static final short sumDepth(Entity node) {
        Entity parentGraph = (Entity) node.refs[1];
        // Each level adds onto its parent's total minus the parent's axisSign: level 2 under a root
        // of level 3 with axisSign 1 gives 4. The sum is cut to short.
        if (parentGraph != null)
            return (short) (node.level + sumDepth(parentGraph) - parentGraph.axisSign);
        return node.level;
    }

    final public static void setTexture(Entity in, Entity out) {
        out.refs[0] = in;
        if (in != null) {
            // The texture is built from the Image2D in in.refs[4]; M3G requires its width and
            // height to be powers of two. setWrapMode and applyBlendColor later configure this
            // same refs[1] texture.
            out.refs[1] = new Texture2D((Image2D) in.refs[4]);
            return;
        }
        // A null source clears the texture as well as the image reference.
        out.refs[1] = null;
    }

    public static final void applyFlag(boolean active) {
        thesimspool.setActive(active, thesimspool.getCachedNode());
    }

    // Picks a variant index in 0..5 that differs from the current one, or any when current is 6.
    public static final void pickVariant(Entity target, int current, Entity owner) {
        int variant;
        if (6 == current) {
            variant = GameScreen.randomRange((short) 0, (short) 5);
        } else {
            // Adding an offset of 1 to 5 and wrapping by 6 always lands away from current.
            // Example: current 4 with an offset of 3 gives 7 % 6 = 1.
            variant = (current + GameScreen.randomRange((short) 1, (short) 5)) % 6;
        }
        boolean other;
        // other is true unless target is the owner's refs[2].
        if (target != (Entity) owner.refs[2]) {
            other = true;
        } else {
            other = false;
        }
        Quaternion.applyVariant(variant, other, target);
    }

    public static final void releaseSlot(Entity node) {
        node.refs[20] = null;
        node.refs[19] = null;
        node.flag = 0;
        // refs[5] is released when present, after refs[19], refs[20] and flag have been cleared,
        // and Quaternion.clear runs last.
        if ((Entity) node.refs[5] != null) {
            GameScreen.releaseObject((Entity) node.refs[5]);
        }
        Quaternion.clear(node);
    }

    private static void applyCopiedPath(int index, Entity node) {
        // The entry is copied into a new ActorMotion, so putText works on the copy and the list's
        // own entry stays as it was. The copy goes to refs[3], while applyPathAt writes to the
        // list's entry 5.
        ActorMotion copy = new ActorMotion();
        ActorMotion.copyTo((ActorMotion) nextOrAt(index, (Entity) node.refs[2]), copy);
        Quaternion.putText(copy, (Entity) node.refs[3]);
    }

    public static final void forwardEvent(Entity event, Entity node) {
        // Nodes of other modes ignore the event.
        if (node.mode != 117) {
            return;
        }
        thesimspool.copyData((Entity) node.refs[5], event, node);
    }

    public static final void copyRotation(Quaternion src, Blitter dst) {
        // The values are written into the existing rotation object, so anything already holding
        // dst.rotation sees the change.
        Quaternion target = dst.rotation;
        target.w = src.w;
        target.x = src.x;
        target.y = src.y;
        target.z = src.z;
    }

    public static final int findRow(Entity grid) {
        for (int i = 0; i < 3; i++) {
            int row = i;
            for (int col = 0; col < 3; col++) {
                // refs[9] is a 3x3 int grid scanned row by row; the first row holding a 1 is
                // returned. routeByKind reads -1 as no active row.
                if (((int[][]) grid.refs[9])[row][col] == 1) {
                    return row;
                }
            }
        }
        return -1;
    }

    public static final void selectImage(byte index, Entity node) {
        // index picks matching entries from the arrays in refs[22] and refs[21]; both are
        // forwarded to refs[20], target first.
        thesimspool.forwardTarget(((Entity[]) node.refs[22])[index], (Entity) node.refs[20]);
        thesimspool.forwardRotation(((Quaternion[]) node.refs[21])[index], (Entity) node.refs[20]);
    }

    public static final void ensureChild(Entity node) {
        // The child is created once; while refs[0] is set the call returns at once. loadStream
        // calls this before reading owner.refs[0].
        if ((Entity) node.refs[0] != null) {
            return;
        }
        Entity child = new Entity((ActorMotion) node.refs[1], 194);
        node.refs[0] = child;
        // When the stream is not ready, no index of the parts is read, and refs[2] stays null, as
        // the header of the stream is skipped in new Entity(name, 194).
        if (GameScreen.isReady(child)) {
            thesimspool.resetEntity(node);
        }
    }

    public static final Entity getFlaggedChild(int index, Entity node) {
        if (node.mode != 195) {
            // Nodes of other modes pass the request to their refs[0], so the lookup walks down
            // until it reaches a mode 195 node.
            return getFlaggedChild(index, (Entity) node.refs[0]);
        }
        Entity child = ((Entity[]) node.refs[0])[index];
        // The chosen child gets flag 33554432 before it is returned; applyStance passes the
        // results to writeObjectState as outputs.
        Quaternion.setFlag(33554432, child);
        return child;
    }

    public static final void refreshAndShow(Entity list) {
        // The slot is refreshed before refs[19] is shown and the side's value is pushed through
        // updateSlot.
        refreshSlot(list);
        if ((Entity) list.refs[19] != null) {
            GameScreen.setVisible(true, (Entity) list.refs[19]);
        }
        Quaternion.updateSlot(Quaternion.getSide(list).values[0], list);
    }

    final public static void setWrapMode(int wrapModeS, int wrapModeT, Entity out) {
        // Both start at -1; an unrecognized mode prints a stack trace and passes -1 on to
        // setWrapping for that axis.
        int wrapS = -1;
        int wrapT = -1;
        // 0 maps to clamp and 1 to repeat.
        switch (wrapModeS) {
            case 0:
                wrapS = Texture2D.WRAP_CLAMP;
                break;
            case 1:
                wrapS = Texture2D.WRAP_REPEAT;
                break;
            default:
                new Exception("Unrecognized flag !").printStackTrace();
                break;
        }

        switch (wrapModeT) {
            case 0:
                wrapT = Texture2D.WRAP_CLAMP;
                break;
            case 1:
                wrapT = Texture2D.WRAP_REPEAT;
                break;
            default:
                new Exception("Unrecognized flag !").printStackTrace();
                break;
        }

        ((Texture2D) out.refs[1]).setWrapping(wrapS, wrapT);
    }

    public static final boolean canProceed(Entity node) {
        // Proceeds only when slot 20 is idle and its values[2] is below 600.
        if (!ActorMotion.hasFlag((Entity) node.refs[20]) && ((Entity) node.refs[20]).values[2] < 600) {
            return true;
        }
        return false;
    }

    public Blitter(int z, int x, int y, int mapLayer) {
        // The first argument fills the first slot of Quaternion.setAll with the other three zero;
        // x and y are kept in plusX and plusY.
        layer = (byte) mapLayer;
        Quaternion.setAll(z, 0, 0, 0, this);
        plusX = x;
        plusY = y;
    }

    public static final Entity getChildBuffer(int bits) {
        // Java uses only the low five bits of the shift count, so bits 3 gives 8 and bits 32 gives
        // 1.
        return GameScreen.obtain(0, 0, 1 << bits);
    }

    public static final byte[] readBytes(int n, Entity stream) {
        byte[] buffer = new byte[n];
        // readFully reads from stream.refs[1], the input that loadStream installs there;
        // readValue's byte-buffer case calls this with a length read just before.
        GameScreen.readFully(buffer, 0, n, (Entity) stream.refs[1]);
        return buffer;
    }

    // Sends the start event to the current root's target only once.
    public static final void startOnce() {
        Entity root = getCurrent();
        if (root.weights[6] == 0) {
            Entity target = (Entity) root.refs[5];
            if (target != null) {
                thesimspool.handleEvent(target, -115, -1, target);
            }
            // weights[6] is set even when target is null, so a later call does not send the event
            // either.
            root.weights[6] = 1;
        }
    }

    public final static void initEntityWithLevel(int level, Entity node) {
        thesimspool.initVectors(node);
        node.level = 1;
        node.flag = 1;
        // The level argument only sizes the new Entity(148) in refs[1]; node.level itself is set
        // to 1.
        node.refs[1] = new Entity(148);
        thesimspool.ensureArrayCapacity(level, (Entity) node.refs[1]);
    }

    private Blitter(Blitter other, int mapLayer) {
        layer = (byte) mapLayer;
        // other's sourceX, sourceY and sourceZ are passed to setAll and then its plusX and plusY
        // are copied, so other must not be null.
        Quaternion.setAll(other.sourceX, other.sourceY, 0, other.sourceZ, this);
        plusX = 0;
        plusY = 0;
        plusX = other.plusX;
        plusY = other.plusY;
    }

    public Blitter(int plusX, int y, int z, Blitter top, Blitter left, Blitter right, Blitter bottom, Blitter middle, int plusY, int detailLevel, int group, int frame, int mapLayer) {
        layer = (byte) mapLayer;
        // y and z reach setAll with -1 in its first slot. Each of the five neighbours goes through
        // the copy constructor with layer 4, so all five must be non-null.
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
        // plusY and detailLevel are set to 0 above and take their real values only here.
        this.plusY = plusY;
        this.detailLevel = detailLevel;
    }

    public static final void sendCommands(int command, Entity node) {
        Entity program = (Entity) ((Entity) getCurrent().refs[9]).refs[0];
        // command goes to the registry in the current root's refs[9].refs[0], followed by command
        // 14.
        ActorMotion.sendCommand(command, program);
        ActorMotion.sendCommand(14, program);
    }

    public static final int levelTier(Entity node) {
        int tier = 0;
        // values[6] maps to a tier: -1 to 0, 0 and 1 to 1, 2 to 4 to 2, 5 to 7 to 3, 8 to 11 to 4,
        // and 12 to 5. Example: 6 gives 3. Values outside -1 to 12 give 0.
        switch (node.values[6]) {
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

    public static Entity findMatching(Entity[] entries, int count, ActorMotion name, Entity arg) {
        for (int i = 0; i < count; i++) {
            Entity entry = entries[i];

            // Entries are compared by the text in their refs[1]; the first match wins, null
            // entries are skipped, and null comes back when none of the first count entries match.
            if (entry != null && sameValue(name, (ActorMotion) entry.refs[1])) {
                return entry;
            }
        }

        return null;
    }

    public static final boolean sameValue(ActorMotion first, ActorMotion second) {
        // Only bytes before the terminator count. Example: buffers holding "AB", 0, 'x' and "AB",
        // 0, 'y' compare equal.
        int len = ActorMotion.cStringLength(second.buffer);

        if (ActorMotion.cStringLength(first.buffer) != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (second.buffer[i] != first.buffer[i]) {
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

    public static final void setFlagAt(int value, Entity node) {
        // Non-173 nodes pass the value down through refs[0] until a mode 173 node stores it in
        // values[7].
        if (node.mode != 173) {
            setFlagAt(value, (Entity) node.refs[0]);
            return;
        }
        node.values[7] = value;
    }

    public static final boolean isSet(Entity node) {
        // Mode 76 answers from values[4]; other modes from dirty.
        if (node.mode != 76) {
            return node.dirty != 0;
        }
        if (node.values[4] != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isSetAt(int idx, Entity node) {
        // The id is masked to its low 15 bits to pick an entry of refs[2], and that entry's low 16
        // bits must be nonzero, the same test as isInUse.
        if (maskShift(((int[]) node.refs[2])[maskShift(idx, 32767, 0)], 65535, 0) > 0) {
            return true;
        }
        return false;
    }

    public static final Entity getOwner(Entity node) {
        // Mode 209 keeps its owner in refs[0], other modes in refs[3]; updatePhysics and
        // dispatchByType use this to find a pivot or origin.
        if (node.mode != 209) {
            return (Entity) node.refs[3];
        }
        return (Entity) node.refs[0];
    }

    public final static void resetCounter(Entity buf) {
        buf.values[3] = 0;
        // updateHeading then recomputes values[0] from the zeroed counter and marks the buffer
        // dirty.
        updateHeading(buf);
    }

    // An index of -1 takes the next entry and advances the cursor.
    public static final Object nextOrAt(int index, Entity list) {
        if (index == -1) {
            int next = list.values[3];
            list.values[3] = next + 1;
            index = next;
        }
        // Example: with values[3] at 2, index -1 returns entry 2 of refs[3] and leaves the cursor
        // at 3; any other index reads that entry and leaves the cursor where it was.
        return ((Object[]) list.refs[3])[index];
    }

    public static final void setPivot(int x, Entity gui) {
        if (gui.mode != 150) {
            gui.values[1] = x;
            return;
        }
        gui.values[0] = x;
    }

    public static final void clearOwner(Entity node) {
        // refs[0]'s state is reset before its parent link is cleared.
        thesimspool.resetState((Entity) node.refs[0]);
        thesimspool.linkParent(null, (Entity) node.refs[0]);
    }

    public static final boolean isInState(Entity gui) {
        if (gui.values[4] != 2 && gui.values[4] != 3) {
            return false;
        }
        return true;
    }

    public static final void releaseGraphics(Entity node) {
        // Mode 143 hands the call to refs[3], as bindRenderTarget does. thesimspool.targetBound
        // records whether Graphics3D holds a target, so releaseTarget runs once per bindTarget.
        if (node.mode != 143) {
            if (thesimspool.targetBound) {
                Graphics3D.getInstance().releaseTarget();
                thesimspool.targetBound = false;
            }
            return;
        }
        releaseGraphics((Entity) node.refs[3]);
    }

    public static final void assignThree(Entity game, Entity screen, Entity view, Entity action) {
        action.refs[2] = game;
        action.refs[0] = screen;
        action.refs[1] = view;
    }

    public static final Entity cloneAt(Entity point, int shift, Entity matrix) {
        // The result comes from the pool and is filled by transformPoint; point itself is not
        // changed.
        Entity result = obtainPooled();
        thesimspool.transformPoint(result, point.values[0], point.values[1], point.values[2], shift, matrix);
        return result;
    }

    public static final void propagateFlag(boolean flag, Entity node) {
        Entity curr = node;
        Entity root;
        // Walks getParent links up to the top node; only when that top is the current root is node
        // detached and the flag propagated.
        do {
            root = curr;
            curr = Quaternion.getParent(curr);
        } while (curr != null);

        if (root == getCurrent()) {
            setParentLink(null, node);
            ActorMotion.propagate(flag, node);
        }
    }

    public static final void forEachChild(Entity parent, Entity holder) {
        // Children hang from holder.refs[3] and are chained through refs[0]; hidden ones keep
        // their old parent link.
        for (Entity child = (Entity) holder.refs[3]; child != null; child = (Entity) child.refs[0]) {
            if (thesimspool.isVisible2(child))
                Blitter.setParentLink(parent, child);
        }
    }

    /**
     * dirty serves as the write cursor into the int array in refs[1] and is incremented after each
     * store; the array is not grown here.
     */
    public static final void appendInt(int val, Entity buffer) {
        ((int[]) buffer.refs[1])[buffer.dirty++] = val;
    }

    private static void buildSlot(Entity node) {
        // values[0] is the tag for buildItem and the new node is added under refs[2].
        // processCommand's mode 112 case calls this after writing the slot values.
        Entity rootNode = Quaternion.getActiveRoot();
        Entity newNode = buildItem(node.values[0], rootNode);
        thesimspool.addNode((Entity) node.refs[2], newNode);
    }

    public static final ActorMotion appendBytes(byte[] src, ActorMotion dst) {
        GameScreen.ensureCapacity(ActorMotion.cStringLength(dst.buffer) + ActorMotion.cStringLength(src), dst);

        byte[] data = dst.buffer;
        // copyBytes copies src's length plus one so the terminator comes along, starting at dst's
        // terminator. Example: dst "AB" and src "C" copy 'C' and 0 to index 2, giving "ABC".
        ActorMotion.copyBytes(data, src, ActorMotion.cStringLength(data), 0, ActorMotion.cStringLength(src) + 1);

        return dst;
    }

    public static final void setAlpha(int alpha, Entity node) {
        CompositingMode compositingMode = (CompositingMode) node.refs[0];
        // alpha is 16.16, so 65536 becomes a threshold of 1.0; CompositingMode accepts only 0 to
        // 1, which means alpha must stay within 0 to 65536.
        compositingMode.setAlphaThreshold((float) alpha / 65536);
    }

    public static final void offsetBounds(short x, short y, short width, short height, Entity node) {
        // x and y are moved by node's left (level) and top (slot) before the bounds are stored.
        thesimspool.setBounds((short) (x + Blitter.getLeft(node)), (short) (y + Blitter.getTop(node)), width, height, node);
    }

    public static final void closeStream(Entity node) {
        try {
            ((InputStream) node.refs[2]).close();
        } catch (Exception ex) {
            // A null stream also ends here, as NullPointerException is an Exception; refs[2] is
            // cleared either way, and seekTo relies on this before opening a new chunk.
            ex.printStackTrace();
        }
        node.refs[2] = null;
    }

    public static final void clearFlag(Entity node) {
        if (node.mode != 135) {
            node.dirty = 0;
            return;
        }
        node.dirty = 0;
    }

    public static final void decrementCounter(Entity node) {
        node.values[2] = node.values[2] - 1;
    }

    public static final boolean containsEntity(Entity item, Entity list) {
        if (((Vector) list.refs[0]).indexOf(item) >= 0)
            return true;
        return false;
    }

    public static final void writeShort(short value, Entity out) {
        // High byte first. Example: 0x1234 writes 0x12 then 0x34, and each byte sets the changed
        // bit only when it differs from what was stored.
        writeByte((byte) ((value & 0xff00) >> 8), out);
        writeByte((byte) (value & 0xff), out);
    }

    public static final boolean isRegistered(Entity node) {
        return containsEntity(node, (Entity) getCurrent().refs[6]);
    }

    public static final short[] newTriple(int first, int second, int third) {
        short[] values = new short[3];
        // Each int is cut to its low 16 bits by the cast.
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

    public static int colorForIndex(int index) {
        // Indexes outside 0 to 5 return the value of index 0.
        int color = 1179684;
        switch (index) {
            case 0:
                color = 1179684;
                break;
            case 1:
                color = 1245222;
                break;
            case 2:
                color = 1310760;
                break;
            case 3:
                color = 1376298;
                break;
            case 4:
                color = 1441836;
                break;
            case 5:
                color = 1507374;
                break;
            default:
                break;
        }
        return color;
    }

    public static int blendModeIndex(Entity entity) {
        // The cases are the M3G CompositingMode constants ALPHA (64), ALPHA_ADD (65), MODULATE
        // (66), MODULATE_X2 (67) and REPLACE (68); REPLACE maps to 0 and any other mode to -1.
        switch (((CompositingMode) entity.refs[0]).getBlending()) {
            case 64:
                return 1;
            case 65:
                return 2;
            case 66:
                return 3;
            case 67:
                return 4;
            case 68:
                return 0;
            default:
                return -1;
        }
    }

    public static void setOrigin(short x, short y, Entity entity) {
        // releaseNode runs before the move and again after dispatchUpdate; level takes x, which
        // getLeft returns later.
        GameScreen.releaseNode(entity);
        entity.level = x;
        entity.layer = y;
        dispatchUpdate(entity);
        GameScreen.releaseNode(entity);
    }

    public static void notifyPool(int count) {
        // Only a dirty cached node receives the count.
        if (hasPending(thesimspool.getCachedNode())) {
            ActorMotion.handleVibrate(count, thesimspool.getCachedNode());
        }
    }

    public static byte sanitizeChar(byte value, Entity holder) {
        int ch = value & 255;
        // Line feed (10), carriage return (13), 29, 31 and 255 become 0, which drawGlyphRun skips;
        // non-breaking space (160) and 30 become a plain space (32). Other bytes pass unchanged.
        if (ch == 10 || ch == 13 || ch == 31 || ch == 29 || ch == 255) {
            value = 0;
        } else if (ch == 160 || ch == 30) {
            value = 32;
        }

        return value;
    }

    public static short getLastIndex(Entity entity) {
        // Left (level) plus width (enabled) minus one is the last column covered. Example: left 10
        // and width 5 give 14.
        return (short) (entity.level + entity.enabled - 1);
    }

    public static boolean isUsable(ActorMotion motion) {
        // The text must be non-empty and differ from "NULL".
        return ActorMotion.cStringLength(motion.buffer) > 0 && !sameValue(Quaternion.fromString("NULL"), motion);
    }

    public static int packRgb(short[] rgb) {
        // Channels are expected in 0 to 255; larger values spill into the next channel. Example:
        // {255, 128, 0} gives 0xFF8000.
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    public static void applyBlendColor(short[] rgb, Entity entity) {
        // A null colour leaves the texture's blend colour as it was.
        if (rgb != null) {
            ((Texture2D) entity.refs[1]).setBlendColor(packRgb(rgb));
        }
    }

    public static int[] zeroedArray(int size) {
        int[] array = new int[size];

        for (int i = 0; i < size; i++) {
            array[i] = 0;
        }

        return array;
    }

    public static short[] copyRgb(short[] source, short[] target) {
        // Only entries 0 and 1 are copied; setEnabled uses this for a width and height pair.
        target[0] = source[0];
        target[1] = source[1];
        return target;
    }

    /**
     * Pooled entries come back with their old values; crossProduct writes all three components of
     * what it takes.
     */
    public static Entity obtainPooled() {
        // selectedIndex is -1 when the pool is empty, and then a new Entity(132) is allocated; otherwise
        // the top entry is taken and selectedIndex drops by one.
        return thesimspool.selectedIndex >= 0 ? thesimspool.entities[thesimspool.selectedIndex--] : new Entity(132);
    }

    public static void setFlagByte(byte value, Entity entity) {
        entity.weights[4] = value;
    }

    public static void setSecondaryBuffer(short[] buffer, Entity entity) {
        entity.refs[2] = buffer;
    }

    public static void setIntAt(int index, int value, Entity entity) {
        ((int[]) entity.refs[4])[index] = value;
    }

    public static void setWrapFlag(boolean wrap, Entity entity) {
        ActorMotion.setStateFlag((short) 28, wrap, entity);
    }

    // The game screen's table view (the phase's refs[1]) takes in a change its player in turn's
    // cue motion (134) is marked with (GameScreen.tickEntity 173): the cue, the view's flag 28, is
    // shown while the motion is (its flag) and laid behind the cue ball along the aim.
    public static void track(Entity phase) {
        Entity view = (Entity) phase.refs[1];
        Entity cue = (Entity) ((Entity) ((Entity) view.refs[12]).refs[3]).refs[0];
        setWrapFlag(cue.flag != 0, view);
        thesimspool.updateShadow(view);
        // dirty is cleared only after the view has been updated, so the change is taken once.
        cue.dirty = 0;
    }

    public static int maskShift(int value, int mask, int shift) {
        // Unsigned shift, so a mask that reaches bit 31 still yields a positive field. Example:
        // (0x00AB0000, 0x00FF0000, 16) gives 0xAB.
        return (value & mask) >>> shift;
    }

    public Blitter(int x, int y, int z, int directionX, int directionZ, int mapLayer) {
        layer = (byte) mapLayer;
        Quaternion.setAll(x, y, 0, z, this);
        plusX = 0;
        plusY = 0;
        // fixed-point reciprocal of the direction length, used to normalize it
        int invLength = (int) ((1L << 62) / GameScreen.fixedSqrt(16,
                (int) ((long) directionX * directionX >> 16) + (int) ((long) directionZ * directionZ >> 16)) >> 30);
        // After construction, plusX and plusY hold the unit direction in 16.16, not the zeros set
        // above.
        plusX = (int) ((long) invLength * directionX >> 16);
        // If fixedSqrt returns the 16.16 length L, (1 << 62) / L >> 30 equals 2^32 / L, which is
        // 1/L in 16.16. Example: direction (65536, 0) has L 65536, so invLength is 65536 and plusX
        // becomes 65536.
        plusY = (int) ((long) invLength * directionZ >> 16);
    }

    public static Entity getCurrent() {
        // Many helpers here reach shared UI and game state through this root's refs[9].
        return (Entity) thesimspool.cameraNode.refs[0];
    }

    // A widget is marked ready as it is built (ActorMotion.setReady, dirty 1); until then, or
    // once its mark is taken off (clearFlag), it is pending and the game screen's phases wait.
    public static boolean isPending(Entity widget) {
        return widget.dirty == 0;
    }

    public static boolean hasPending(Entity entity) {
        return entity.dirty != 0;
    }

    // The game screen's table view holds its phases' input while locked (bit 4 of its pose flags
    // in level, Quaternion.isLocked; its flag is the widget's height).
    public static void setLocked(boolean locked, Entity view) {
        view.level = (short) GameScreen.applyMask(view.level, locked, 4);
    }

    public static void allocateTransform(Entity entity) {
        entity.refs[1] = new int[12];
    }

    public static short getLeft(Entity entity) {
        return entity.level;
    }

    public static short getTop(Entity entity) {
        return entity.slot;
    }

    public static void resetRange(int start, int count, Entity entity) {
        Quaternion.setFlag(start, count, false, entity);
    }

    // Builds the movement path from the first node, clipping it against the room walls
    // and the obstacles in it, and adds deflected segments where something is hit.
    public static void solveSegment(Entity direction, boolean trace, Entity entry) {
        Blitter start = ((Blitter[]) ((Entity) entry.refs[5]).refs[0])[0];
        ((boolean[]) entry.refs[0])[1] = true;
        ((boolean[]) entry.refs[0])[2] = false;
        ((boolean[]) entry.refs[0])[0] = true;
        if (!trace) {
            int dirX = direction.values[0];
            int dirZ = direction.values[2];
            int invLength = (int) ((1L << 62)
                    / GameScreen.fixedSqrt(16, (int) ((long) dirX * dirX >> 16) + 0 + (int) ((long) dirZ * dirZ >> 16)) >> 30);
            int unitX = (int) ((long) invLength * dirX >> 16);
            ((int[][]) entry.refs[6])[0][0] = start.sourceY;
            ((int[][]) entry.refs[6])[0][1] = start.sourceZ;
            ((int[][]) entry.refs[6])[0][2] = start.sourceY + (int) ((long) unitX * 4653 >> 16);
            int endZ = (int) ((long) (int) ((long) invLength * dirZ >> 16) * 4653 >> 16) + start.sourceZ;
            ((int[][]) entry.refs[6])[0][3] = endZ;
            entry.values[0] = 1;
            entry.dirty = 0;
            relaxSegments(entry);
            return;
        }
        int[] path = ((int[][]) entry.refs[6])[0];
        path[0] = start.sourceY;
        path[1] = start.sourceZ;
        path[2] = start.sourceY + (int) ((long) direction.values[0] * 249692 >> 16);
        path[3] = start.sourceZ + (int) ((long) direction.values[2] * 249692 >> 16);
        entry.values[0] = 0;
        Entity hit = (Entity) entry.refs[3];
        Entity room = (Entity) entry.refs[5];
        int fromX = ((int[][]) entry.refs[6])[0][0];
        int nearest = 65536;
        Blitter hitWall = null;
        int centerX = ((Blitter[]) room.refs[1])[0].plusY + (((Blitter[]) room.refs[1])[1].plusY >> 1);
        int centerZ = (((Blitter[]) room.refs[1])[3].plusY >> 1) + ((Blitter[]) room.refs[1])[2].plusY;
        int halfX = centerX - 2327;
        int halfZ = centerZ - 2327;
        int relFromX = fromX - centerX;
        int relFromZ = ((int[][]) entry.refs[6])[0][1] - centerZ;
        int relToX = ((int[][]) entry.refs[6])[0][2] - centerX;
        int relToZ = ((int[][]) entry.refs[6])[0][3] - centerZ;
        int fraction = Integer.MAX_VALUE;
        Blitter candidate = null;
        int parallelX;
        if (relFromX == relToX) {
            parallelX = 1;
        } else {
            parallelX = 0;
        }
        if (parallelX == 0) {
            if (relToX > halfX) {
                fraction = thesimspool.computeSlope(relFromX, relToX, -halfX);
                candidate = ((Blitter[]) room.refs[1])[1];
            } else if (relToX < -halfX) {
                fraction = thesimspool.computeSlope(relFromX, relToX, halfX);
                candidate = ((Blitter[]) room.refs[1])[0];
            }
        }
        if (fraction < 65536) {
            nearest = fraction;
            hitWall = candidate;
        }
        int parallelZ;
        if (relFromZ == relToZ) {
            parallelZ = 1;
        } else {
            parallelZ = 0;
        }
        if (parallelZ == 0) {
            if (relToZ > halfZ) {
                fraction = thesimspool.computeSlope(relFromZ, relToZ, -halfZ);
                candidate = ((Blitter[]) room.refs[1])[3];
            } else if (relToZ < -halfZ) {
                fraction = thesimspool.computeSlope(relFromZ, relToZ, halfZ);
                candidate = ((Blitter[]) room.refs[1])[2];
            }
        }
        if (fraction < nearest) {
            nearest = fraction;
            hitWall = candidate;
        }
        hit.values[0] = relFromX + (int) ((long) (relToX - relFromX) * nearest >> 16) + centerX;
        hit.values[1] = 0;
        hit.values[2] = relFromZ + (int) ((long) (relToZ - relFromZ) * nearest >> 16) + centerZ;
        entry.values[0] = 1;
        ((int[][]) entry.refs[6])[0][2] = hit.values[0];
        ((int[][]) entry.refs[6])[0][3] = hit.values[2];
        Blitter wall = hitWall;
        int deltaX;
        int deltaZ;
        int length = Quaternion.planarLength(deltaX = path[0] - path[2], deltaZ = path[1] - path[3], entry);
        entry.values[1] = length;
        entry.dirty = 1;
        if (entry.values[1] < 4653) {
            entry.dirty = 0;
            path[2] = path[0];
            path[3] = path[1];
            deltaX = 0;
            deltaZ = 0;
            entry.values[1] = 0;
        }
        Entity nodes = (Entity) entry.refs[5];
        int blocked = 0;
        // check the path against every obstacle node except the first
        for (int index = nodes.values[1] - 1; index > 0; index--) {
            Blitter node = ((Blitter[]) nodes.refs[0])[index];
            if ((node.flags & 0x1f) != 0) {
                int[] segment = ((int[][]) entry.refs[6])[0];
                int nodeX = node.sourceY;
                int nodeZ = node.sourceZ;
                int offsetX = segment[0] - nodeX;
                int offsetZ = segment[1] - nodeZ;
                int spanX = segment[2] - nodeX - offsetX;
                int spanZ = segment[3] - nodeZ - offsetZ;
                int dot = (int) ((long) offsetX * spanX >> 16) + (int) ((long) offsetZ * spanZ >> 16);
                int spanSq = (int) ((long) spanX * spanX >> 16) + (int) ((long) spanZ * spanZ >> 16);
                int discriminant = (int) ((long) dot * dot >> 16) - (int) ((long) ((int) ((long) offsetX * offsetX >> 16)
                        + (int) ((long) offsetZ * offsetZ >> 16) - 330) * spanSq >> 16);
                int missed;
                if (discriminant < 0) {
                    missed = 1;
                } else {
                    missed = 0;
                }
                int intersects;
                if (missed == 0 && dot < 0 && discriminant >= 2) {
                    int negDot = (int) ((long) -offsetX * spanX >> 16) + (int) ((long) -offsetZ * spanZ >> 16);
                    int root = GameScreen.fixedSqrt(16, discriminant);
                    int nearT = (int) (((long) (negDot - root) << 16) / spanSq);
                    int farT = (int) (((long) (negDot + root) << 16) / spanSq);
                    if (nearT <= 65536 && farT >= 0) {
                        segment[2] = offsetX + (int) ((long) spanX * nearT >> 16) + nodeX;
                        segment[3] = offsetZ + (int) ((long) spanZ * nearT >> 16) + nodeZ;
                        intersects = 1;
                    } else {
                        intersects = 0;
                    }
                } else {
                    intersects = 0;
                }
                if (intersects != 0) {
                    int[] first = ((int[][]) entry.refs[6])[0];
                    int[] second = ((int[][]) entry.refs[6])[1];
                    int[] third = ((int[][]) entry.refs[6])[2];
                    int reach = Quaternion.planarLength(first[0] - first[2], first[1] - first[3], entry);
                    if (reach < entry.values[1]) {
                        if (blocked != 0 && entry.values[1] <= reach + 655) {
                            third[0] = second[0];
                            third[1] = second[1];
                            third[2] = 0;
                            third[3] = 0;
                            entry.values[0] = 3;
                        } else {
                            entry.values[0] = 2;
                        }
                        blocked = 1;
                        second[0] = node.sourceY;
                        second[1] = node.sourceZ;
                        second[2] = 0;
                        second[3] = 0;
                        entry.values[1] = reach;
                    }
                }
            }
        }
        GameScreen.setPosition(path[2], 2327, path[3], (Blitter) entry.refs[4]);
        if (blocked != 0) {
            int radius = collisionRadius(entry);
            int bounce = bounceLength(entry);
            ((boolean[]) entry.refs[0])[1] = false;
            int[] second = ((int[][]) entry.refs[6])[1];
            int[] third = ((int[][]) entry.refs[6])[2];
            int awayX = path[2] - second[0];
            int awayZ = path[3] - second[1];
            int awayLength = Quaternion.planarLength(awayX, awayZ, entry);
            int normalX = (int) (((long) awayX << 16) / awayLength);
            int normalZ = (int) (((long) awayZ << 16) / awayLength);
            int backX = path[0] - path[2];
            int backZ = path[1] - path[3];
            int backLength = Quaternion.planarLength(backX, backZ, entry);
            Quaternion.rotateVector(backX, backZ, normalX, normalZ, (Entity) entry.refs[1], (Entity) entry.refs[2], entry);
            int slideX = ((Entity) entry.refs[1]).values[0] + 0;
            int pushX = slideX;
            int slideZ = ((Entity) entry.refs[1]).values[2] + 0;
            int pushZ = slideZ;
            int slideLength = Quaternion.planarLength(slideX, slideZ, entry);
            int pushLength = slideLength;
            int slideDot = (int) ((long) slideX * backX >> 16) + (int) ((long) slideZ * backZ >> 16);
            int zeroSlide;
            if (slideLength == 0) {
                zeroSlide = 1;
            } else {
                zeroSlide = 0;
            }
            int cosine;
            if (zeroSlide == 0 && backLength != 0) {
                cosine = (int) (((long) (int) (((long) slideDot << 16) / slideLength) << 16) / backLength);
            } else {
                cosine = 0;
            }
            if (cosine < 0) {
                cosine = -cosine;
            }
            int shallow;
            if (cosine < 11380) {
                shallow = 1;
            } else {
                shallow = 0;
            }
            // fall back to the plain normal unless the slide direction is usable
            useNormal: {
                if (shallow == 0) {
                    int forward;
                    if (slideDot > 2) {
                        forward = 1;
                    } else {
                        forward = 0;
                    }
                    if (forward != 0) {
                        break useNormal;
                    }
                }
                pushX = normalX;
                pushZ = normalZ;
                pushLength = GameScreen.fixedSqrt(16, (int) ((long) normalX * normalX >> 16) + (int) ((long) normalZ * normalZ >> 16));
            }
            int cornerX = second[0];
            int cornerZ = second[1];
            second[2] = cornerX - (int) (((long) (int) ((long) pushX * radius >> 16) << 16) / pushLength);
            second[3] = cornerZ - (int) (((long) (int) ((long) pushZ * radius >> 16) << 16) / pushLength);
            if (entry.values[0] == 2) {
                ((boolean[]) entry.refs[0])[2] = true;
                int turnX = 0 + ((Entity) entry.refs[2]).values[0];
                int turnZ = 0 + ((Entity) entry.refs[2]).values[2];
                int turnLength = Quaternion.planarLength(turnX, turnZ, entry);
                int turnDot = (int) ((long) turnX * backX >> 16) + (int) ((long) turnZ * backZ >> 16);
                if (turnLength > 0 && turnDot >= 2) {
                    int zeroTurn;
                    if (turnLength == 0) {
                        zeroTurn = 1;
                    } else {
                        zeroTurn = 0;
                    }
                    int turnCosine;
                    if (zeroTurn == 0 && backLength != 0) {
                        int signedCosine = (int) (((long) (int) (((long) turnDot << 16) / turnLength) << 16) / backLength);
                        if (signedCosine < 0) {
                            turnCosine = -signedCosine;
                        } else {
                            turnCosine = signedCosine;
                        }
                    } else {
                        turnCosine = 0;
                    }
                    int clampedCosine = turnCosine;
                    if (turnCosine > 11380) {
                        int tooSteep;
                        if (clampedCosine > 65536) {
                            tooSteep = 1;
                        } else {
                            tooSteep = 0;
                        }
                        if (tooSteep == 0) {
                            int hitX = path[2];
                            int hitZ = path[3];
                            third[0] = hitX;
                            third[1] = hitZ;
                            third[2] = hitX - (int) (((long) (int) ((long) turnX * bounce >> 16) << 16) / turnLength);
                            third[3] = hitZ - (int) (((long) (int) ((long) turnZ * bounce >> 16) << 16) / turnLength);
                            entry.values[0] = 3;
                        }
                    }
                }
            } else {
                int[] last = ((int[][]) entry.refs[6])[2];
                int offX = path[2] - last[0];
                int offZ = path[3] - last[1];
                int offLength = Quaternion.planarLength(offX, offZ, entry);
                int offUnitX = (int) (((long) offX << 16) / offLength);
                int offUnitZ = (int) (((long) offZ << 16) / offLength);
                int unitLength = GameScreen.fixedSqrt(16, (int) ((long) offUnitX * offUnitX >> 16) + (int) ((long) offUnitZ * offUnitZ >> 16));
                int lastZ = last[1];
                last[2] = last[0] - (int) (((long) (int) ((long) collisionRadius(entry) * offUnitX >> 16) << 16) / unitLength);
                last[3] = lastZ - (int) (((long) (int) ((long) collisionRadius(entry) * offUnitZ >> 16) << 16) / unitLength);
            }
        } else {
            int side = wall.plusX;
            Entity grid = (Entity) entry.refs[5];
            int baseX = ((Blitter) entry.refs[4]).group;
            int probeX = baseX;
            int baseZ = ((Blitter) entry.refs[4]).frame;
            int probeZ = baseZ;
            if (side == 0) {
                probeX = baseX - 2327;
            } else if (side == 1) {
                probeX = baseX + 2327;
            } else if (side == 2) {
                probeZ = baseZ - 2327;
            } else if (side == 3) {
                probeZ = baseZ + 2327;
            }
            int cell = Quaternion.findCell(probeX, probeZ, grid);
            int open = 0;
            if (cell != 7) {
                Blitter door = ((Blitter[]) grid.refs[2])[cell];
                int hitX = ((Blitter) entry.refs[4]).sourceY;
                int hitZ = ((Blitter) entry.refs[4]).sourceZ;
                // The wall counts as open only when the hit point is within limit 82 of neither
                // door.top nor door.left.
                if (!thesimspool.isWithinLimit(hitX, hitZ, 82, door.top) && !thesimspool.isWithinLimit(hitX, hitZ, 82, door.left)) {
                    open = 1;
                } else {
                    open = 0;
                }
            }
            if (open == 0) {
                int moveX = deltaX;
                int moveZ = deltaZ;
                int radius = collisionRadius(entry);
                Blitter origin = ((Blitter[]) ((Entity) entry.refs[5]).refs[0])[0];
                entry.values[0] = 2;
                if (entry.values[1] <= 0) {
                    int distance = Quaternion.planarLength(moveX = path[0] - (origin.sourceY + (int) ((long) direction.values[0] * 2327 >> 16)),
                            moveZ = path[1] - (origin.sourceZ + (int) ((long) direction.values[2] * 2327 >> 16)), entry);
                    entry.values[1] = distance;
                }
                Quaternion.rotateVector((int) (((long) moveX << 16) / entry.values[1]), (int) (((long) moveZ << 16) / entry.values[1]),
                        ActorMotion.toFixedPoint(wall), -thesimspool.blitterOffset(wall), (Entity) entry.refs[1], (Entity) entry.refs[2], entry);
                int reflectX = -((Entity) entry.refs[1]).values[0] + ((Entity) entry.refs[2]).values[0] << 3;
                int reflectZ = -((Entity) entry.refs[1]).values[2] + ((Entity) entry.refs[2]).values[2] << 3;
                int reflectLength = Quaternion.planarLength(reflectX, reflectZ, entry);
                int endZ = path[3];
                int[] next = ((int[][]) entry.refs[6])[entry.values[0] - 1];
                int endX = path[2];
                next[0] = endX;
                next[1] = endZ;
                next[2] = endX - (int) (((long) (int) ((long) reflectX * radius >> 16) << 16) / reflectLength);
                next[3] = endZ - (int) (((long) (int) ((long) reflectZ * radius >> 16) << 16) / reflectLength);
            }
        }
        relaxSegments(entry);
    }

    public static boolean isSpecialKind(Entity entity) {
        int kind = ActorMotion.getLength(entity);
        return kind == 3 || kind == 5 || kind == 6 || kind == 7 || kind == 2;
    }

	/**
	 * Nothing is written unless operation is 3072 or 36928, the context subtype is nonzero, and
	 * values[2] is exactly 65536 or -65536. Within a case, flag, enabled, level, layer and
	 * dirty are tested in that order, and only the first nonzero one picks the branch.
	 */
	public static void blend (int operation, Entity context) {
		int		row;
		int		col;
		int		src;
		int		dst;
		int		result;

		switch (operation) {
			case 3072:
				if (ActorMotion.getIndex(context) == 0xFF) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								// saturating additive blend
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										result = (src & 0xFF0000) + (dst & 0xFF0000);
										if ((result & ~0xFF0000) != 0) result = 0xFF0000;
										int channel = (src & 0xFF00) + (dst & 0xFF00);
										if ((channel & ~0xFF00) != 0) channel = 0xFF00;
										result = result | channel;
										channel = (src & 0xFF) + (dst & 0xFF);
										if ((channel & ~0xFF) != 0) channel = 0xFF;
										result = result | channel;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								// multiply blend; a full source channel keeps the destination channel
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										result = (src & 0xFF0000) >> 16;
										int channel = (dst & 0xFF0000) >> 16;
										if (((result << 16) & 0xFF0000) == 0xFF0000) channel = channel;
										else channel = (result * channel) / 0xFF;
										channel = channel << 16;
										result = (src & 0xFF00) >> 8;
										int other = (dst & 0xFF00) >> 8;
										if (((result << 8) & 0xFF00) == 0xFF00) other = other;
										else other = (result * other) / 0xFF;
										result = channel | (other << 8);
										other = (src & 0xFF) >> 0;
										channel = (dst & 0xFF) >> 0;
										if (((other << 0) & 0xFF) == 0xFF) channel = channel;
										else channel = (other * channel) / 0xFF;
										result = result | (channel << 0);
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										result = thesimspool.packBits (dst, src, 0xFF0000, 0x8, 0x10)
										| thesimspool.packBits (dst, src, 0xFF00, 0x8, 0x8)
										| thesimspool.packBits (dst, src, 0xFF, 0x8, 0x0);
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.dirty != 0) {
								// copy every source pixel that differs from the target's key color
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										if (src != ((Entity)copy.refs [0]).values [0]) ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = src;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				} else if (ActorMotion.getIndex(context) != 0) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								// source scaled by the target's alpha, then added with saturation
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										result = src & 0xFF00FF;
										short alpha = ActorMotion.getIndex ((Entity)copy.refs [0]);
										result = ((src & 0xFF00) * alpha & 0xFE0000 | result * alpha & 0xFE00FE00) >>> 8;
										int channel = (result & 0xFF0000) + (dst & 0xFF0000);
										if ((channel & ~0xFF0000) != 0) channel = 0xFF0000;
										int other = (result & 0xFF00) + (dst & 0xFF00);
										if ((other & ~0xFF00) != 0) other = 0xFF00;
										channel = channel | other;
										other = (result & 0xFF) + (dst & 0xFF);
										if ((other & ~0xFF) != 0) other = 0xFF;
										channel = channel | other;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = channel;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.dirty != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										if (src != ((Entity)copy.refs [0]).values [0]) {
											dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
											short alpha = ActorMotion.getIndex ((Entity)copy.refs [0]);
											result = dst & 0xFF00FF;
											int inverse = 255 - alpha;
											((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((dst & 0xFF00) * inverse
											+ (src & 0xFF00) * alpha & 0xFF0000
											| (src & 0xFF00FF) * alpha + result * inverse & ~0xFF00FF) >>> 8;
										}
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										short alpha = ActorMotion.getIndex ((Entity)copy.refs [0]);
										result = src & 0xFF00FF;
										int inverse = 255 - alpha;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((src & 0xFF00) * alpha
										+ (dst & 0xFF00) * inverse & 0xFF0000
										| (dst & 0xFF00FF) * inverse + result * alpha & ~0xFF00FF) >>> 8;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				}
				break;
			case 36928:
				if (ActorMotion.getIndex(context) == 0xFF) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								// keep the source alpha, take the color from the target
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]] & 0xFF000000
										| ((Entity)copy.refs [0]).values [1] & 0xFFFFFF;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.dirty != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								// alpha blend using the source pixel's own alpha
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										int alpha = src >>> 24;
										if (alpha != 0) {
											int inverse = 255 - alpha;
											result = ((src & 0xFF00FF) * alpha + (dst & 0xFF00FF) * inverse & ~0xFF00FF
											| (src & 0xFF00) * alpha + (dst & 0xFF00) * inverse & 0xFF0000) >>> 8;
										} else result = dst;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				} else if (ActorMotion.getIndex(context) != 0) {
					switch (context.values [2]) {
						case -(1 << 16):
						case 1 << 16:
							if (context.flag != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.enabled != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.level != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.layer != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else if (context.dirty != 0) {
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							} else {
								// alpha blend using the source alpha scaled by the target's alpha
								Entity copy = new Entity (context, 3 << 5);
								short[] colorShorts = thesimspool.getShortArray (context);
								context.values[0] = colorShorts[0] << 16 | colorShorts[1] << 8 | colorShorts[2] << 0;
								for (row = 0; row < ((short[])context.refs [3])[3]; row++) {
									for (col = 0; col < ((short[])context.refs [3])[2]; col++) {
										src = ((int[])((Entity)copy.refs [0]).refs [1])[copy.values [3]];
										dst = ((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]];
										int alpha = ActorMotion.getIndex ((Entity)copy.refs [0]) * (src >>> 24) >>> 8;
										if (alpha != 0) {
											int inverse = 255 - alpha;
											result = ((src & 0xFF00FF) * alpha + (dst & 0xFF00FF) * inverse & ~0xFF00FF
											| (src & 0xFF00) * alpha + (dst & 0xFF00) * inverse & 0xFF0000) >>> 8;
										} else result = dst;
										((int[])((Entity)copy.refs [0]).refs [0])[copy.values [0]] = result;
										ActorMotion.incrementCount (copy);
									}
									ActorMotion.advance (copy);
								}
							}
							break;
					}
				}
				break;
		}
	}

    /**
     * Per-child state for animateChildren. sourceY moves toward plusY at translateX per step, and depth,
     * span and anchor, scaled into entity, form the rotation vector for rotation. Flag 512 marks a child
     * as active and 1024 marks it finished.
     */

    public static void updatePhysics(int scale, Entity entity) {
        int divisor = entity.values[6];

        ((Entity) entity.refs[4]).values[0] =
                (int) (((long) ((Entity) entity.refs[19]).values[0] << 16) / divisor);
        ((Entity) entity.refs[4]).values[1] =
                (int) (((long) ((Entity) entity.refs[19]).values[1] << 16) / divisor);
        ((Entity) entity.refs[4]).values[2] =
                (int) (((long) ((Entity) entity.refs[19]).values[2] << 16) / divisor);

        ((Entity) entity.refs[5]).values[0] +=
                (int) ((long) ((Entity) entity.refs[4]).values[0] * scale >> 16);
        ((Entity) entity.refs[5]).values[1] +=
                (int) ((long) ((Entity) entity.refs[4]).values[1] * scale >> 16);
        ((Entity) entity.refs[5]).values[2] +=
                (int) ((long) ((Entity) entity.refs[4]).values[2] * scale >> 16);

        if ((byte) entity.layer == 1 && (((byte) entity.level & 8) != 0)) {
            boolean isTracking = (((byte) entity.level & 2) != 0);
            if ((isTracking || GameScreen.isVisible(entity)) && Math.abs(ActorMotion.vectorLength(16, (Entity) entity.refs[5])) < 655) {
                Quaternion.clearTransforms(entity);
            }
        }

        // Integrate the angular velocity into the orientation quaternion.
        Entity step = new Entity(GameScreen.scaleCopy(scale, 16, (Entity) entity.refs[5]), 132);
        Quaternion quat = (Quaternion) entity.refs[1];

        int length = thesimspool.computeLength(step);
        // The defaults form the identity quaternion, with w = 1 << 28 (1.0 in 4.28). A rotation
        // vector shorter than 10 (about 0.00015 in 16.16) leaves the step at identity. This also
        // keeps the per-axis division by length away from zero.
        int stepW = 268435456, stepX = 0, stepY = 0, stepZ = 0;
        if (length >= 10) {
            int halfAngle = length >> 1;
            int sinHalf = GameScreen.fixedSin(16, halfAngle);
            stepW = GameScreen.fixedCos(16, halfAngle) << 12;
            int rotX = step.values[0];
            int rotY = step.values[1];
            stepX = (int) ((((long) ((int) (((long) rotX << 16) / length)) * sinHalf) >> 16) << 12);
            stepY = (int) ((((long) ((int) (((long) rotY << 16) / length)) * sinHalf) >> 16) << 12);
            stepZ = (int) ((((long) ((int) (((long) step.values[2] << 16) / length)) * sinHalf) >> 16) << 12);
        }

        int newW = (int) (((long) quat.w * stepW) >> 28) - (((int) (((long) quat.x * stepX) >> 28)) + ((int) (((long) quat.y * stepY) >> 28)) + ((int) (((long) quat.z * stepZ) >> 28)));
        int newX = ((((int) (((long) quat.x * stepW) >> 28)) + ((int) (((long) quat.w * stepX) >> 28))) + ((int) (((long) quat.z * stepY) >> 28))) - ((int) (((long) quat.y * stepZ) >> 28));
        int newY = ((((int) (((long) quat.y * stepW) >> 28)) + ((int) (((long) quat.w * stepY) >> 28))) - ((int) (((long) quat.z * stepX) >> 28))) + ((int) (((long) quat.x * stepZ) >> 28));
        int newZ = ((((int) (((long) quat.z * stepW) >> 28)) + ((int) (((long) quat.w * stepZ) >> 28))) + ((int) (((long) quat.y * stepX) >> 28))) - ((int) (((long) quat.x * stepY) >> 28));

        quat.w = newW;
        quat.x = newX;
        quat.y = newY;
        quat.z = newZ;
        // Renormalize the quaternion (4.28 fixed point).
        int norm = (int) (4611686018427387904L / GameScreen.fixedSqrt(28, ((((int) (((long) newX * newX) >> 28)) + ((int) (((long) newY * newY) >> 28))) + ((int) (((long) newZ * newZ) >> 28))) + ((int) (((long) newW * newW) >> 28))) >> 6);
        quat.w = (int) (((long) quat.w * norm) >> 28);
        quat.x = (int) (((long) quat.x * norm) >> 28);
        quat.y = (int) (((long) quat.y * norm) >> 28);
        quat.z = (int) (((long) quat.z * norm) >> 28);

        if (GameScreen.isVisible(entity)) {
            Entity pivot = Blitter.getOwner((Entity) entity.refs[0]);
            Entity offset = new Entity(GameScreen.subtract((Entity) entity.refs[12], pivot), 132);
            Entity direction = new Entity(132);
            Quaternion orientation = (Quaternion) entity.refs[1];
            GameScreen.rotateVector(-orientation.z, orientation.y, -orientation.x, orientation.w, direction, 16, orientation);
            Entity position = (Entity) entity.refs[12];
            Entity center = Blitter.getOwner((Entity) entity.refs[0]);
            Quaternion.copyState(thesimspool.addNodes(GameScreen.scaleCopy(ActorMotion.vectorLength(16, offset), 16, direction), center), position);
            return;
        }

        int mass = entity.values[5];
        if ((entity.values[9] & 1) != 0) {
            ((Entity) entity.refs[3]).values[0] =
                    (int) (((long) ((Entity) entity.refs[8]).values[0] << 16) / mass);
        }
        if ((entity.values[9] & 2) != 0) {
            ((Entity) entity.refs[3]).values[1] =
                    (int) (((long) ((Entity) entity.refs[8]).values[1] << 16) / mass);
        }
        if ((entity.values[9] & 4) != 0) {
            ((Entity) entity.refs[3]).values[2] =
                    (int) (((long) ((Entity) entity.refs[8]).values[2] << 16) / mass);
        }

        if ((entity.values[9] & 1) != 0) {
            ((Entity) entity.refs[20]).values[0] +=
                    (int) ((long) ((Entity) entity.refs[3]).values[0] * scale >> 16);
        }
        if ((entity.values[9] & 2) != 0) {
            ((Entity) entity.refs[20]).values[1] +=
                    (int) ((long) ((Entity) entity.refs[3]).values[1] * scale >> 16);
        }
        if ((entity.values[9] & 4) != 0) {
            ((Entity) entity.refs[20]).values[2] +=
                    (int) ((long) ((Entity) entity.refs[3]).values[2] * scale >> 16);
        }

        if ((byte) entity.layer == 1 && (((byte) entity.level & 8) != 0)) {
            if (ActorMotion.isOdd(entity)
                    && Math.abs(ActorMotion.vectorLength(16, (Entity) entity.refs[20])) < 655) {
                Quaternion.clearTransforms(entity);
            }
        }

        if ((entity.values[9] & 1) != 0) {
            ((Entity) entity.refs[12]).values[0] +=
                    (int) ((long) ((Entity) entity.refs[20]).values[0] * scale >> 16);
        }
        if ((entity.values[9] & 2) != 0) {
            ((Entity) entity.refs[12]).values[1] +=
                    (int) ((long) ((Entity) entity.refs[20]).values[1] * scale >> 16);
        }
        if ((entity.values[9] & 4) != 0) {
            ((Entity) entity.refs[12]).values[2] +=
                    (int) ((long) ((Entity) entity.refs[20]).values[2] * scale >> 16);
        }
    }

    public static Entity createTransformed(int x, int y, int z, int w, Quaternion quat) {
        Entity entity = obtainPooled();
        Quaternion.rotateVector(entity, x, y, z, w, quat);
        return entity;
    }

    public static boolean clipToRect(short left, short top, short width, short height,
            short clipLeft, short clipTop, Entity entity) {
        // Only recompute when the cached source rectangle has changed.
        if (entity.weights[3] == 0
                || entity.weights[5] != left || entity.weights[6] != top
                || entity.weights[7] != width || entity.weights[4] != height) {
            short enabled = entity.enabled;
            short flag = entity.flag;
            short clippedLeft = clipLeft;
            short clippedTop = clipTop;
            int visRight = left + width;
            int clippedRight = clipLeft + enabled;
            int visBottom = top + height;
            int clippedBottom = clipTop + flag;
            if (left > clipLeft) {
                clippedLeft = left;
            }
            if (top > clipTop) {
                clippedTop = top;
            }
            if (visRight < clippedRight) {
                clippedRight = visRight;
            }
            if (visBottom < clippedBottom) {
                clippedBottom = visBottom;
            }
            if ((short) (clippedRight - clippedLeft) <= 0 || (short) (clippedBottom - clippedTop) <= 0) {
                return false;
            }

            Entity mapping = (Entity) entity.refs[10];
            Quaternion.applyRect(newQuad(clipLeft, clipTop, enabled, flag), mapping);
            ActorMotion.setRootIndex(-entity.values[0], (Entity) entity.refs[10]);
            GameScreen.setState(-entity.values[1], (Entity) entity.refs[10]);

            if (!(entity.values[2] == 0)) {
                int centerX = ((Entity) entity.refs[4]).values[0];
                int aspect = (int) (((long) (enabled << 16) << 16) / (flag << 16));
                int maxY = ((Entity) entity.refs[4]).values[1] + entity.values[2];
                int maxX = (((int) ((((long) aspect) * entity.values[2]) >> 16))) + ((Entity) entity.refs[4]).values[0];
                int minX = centerX - (((int) ((((long) aspect) * entity.values[2]) >> 16)));

                Entity minCorner = new Entity(minX, ((Entity) entity.refs[4]).values[1] - entity.values[2], 55);
                Entity maxCorner = new Entity(maxX, maxY, 55);
                Quaternion.propagateToNext(new Entity(minCorner, maxCorner, 210), (Entity) entity.refs[10]);
            } else {
                int centerY = ((Entity) entity.refs[4]).values[1];
                int inverseAspect = (int) (((long) (flag << 16) << 16) / (enabled << 16));
                int maxX = ((Entity) entity.refs[4]).values[0] + entity.values[3];
                int maxY = (((int) ((((long) inverseAspect) * entity.values[3]) >> 16))) + ((Entity) entity.refs[4]).values[1];
                int minY = centerY - (((int) ((((long) inverseAspect) * entity.values[3]) >> 16)));

                Entity minCorner = new Entity(((Entity) entity.refs[4]).values[0] - entity.values[3], minY, 55);
                Entity maxCorner = new Entity(maxX, maxY, 55);
                Quaternion.propagateToNext(new Entity(minCorner, maxCorner, 210), (Entity) entity.refs[10]);
            }

            Entity region = (Entity) ((Entity) entity.refs[10]).refs[3];
            short[] source = newQuad(left, top, width, height);
            short[] clip = thesimspool.getClipRect(thesimspool.activeEntity);
            short innerLeft = clip[0];
            short innerTop = clip[1];
            int clipRight = clip[0] + clip[2];
            int clipBottom = clip[1] + clip[3];
            short visLeft = source[0];
            short visTop = source[1];
            int innerRight = source[0] + source[2];
            int innerBottom = source[1] + source[3];
            if (visLeft > clip[0]) {
                innerLeft = visLeft;
            }
            if (visTop > clip[1]) {
                innerTop = visTop;
            }
            if (clipRight < innerRight) {
                innerRight = clipRight;
            }
            if (clipBottom < innerBottom) {
                innerBottom = clipBottom;
            }
            Entity clipMin = new Entity((int) innerLeft << 16, (int) innerTop << 16, 55);
            Entity clipMax = new Entity((int) innerLeft + (short) (innerRight - innerLeft) << 16,
                    (int) innerTop + (short) (innerBottom - innerTop) << 16, 55);

            Entity clipRect = new Entity(clipMin, clipMax, 210);
            Entity clamped = new Entity((Entity) region.refs[1], 210);
            // A copy of the rectangle in region is clamped to clipRect, raising refs[1] and
            // lowering refs[0] per axis.
            if (((Entity) clamped.refs[1]).values[0] < ((Entity) clipRect.refs[1]).values[0]) {
                ((Entity) clamped.refs[1]).values[0] = ((Entity) clipRect.refs[1]).values[0];
            }
            if (((Entity) clamped.refs[1]).values[1] < ((Entity) clipRect.refs[1]).values[1]) {
                ((Entity) clamped.refs[1]).values[1] = ((Entity) clipRect.refs[1]).values[1];
            }
            if (((Entity) clamped.refs[0]).values[0] > ((Entity) clipRect.refs[0]).values[0]) {
                ((Entity) clamped.refs[0]).values[0] = ((Entity) clipRect.refs[0]).values[0];
            }
            if (((Entity) clamped.refs[0]).values[1] > ((Entity) clipRect.refs[0]).values[1]) {
                ((Entity) clamped.refs[0]).values[1] = ((Entity) clipRect.refs[0]).values[1];
            }

            // Shrink the mapped rectangle proportionally to the clipped bounds.
            if (!sameValue((Entity) region.refs[1], clamped)) {
                // This runs only when the clamp changed the rectangle. ratioY and ratioX are the y and x
                // ratios of the refs[2] extent to the refs[1] extent, in 16.16. Each refs[2]
                // corner moves by the clamped distance times that ratio, so both rectangles shrink
                // by the same fraction. For example, a refs[1] width of 100 and a refs[2] width of
                // 50 give a ratio of 32768, so clamping 20 off one side moves the matching corner
                // by 10. A refs[1] with zero extent throws ArithmeticException.
                int ratioY = (int) (((long) (((Entity) ((Entity) region.refs[2]).refs[0]).values[1] - ((Entity) ((Entity) region.refs[2]).refs[1]).values[1]) << 16)
                        / (((Entity) ((Entity) region.refs[1]).refs[0]).values[1] - ((Entity) ((Entity) region.refs[1]).refs[1]).values[1]));
                int ratioX = (int) (((long) (((Entity) ((Entity) region.refs[2]).refs[0]).values[0] - ((Entity) ((Entity) region.refs[2]).refs[1]).values[0]) << 16)
                        / (((Entity) ((Entity) region.refs[1]).refs[0]).values[0] - ((Entity) ((Entity) region.refs[1]).refs[1]).values[0]));
                int mappedX = (int) ((long) ratioX * (((Entity) clamped.refs[1]).values[0] - ((Entity) ((Entity) region.refs[1]).refs[1]).values[0]) >> 16)
                        + ((Entity) ((Entity) region.refs[2]).refs[1]).values[0];
                ((Entity) ((Entity) region.refs[2]).refs[1]).values[0] = mappedX;
                int cutX = (int) ((long) ratioX * (((Entity) ((Entity) region.refs[1]).refs[0]).values[0] - ((Entity) clamped.refs[0]).values[0]) >> 16);
                ((Entity) ((Entity) region.refs[2]).refs[0]).values[0] = ((Entity) ((Entity) region.refs[2]).refs[0]).values[0] - cutX;
                int cutY = (int) ((long) ratioY * (((Entity) clamped.refs[1]).values[1] - ((Entity) ((Entity) region.refs[1]).refs[1]).values[1]) >> 16);
                ((Entity) ((Entity) region.refs[2]).refs[0]).values[1] = ((Entity) ((Entity) region.refs[2]).refs[0]).values[1] - cutY;
                int mappedY = (int) ((long) ratioY * (((Entity) ((Entity) region.refs[1]).refs[0]).values[1] - ((Entity) clamped.refs[0]).values[1]) >> 16)
                        + ((Entity) ((Entity) region.refs[2]).refs[1]).values[1];
                ((Entity) ((Entity) region.refs[2]).refs[1]).values[1] = mappedY;
                Quaternion.copyState(clamped, (Entity) region.refs[1]);
            }

            entity.weights[5] = left;
            entity.weights[6] = top;
            entity.weights[7] = width;
            entity.weights[4] = height;
            Entity view = (Entity) ((Entity) entity.refs[10]).refs[3];
            if (view.mode != 22) {
                thesimspool.updateBoneTransforms(view);
            } else {
                view.level = 0;
                view.flag = 0;
                thesimspool.updateBoneTransforms(view);
                if (view.mode == 22) {
                    ActorMotion.updateCamera(view);
                }
            }
            entity.weights[3] = 1;
        }
        return true;
    }

    public static int addToField(int value, int delta, int mask, int shift) {
        return GameScreen.setBits(value,
                maskShift(value, mask, shift) + delta,
                mask, shift);
    }

    public static boolean animateChildren(int deltaTime, Entity entity) {
        boolean hasActiveChild = false;
        Entity children = (Entity) ((Entity) entity.refs[10]).refs[5];
        for (int i = children.values[1] - 1; i > 0; i--) {
            Blitter blitter = ((Blitter[]) children.refs[0])[i];

            if ((blitter.flags & 512) != 0) {

                int dt = deltaTime * 1000;

                // A zero step snaps sourceY to its target, which finishes the child.
                if (dt == 0) {
                    blitter.sourceY = blitter.plusY;
                }

                if (blitter.sourceY == blitter.plusY) {
                    blitter.flags = 1024;
                } else {
                    blitter.sourceY += (int) ((long) blitter.translateX * dt >> 16);
                    // Only an overshoot above plusY is clamped.
                    if (blitter.sourceY > blitter.plusY) {
                        blitter.sourceY = blitter.plusY;
                    }
                    // These three form the x, y and z rotation vector that is integrated into
                    // rotation with the same steps as updatePhysics.
                    blitter.entity.values[0] = (int) ((long) blitter.depth * dt >> 16);
                    blitter.entity.values[1] = (int) ((long) blitter.span * dt >> 16);
                    blitter.entity.values[2] = (int) ((long) blitter.anchor * dt >> 16);
                    Quaternion quat = blitter.rotation;
                    Entity step = blitter.entity;

                    int length = thesimspool.computeLength(step);
                    int stepW = 268435456, stepX = 0, stepY = 0, stepZ = 0;
                    if (length >= 10) {
                        int halfAngle = length >> 1;
                        int sinHalf = GameScreen.fixedSin(16, halfAngle);
                        stepW = GameScreen.fixedCos(16, halfAngle) << 12;
                        int rotX = step.values[0];
                        int rotY = step.values[1];
                        stepX = (int) ((((long) ((int) (((long) rotX << 16) / length)) * sinHalf) >> 16) << 12);
                        stepY = (int) ((((long) ((int) (((long) rotY << 16) / length)) * sinHalf) >> 16) << 12);
                        stepZ = (int) ((((long) ((int) (((long) step.values[2] << 16) / length)) * sinHalf) >> 16) << 12);
                    }

                    int newW = (int) (((long) quat.w * stepW) >> 28) - (((int) (((long) quat.x * stepX) >> 28)) + ((int) (((long) quat.y * stepY) >> 28)) + ((int) (((long) quat.z * stepZ) >> 28)));
                    int newX = ((((int) (((long) quat.x * stepW) >> 28)) + ((int) (((long) quat.w * stepX) >> 28))) + ((int) (((long) quat.z * stepY) >> 28))) - ((int) (((long) quat.y * stepZ) >> 28));
                    int newY = ((((int) (((long) quat.y * stepW) >> 28)) + ((int) (((long) quat.w * stepY) >> 28))) - ((int) (((long) quat.z * stepX) >> 28))) + ((int) (((long) quat.x * stepZ) >> 28));
                    int newZ = ((((int) (((long) quat.z * stepW) >> 28)) + ((int) (((long) quat.w * stepZ) >> 28))) + ((int) (((long) quat.y * stepX) >> 28))) - ((int) (((long) quat.x * stepY) >> 28));

                    quat.w = newW;
                    quat.x = newX;
                    quat.y = newY;
                    quat.z = newZ;
                    int norm = (int) (4611686018427387904L / GameScreen.fixedSqrt(28, ((((int) (((long) newX * newX) >> 28)) + ((int) (((long) newY * newY) >> 28))) + ((int) (((long) newZ * newZ) >> 28))) + ((int) (((long) newW * newW) >> 28))) >> 6);
                    quat.w = (int) (((long) quat.w * norm) >> 28);
                    quat.x = (int) (((long) quat.x * norm) >> 28);
                    quat.y = (int) (((long) quat.y * norm) >> 28);
                    quat.z = (int) (((long) quat.z * norm) >> 28);
                }

                // A child clamped onto plusY in this call is marked done only on the next call, so
                // it still counts as active now.
                boolean isDone = (blitter.flags == 1024);
                if (!isDone) {
                    hasActiveChild = true;
                }

                ActorMotion.setEnabled(true, (Entity) entity.refs[10]);
            }
        }
        return hasActiveChild;
    }

    public static void rotateTransform(int angle, Entity entity) {
        Entity step = new Entity(132);
        step.values[0] = 0;
        step.values[1] = angle;
        step.values[2] = 0;

        Quaternion quat = (Quaternion) entity.refs[2];

        int length = thesimspool.computeLength(step);
        int stepW = 268435456, stepX = 0, stepY = 0, stepZ = 0;
        if (length >= 10) {
            int halfAngle = length >> 1;
            int sinHalf = GameScreen.fixedSin(16, halfAngle);
            stepW = GameScreen.fixedCos(16, halfAngle) << 12;
            int rotX = step.values[0];
            int rotY = step.values[1];
            stepX = (int) ((((long) ((int) (((long) rotX << 16) / length)) * sinHalf) >> 16) << 12);
            stepY = (int) ((((long) ((int) (((long) rotY << 16) / length)) * sinHalf) >> 16) << 12);
            stepZ = (int) ((((long) ((int) (((long) step.values[2] << 16) / length)) * sinHalf) >> 16) << 12);
        }

        int newW = (int) (((long) quat.w * stepW) >> 28) - (((int) (((long) quat.x * stepX) >> 28)) + ((int) (((long) quat.y * stepY) >> 28)) + ((int) (((long) quat.z * stepZ) >> 28)));
        int newX = ((((int) (((long) quat.x * stepW) >> 28)) + ((int) (((long) quat.w * stepX) >> 28))) + ((int) (((long) quat.z * stepY) >> 28))) - ((int) (((long) quat.y * stepZ) >> 28));
        int newY = ((((int) (((long) quat.y * stepW) >> 28)) + ((int) (((long) quat.w * stepY) >> 28))) - ((int) (((long) quat.z * stepX) >> 28))) + ((int) (((long) quat.x * stepZ) >> 28));
        int newZ = ((((int) (((long) quat.z * stepW) >> 28)) + ((int) (((long) quat.w * stepZ) >> 28))) + ((int) (((long) quat.y * stepX) >> 28))) - ((int) (((long) quat.x * stepY) >> 28));

        quat.w = newW;
        quat.x = newX;
        quat.y = newY;
        quat.z = newZ;
        int norm = (int) (4611686018427387904L / GameScreen.fixedSqrt(28, ((((int) (((long) newX * newX) >> 28)) + ((int) (((long) newY * newY) >> 28))) + ((int) (((long) newZ * newZ) >> 28))) + ((int) (((long) newW * newW) >> 28))) >> 6);
        quat.w = (int) (((long) quat.w * norm) >> 28);
        quat.x = (int) (((long) quat.x * norm) >> 28);
        quat.y = (int) (((long) quat.y * norm) >> 28);
        quat.z = (int) (((long) quat.z * norm) >> 28);

        entity.dirty = 1;
    }

    /**
     * Follows getTargetChild from start, comparing by identity, and returns false for a null
     * start. The loop ends only at null or at a match.
     */
    public static boolean isInChain(Entity start, Entity target) {
        for (Entity node = start; node != null;
                node = Quaternion.getTargetChild(node)) {
            if (node == target) {
                return true;
            }
        }
        return false;
    }

    public static void steerNode(Blitter blitter, Entity context) {
        Blitter parentNode = blitter.parent;
        int limit = context.values[2] + context.values[1];
        int near = ((blitter.flags & 64) != 0) ? 1 : 0;
        if (near == 0 &&
                thesimspool.isWithinLimit(parentNode.plusY, parentNode.detailLevel, 676, blitter)) {
            if (thesimspool.isWithinLimit(parentNode.plusY, parentNode.detailLevel, 286, blitter)) {
                blitter.flags = 64;
            } else if ((blitter.flags & 31) != 0) {
                // 16.16 fixed point: unit vector towards the parent node, scaled by 4500
                int dx = parentNode.sourceY - blitter.sourceY, dy = parentNode.sourceZ - blitter.sourceZ;
                int len = GameScreen.fixedSqrt(16, (((int) ((long) dx * dx >> 16)) + ((int) ((long) dy * dy >> 16))));
                int inv = (int) ((0x4000000000000000L / len) >> 30);
                int dirX = (int) ((long) (int) ((long) inv * dx >> 16) * 4500 >> 16);
                int dirZ = (int) ((long) (int) ((long) inv * dy >> 16) * 4500 >> 16);
                translateBy(dirX, 0, dirZ, blitter);
            }
        }
        Blitter child = parentNode.middle;
        if (GameScreen.isBelowLimit(blitter.sourceX, child.sourceX, limit, context)) {
            ActorMotion.scheduleWallContact(child, blitter, context);
        }
        // The subtraction compares offset with 2327. Only at or beyond that distance is the
        // node tested against the segment box, and it can then be detached.
        if (blitter.offset - 2327 < 0) {
            child = parentNode.right;
            if (GameScreen.isBelowLimit(blitter.sourceX, child.sourceX, limit, context)) {
                ActorMotion.scheduleWallContact(child, blitter, context);
            }
        } else {
            Blitter bottom = parentNode.bottom;
            Entity segment = (Entity) ((Entity) context.refs[10]).refs[5];
            boolean outside = (ActorMotion.computeDepth(blitter.group, blitter.frame, false, bottom) < 0);
            if (!outside && blitter.group > segment.values[5] && blitter.group < segment.values[3] &&
                    blitter.frame > segment.values[6] && blitter.frame < segment.values[4]) {
                int px = blitter.translateX, py = blitter.translateZ;
                // This is the sign of the dot product of (translateX, translateZ) with the 16.16 pair
                // taken from bottom. If it is negative, the node drops its parent and returns
                // early, so top and left are not attached on this call.
                if ((((int) ((long) px * ActorMotion.toFixedPoint(bottom) >> 16)) +
                        ((int) ((long) py * thesimspool.blitterOffset(bottom) >> 16))) < 0) {
                    blitter.parent = null;
                    return;
                }
            }
        }
        child = parentNode.top;
        if (GameScreen.isBelowLimit(blitter.sourceX, child.sourceX, limit, context)) {
            ActorMotion.scheduleWallContact(child, blitter, context);
        }
        child = parentNode.left;
        if (GameScreen.isBelowLimit(blitter.sourceX, child.sourceX, limit, context)) {
            ActorMotion.scheduleWallContact(child, blitter, context);
        }
    }

    // Moves each segment towards its neighbour by a fixed step of 2327 and keeps the tail inside the bounds
    private static void relaxSegments(Entity entry) {
        for (int i = entry.values[0] - 1; i >= 0; i--) {
            int[] segment = ((int[][]) entry.refs[6])[i];
            int dx = segment[0] - segment[2], dy = segment[1] - segment[3];
            int len = Quaternion.planarLength(dx, dy, entry);
            if (i == 0 && len <= 2327) {
                ((boolean[]) entry.refs[0])[0] = false;

            } else {
                int stepX = 2327, stepY = 2327;
                if (len != 0) {
                    stepX = (int) (((long) (int) ((long) 2327 * dx >> 16) << 16) / len);
                    stepY = (int) (((long) (int) ((long) 2327 * dy >> 16) << 16) / len);
                }
                boolean isValid = true;
                if (i != 0) {
                    switch (i + 1) {
                        case 2:
                            isValid = ((boolean[]) entry.refs[0])[1];
                            break;
                        case 3:
                            isValid = ((boolean[]) entry.refs[0])[2];
                            break;
                    }
                }
                if (i == 0 || !isValid || entry.dirty != 0) {
                    segment[0] -= stepX;
                    segment[1] -= stepY;
                } else {
                    stepX <<= 1;
                    stepY <<= 1;
                }
                if (i != 0 || entry.dirty == 0) {
                    if (entry.flag != 0) {
                        int ax = segment[0] - entry.values[2];
                        int ay = segment[1] - entry.values[3];
                        int bx = segment[2] - entry.values[2];
                        int by = segment[3] - entry.values[3];
                        int target = 0;
                        int param = 65536;
                        if (ax != bx) {
                            if (bx > entry.values[4]) {
                                target = -entry.values[4];
                            } else if (bx < -entry.values[4]) {
                                target = entry.values[4];
                            }
                        }
                        if (target != 0) {
                            param = ActorMotion.minimum(param, thesimspool.computeSlope(ax, bx, target));
                            target = 0;
                        }
                        if (ay != by) {
                            if (by > entry.values[5]) {
                                target = -entry.values[5];
                            } else if (by < -entry.values[5]) {
                                target = entry.values[5];
                            }
                        }
                        if (target != 0) {
                            param = ActorMotion.minimum(param, thesimspool.computeSlope(ay, by, target));
                        }
                        segment[2] = entry.values[2] + ax + (int) ((long) (bx - ax) * param >> 16);
                        segment[3] = entry.values[3] + ay + (int) ((long) (by - ay) * param >> 16);
                    }
                } else {
                    // This branch runs only for the head segment while dirty is set. It then
                    // draws its end point back by a step too instead of clamping it.
                    segment[2] += stepX;
                    segment[3] += stepY;
                }
            }
        }
    }

    public static void writeObjectState(Entity out, Entity node) {
        switch (node.mode) {
            case 18: {
                thesimspool.setFlag2((node.dirty != 0), out);
                ActorMotion text = (ActorMotion) node.refs[3];
                int len = ActorMotion.cStringLength(text.buffer), remain = (6 - len);
                ActorMotion padded = new ActorMotion(text);
                // pad the copy with "0" up to six characters
                for (int i = 0; i < remain; i++) appendBytes(Quaternion.fromString("0").buffer, padded);
                thesimspool.writeInt(len, out);
                len = ActorMotion.cStringLength(padded.buffer);
                thesimspool.writeInt(len, out);
                for (int i = 0; i < len; i++) writeShort((short) padded.buffer[i], out);
                writeByte((byte) node.values[0], out);
                writeByte((byte) node.values[2], out);
                writeByte((byte) node.values[7], out);
                writeByte((byte) node.values[1], out);
                writeByte((byte) node.values[5], out);
                thesimspool.writeInt(node.values[3], out);
                thesimspool.writeInt(node.values[6], out);
                writeByte((byte) 1, out);
                for (int i = 0; i < 4; i++) {
                    thesimspool.setFlag2(((boolean[]) node.refs[0])[i], out);
                    thesimspool.writeInt(((int[]) node.refs[4])[i], out);
                }
                writeObjectState(out, (Entity) node.refs[2]);
                ActorMotion.setFlagBits(true, out);
                return;
            }
            case 16: {
                writeObjectState(out, (Entity) node.refs[1]);
                writeObjectState(out, (Entity) node.refs[3]);
                ActorMotion.setFlagBits(true, out);
                return;
            }
            case 212: {
                writeByte((byte) node.values[1], out);
                ActorMotion.writeState(out, (Entity) node.refs[0]);
                ActorMotion.setFlagBits(true, out);
                return;
            }
            case 4: {
                Entity target = (Entity) ((Entity) getCurrent().refs[9]).refs[13];
                short targetFlag = target.flag;
                short subtreeValue = thesimspool.getSubtreeValue((Entity) target.refs[0]), current = thesimspool.getCurrentValue();
                boolean pending = hasPending(thesimspool.getCachedNode());
                thesimspool.setFlag2(targetFlag != 0, out);
                writeShort(subtreeValue, out);
                writeByte((byte) 0, out);
                thesimspool.setFlag2(false, out);
                writeShort((short) 0, out);
                writeShort((short) 0, out);
                thesimspool.setFlag2(pending, out);
                thesimspool.writeInt((int) current, out);
                thesimspool.setFlag2((node.layer != 0), out);
                thesimspool.setFlag2((node.enabled != 0), out);
                thesimspool.setFlag2((node.dirty != 0), out);
                thesimspool.setFlag2((node.flag != 0), out);
                thesimspool.setFlag2((node.level != 0), out);
                writeShort((short) node.values[0], out);
                ActorMotion.setFlagBits(true, out);
                return;
            }
            case 204: {
                Quaternion.setFogMode(0x2000000, node);
                thesimspool.writeInt(((node.values[1] & 0x8000000) != 0) ? 1 : 0, out);
                ActorMotion.writeBytes((byte[]) node.refs[0], ActorMotion.getArrayLength(node), out);
                node.values[1] = GameScreen.applyMask(node.values[1], false, 0x4000000);
                return;
            }
            case 198: {
                for (int i = 0; i < 3; i++) {
                    thesimspool.writeInt(((int[]) node.refs[3])[i], out);
                    thesimspool.writeInt(((int[]) node.refs[2])[i], out);
                    thesimspool.writeInt(((int[]) node.refs[4])[i], out);
                    thesimspool.writeInt(((int[]) node.refs[6])[i], out);
                    thesimspool.writeInt(((int[]) node.refs[7])[i], out);
                    thesimspool.writeInt(((int[]) node.refs[5])[i], out);
                }
                thesimspool.writeInt(node.values[3], out);
                for (int i = 0; i < 11; i++) thesimspool.writeInt(((int[]) node.refs[0])[i], out);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) thesimspool.writeInt(((int[][]) node.refs[9])[i][j], out);
                    thesimspool.writeInt(((int[]) node.refs[8])[i], out);
                }
                for (int i = 0; i < 12; i++) thesimspool.writeInt(((int[]) node.refs[1])[i], out);
                thesimspool.writeInt(node.values[2], out);
                thesimspool.setFlag2((node.dirty != 0), out);
                thesimspool.setFlag2((node.enabled != 0), out);
                thesimspool.writeInt(node.values[0], out);
                thesimspool.writeInt(node.values[1], out);
                thesimspool.setFlag2((node.flag != 0), out);
                thesimspool.setFlag2((node.level != 0), out);
                thesimspool.setFlag2((node.layer != 0), out);
                ActorMotion.setFlagBits(true, out);
                return;
            }
            default: {
                for (int i = 0; i < 3; i++) writeByte((byte) ((int[]) node.refs[0])[i], out);
                return;
            }
        }
    }

    public static boolean processCommand(int cmd, Entity node) {
        switch (node.mode) {
            case 10: {
                int index = ((Entity) node.refs[18]).values[2];
                dispatchEvent(122 + index, node);
                Entity parent = (Entity) Quaternion.getActiveRoot().refs[2];
                boolean inRange = GameScreen.isInRange(index, 3, 12, thesimspool.baseCount, parent);
                if (6 <= cmd && cmd <= 17) {
                    if (inRange) {
                        return GameScreen.hasSlot(cmd);
                    } else {
                        return false;
                    }
                } else {
                    ActorMotion.setWidgetEnabled(inRange, (Entity) node.refs[4]);
                    return GameScreen.hasSlot(cmd);
                }
            }
            case 154: {
                boolean invoked = GameScreen.hasSlot(cmd);
                if (!invoked && cmd <= -114 && cmd >= -128) {
                    Entity shared = (Entity) ((Entity) getCurrent().refs[9]).refs[19];
                    node.flag = GameScreen.codeToLevel(cmd);
                    shared.dirty = 1;
                    invoked = GameScreen.hasSlot(-106);
                }
                return invoked;
            }
            case 183: {
                boolean invoked = GameScreen.hasSlot(cmd);
                if (cmd == -83 || cmd == -84) {
                    invoked = GameScreen.hasSlot(-106);
                }
                return invoked;
            }
            case 64: {
                if (cmd == 0) {
                    thesimspool.clearState(node);
                }
                return GameScreen.hasSlot(cmd);
            }
            case 71: {
                switch (cmd) {
                    case -31:
                        Entity item = (Entity) node.refs[18];
                        item = GameScreen.getChildAt(0, item);
                        item = Quaternion.getNodeAt(1, item);
                        Quaternion.updateSlot((short) item.values[2], node);
                        break;
                    default:
                        return GameScreen.hasSlot(cmd);
                }
                return true;
            }
            case 112: {
                Entity parent = (Entity) Quaternion.getActiveRoot().refs[2];
                Entity item = (Entity) node.refs[18];
                item = GameScreen.getChildAt(0, item);
                item = Quaternion.getNodeAt(1, item);
                item = Quaternion.getNodeAt(3, item);
                if (node.level != 0) {
                    if (((Entity) node.refs[18]).values[2] == 0) {
                        new ActorMotion((ActorMotion) ((Entity) item.refs[7]).refs[3]);
                        new ActorMotion(Quaternion.fromString("..."));
                        dispatchEvent(12, node);
                    } else {
                        dispatchEvent(12, node);
                    }
                }
                switch (cmd) {
                    case -97: {
                        parent = (Entity) Quaternion.getActiveRoot().refs[2];
                        Entity slot = (Entity) parent.refs[2];
                        ((int[]) slot.refs[0])[0] = ((int[]) ((Entity) node.refs[25]).refs[0])[0];
                        ((int[]) slot.refs[0])[1] = ((int[]) ((Entity) node.refs[25]).refs[0])[1];
                        ((int[]) slot.refs[0])[2] = ((int[]) ((Entity) node.refs[25]).refs[0])[2];
                        buildSlot(parent);
                        GameScreen.hasSlot(-97);
                        return true;
                    }
                    case -34: {
                        GameScreen.updateSlotValue(node);
                        buildSlot(parent);
                        return true;
                    }
                    case -33: {
                        ActorMotion.updateSharedValue(node);
                        buildSlot(parent);
                        return true;
                    }
                    case -32: {
                        ActorMotion.updateLowValue(node);
                        buildSlot(parent);
                        return true;
                    }
                    case -31: {
                        item = GameScreen.getChildAt(1, (Entity) node.refs[18]);
                        item = Quaternion.getNodeAt(1, item);
                        Quaternion.updateSlot(item.values[2], node);
                        GameScreen.updateSegment(node);
                        return true;
                    }
                    case -30: {
                        if (node.level != 0) {
                            Entity holder = (Entity) item.refs[7];
                            ActorMotion text = (ActorMotion) holder.refs[3];
                            // The recursive call runs the level and dispatchEvent steps above again
                            // before its inner switch reaches the default for -67 or -43.
                            if (text.buffer[0] == 0) processCommand(-67, node);
                            else {
                                ActorMotion.copyTo(text, (ActorMotion) parent.refs[3]);
                                parent.dirty = 1;
                                processCommand(-43, node);
                            }
                        } else GameScreen.hasSlot(-97);
                        return true;
                    }
                    default:
                        return GameScreen.hasSlot(cmd);
                }
            }
            case 173: {
                if (-9 == cmd) {
                    if (node.values[5] >= 10 && node.values[5] <= 12) node.values[10] = 13;
                    else if (-1 != node.values[5] &&
                            node.level != 0) routeByKind(((Entity[]) node.refs[10])[node.values[5]]);
                }
                return GameScreen.hasSlot(cmd);
            }
            case 108: {
                boolean result = false;
                Entity items = (Entity) node.refs[2], primary = (Entity) nextOrAt(5, items);
                Entity secondary = (Entity) nextOrAt(6, items);
                if (cmd == 0) return GameScreen.hasSlot(cmd);
                else if (cmd == -79 || cmd == (byte) primary.weights[4] || cmd == (byte) secondary.weights[4]) {
                    Entity panel = (Entity) getCurrent().refs[9];
                    panel = (Entity) panel.refs[15];
                    ActorMotion label = (ActorMotion) panel.refs[1];
                    ActorMotion.copyTo((ActorMotion) ((Entity[]) node.refs[19])[((Entity) node.refs[18]).values[2]].refs[1], label);
                    Entity choices = (Entity) nextOrAt(4, items);
                    // With no children in choices, the command counts as unhandled and nothing is
                    // dispatched.
                    if (choices.values[1] > 0) {
                        cmd = (byte) GameScreen.getChildAt(choices.values[2], choices).weights[4];
                        result = GameScreen.hasSlot(cmd);
                    } else result = false;
                } else return GameScreen.hasSlot(cmd);
                return result;
            }
            case 245: {
                // the remapped command is dispatched; the follow-up actions depend on the original one
                int code = cmd;
                boolean needsRefresh = false, needsNotify = false;
                if (cmd == -82) {
                    code = GameScreen.childKind(4, node);
                    needsRefresh = code == -83 && !thesimspool.isHudVisible();
                }
                if (cmd == -92) {
                    code = GameScreen.childKind(5, node);
                    needsNotify = code == -93 && !ActorMotion.isReady();
                }
                if (cmd == -55) code = GameScreen.childKind(6, node);
                if (cmd == -58) code = GameScreen.childKind(7, node);
                if (cmd == -61) code = GameScreen.childKind(8, node);
                boolean result = GameScreen.hasSlot(code);
                Entity target = (Entity) ((Entity) getCurrent().refs[9]).refs[13];
                if (needsRefresh) thesimspool.refreshLink(3, false, target);
                if (needsNotify) notifyPool(700);
                return result;
            }
            default:
                return GameScreen.hasSlot(cmd);
        }
    }

    public static int cellIndexOf(int value) {
        int index = (((value & 8064) >> 7) - 1);
        return ((index >> 3) + 1);
    }

    /**
     * With apply set, values from track are applied to node. When it is clear, node's
     * current values are copied back into track.
     */
    public static void dispatchByType(int property, boolean apply, Entity track, Entity node) {
        switch (node.mode) {
            case 3:
            case 12:
            case 19:
            case 24:
            case 56:
            case 67:
            case 105:
            case 124:
            case 126:
            case 136:
            case 155:
            case 162:
            case 165:
            case 213:
            case 224:
            case 231:
                if (apply) {
                    switch (property) {
                        case 13: {
                            short[] bounds = Quaternion.buildBounds(track);
                            short left = bounds[0], top = bounds[1];
                            short level = node.level, layer = node.layer;
                            Quaternion.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], node);
                            moveBy((short) (left - level), (short) (top - layer), node);
                            break;
                        }
                        default: {
                            Quaternion.applyAction(property, apply, track, node);
                            break;
                        }
                    }
                } else {
                    switch (property) {
                        case 13:
                            thesimspool.setSize(node.level, node.layer,
                                    node.enabled, node.flag, track);
                            break;
                        default:
                            Quaternion.applyAction(property, apply, track, node);
                            break;
                    }
                }
                break;
            case 45:
                Quaternion.applyValue(property, apply, track, node);
                break;
            case 180:
            case 54:
                Quaternion.applyAction(property, apply, track, node);
                break;
            case 95:
                if (property != 7) Quaternion.applyValue(property, apply, track, node);
                else if (apply) {
                    int[] frame = (int[]) node.refs[4];
                    for (int i = 0; i < 1; i++) {
                        frame[i] = ((int[]) track.refs[1])[i];
                        // When track's low dirty byte is set, the value at offset 4 is added as an
                        // offset to the base value.
                        if ((byte) track.dirty != 0) frame[i] += ((int[]) track.refs[1])[4 + i];
                    }
                    applyFrame(frame[0], node);
                } else {
                    int[] current = new int[1];
                    current[0] = node.values[0];
                    for (int i = 0; i < 1; i++) ((int[]) track.refs[1])[4 + i] = current[i];
                }
                break;
            case 192:
                if (property == 8) {
                    if (apply) {
                        int[] values = (int[]) track.refs[1];
                        short[] channels = new short[3];
                        if ((byte) track.dirty != 0) {
                            channels[0] = (short) ((byte) (values[0] + values[4]) & 0xff);
                            channels[1] = (short) ((byte) (values[1] + values[5]) & 0xff);
                            channels[2] = (short) ((byte) (values[2] + values[6]) & 0xff);
                        } else {
                            channels[0] = (short) ((byte) values[0] & 0xff);
                            channels[1] = (short) ((byte) values[1] & 0xff);
                            channels[2] = (short) ((byte) values[2] & 0xff);
                        }
                        thesimspool.applyColor(channels, node);
                    } else {
                        short[] channels = (short[]) node.refs[2];
                        int[] values = (int[]) track.refs[1];
                        values[4] = channels[0];
                        values[5] = channels[1];
                        values[6] = channels[2];
                    }
                } else Quaternion.applyAction(property, apply, track, node);
                break;
            case 202:
                if (property != 6) Quaternion.applyAction(property, apply, track, node);
                else if (apply) Quaternion.setState((short) thesimspool.getTotalSize(track), node);
                else {
                    short flag = getTop(node);
                    ((int[]) track.refs[1])[4] = flag;
                }
                break;
            case 206:
                if (property == 10) {
                    if (apply) {
                        int[] values = (int[]) track.refs[1];
                        Quaternion rotation = new Quaternion(values[0], new Entity(values[1], values[2], values[3], 132));
                        // When dirty, the base quaternion is combined with the one at offsets 4 to
                        // 7 and the product is copied into rotation before it is applied.
                        if ((byte) track.dirty != 0) {
                            Quaternion offset = new Quaternion(values[4], new Entity(values[5], values[6], values[7], 132));
                            Quaternion product = thesimspool.obtainQuaternion();
                            ActorMotion.multiply(product, rotation, offset);
                            rotation.w = product.w;
                            rotation.x = product.x;
                            rotation.y = product.y;
                            rotation.z = product.z;
                        }
                        syncBounds(rotation, node);
                    } else {
                        Quaternion current = GameScreen.getRotation(node);
                        int[] values = (int[]) track.refs[1];
                        values[4] = current.w;
                        values[5] = current.x;
                        values[6] = current.y;
                        values[7] = current.z;
                    }
                }
                break;
            case 249:
                if (property == 11) {
                    if (apply)
                        ActorMotion.setScale(thesimspool.newBounds(track), node);
                    else copyOrigin((Entity) node.refs[2], track);
                }
                break;
            case 203:
                if (property == 9) {
                    if (apply)
                        thesimspool.updateRefs(thesimspool.newBounds(track), node);
                    else copyOrigin(Blitter.getOwner(node), track);
                }
                break;
        }
    }

    // Decodes a tagged value: 0 = read inline from the stream, 1 = null,
    // anything else is an index into the tables loaded before.
    public static Object readValue(byte type, boolean readType, boolean isList,
                                   Entity loader) {
        short tag = ActorMotion.readShort(loader);
        Object decoded;
        if (tag == 0) {
            // The value type is either passed in or read from the stream.
            if (readType) {
                type = GameScreen.readByte(loader);
            }
            int slot = loader.values[4];
            loader.values[4]++;
            Object[] params = (Object[]) loader.refs[4];
            switch (type) {
                case -4:
                    decoded = new Short(ActorMotion.readShort(loader));
                    break;
                case -3:
                    decoded = new Byte(GameScreen.readByte(loader));
                    break;
                case -2:
                    decoded = new Boolean(Quaternion.readBoolean(loader));
                    break;
                case 1:
                    Entity record95 = new Entity(95);
                    decoded = record95;
                    Quaternion.readRecord(loader, record95);
                    break;
                case 2:
                    Entity record21 = new Entity(21);
                    decoded = record21;
                    Quaternion.readRecord(loader, record21);
                    break;
                case 3:
                    decoded =
                        GameScreen.readShortArray(ActorMotion.readShort(loader) << 3, loader);
                    break;
                case 4:
                    Entity record207 = new Entity(207);
                    decoded = record207;
                    Quaternion.readRecord(loader, record207);
                    break;
                case 5:
                    decoded = GameScreen.readTrack(loader, new Entity(187));
                    break;
                case 6:
                    Entity record19 = new Entity(19);
                    decoded = record19;
                    Quaternion.readRecord(loader,
                        record19);
                    break;
                case 7:
                    Entity record192 = new Entity(192);
                    decoded = record192;
                    Quaternion.readRecord(loader, record192);
                    break;
                case 8:
                    Entity record137 = new Entity(137);
                    decoded = record137;
                    Quaternion.readRecord(loader, record137);
                    break;
                case 9:
                    Entity record156 = new Entity(156);
                    decoded = record156;
                    Quaternion.readRecord(loader, record156);
                    break;
                case 10:
                    decoded = GameScreen.readShortArray(ActorMotion.readShort(loader), loader);
                    break;
                case 11:
                    // Byte buffer holder: short length followed by that many bytes.
                    Object buffer = new ActorMotion();
                    ActorMotion holder = (ActorMotion) buffer;
                    int bufLen = ActorMotion.readShort(loader);
                    holder.buffer = null;
                    holder.buffer = readBytes(bufLen, loader);
                    decoded = buffer;
                    break;
                case 12:
                    Entity record202 = new Entity(202);
                    decoded = record202;
                    Quaternion.readRecord(loader, record202);
                    break;
                case 13:
                    Entity record60 = new Entity(60);
                    decoded = record60;
                    Quaternion.readRecord(loader, record60);
                    break;
                case 14:
                    Entity record169 = new Entity(169);
                    decoded = record169;
                    Quaternion.readRecord(loader, record169);
                    break;
                case 15:
                    decoded = GameScreen.readTrack(loader, new Entity(69));
                    break;
                case 16:
                    Entity record117 = new Entity(117);
                    decoded = record117;
                    Quaternion.readRecord(loader, record117);
                    break;
                case 17:
                    decoded = new Integer(GameScreen.readInt(loader));
                    break;
                case 18:
                    Entity record36 = new Entity(36);
                    decoded = record36;
                    Quaternion.readRecord(loader, record36);
                    break;
                case 19:
                    Entity record48 = new Entity(48);
                    decoded = record48;
                    Quaternion.readRecord(loader, record48);
                    break;
                case 20:
                    Entity record201 = new Entity(201);
                    decoded = record201;
                    Quaternion.readRecord(loader, record201);
                    break;
                case 21:
                    Entity record45 = new Entity(45);
                    decoded = record45;
                    Quaternion.readRecord(loader, record45);
                    break;
                case 22:
                    Entity record65 = new Entity(65);
                    decoded = record65;
                    Quaternion.readRecord(loader, record65);
                    break;
                case 23:
                    Entity record200 = new Entity(200);
                    decoded = record200;
                    Quaternion.readRecord(loader, record200);
                    break;
                case 24:
                    Entity record140 = new Entity(140);
                    decoded = record140;
                    Quaternion.readRecord(loader, record140);
                    break;
                case 25:
                    Entity record203 = new Entity(203);
                    decoded = record203;
                    Quaternion.readRecord(loader, record203);
                    break;
                case 26:
                    Entity record206 = new Entity(206);
                    decoded = record206;
                    Quaternion.readRecord(loader, record206);
                    break;
                case 27:
                    Entity record115 = new Entity(115);
                    decoded = record115;
                    Quaternion.readRecord(loader,
                        record115);
                    break;
                case 28:
                    short[] headerFields = new short[3];
                    thesimspool.readHeader(loader, headerFields);
                    decoded = headerFields;
                    break;
                case 29:
                    Entity record116 = new Entity(116);
                    decoded = record116;
                    Quaternion.readRecord(loader,
                        record116);
                    break;
                case 30:
                    Entity record9 = new Entity(9);
                    decoded = record9;
                    Quaternion.readRecord(loader, record9);
                    break;
                case 31:
                    Entity record86 = new Entity(86);
                    decoded = record86;
                    Quaternion.readRecord(loader, record86);
                    break;
                case 32:
                    Entity record242 = new Entity(242);
                    decoded = record242;
                    Quaternion.readRecord(loader, record242);
                    break;
                case 33:
                    Entity record211 = new Entity(211);
                    decoded = record211;
                    Quaternion.readRecord(loader, record211);
                    break;
                case 34:
                    Entity record26 = new Entity(26);
                    decoded = record26;
                    Quaternion.readRecord(loader, record26);
                    break;
                case 35:
                    Entity record155 = new Entity(155);
                    decoded = record155;
                    Quaternion.readRecord(loader, record155);
                    break;
                case 36:
                    Entity record224 = new Entity(224);
                    decoded = record224;
                    Quaternion.readRecord(loader, record224);
                    break;
                case 37:
                    Entity record162 = new Entity(162);
                    decoded = record162;
                    Quaternion.readRecord(loader, record162);
                    break;
                case 38:
                    Entity record124 = new Entity(124);
                    decoded = record124;
                    Quaternion.readRecord(loader, record124);
                    break;
                case 39:
                    Entity record54 = new Entity(54);
                    decoded = record54;
                    Quaternion.readRecord(loader, record54);
                    break;
                case 40:
                    Entity record172 = new Entity(172);
                    decoded = record172;
                    Quaternion.readRecord(loader, record172);
                    break;
                case 41:
                    Entity record249 = new Entity(249);
                    decoded = record249;
                    Quaternion.readRecord(loader, record249);
                    break;
                case 42:
                    Entity record138 = new Entity(138);
                    decoded = record138;
                    Quaternion.readRecord(loader, record138);
                    break;
                default:
                    decoded = null;
                    break;
            }
            params[slot] = decoded;
        } else if (tag == 1) {
            decoded = null;
        } else {
            short index = (short) (tag - 2);
            int tableCount = loader.values[7];
            int i = 0;
            // Look the index up in the linked tables first, then in this one.
            while (i < tableCount) {
                Entity table = ((Entity[]) loader.refs[2])[i];
                if (table != null) {
                    // Each linked table covers the next values[5] indices, and null tables cover
                    // none. Example: tables of sizes 10 and 5 with tag 14 give index 12, which is
                    // entry 2 of the second table.
                    if (index < table.values[5]) {
                        return ((Object[]) table.refs[3])[index];
                    }
                    index -= table.values[5];
                }
                i++;
            }
            if (index < loader.values[6]) {
                decoded = ((Object[]) loader.refs[4])[index];
            } else {
                decoded = null;
            }
        }
        return decoded;
    }

    public static int fixedAcosSeries(int fracBits, int value) {
        boolean belowHalf = value < (1 << (fracBits - 1));
        if (!belowHalf) {
            // From one half upwards the series runs on sqrt(1 - value^2) instead.
            value = GameScreen.fixedSqrt(fracBits, (1 << fracBits) - (int) ((long) value * value >> fracBits));
        }
        // Taylor-series term ladder: value, value^3/6, value^5*3/40,
        // value^7*15/336, value^9*105/3024.
        int cube = (int) ((long) (int) ((long) value * value >> fracBits) * value >> fracBits);
        int fifth = (int) ((long) (int) ((long) cube * value >> fracBits) * value >> fracBits);
        int term3 = cube / 6;
        int term5 = fifth * 3 / 40;
        int seventh = (int) ((long) (int) ((long) fifth * value >> fracBits) * value >> fracBits);
        int term7 = seventh * 15 / 336;
        int term9 = (int) ((long) (int) ((long) seventh * value >> fracBits) * value >> fracBits) * 105 / 3024;
        int result;
        if (belowHalf) {
            int sum = value + term3 + term5 + term7 + term9;
            // 205887 is pi in 16.16 fixed point, rescaled to fracBits.
            int pi;
            if (fracBits == 16) {
                pi = 205887;
            } else if (fracBits < 16) {
                pi = 205887 >> 16 - fracBits;
            } else {
                pi = 205887 << fracBits - 16;
            }
            result = (pi >> 1) - sum;
        } else {
            result = value + term3 + term5 + term7 + term9;
        }
        return result;
    }

    public static int layoutRows(boolean layout, boolean hasHeader,
                                 Entity items, Entity views) {
        GameScreen.clearCache(views);
        int maxHeight = -1;
        int rowCount = 0;
        int referenceIndex = -1;
        int headerRows = hasHeader ? 1 : 0;
        if (items != null) {
            rowCount = items.values[1];
            referenceIndex = items.values[2];
        }
        for (int r = 0; r < rowCount + headerRows; r++) {
            int defIndex;
            Entity rowEntity = (Entity) getCurrent().refs[9];
            Entity row = thesimspool.buildChildTree(131076, (Entity) rowEntity.refs[7]);
            rowEntity = (Entity) row.refs[0];
            Entity control = (Entity) getCurrent().refs[9];
            thesimspool.updateTimers(row, (Entity) control.refs[7]);
            // Build the row descriptor used by the list layout pass.
            int offset = referenceIndex - r;
            int distance = offset < 0 ? -offset : offset;
            int yOffset = distance * 50;
            if (layout) {
                if (distance % 2 == 0) {
                    defIndex = 22;
                } else {
                    defIndex = 21;
                }
            } else if (distance % 2 == 0) {
                defIndex = 24;
            } else {
                defIndex = 23;
            }
            Entity rowDef = (Entity) nextOrAt(defIndex, rowEntity);
            short controlCount = (short) ((int[]) rowDef.refs[0])[0];
            short linkValue = (short) ((int[]) rowDef.refs[0])[2];
            boolean anchored = ((int[]) rowDef.refs[0])[3] != 0;
            ((short[][]) views.refs[17])[r] = Quaternion.newShortBuffer(
                    controlCount, (byte) 2, (byte) 0, (byte) 2);
            ((short[][]) views.refs[17])[r][5] = 1;
            ((short[][]) views.refs[17])[r][6] = 0;
            int tableIndex = 4;
            for (int i = 0; i < controlCount; i++) {
                int[] values = new int[2];
                values[0] = ((int[]) rowDef.refs[0])[tableIndex];
                values[1] = 0;
                int xOffset = ((int[]) rowDef.refs[0])[tableIndex + 1];
                if (i != 0) {
                    xOffset += yOffset;
                }
                ActorMotion.shiftAndStore(i, (short) xOffset, values, ((short[][]) views.refs[17])[r]);
                tableIndex += 2;
            }
            // Row height grows with the farthest distance from the selected row.
            int toFirst = referenceIndex - 0;
            if (toFirst < 0) {
                toFirst = -toFirst;
            }
            int toLast = referenceIndex - (rowCount - 1);
            if (toLast < 0) {
                toLast = -toLast;
            }
            if (toFirst > toLast) {
                toLast = toFirst;
            }
            int rowHeight = ((int[]) rowDef.refs[0])[1] + (toLast + 1) * 50;
            ((Entity[]) views.refs[10])[r] = new Entity(156);
            Entity rowNode = ((Entity[]) views.refs[10])[r];
            thesimspool.linkChild((Entity) rowNode.refs[0], linkValue, rowNode);
            if (r != 0 || !hasHeader) {
                Entity child = ((Entity[]) views.refs[10])[r];
                Entity parent = GameScreen.getChildAt(r - headerRows, items);
                thesimspool.linkChild(parent, child.values[0], child);
            } else {
                Entity child = ((Entity[]) views.refs[10])[r];
                Entity parent = (Entity) views.refs[13];
                thesimspool.linkChild(parent, child.values[0], child);
            }
            Entity anchorRow = ((Entity[]) views.refs[10])[r];
            GameScreen.setStateFlag(anchored, anchorRow);
            Entity bufferRow = ((Entity[]) views.refs[10])[r];
            setSecondaryBuffer(((short[][]) views.refs[17])[r], bufferRow);
            if (layout) {
                GameScreen.enqueueUnique(((Entity[]) views.refs[10])[r],
                        (Entity) views.refs[15]);
            } else {
                GameScreen.enqueueUnique(((Entity[]) views.refs[10])[r],
                        (Entity) views.refs[16]);
            }
            if (rowHeight > maxHeight) {
                maxHeight = rowHeight;
            }
        }
        return maxHeight;
    }

    public static void placeCell(int slot, int x, int y, boolean toTop,
                                 boolean searchFree, Entity board) {
        Blitter child = ((Blitter[]) board.refs[0])[slot];
        // Clamp the requested position to the board bounds.
        int nx = x;
        int ny = y;
        int limitY = toTop ? 124846 : board.values[6];
        if (x > board.values[3]) {
            nx = board.values[3];
        } else if (x < board.values[5]) {
            nx = board.values[5];
        }
        if (y > board.values[4]) {
            ny = board.values[4];
        } else if (y < limitY) {
            ny = limitY;
        }
        ActorMotion.reset(nx, ny, child);
        if (searchFree) {
            // While the slot is blocked, try points on growing rings around
            // the requested position.
            int angle = 0;
            int scale = 1;
            while (!GameScreen.isPositionFree(slot, board)) {
                Entity ring = new Entity(Quaternion.newZeroTransform(), 132);
                ring.values[0] = GameScreen.fixedSin(16, angle);
                ring.values[2] = GameScreen.fixedCos(16, angle);
                int z = 2327;
                GameScreen.setPosition(x + (int) ((long) ring.values[0] * (4653 * scale) >> 16), z,
                        y + (int) ((long) ring.values[2] * (4653 * scale) >> 16),
                        ((Blitter[]) board.refs[0])[slot]);
                // 205887 is pi in 16.16: step by pi/4, a full turn widens the ring.
                if ((angle += 205887 << 1 >> 3) >= 205887 << 1) {
                    angle = 0;
                    scale++;
                }
            }
        }
        ActorMotion.setEnabled(true, (Entity) board.refs[3]);
    }

    public static void loadStream(Entity loader) {
        Entity owner = (Entity) loader.refs[0];
        ensureChild(owner);
        Entity in = (Entity) owner.refs[0];
        if (((byte) loader.flag) == 1) {
            seekTo(((int[]) owner.refs[2])[loader.level], in);
        }
        loader.refs[1] = in;
        if (((byte) loader.flag) == 1) {
            int nextState = !Quaternion.readBoolean(loader) ? 3 : 2;
            loader.flag = (short) nextState;
        }
        if (((byte) loader.flag) == 3) {
            int count = GameScreen.readInt(loader);
            for (int i = 0; i < count; i++)
                ActorMotion.readShort(loader);
            loader.values[5] = GameScreen.readInt(loader);
            loader.refs[3] = new Object[loader.values[5]];
            loader.values[6] = GameScreen.readInt(loader);
            loader.refs[4] = new Object[loader.values[6]];
            loader.values[4] = 0;
            loader.values[2] = 0;
            loader.values[0] = ((Entity) loader.refs[1]).values[2]
                    + ((Entity) loader.refs[1]).values[0] * ((Entity) loader.refs[1]).values[3];
            loader.flag = 4;
        }
        chunk: {
            if (((byte) loader.flag) == 4) {
                int count = loader.values[5];
                seekTo(loader.values[0], (Entity) loader.refs[1]);
                while (loader.values[2] < count) {
                    ((Object[]) loader.refs[3])[loader.values[2]] = readValue(
                            (byte) 0, true, true, loader);
                    if (loader.dirty == 0) {
                        if ((loader.values[2] < count - 1) &&
                                (loader.values[1] != -1) &&
                                (((Entity) loader.refs[1]).values[2]
                                                + ((Entity) loader.refs[1]).values[0] * ((Entity) loader.refs[1]).values[3]
                                                - loader.values[0] > loader.values[1])) {
                            loader.values[0] = ((Entity) loader.refs[1]).values[2]
                                    + ((Entity) loader.refs[1]).values[0] * ((Entity) loader.refs[1]).values[3];
                            loader.values[2]++;
                            // Chunk budget used up; the next call resumes here.
                            break chunk;
                        }
                    }
                    loader.values[2]++;
                }
                loader.values[3] = 0;
                loader.refs[4] = null;
                loader.flag = 6;
            }
            loader.refs[1] = null;
        }
        if (thesimspool.paused) {
            Runtime.getRuntime().gc();
        }
    }

    public static void insertPair(int rank, Blitter source, Blitter target,
                                  int deliveryId, int items, int priority,
                                  Entity queue) {
        if (rank < 0x42) {
            rank = 0;
        }
        Entity entry = ((Entity[]) queue.refs[1])[queue.values[0]];
        entry.values[0] = rank;
        entry.refs[2] = source;
        entry.refs[1] = target;
        ((Entity) entry.refs[0]).values[0] = deliveryId;
        ((Entity) entry.refs[0]).values[1] = items;
        ((Entity) entry.refs[0]).values[2] = priority;
        if (queue.values[0] == 0) {
            queue.values[0]++;
            return;
        }
        int kept = 0;
        int setAside = 0;
        boolean handled = false;
        int i = 0;
        // Copy entries around a rebuilt queue, then publish the result.
        while (i < queue.values[0]) {
            Entity current = ((Entity[]) queue.refs[1])[i];
            if (((Blitter) current.refs[2]) == source &&
                    ((Blitter) current.refs[1]) == target) {
                return;
            }
            boolean related = false;
            if (GameScreen.isCompleted(source) &&
                    (((Blitter) current.refs[2]) == source ||
                            ((Blitter) current.refs[1]) == source)) {
                related = true;
            } else if (((Blitter) current.refs[2]) == target ||
                    ((Blitter) current.refs[1]) == target) {
                related = true;
            }
            if (related) {
                if (current.values[0] < rank) {
                    return;
                }
                if (current.values[0] > rank) {
                    ((Entity[]) queue.refs[2])[setAside] = current;
                    setAside++;
                    if (!handled) {
                        ((Entity[]) queue.refs[0])[kept] = entry;
                        handled = true;
                        kept++;
                    }
                } else if (current.values[0] == rank) {
                    ((Entity[]) queue.refs[0])[kept] = current;
                    kept++;
                    if (!handled) {
                        ((Entity[]) queue.refs[0])[kept] = entry;
                        handled = true;
                        kept++;
                    }
                }
            } else {
                if (current.values[0] >= rank) {
                    if (!handled) {
                        ((Entity[]) queue.refs[0])[kept] = entry;
                        handled = true;
                        kept++;
                    }
                    ((Entity[]) queue.refs[0])[kept] = current;
                    kept++;
                } else {
                    ((Entity[]) queue.refs[0])[kept] = current;
                    kept++;
                }
            }
            i++;
        }
        i = 0;
        while (i < kept) {
            ((Entity[]) queue.refs[1])[i] = ((Entity[]) queue.refs[0])[i];
            ((Entity[]) queue.refs[0])[i] = null;
            i++;
        }
        for (i = 0; i < setAside; i++) {
            ((Entity[]) queue.refs[1])[kept + i] = ((Entity[]) queue.refs[2])[i];
            ((Entity[]) queue.refs[2])[i] = null;
        }
        // When the new entry was placed, this equals kept, so entries moved to queue.refs[2] land
        // just past the count and drop out of the live range. When it was never placed, setAside is
        // 0 and the count grows by one to cover the entry still sitting in the spare slot.
        queue.values[0] = queue.values[0] + 1 - setAside;
    }

    public static Entity buildItem(int tag, Entity owner) {
        Entity item = null;
        Entity frameItem = null;
        Entity fieldItem = null;
        Entity listItem = null;
        Entity current = getCurrent();
        Entity parent = Quaternion.getParent((Entity) ((Entity) current.refs[9]).refs[8]);
        Entity row = (Entity) ((Entity) current.refs[9]).refs[8];
        // Build the item for the given tag; other tags fall back to makeSpawned.
        switch (tag) {
            case -78:
            case -53:
                if (((Entity) ((Entity) current.refs[9]).refs[19]).enabled != 0) {
                    item = new Entity(-78 == tag, 97);
                    setPositionTwo(8, 2129985, item);
                } else {
                    ActorMotion.executeCommand(-99, owner);
                }
                break;
            case -77:
            case -76:
            case -75:
            case -74:
            case -73:
            case -72:
                fieldItem = new Entity(133);
                Quaternion.setAllFields(11, 1835064, 29 + (-72 - tag), 23 + (-72 - tag),
                        0, 7, -97, 6, fieldItem);
                break;
            case -67:
                fieldItem = new Entity(133);
                Quaternion.setAllFields(15, 1835064, 18, 19, 0, 7, -97, 6, fieldItem);
                break;
            case -66:
            case -10:
                item = new Entity(-10 == tag, 245);
                setPositionTwo(17, 1769526, item);
                setAttachment(new Entity(123), item);
                break;
            case -52:
                item = new Entity(94);
                setPositionTwo(34, 2293830, item);
                break;
            case -51:
                item = new Entity(228);
                setPositionTwo(35, 2326599, item);
                break;
            case -50:
                listItem = new Entity(64);
                setPositionTwo(32, 2228292, listItem);
                listItem.refs[14] = new Entity(105);
                break;
            case -46:
                listItem = new Entity(250);
                setPositionTwo(31, 2031678, listItem);
                listItem.refs[14] = new Entity(105);
                break;
            case -45:
                listItem = new Entity(3, 75);
                setPositionTwo(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -44:
                listItem = new Entity(1, 75);
                setPositionTwo(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -43:
                listItem = new Entity(2, 75);
                setPositionTwo(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -42:
                listItem = new Entity(0, 75);
                setPositionTwo(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -26:
                item = new Entity(244);
                setPositionTwo(2, 1638450, item);
                break;
            case -14:
                frameItem = new Entity(62);
                setPosition(25, 1867833, -28, -97, 9, frameItem);
                break;
            case -13:
                frameItem = new Entity(62);
                setPosition(24, 1867833, thesimspool.isNotTwo(parent) ? -29 : -96, -97, 8, frameItem);
                break;
            case -12:
                listItem = new Entity(129);
                setPositionTwo(9, 1736757, listItem);
                break;
            case -11:
                listItem = new Entity(1, 257);
                setPositionTwo(10, 1703988, listItem);
                setAttachment(new Entity(123), listItem);
                break;
            case -9:
                listItem = new Entity(91);
                setPositionTwo(19, 1802295, listItem);
                setAttachment(new Entity(123), listItem);
                break;
            case -8:
                item = new Entity(parent, 173);
                setPositionTwo(37, 2064447, item);
                break;
            case -7:
                thesimspool.clearSlots(row);
                listItem = new Entity(208);
                setPositionTwo(7, 1671219, listItem);
                setAttachment(new Entity(123), listItem);
                break;
            case -6:
                item = new Entity(28);
                setPositionTwo(3, 1605681, item);
                break;
            case -5:
                frameItem = new Entity(183);
                setPosition(5, 1867833, -83, -84, 15, frameItem);
                break;
            case -4:
                listItem = new Entity(154);
                setPositionTwo(18, 2392137, listItem);
                setAttachment(new Entity(123), listItem);
                break;
            case -3:
                listItem = new Entity(154);
                setPositionTwo(6, 2392137, listItem);
                setAttachment(new Entity(123), listItem);
                break;
            default:
                break;
        }
        if (frameItem != null) {
            return frameItem;
        }
        if (fieldItem != null) {
            return fieldItem;
        }
        if (listItem != null) {
            return listItem;
        }
        if (item != null) {
            return item;
        }
        return makeSpawned(tag, owner);
    }

  // Places the target at a fixed distance from the origin, on the side facing away from the other node.
  public static void placeAwayFrom(Blitter origin, Blitter other, Blitter target, Entity entity)
  {
    int originX = origin.sourceY;
    int originY = origin.sourceZ;
    int dx = -(other.sourceY - originX);
    int dy = -(other.sourceZ - originY);
    int distSq = (int)((long) dx*dx >> 16) + (int)((long) dy*dy >> 16);
    if(distSq == 0)
    {
      GameScreen.setPosition(originX, 2327, originY, target);
      return;
    }
    int scale = GameScreen.fixedSqrt(16, (int) (((long) 330 << 16)/distSq));
    GameScreen.setPosition(originX + (int)((long) scale*dx >> 16), 2327, originY + (int)((long) scale*dy >> 16), target);
  }

  public static void routeByKind(Entity entity)
  {
    Entity target;

    switch(entity.mode)
    {
      case 20:
        Quaternion.updateChild(2, (Entity) ((Entity) getCurrent().refs[9]).refs[0]);
        if(Quaternion.isKind78((Entity) ((Entity) entity.refs[2]).refs[3])) requestScreen(2, entity);
        else if(GameScreen.isValid((Entity) ((Entity) entity.refs[2]).refs[3])) requestScreen(3, entity);
        else requestScreen(5, entity);
        return;
      case 32:
        applyRange(6, entity);
        applyRange(7, entity);
        applyRange(8, entity);
        Quaternion.updateChild(1, (Entity) ((Entity) getCurrent().refs[9]).refs[0]);
        requestScreen(1, entity);
        return;
      case 243:
      {
        Entity rows = (Entity) ((Entity) getCurrent().refs[9]).refs[9];
        Entity owner = (Entity) entity.refs[2];
        if(owner.flag != 0)
        {
          requestScreen(16, entity);
          Entity commands = (Entity) ((Entity) getCurrent().refs[9]).refs[6];
          // Value 0, or value 3 while a row is active, goes to command -48 (handleMenuAction).
          // Value 3 with no active row picks -25 or -47 by flag 4096. Any other nonzero value
          // picks -47.
          if(Quaternion.getValue(owner) != 0 && (Quaternion.getValue(owner) != 3 || findRow(rows) == -1))
          {
            if(Quaternion.getValue(owner) == 3 && ActorMotion.hasFlag(4096, (Entity) owner.refs[7])) ActorMotion.executeCommand(-25, commands);
            else ActorMotion.executeCommand(-47, commands);
          }
          else ActorMotion.handleMenuAction(-48, commands);
          return;
        }
        requestScreen(1, entity);
        return;
      }
      case 72:
        target = (Entity)((Entity) entity.refs[2]).refs[3];
        if(entity.dirty != 0) requestScreen(4, entity);
        else if(Quaternion.isKind78(target)) requestScreen(2, entity);
        else if(GameScreen.isValid(target)) requestScreen(3, entity);
        else requestScreen(5, entity);
        break;
      case 141:
        requestScreen(12, entity);
        break;
      case 158:
        requestScreen(16, entity);
        break;
      case 163:
        requestScreen(10, entity);
        break;
      case 164:
        target = (Entity)((Entity) entity.refs[0]).refs[13];
        if(target.slot != 0)
          thesimspool.changePose((byte) 1, null, null, target);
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
        ActorMotion.updateState(enabled, false, false, (Entity) list.refs[5]);
        ActorMotion.updateState(enabled, false, false, (Entity) list.refs[6]);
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
      if(list.weights[1] != 0)
      {
        if(key == 1) step = -1;
        else if(key == 2) step = 1;
      }
      else if(key == 3) step = -1;
      else if(key == 4) step = 1;

      if(step != 0)
      {
        if(list.values[1] <= 0) return true;
        if(list.refs[5] != null)
        {
          Entity arrow;
          if(step == 1)
            arrow = (Entity) list.refs[5];
          else arrow = (Entity) list.refs[6];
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
          if(item.weights[1] == 0 && list.weights[4] != 0 || key != (byte) item.weights[5]) continue;
          GameScreen.selectPage(index, true, true, true, list);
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
          int size = Quaternion.getLineHeight(content);
          moveBy((short) 0, (short) (direction * (thesimspool.getByteValue(content) + size)), view);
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
        if(index == start) break;
      }
      else if(index != unclamped)
      {
        index = unclamped - direction;
        if(skipDisabled != 0 && ((Entity[]) list.refs[4])[index].weights[1] == 0)
          index = list.values[2];
        break;
      }
    }
    while(skipDisabled != 0 && ((Entity[]) list.refs[4])[index].weights[1] == 0);

    if(animate)
    {
      // With animate, values[3] is committed to values[2] before selectPage runs. Without it, the
      // new index is written directly.
      if(list.values[3] != list.values[2])
        list.values[2] = list.values[3];
      GameScreen.selectPage(index, true, true, false, list);
      return;
    }
    list.values[2] = index;
  }

  // Fixed-point tangent approximation (about 1.0 at pi/4); 205887 is pi in 16.16 format,
  // rescaled to the given shift. Its callers take it for the camera's half angles of view.
  public static int tanFixed(int shift, int value)
  {
    int pi;
    if(shift == 16) pi = 205887;
    else if(shift < 16) pi = 205887 >> (16-shift);
    else pi = 205887 <<(shift-16);

    int twoPi = pi << 1;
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

    return (int) ((long) ((int)((long) (term+offset)*square >> shift) + (1<<shift))*value >> shift);
  }

  public static int angleBetween(Entity first, Entity second)
  {
    int result;

    int dot = dotProductShift(second, 16, first);
    // Clamped dot products return 0 or pi directly, so arcCos only sees values strictly inside
    // (-1, 1) in 16.16.
    if(dot >= 65536) result = 0;
    else if(dot <= -65536) result = 205887;
    else
    {
      result = ActorMotion.arcCos(dot);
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
        Blitter anchor = ((Blitter) target.refs[0]).parent;
        int anchorX = anchor.sourceY;
        int dy = anchor.sourceZ - target.values[4];
        int dx = anchorX - target.values[3];
        if((int) ((long) dy*dy >> 16) + (int) ((long) dx*dx >> 16) >= target.values[0]) target.values[5] = target.values[5] | 0x2000;
      }
      return;
    }

    ((Entity[]) target.refs[0])[2].dirty = (short) (ActorMotion.hasFlag(8192, source) ? 1 : 0);
  }

  public static Entity crossProduct(Entity left, int shift, Entity right)
  {
    Entity result = obtainPooled();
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
    if((int) ((long) along*along >> 16) + (int) ((long) across*across >> 16) > 65536)
    {
      int limit = 65536-(int) ((long) entity.values[4]*entity.values[4] >> 16);
      limit = GameScreen.fixedSqrt(16, limit);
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
        Quaternion zero = new Quaternion();
        same = stored.w == zero.w && stored.x == zero.x && stored.y == zero.y && stored.z == zero.z;

        entity.layer = (short) (same ? 1 : 0);
        entity.level = 1;
        break;
      default:
        stored = (Quaternion) entity.refs[1];
        same = src.w == stored.w && src.x == stored.x && src.y == stored.y && src.z == stored.z;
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

  public static boolean sameValue(Entity first, Entity second)
  {
    switch(second.mode) {
      case 55:
        return second.values[0] == first.values[0] && second.values[1] == first.values[1];
      case 132:
        return second.values[0] == first.values[0] && second.values[1] == first.values[1] && second.values[2] == first.values[2];
      case 210:
        return sameValue((Entity) first.refs[1], (Entity) second.refs[1]) && sameValue((Entity) first.refs[0], (Entity) second.refs[0]);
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
    int ratio = (int) (((long)(value-base) << 16)/range);
    boolean negative = ratio < 0;

    if(negative) ratio = -ratio;
    if(ratio >= 262144)
    {
      if(negative) return 0;
      return 65536;
    }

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
      frameIndex = ((int[]) source.refs[1])[GameScreen.randomRange((short) 0, (short) (source.dirty - 1))];
    else
      frameIndex = ((int[]) source.refs[2])[GameScreen.randomRange((short) 0, (short) (source.flag - 1))];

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
        setPositionTwo(21, 2490444, created);
        setAttachment(new Entity(123), created);
      } else if (type == -15) {
        result = makeSpawned(-17, context);
      } else if (type == -22) {
        ActorMotion src = (ActorMotion) config.refs[1];
        ActorMotion prefix = Quaternion.fromString("MG_BUYURI_");
        ActorMotion joined = new ActorMotion(appendBytes(src.buffer, prefix));
        thesimspool game = thesimspool.instance;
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
      setPosition(22, 1867833, action, -97, 14, created);
    }

    return result;
  }

  public static void updateHeading(Entity entity)
  {
    // values[3] is scaled by pi, so 65536 maps to pi. The value (65536 - cosine) / 2 lies in [0,
    // 65536] for a cosine within +-1, and it is then scaled by 18612 / 65536.
    int heading = (int) ((long) (-GameScreen.fixedCos(16, (int) ((long) entity.values[3]*205887 >> 16)) + 65536 >> 1)*18612 >> 16);
    entity.values[0] = heading;
    entity.dirty = 1;
  }

  public static void setupLayout(Entity source, int slot, int itemIndex, byte state, Entity owner)
  {
    Entity registry = (Entity) ((Entity) getCurrent().refs[9]).refs[0];
    Entity items = (Entity) ((Entity) getCurrent().refs[9]).refs[5];

    selectItem((Entity) source.refs[15], itemIndex, items);
    Quaternion.setFrame(source, 7, (Entity) ((Entity) getCurrent().refs[9]).refs[16]);
    resetRange(slot, 1, registry);
    ActorMotion.clearSlot(slot, registry);
    Entity panel = (Entity) owner.refs[0];
    panel.values[6] = 2;
    panel.dirty = 1;
    resetRange(14, 1, registry);
    thesimspool.changePose(state, null, null, (Entity) ((Entity) owner.refs[0]).refs[13]);
  }

  public static void layoutChildren(Entity list)
  {
    Entity frame = Quaternion.getNodeAt(0, list);
    Entity view = Quaternion.getNodeAt(1, list);
    Entity firstItem = GameScreen.getChildAt(0, list);
    Entity backArrow = Quaternion.getNodeAt(1, frame);
    Entity forwardArrow = Quaternion.getNodeAt(2, frame);
    short listWidth = GameScreen.getBoxWidth(list);
    short listHeight = thesimspool.getHeight(list);
    short itemWidth = GameScreen.getBoxWidth(firstItem);
    short itemHeight = thesimspool.getHeight(firstItem);
    short itemY = thesimspool.getBoxTop(firstItem);
    short arrowWidth = GameScreen.getBoxWidth(backArrow);
    short arrowHeight = thesimspool.getHeight(backArrow);
    int arrowInset = arrowWidth - 17;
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
      Entity item = GameScreen.getChildAt(index, list);
      Quaternion.setParentLink(view, item);
      setOrigin((short) offsetX, itemY, item);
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
    if(list.values[1] > 0)
    {
      Entity first = GameScreen.firstMatchingItem(list);
      Entity last = ActorMotion.findPlayable(list);
      Entity view = (Entity) list.refs[7];
      boolean overflows;
      if(list.weights[1] != 0)
        overflows = thesimspool.getEndIndex(last) - thesimspool.getBoxTop(first) > thesimspool.getHeight(view);
      else
        overflows = getLastIndex(last) - GameScreen.getLeft(first) > GameScreen.getBoxWidth(view);

      short offsetX = view.axisSign;
      short offsetY = view.weights[0];
      // content that fits is centered, otherwise it is aligned to the first child
      if(list.weights[2] != 0 && !overflows)
      {
        if(list.weights[1] != 0)
          offsetY = (short) (-(thesimspool.getHeight(view) + thesimspool.getBoxTop(first) - thesimspool.getEndIndex(last)) / 2);
        else
          offsetX = (short) (-(GameScreen.getBoxWidth(view) + GameScreen.getLeft(first) - getLastIndex(last)) / 2);
      }
      else if(list.weights[1] != 0)
        offsetY = thesimspool.getBoxTop(first);
      else
        offsetX = GameScreen.getLeft(first);

      view.axisSign = offsetX;
      view.weights[0] = offsetY;
      GameScreen.releaseNode(view);
    }

    GameScreen.updateCollisionFlags(list);
    thesimspool.updateBounds(list);
  }

  public static void initFromResources(Entity stream, Entity list)
  {
    thesimspool.copyFields(stream, list);
    Entity forwardArrow = (Entity) readValue((byte) 35, true, false, stream);
    list.refs[5] = forwardArrow;
    Entity backArrow = (Entity) readValue((byte) 35, true, false, stream);
    list.refs[6] = backArrow;
    Entity view = (Entity) readValue((byte) 6, true, false, stream);
    list.refs[7] = view;
    list.weights[1] = (short) (Quaternion.readBoolean(stream) ? 1 : 0);
    list.weights[2] = (short) (Quaternion.readBoolean(stream) ? 1 : 0);
    list.values[1] = GameScreen.readInt(stream);
    list.values[0] = GameScreen.readInt(stream);
    list.refs[4] = new Entity[list.values[0]];
    for(int index = 0; index < list.values[1]; index++)
    {
      Entity item = (Entity) readValue((byte) -47, true, false, stream);
      ((Entity[]) list.refs[4])[index] = item;
    }
    updateScrollbar(list);
  }

  public static void initPanel(Entity panel)
  {
    GameScreen.loadButtonTree(panel);
    if(panel.refs[7] != null)
      ActorMotion.initByKind((Entity) panel.refs[7]);

    Entity tree = thesimspool.buildChildTree(-2144632753, (Entity) ((Entity) getCurrent().refs[9]).refs[7]);
    panel.refs[12] = tree;
    // ensureResource is skipped when the panel value is 4, 5 or 6.
    if(thesimspool.getValue(panel) != 4 && thesimspool.getValue(panel) != 5 && thesimspool.getValue(panel) != 6)
    {
      GameScreen.ensureResource((Entity) ((Entity) ((Entity) getCurrent().refs[9]).refs[13]).refs[1]);
    }

    tree = thesimspool.buildChildTree(131076, (Entity) ((Entity) getCurrent().refs[9]).refs[7]);
    panel.refs[11] = tree;
    panel.refs[15] = new Entity(137);
    panel.refs[16] = new Entity(137);
  }

    public static void centerOnSlot(Entity view) {
        Entity cue = (Entity) ((Entity) ((Entity) view.refs[12]).refs[3]).refs[0];

        // Values are 16.16 fixed point, so >> 16 converts back to whole pixels.
        short centerX = (short) (((cue.values[4] * 8) >> 16) + 19);
        short centerY = (short) (19 + ((cue.values[5] * 8) >> 16));

        Entity primaryRect = (Entity) view.refs[10];
        ((int[]) primaryRect.refs[1])[4] = centerX;
        ((int[]) primaryRect.refs[1])[5] = centerY;

        setOrigin(centerX, centerY, (Entity) view.refs[15]);
        GameScreen.releaseNode((Entity) view.refs[22]);
    }

    public static void drawGlyphRun(Entity resources, ActorMotion motion, short startX, short y, int startIdx, int maxChars, short flag, Entity out) {
        Entity font = (Entity)out.refs[0];
        Entity atlas = (Entity)out.refs[1];

        short cursorX = startX;
        int i = maxChars;
        if (maxChars == 0) {
            return;
        }

        // A negative count means "up to the end of the text".
        if (maxChars < 0) {
            // With startIdx at the end, this count becomes 0 and nothing is drawn.
            i = ActorMotion.cStringLength(motion.buffer) - startIdx;
            if (i == 0) {
                return;
            }
        }

        boolean firstChar = true;
        do {
            byte ch = motion.buffer[startIdx++];
            byte mapped = sanitizeChar(ch, font);
            if (mapped != 0) {
                int glyphIndex = Quaternion.lookupTableValue(mapped, font);
                if (glyphIndex != 255) {
                    short drawX = cursorX;
                    short[] atlasData = (short[])atlas.refs[1];
                    // Each glyph has 8 entries in the atlas; the first glyph is shifted back by its left bearing.
                    if (firstChar) {
                        drawX = (short)(startX - atlasData[glyphIndex*8+4]);
                    }
                    ActorMotion.transformNode(glyphIndex, resources, drawX, y, atlasData[glyphIndex*8+6], atlasData[glyphIndex*8+7], false, false, flag, false, false, atlas);
                    cursorX = (short)(drawX + atlasData[glyphIndex*8+6] + atlasData[glyphIndex*8+4]);
                    firstChar = false;
                }
            }
        } while(--i != 0);
    }

    public static void bindRenderTarget(Entity source) {
        if(source.mode == 0x008f) {
            bindRenderTarget((Entity)source.refs[3]);
            return;
        }
        if(!thesimspool.targetBound) {
            Graphics3D gm3d = Graphics3D.getInstance();
            Graphics g = thesimspool.renderer.graphics;
            Entity origin = (Entity)(((Entity)source.refs[1]).refs[1]);
            Entity rect = (Entity)source.refs[1];
            Entity corner = (Entity)rect.refs[0];
            Entity size = GameScreen.subtract(((Entity)rect.refs[1]), corner);
            g.setClip((short)(origin.values[0]>>16), (short)(origin.values[1]>>16), (short)(size.values[0]>>16), (short)(size.values[1]>>16));
            gm3d.bindTarget(g, ((Entity)source.refs[3]).dirty!=0, 0);
            thesimspool.targetBound = true;
        }
    }

    public static void setVelocity(int velocityX, int velocityY, int velocityZ, Blitter target) {
        target.translateX = velocityX;
        target.translateY = velocityY;
        target.translateZ = velocityZ;
        GameScreen.resetFlags(target);
    }

    public static void removeItemAt(Entity list, int index) {
        GameScreen.setVisible(false, ((Entity[])list.refs[4])[index]);
        int itemCount = list.values[1];
        short itemHeight = thesimspool.getHeight(((Entity[])list.refs[4])[index]);
        while(index<itemCount-1) {
            ((Entity[])list.refs[4])[index] = ((Entity[])list.refs[4])[index+1];
            setOrigin((short)0, (short)(index*itemHeight), ((Entity[])list.refs[4])[index]);
            index++;
        }
        list.values[1] = itemCount - 1;
        GameScreen.updateCollisionFlags(list);
        thesimspool.updateBounds(list);
    }

    public static void computeClipOffset(short[] result, Entity item, boolean alignFar, Entity container) {
        int offsetX = 0;
        int offsetY = 0;
        int adjustX = 0;
        int adjustY = 0;
        Entity node;
        // Accumulate the offsets of every ancestor up to the scrolling container.
        for(node = Quaternion.getTargetChild(item); node != null && node != container; node = Quaternion.getTargetChild(node)) {
            adjustX += GameScreen.getLeft(node) - node.axisSign;
            adjustY += thesimspool.getBoxTop(node) - node.weights[0];
        }
        if(node == null) {
            result[0] = 0;
            result[1] = 0;
            return;
        }
        int rectX = GameScreen.getLeft(item);
        int rectY = thesimspool.getBoxTop(item);
        adjustX += rectX - container.axisSign;
        adjustY += rectY - container.weights[0];
        int farX = adjustX + GameScreen.getBoxWidth(item) - container.enabled;
        int farY = adjustY + thesimspool.getHeight(item) - container.flag;
        // When the item is larger than the container on an axis, alignFar chooses whether to
        // align its far edge or its near edge.
        boolean wider = GameScreen.getBoxWidth(item) > container.enabled;
        boolean taller = thesimspool.getHeight(item) > container.flag;
        if(wider) {
            offsetX = alignFar?farX:adjustX;
        } else {
            if(adjustX < 0) offsetX = adjustX;
            if(farX>0) offsetX = farX;
        }
        if(taller) {
            offsetY = alignFar?farY:adjustY;
        } else {
            if(adjustY<0) offsetY = adjustY;
            if(farY>0) offsetY = farY;
        }
        result[0] = (short)offsetX;
        result[1] = (short)offsetY;
    }

    // Returns a bit mask of the edges of the area that the reference position touches or exceeds.
    public static int computeClipCode(Entity context, Entity reference, Entity phase) {
        Entity area = (Entity)context.refs[5];
        int code = 0;
        // Touching an edge counts as crossing it. Bits 1 and 16 are the x limits (0 and
        // area.values[8]), and 0x1000 and 256 are the values[2] limits.
        if(reference.values[0]<=0) code |= 1;
        if(reference.values[0]>=area.values[8]) code |= 16;
        if(reference.values[2]<=0) code |= 0x1000;
        if(reference.values[2]>=area.values[2]) code |= 256;
        return code;
    }

    public static void spawnParticle(byte particleClass, int spawnX, Entity shared) {
        Entity container = (Entity)shared.refs[9];
        Entity entry = new Entity(particleClass, spawnX);
        thesimspool.changePose(particleClass, null, null, (Entity)shared.refs[13]);
        thesimspool.mergeTransform((Entity)shared.refs[13], container);
        Entity source = (Entity)shared.refs[12];
        Entity mapped = thesimspool.getParentNode(entry);
        thesimspool.setLowWord(0xc00, mapped);
        Quaternion.setSize(GameScreen.getBoxWidth((Entity)source.refs[4]), thesimspool.getHeight((Entity)source.refs[4]), mapped);
        thesimspool.updateSlots(spawnX, source);
        Quaternion.render(mapped, (Entity)source.refs[4]);
        Entity[] entries = (Entity[])shared.refs[15];
        int slot = shared.values[9];
        shared.values[9] = slot + 1;
        entries[slot] = entry;
        Runtime.getRuntime().gc();
    }

    public static void setParentLink(Entity parent, Entity child) {
        if((Entity)child.refs[5]!=null) {
            thesimspool.applyEffect(child.weights[3], child);
            thesimspool.applyAttribute(child.weights[4], child);
        }

        if((Entity)child.refs[5]!=null || parent!=null) {
            thesimspool.resetState(child);
            child.refs[5] = parent;
        }

        if(parent==null)
            return;

        child.weights[3] = ActorMotion.getPoolValue(child);
        child.weights[4] = thesimspool.getFirstValue(child);
        child.values[2] = 0x19;
        child.values[0] = -1;
        child.values[1] = 0;
        if(!ActorMotion.isWithinLimit(child)) {
            ActorMotion.handleVibrate(1000, child);
        }
    }

    // Clips the destination rectangle against the clip entity and draws the matching, optionally mirrored, source region.
    public static void clipAndDraw(Entity gfx, short x, short y, short srcX, short srcY, short width, short height, boolean horizFlip, boolean vertFlip, short alpha, Entity clip) {
        short ox = (short)(x + clip.weights[0]);
        short oy = (short)(y + clip.weights[1]);
        short l = ox;
        short t = oy;
        short w = width;
        short h = height;
        if(clip.flag==0) {
            short cL = clip.slot;
            short cT = clip.index;
            int cR = cL + clip.axisSign;
            int r = ox + width;
            int cB = cT + clip.enabled;
            int b = oy + height;
            if(cL>ox) l = cL;
            if(cT>oy) t = cT;
            if(cR<r) r = cR;
            if(cB<b) b = cB;
            w = (short)(r - l);
            h = (short)(b - t);
        }
        if(w<=0 || h<=0) return;
        int transform = 0;
        int sx;
        if(horizFlip) {
            transform = 2;
            sx = srcX + (ox + width - (l + w));
        } else {
            sx = srcX + (l - ox);
        }
        int sy;
        if(vertFlip) {
            transform |= 1;
            sy = srcY + (oy + height - (t + h));
        } else {
            sy = srcY + (t - oy);
        }
        drawImageRegion(gfx, l, t, sx, sy, w, h, (byte)transform, alpha, clip);
    }

    public static void measureDepth(Entity owner, Entity animState) {
        if (((Vector) animState.refs[0]).size() <= 0) {
            return;
        }
        if(thesimspool.worldTransform==null) {
            thesimspool.worldTransform = new Transform();
            thesimspool.scratch = new float[16];
        }

        Camera camera = thesimspool.getCamera(owner);
        ((Node) ((Vector) animState.refs[0]).elementAt(0)).getTransformTo(camera, thesimspool.worldTransform);
        thesimspool.scratch = new float[16];
        thesimspool.worldTransform.get(thesimspool.scratch);
        // Squared distance to the camera, in 16.16 fixed point.
        int distanceSq = (int)((thesimspool.scratch[3]*thesimspool.scratch[3]+thesimspool.scratch[7]*thesimspool.scratch[7]+thesimspool.scratch[11]*thesimspool.scratch[11])*65536);
        boolean found = false;
        // Only the first level whose threshold exceeds the distance is shown.
        for (int i = 0; i < thesimspool.getCount((Entity)animState.refs[1]); i++) {
            boolean visible = false;
            Entity level = GameScreen.getElementAt(i, (Entity)animState.refs[1]);
            if (!found && level.values[0] > distanceSq) {
                found = true;
                visible = true;
            }
            GameScreen.setVisible(visible,(Entity)level.refs[0]);
        }
    }

    // Fixed-point dot product.
    public static int dotProductShift(Entity normal, int shift, Entity posA) {
        int dot = 
            ((int) (((long) posA.values[0] * normal.values[0]) >> shift)) +
            ((int) (((long) posA.values[1] * normal.values[1]) >> shift)) +
            ((int) (((long) posA.values[2] * normal.values[2]) >> shift));
        return dot;
    }

    public static void updateSubtree(int id, Entity resources) {
        int slot = maskShift(id, Short.MAX_VALUE, 0);
        int entry = ((int[])resources.refs[2])[slot];
        int current = thesimspool.getCurrentValue();

        boolean stale = false;
        if (isInUse(id, resources)) {
            int stamped = GameScreen.setBits(0, current, 0x00FF0000, 16);
            int stamp = GameScreen.setBits(stamped, 0, 0xFF000000, 24);
            stale = (stamp != (entry & 0xFFFF0000));
        }
        int[] parts = new int[21];
        int count = GameScreen.mapFormats(id, parts, resources);
        for(int k=0;k< count;k++) {
            updateSubtree(parts[k], resources);
        }
        if(stale) {
            count = GameScreen.mapFormats(id, parts, resources);
            for(int k=0;k< count;k++) {
                Quaternion.removeRecursive(parts[k],resources);
            }
        }
        int bumped = addToField(entry, 1, 0xFFFF, 0);
        int restamped = GameScreen.setBits(bumped, current, 0x00FF0000, 16);
        int updated =  GameScreen.setBits(restamped, 0, 0xFF000000, 24);
        ((int[]) resources.refs[2])[slot] = updated;
    }

    public static void applyStance(int stance, Entity level) {
        Entity resources = (Entity) level.refs[0];
        Entity root = getCurrent();
        Entity cameraState = (Entity) ((Entity) root.refs[9]).refs[19];
        Entity walkState = (Entity) ((Entity) root.refs[9]).refs[9];
        if(stance ==0) {
            GameScreen.loadRecord( ActorMotion.childAt(1, resources), walkState);
            GameScreen.loadRecord(ActorMotion.childAt(0, resources), cameraState);
            return;
        }
        Entity target =  (Entity)((Entity) root.refs[9]).refs[8];
        Entity parent = Quaternion.getParent(target);

        if(thesimspool.isNotTwo(parent)  && !Quaternion.isIdle(parent)) {
            ActorMotion.updateTree(target);
        } else if(thesimspool.isNotTwo(parent)) {
            Quaternion.flushEntry(target);
        }

        writeObjectState(getFlaggedChild(1, resources), walkState);
        writeObjectState(getFlaggedChild(0, resources), cameraState);
        writeObjectState( getFlaggedChild(3, resources), Quaternion.getActiveRoot());
    }

    // Seeks the chunked resource stream to the given absolute position, reopening the stream when the chunk changes.
    public static void seekTo(int position, Entity resources) {
        if(resources.mode != 194) {
            resources.values[0] = position;
            return;
        }
        int size = Quaternion.sizeOf(resources);
        int chunkSize = resources.values[3];
        int chunk;
        int offset;
        if(position>=size) {
            chunk = (size-1) / chunkSize;
            offset = size - chunk * chunkSize;
        } else {
            chunk = position / chunkSize;
            offset = position % chunkSize;
        }
        if ((resources.values[0]==chunk) && offset >= resources.values[2]) {
            offset -= resources.values[2];
        } else {
            resources.values[0] = chunk;
            closeStream(resources);
            GameScreen.openResourceStream(resources.values[0], resources);
        }
        int skipped = 0;
        int step = -1;
        try {
            while (skipped < offset && step != 0) {
                step = (int)(((InputStream)resources.refs[2]).skip(offset-skipped));
                skipped += step;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resources.values[2] = resources.values[2] + skipped;
    }

    private static int bounceLength(Entity entry) {
        int[] segment = ((int[][])entry.refs[6])[0];
        return thesimspool.max(55487-Quaternion.planarLength(segment[0]-segment[2],segment[1]-segment[3],entry), Quaternion.getLimit(entry));
    }

    public static void attachSocket(int score, Blitter cue, Blitter target, Blitter pocket, Blitter bounce, boolean cueBanks, Entity bank, Entity context ) {
        Quaternion.startShot(score, cue, target,pocket, bank, context );

        // When cueBanks is set, the bounds are copied from bounce. Otherwise the socket is steered
        // toward it.
        if (cueBanks) {
            GameScreen.setPosition(bounce.group, bounce.offset , bounce.frame, (Blitter) bank.refs[1]);
        } else {
            placeAwayFrom(target, bounce, (Blitter) bank.refs[1], context);
        }

        GameScreen.computeDelta(cue, (Blitter) bank.refs[1], (Entity) bank.refs[0]);
        bank.dirty =1;
    }

    public static void initSlots(Entity source, Entity target) {
        int first;
        int second;
        if(target.values[0]==17) {
            first = 99;
            second = 100;
        } else {
            first = 112 + target.values[0];
            second = 128 + target.values[0];
            Entity extraA = thesimspool.buildChildTree(160 + target.values[0], source);
            target.refs[2] = extraA;
            Entity extraB = thesimspool.buildChildTree(144 + target.values[0], source);
            target.refs[1] = extraB;
        }
        Entity slotA = thesimspool.buildChildTree(first, source);
        target.refs[4] = slotA;
        Entity slotB = thesimspool.buildChildTree(second, source);
        target.refs[3] = slotB;
    }

    public static int countRuns(Entity entry) {
        int count = 0;
        for(int i=1;i<ActorMotion.cStringLength(((ActorMotion)entry.refs[1]).buffer)+1;i++) {
            if(((thesimspool.containsByte(((ActorMotion)entry.refs[1]).buffer[entry.values[0]+i], entry)) || (((ActorMotion)entry.refs[1]).buffer[entry.values[0]+i] == 0) ) && !thesimspool.containsByte(((ActorMotion)entry.refs[1]).buffer[entry.values[0]+i-1], entry)) {
                count += 1;
            }
        }
        return count;
    }

    public static void applyFrame(int frame, Entity resources) {
        Entity anim = (Entity)resources.refs[3];
        if(anim!=null) {
            // Each frame takes 8 entries in the frame table.
            int index = frame % (((short[])anim.refs[1]).length>>3);
            resources.values[0] = index;

            short w =  (((short[])anim.refs[1])[index*8 + 6]);
            short h =  (((short[])anim.refs[1])[index*8 + 7]);
            if ((resources.axisSign) != 0) {
                w = GameScreen.getBoxWidth(resources);
            }
            if ((resources.weights[0]) != 0) {
                h = thesimspool.getHeight(resources);
            }
            Quaternion.setSize(w, h, resources);
        }
    }

    public static Entity addVectors(Entity from, Entity to) {
        to.values[0]+=from.values[0];
        to.values[1]+=from.values[1];
        to.values[2]+=from.values[2];
        return to;
    }

    public static void drawImageRegion(Entity source, int x, int y, int srcX, int srcY, int width, int height, byte transform, short alpha, Entity target) {
        if (target.mode != 107) {
            return;
        }
        if (alpha == 255) {
            Image image = Quaternion.getImage(source);
            GameScreen.setClip(x, y, width, height, target);
            if (transform != 0) {
                ((Graphics) target.refs[11]).drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            ((Graphics) target.refs[11]).drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        new RuntimeException("Not implemented //#").printStackTrace();
    }

    // Clamps a 16.16 value to [-1, 1].
    public static int clampUnit(int value) {
        if (value > 65536) {
            return 65536;
        }
        if (value < -65536) {
            return -65536;
        }
        return value;
    }

    public Blitter(int kind, int layerValue) {
        layer = (byte) layerValue;
        Quaternion.setAll(kind, 0, 0, 0, this);
        flags = 2048;
        rotation = new Quaternion(newRenderState());
        tag = 0;
        state = 0;
        detailLevel = -1;
        offset = 0;
        timer = 0;
        entity = new Entity(132);
    }

    public static Entity resolveTarget(Entity node) {
        short mode = node.mode;
        if (mode != 224) {
            if (mode != 155) {
                return node;
            }
            if (node.weights[1] != 0 && (Entity) node.refs[4] != null) {
                node = (Entity) node.refs[4];
            }
            return node;
        }
        if (node.values[2] != -1) {
            node = resolveTarget(((Entity[]) node.refs[4])[node.values[2]]);
        }
        return node;
    }

    public static void queueEvent(Entity event, Quaternion state, Entity target) {
        short mode = target.mode;
        if (mode == 143) {
            queueEvent(event, state, (Entity) target.refs[3]);
            return;
        }
        if (mode == 54) {
            queueEvent(event, state, (Entity) target.refs[10]);
            return;
        }
        Quaternion.copyState(new Entity(event, state, 16, 2), (Entity) target.refs[25]);
        if (target.mode == 22) {
            target.enabled = 1;
        }
        target.dirty = 0;
        target.flag = 0;
    }

    public static void refreshContent(Entity node) {
        short mode = node.mode;
        if (mode == 100 || mode == 141) {
            Quaternion.updateState((Entity) node.refs[1]);
            return;
        }
        if (mode == 184) {
            centerOnSlot((Entity) node.refs[1]);
            return;
        }
        if (mode == 164) {
            Quaternion.prepare((Entity) node.refs[1]);
            Quaternion.updateState((Entity) node.refs[1]);
            return;
        }
        if (mode == 8) {
            Quaternion.prepare((Entity) node.refs[1]);
            Quaternion.updateState((Entity) node.refs[1]);
        }
    }

    public static void setAttachment(Entity attachment, Entity target) {
        if (target.mode != 124) {
            target.refs[7] = attachment;
            return;
        }
        if ((Entity) target.refs[4] != null) {
            Quaternion.setOwner(null, (Entity) target.refs[4]);
            target.refs[4] = null;
        }
        target.refs[4] = attachment;
        if ((Entity) target.refs[4] != null) {
            Quaternion.setOwner(target, (Entity) target.refs[4]);
            GameScreen.setVisible(target.weights[4] != 0, (Entity) target.refs[4]);
            GameScreen.markDirty(false, target);
        }
    }

    public static void selectItem(Entity source, int index, Entity list) {
        ActorMotion.clearList(list);
        Entity item = ((Entity[]) list.refs[4])[index];
        Entity label = (Entity) list.refs[3];
        thesimspool.setLabel(GameScreen.getLabel(item), label);
        Entity valueField = (Entity) list.refs[2];
        applyFrame(thesimspool.getValue((Entity) item.refs[1]), valueField);
        Quaternion.select(source, (Entity) list.refs[0]);
    }

    public static void setVolume(short volume, Entity sound) {
        if (sound.mode == 23) {
            setVolume(volume, (Entity) sound.refs[0]);
            return;
        }
        try {
            GameScreen.acquireLock();
            sound.layer = volume;
            if ((Entity) sound.refs[0] != null) {
                VolumeControl control = (VolumeControl) ((Player) ((Entity) sound.refs[0]).refs[2]).getControl("VolumeControl");
                if (control != null) {
                    // Both the sound volume and the master volume range up to 255.
                    control.setLevel(volume * 100 * GameScreen.getBuffer().level / 65025);
                }
            }
            thesimspool.decrementBusy();
        } catch (Exception e) {
            return;
        }
    }

    public static void popHead(Entity list) {
        Entity head = (Entity) list.refs[1];
        if (head != null) {
            if (head == (Entity) list.refs[0]) {
                list.refs[1] = null;
                list.refs[0] = null;
            } else {
                list.refs[1] = (Entity) head.refs[0];
                head.refs[0] = null;
            }
            head.values[2] = head.values[2] - 1;
            list.values[0] = list.values[0] - 1;
        }
    }

    public static void positionItem(int index, int direction, boolean reset, int offset, Entity list) {
        Entity item = ((Entity[]) list.refs[2])[index];
        int pos;
        if (direction == 1) {
            pos = offset;
        } else {
            pos = ((int[]) list.refs[3])[index] - offset;
        }
        item.values[2] = pos;
        ActorMotion.setY(direction << 16, item);
        GameScreen.updateNode(item);
        if (reset) {
            ActorMotion.resetPendingNodes(item);
            Quaternion.update(item);
            Quaternion.resetSize(item);
        }
        Quaternion.update(item);
        GameScreen.tickEntity(0, pos, item);
    }

    public static void updateFlags(Entity source, Entity target) {
        if (target.mode != 236) {
            if (!ActorMotion.hasFlag(1, target) && !((boolean[]) source.refs[0])[0]) {
                target.values[5] = target.values[5] | 0x10;
            }
            return;
        }
        ((Entity[]) target.refs[0])[11].dirty = (short) (ActorMotion.hasFlag(16, source) ? 1 : 0);
    }

    public static void moveBy(short dx, short dy, Entity node) {
        short mode = node.mode;
        if (mode != 5 && mode != 107) {
            node.axisSign += dx;
            node.weights[0] = (short) (node.weights[0] + dy);
            thesimspool.updateClipRect(node);
            return;
        }
        node.weights[0] = (short) (node.weights[0] + dx);
        node.weights[1] = (short) (node.weights[1] + dy);
    }

    public static boolean hasSpecialFlag(Entity node) {
        Entity children = (Entity)((Entity)node.refs[10]).refs[5];
        for(int j=children.values[1]-1; j>0; j--) {
            if((((Blitter[])children.refs[0])[j].flags&0x200)!=0) {
                return true;
            }
        }
        return false;
    }

    // A whole turn, 1.0 in 16.16, becomes 2 pi radians (411775 in 16.16).
    public static int turnsToRadians(int turns) {
        return (int) ((long) turns * 411775 >> 16);
    }

    // One whole in fixed point with the given number of fraction bits.
    public static int unitValue(int bits) {
        return 1 << bits;
    }

    // Product of two 16.16 values.
    public static int multiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    // The bytes are unsigned channels, so 0xff stays 255.
    public static short[] rgb(byte red, byte green, byte blue) {
        return newTriple(red & 0xff, green & 0xff, blue & 0xff);
    }

    // The part of the full 249692 reach of the aim guide that the first segment leaves over.
    public static int collisionRadius(Entity guide) {
        int left = 249692 - guide.values[1];
        if (left < 0) {
            return 0;
        }
        return left;
    }

    // True when the rectangle overlaps node's width (enabled) by height (flag) placed at left, top.
    public static boolean intersects(short x, short y, short width, short height, short left, short top, Entity node) {
        return x < left + node.enabled && left < x + width && y < top + node.flag && top < y + height;
    }

    // Moves a group child to the given position and lets it show there at once.
    public static void raiseTo(int value, Entity node) {
        node.values[2] = value;
        GameScreen.tickEntity(0, 0, node);
    }

    // Puts the 16.16 position into the translation column of a matrix whose 1.0 is 1 << bits.
    public static void storeTranslation(Entity position, byte bits, Entity matrix) {
        int shift = 16 - bits;
        if (shift >= 0) {
            matrix.values[3] = position.values[0] >> shift;
            matrix.values[7] = position.values[1] >> shift;
            matrix.values[11] = position.values[2] >> shift;
        } else {
            matrix.values[3] = position.values[0] << -shift;
            matrix.values[7] = position.values[1] << -shift;
            matrix.values[11] = position.values[2] << -shift;
        }
    }

    // Stops the given slot of the registry in root.refs[9].refs[0], as setupLayout does first.
    public static void applyRange(int slot, Entity owner) {
        Entity registry = (Entity) ((Entity) getCurrent().refs[9]).refs[0];
        resetRange(slot, 1, registry);
        ActorMotion.clearSlot(slot, registry);
    }

    // The next images are built at the screen size (width, height).
    public static void setImageSize(int[] size) {
        thesimspool.sizeBuffer[0] = (short) size[0];
        thesimspool.sizeBuffer[1] = (short) size[1];
    }

    public static void applyState(int state, boolean mark, Entity holder) {
        holder.values[0] = state;
        holder.dirty = (short) (mark ? 1 : 0);
    }

    // A resource id already in use keeps a nonzero count in the low 16 bits of its entry.
    public static boolean isInUse(int id, Entity pool) {
        return (((int[]) pool.refs[2])[maskShift(id, Short.MAX_VALUE, 0)] & 0xFFFF) != 0;
    }

    // At most five entries (refs 35 to 39 of the resource table) exist per side.
    public static int clampEntryCount(int count) {
        return thesimspool.max(0, ActorMotion.minimum(count, 5));
    }

    public static void copyNode(short[] data, Entity node) {
        for (int i = 0; i < data.length && i < node.weights.length; i++) {
            node.weights[i] = data[i];
        }
    }

    // The request takes over the channel; linkParent lets go of the source it played before.
    public static void dispatch(Entity request, Entity current, Entity queue) {
        if (current != request) {
            thesimspool.linkParent(request, queue);
        }
        GameScreen.startPlayer(queue);
    }

    // Children hang from refs[3] and are linked through refs[0]; hidden ones are skipped.
    public static void drawChild(Entity graphics, Entity parent) {
        for (Entity child = (Entity) parent.refs[3]; child != null; child = (Entity) child.refs[0]) {
            if (thesimspool.isVisible2(child)) {
                GameScreen.drawEntity(graphics, child);
            }
        }
    }

    // -1 in values[0] marks the action as completed (actions with no values, such as 32 and 72,
    // carry no mark); its owner goes back to state 2.
    public static void finish(Entity action) {
        if (action.values != null) {
            action.values[0] = -1;
        }
        Entity owner = (Entity) action.refs[0];
        owner.values[6] = 2;
        owner.dirty = 1;
    }

    // Occupied unless it counts as unset, as GameScreen.isUnset decides by mode.
    public static boolean isOccupied(Entity node) {
        return !GameScreen.isUnset(node);
    }

    // Unit normal of the plane spanned by a and b.
    public static Entity normalizeCrossProduct(Entity a, int shift, Entity b) {
        Entity normal = GameScreen.obtain(
                (int) ((long) a.values[1] * b.values[2] >> shift) - (int) ((long) a.values[2] * b.values[1] >> shift),
                (int) ((long) a.values[2] * b.values[0] >> shift) - (int) ((long) a.values[0] * b.values[2] >> shift),
                (int) ((long) a.values[0] * b.values[1] >> shift) - (int) ((long) a.values[1] * b.values[0] >> shift));
        ActorMotion.normalizeVector(shift, normal);
        return normal;
    }

    // The menu switches to screen index at its next tick: values[7] is its pending index.
    public static void openDialog(int index, Entity menu) {
        menu.values[7] = index;
    }

    // A screen asks its menu (refs[0]) for another screen.
    public static void requestScreen(int index, Entity screen) {
        openDialog(index, (Entity) screen.refs[0]);
    }

    // The first ball the cue ball touched (values[4]) must fit the rules record of the shot.
    public static boolean qualifies(Entity ghost) {
        return thesimspool.isTypeMatch(ghost.values[4], (Entity) ((Entity) ghost.refs[1]).refs[0]);
    }

    // The game's sounds (tracks 4 to 6 of the bank, ActorMotion.getSlotNode) give up their
    // sources' Players before the game screen's release unloads their package (the holder's
    // refs[0]).
    public static void releaseGameSounds(Entity bank) {
        for (int track = 4; track <= 6; track++) {
            Entity source = (Entity) ActorMotion.getSlotNode(track, (Entity) bank.refs[1]).refs[0];
            if (source.refs[2] != null) {
                Quaternion.release(source);
            }
        }
    }

    // Nothing more is loaded once the game is leaving.
    public static void resetCache() {
        ((Vector) thesimspool.cameraNode.refs[3]).removeAllElements();
    }

    // Rewinds the motion to its start.
    public static void resetMotion(Entity motion) {
        GameScreen.setPhase(0, motion);
    }

    // A new shot starts with no contact recorded: the ghost of the body's world (refs[10].refs[6])
    // counts contacts in values[0], and its net (refs[1]) has no slot written (values[0] -1).
    public static void resetPath(Entity target) {
        Entity ghost = (Entity) ((Entity) ((Entity) target.refs[2]).refs[10]).refs[6];
        ghost.values[0] = 0;
        Entity net = (Entity) ghost.refs[1];
        net.values[0] = -1;
        net.dirty = 0;
    }

    // The clip is given in the translated coordinates of graphics and kept without the
    // translation in weights[0..1], as the drawing code compares it with x + weights[0].
    public static void setClip(short x, short y, short width, short height, Entity graphics) {
        thesimspool.setBounds((short) (x + graphics.weights[0]), (short) (y + graphics.weights[1]), width, height, graphics);
    }

    public static void setDirection(int direction, Entity target) {
        target.axisSign = (short) direction;
    }

    public static void setIndex(int index, Entity node) {
        node.index = (short) index;
    }

    // A variant node picks its child by the kind in dirty, read back as a byte.
    public static void setKind(byte kind, Entity node) {
        node.dirty = kind;
    }

    public static void setPalette(Entity palette, Entity node) {
        node.refs[5] = palette;
        Quaternion.update(node);
    }

    // Lays the aim guide (the 248 node of the board that owns balls) from ball index toward
    // (x, z). With trace set the guide runs to the first wall or ball; otherwise it is a short
    // stub.
    public static void showAim(int index, int x, int z, boolean trace, boolean hold, Entity balls) {
        Blitter from = ((Blitter[]) balls.refs[0])[index];
        int dx = x - from.sourceY;
        int dz = z - from.sourceZ;
        if (dx == 0 && dz == 0) {
            return;
        }
        Entity direction = GameScreen.obtain(dx, 0, dz);
        ActorMotion.normalizeVector(16, direction);
        solveSegment(direction, trace, (Entity) ((Entity) balls.refs[3]).refs[1]);
    }

    // The glyph map of a font is indexed by the unsigned, cleaned-up character code.
    public static int slotFor(byte ch, Entity font) {
        return sanitizeChar(ch, font) & 255;
    }

    // Starts the screen's animation groups in refs[19] to refs[21].
    public static void start(Entity screen) {
        for (int i = 19; i <= 21; i++) {
            if (screen.refs[i] != null) {
                ActorMotion.handleVibrate(0, (Entity) screen.refs[i]);
            }
        }
    }

    // The screen just entered leaves again at once for the queued one.
    public static void transfer(Entity queued, Entity current, Entity manager) {
        manager.refs[3] = current;
        manager.refs[1] = queued;
        queued.values[3] = 0;
    }

    // Turns the motion's direction (refs[3]) about the vertical axis by angle (16.16 radians);
    // the sine and cosine come from GameScreen.fixedSin and fixedCos.
    public static void turn(int angle, Entity motion) {
        Entity direction = (Entity) motion.refs[3];
        int cos = GameScreen.fixedCos(16, angle);
        int sin = GameScreen.fixedSin(16, angle);
        int x = direction.values[0];
        int z = direction.values[2];
        direction.values[0] = (int) ((long) x * cos >> 16) + (int) ((long) z * sin >> 16);
        direction.values[2] = (int) ((long) z * cos >> 16) - (int) ((long) x * sin >> 16);
    }
}
