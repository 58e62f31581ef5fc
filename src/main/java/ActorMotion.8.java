import java.util.Vector;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.PolygonMode;

public final class ActorMotion {
    public byte[] buffer;

    public static void transformNode(int frame, Entity target, short x, short y, short width, short height, boolean flipX, boolean flipY, short transform, boolean stretchX, boolean stretchY, Entity sprite) {
        // each frame holds eight values: source x, y, width, height, offset x, y, full width, height
        int offset = frame << 3;
        short[] frames = (short[]) sprite.refs[1];
        short drawX;
        if (flipX) {
            // When mirrored, the offset is measured from the far edge of the full frame. With full
            // width 32, offset 4 and width 20, drawing starts at x + 8.
            drawX = (short) (x + frames[offset + 6] - frames[offset + 4] - frames[offset + 2]);
        } else {
            drawX = (short) (x + frames[offset + 4]);
        }
        short drawY;
        if (flipY) {
            drawY = (short) (y + frames[offset + 7] - frames[offset + 5] - frames[offset + 3]);
        } else {
            drawY = (short) (y + frames[offset + 5]);
        }
        if (!stretchX && !stretchY) {
            Blitter.drawRegion((Entity) sprite.refs[0], drawX, drawY, frames[offset + 0], frames[offset + 1], frames[offset + 2], frames[offset + 3], flipX, flipY, transform, target);
            return;
        }
        // The stretched path gets the offset relative to x, y rather than absolute.
        drawScaledRegion((Entity) sprite.refs[0], frames[offset + 6], frames[offset + 7], (short) (drawX - x), (short) (drawY - y), frames[offset + 0], frames[offset + 1], frames[offset + 2],
                frames[offset + 3], x, y, width, height, transform, target);
    }

    private static boolean isWithinLimit(Entity table, BufferHolder holder) {
        // This compares against the offset cached by updateFromTable.
        if (Blitter.lookupLimit(holder.buffer, 16, table) <= holder.offset) {
            return true;
        }
        return false;
    }

    public static int traverseGroup(Entity node, int index, Entity pending, Entity scene) {
        Group group = ((Group[]) scene.refs[10])[index];
        if (node instanceof Entity && Quaternion.isAncestor(((Entity) node).mode, (short) 115)) {
            int count = thesimspool.getCount((Entity) node.refs[1]);
            for (int n = 0; n < count; n++) {
                Entity child = Quaternion.getNodeAt(n, node);
                if (child.dirty != 0) {
                    // Every dirty child of a 115 node takes the next group index. The returned
                    // index lets the caller continue numbering after the whole subtree.
                    index = traverseGroup(child, index + 1, pending, scene);
                } else {
                    Quaternion.applyTransforms(pending, child);
                }
            }
        } else if (node instanceof Entity && Quaternion.isAncestor(((Entity) node).mode, (short) 151)) {
            applyTransform(node, group, scene);
            Entity child = (Entity) node.refs[1];
            if (child.dirty != 0) {
                // A 151 node passes its own index to its single child, so both share one group.
                index = traverseGroup(child, index, pending, scene);
            } else {
                Quaternion.applyTransforms(pending, child);
            }
        }
        return index;
    }

    public static int distanceSquared(int x, int y, Blitter origin) {
        int dx = x - origin.posX;
        int dy = y - origin.posY;
        // Coordinates are 16.16 fixed point. Squaring in long avoids overflow, and the >> 16 keeps
        // the result in the same scale. For example, dx of 3.0 (196608) gives 589824, which is
        // 9.0.
        return (int) ((((long) dx) * ((long) dx)) >> 16) + (int) ((((long) dy) * ((long) dy)) >> 16);
    }

    public static int getFlags(Entity node) {
        return node.values[1] << 0;
    }

    public static void updateSharedValue(Entity node) {
        Entity state = (Entity) Quaternion.getGame().refs[2];
        Entity target = (Entity) state.refs[2];
        short value = (short) Quaternion.getNodeAt(1, Quaternion.getChildAt(3, (Entity) node.refs[18])).values[2];
        ((int[]) target.refs[0])[1] = value;
        // The same value goes into the shared array and into the array of the current slot, so the
        // two stay equal.
        int slot = state.values[0];
        ((int[]) ((Entity[]) node.refs[26])[slot].refs[0])[1] = value;
    }

    public static void setTwoSided(int mode, Entity node) {
        // Modes other than 0 and 1 leave the setting as it is.
        if (mode == 0) {
            ((PolygonMode) node.refs[0]).setTwoSidedLightingEnable(false);
            return;
        }
        if (mode == 1) {
            ((PolygonMode) node.refs[0]).setTwoSidedLightingEnable(true);
        }
    }

    public static void updateLowValue(Entity node) {
        Entity state = (Entity) Quaternion.getGame().refs[2];
        Entity target = (Entity) state.refs[2];
        short value = (short) Quaternion.getNodeAt(1, Quaternion.getChildAt(2, (Entity) node.refs[18])).values[2];
        ((int[]) target.refs[0])[0] = value;
        int slot = state.values[0];
        ((int[]) ((Entity[]) node.refs[26])[slot].refs[0])[0] = value;
    }

    public static ActorMotion getChild(int index, Entity node) {
        return (ActorMotion) getElement(index, node).refs[3];
    }

    public static int getArrayLength(Entity node) {
        short mode = node.mode;
        if (mode != 161) {
            if (mode != 60) {
                if (mode != 204) {
                    if (mode != 84) {
                        // Null arrays count as zero length. Mode 60 holds ints, and mode 204 keeps
                        // its length in the low 24 bits of values[1].
                        return ((Entity[]) node.refs[0]) == null ? 0 : ((Entity[]) node.refs[0]).length;
                    }
                    return ((Entity[]) node.refs[0]) == null ? 0 : ((Entity[]) node.refs[0]).length;
                }
                return Blitter.maskBits(node.values[1], 16777215, 0);
            }
            return ((int[]) node.refs[0]) == null ? 0 : ((int[]) node.refs[0]).length;
        }
        return ((Entity[]) node.refs[0]) == null ? 0 : ((Entity[]) node.refs[0]).length;
    }

    public static ActorMotion fromAppProperty(ActorMotion key) {
        String str = "NULL";
        try {
            // An absent property, or a null lookup path, yields the text "NULL" instead of null.
            str = ((thesimspool) thesimspool.cameraNode.refs[4]).getAppProperty(toText(key));
        } catch (NullPointerException ignored) {
        }
        if (str == null) {
            str = "NULL";
        }
        return Quaternion.fromString(str);
    }

    public static int decodeBytes(ActorMotion text, int start, int length, boolean measure, Entity font) {
        Entity entry = (Entity) font.refs[0];
        Entity entry0 = (Entity) font.refs[1];
        int remaining = length;
        int table = 0;
        int pos = start;
        if (length < 0) {
            // A negative length means measuring up to the terminator.
            remaining = nullTermLength(text.buffer) - start;
        }
        if (remaining > 0) {
            boolean firstToken = true;
            byte token;
            // skip trailing terminators, line breaks and unmapped bytes
            do {
                token = text.buffer[start + remaining - 1];
            } while ((token == -1 || token == 10 || Quaternion.lookupTableValue(token, entry) == 255) && --remaining > 0);
            while (remaining-- > 0) {
                byte token0 = text.buffer[pos++];
                boolean lastToken = remaining <= 0;
                // The first and last bytes are flagged so the table can treat the string edges
                // differently.
                table = table + GameScreen.getTableValue(entry0, token0, firstToken, lastToken, measure, entry);
                firstToken = false;
            }
        }
        return table;
    }

    public static void applyToLinks(int group, int set, boolean visible, Entity node) {
        Entity links = Quaternion.getNodeAt(1, Quaternion.getChildAt(group, (Entity) node.refs[18]));
        for (int n = 0; n < links.values[1]; n++) {
            Entity target = Quaternion.getNodeAt(0, Quaternion.getNodeAt(0, Quaternion.getChildAt(n, links)));
            if (visible) {
                // Colours are indexed set * 5 + n, so a set spans five links. A null colour leaves
                // a visible target unchanged.
                short[] colors = ((short[][]) GameScreen.getNodeAt(Quaternion.getGame()).refs[5])[(set * 5) + n];
                if (colors != null) {
                    thesimspool.applyColor(colors, target);
                    GameScreen.setVisible(true, target);
                }
            } else {
                GameScreen.setVisible(false, target);
            }
        }
    }

    public ActorMotion(int value) {
        byte[] digits = new byte[16];
        // Digits are written to end at index 16, and start marks the first one.
        int start = Quaternion.formatInt(digits, value);
        thesimspool.setBytes(digits, start, 16 - start, this);
    }

    public static void setParent(Entity parent, Entity node) {
        node.refs[6] = parent;
        node.weights[0] = 1;
    }

    public static void resetFrame(Entity node) {
        int i = 0;
        Quaternion rotation = (Quaternion) node.refs[1];
        // With a zero vector part this is the identity rotation. 268435456 is 1 << 28.
        rotation.w = 268435456;
        rotation.x = 0;
        rotation.y = 0;
        rotation.z = 0;
    }

    public static void copyBytes(byte[] target, byte[] source, int targetStart, int sourceStart, int count) {
        for (int n = 0; n < count; n++) {
            // The terminator is copied before stopping. If count runs out first, no terminator is
            // written.
            target[targetStart + n] = source[sourceStart + n];
            if (source[sourceStart + n] == 0) {
                return;
            }
        }
    }

    public static Entity getSlotNode(int slot, Entity node) {
        int index;
        Entity entry = null;
        switch (slot) {
            case 3:
            case 4:
                index = 0;
                break;
            case 0:
            case 5:
                index = 1;
                break;
            case 1:
            case 6:
                index = 2;
                break;
            case 2:
                index = 3;
                break;
            default:
                index = -1;
                break;
        }
        if (index >= 0) {
            Entity list = null;
            // Slots 0 to 3 come from the list under refs[1], slots 4 to 6 from refs[0]. Any other
            // slot returns null.
            if (slot >= 0 && slot < 4) {
                list = (Entity) ((Entity) node.refs[1]).refs[0];
            } else if (slot >= 4 && slot < 21) {
                list = (Entity) ((Entity) node.refs[0]).refs[0];
            }
            entry = (Entity) Blitter.nextOrAt(index, list);
        }
        return entry;
    }

    public static void markFinished(Entity node) {
        if (node.mode != 135) {
            node.dirty = 1;
        } else {
            node.dirty = 1;
        }
    }

    public static void setAppProperty(ActorMotion text, Entity node) {
        Entity label = (Entity) node.refs[8];
        // A null text hides the label and leaves its size unchanged.
        GameScreen.setVisible(text != null, label);
        if (text != null) {
            Entity font = (Entity) ((Entity) node.refs[8]).refs[2];
            int width = ActorMotion.decodeBytes(text, 0, nullTermLength(text.buffer), true, font);
            Quaternion.attachLoader(text, (Entity) node.refs[8]);
            Entity target = (Entity) node.refs[8];
            Quaternion.applyShortState((short) width, thesimspool.getHeight((Entity) node.refs[8]), target);
        }
    }

    public static ActorMotion[] readRecords(Entity reader, int count, Entity context) {
        ActorMotion[] records = null;
        // A count of zero or less returns null rather than an empty array.
        if (count > 0) {
            records = new ActorMotion[count];
            int next = 0;
            while (true) {
                int found = 0;
                // Bytes in the reader's set are separators. A record is read only when a
                // non-separator appears before the terminator, and records not filled stay null.
                if (((ActorMotion) reader.refs[1]).buffer[reader.values[0]] != 0) {
                    int pos = reader.values[0];
                    while (true) {
                        if (((ActorMotion) reader.refs[1]).buffer[pos] == 0) {
                            break;
                        } else if (!thesimspool.containsByte(((ActorMotion) reader.refs[1]).buffer[pos], reader)) {
                            found = 1;
                            break;
                        } else {
                            pos++;
                        }
                    }
                } else {
                    found = 0;
                }
                if (found != 0) {
                    records[next] = new ActorMotion(Quaternion.fromString(Quaternion.readInstructions(reader)));
                    next++;
                } else {
                    break;
                }
            }
        }
        return records;
    }

    public static void attachTo(Entity target, Entity node) {
        node.refs[3] = target;
        Blitter.setIndexState(node.values[0], node);
    }

    public static int decodeInt(int value) {
        int clamped = Blitter.clampMagnitude(value);
        if (clamped < 0) {
            return -(thesimspool.fixedSine(16, -clamped) - 205887);
        }
        return thesimspool.fixedSine(16, clamped);
    }

    public static void setEnabledFlag(boolean enabled, Entity node) {
        if (node.mode != 113) {
            // The event fires only on a real change, and only when weights[1] is set.
            if (node.weights[1] != 0 && (enabled ? 1 : 0) != node.weights[2]) {
                node.weights[2] = (short) (enabled ? 1 : 0);
                thesimspool.handleEvent(node, -125, enabled ? 1 : 0, node);
            }
        } else if (((Entity) node.refs[0]) != null && ((Entity) node.refs[0]).weights[1] != 0) {
            setEnabledFlag(enabled, (Entity) node.refs[0]);
        }
    }

    public static void setIndexState(int state, Entity node) {
        setEnabled(state != 0, node);
        Blitter.setFlagByte((byte) state, (Entity) node.refs[0]);
    }

    public static void copyEntries(Entity source, int start, int split, int end, Entity target) {
        // Rewinds the read cursor so reading starts at the first item.
        source.values[3] = 0;
        while (start < end) {
            // Each entry consumes two sequential reads from source, the entity and then an
            // Integer. Entries at or after split are taken from the read item's refs[3].
            Entity entry = start >= split ? (Entity) ((Entity) Blitter.nextOrAt(-1, source)).refs[3] : (Entity) Blitter.nextOrAt(-1, source);
            ((Entity[]) target.refs[2])[start] = entry;
            ((int[]) target.refs[3])[start] = (Integer) Blitter.nextOrAt(-1, source);
            start++;
        }
    }

    public static short getPoolValue(Entity node) {
        return GameScreen.getCursor(Quaternion.getNodeAt(0, (Entity) node.refs[5]));
    }

    public static int indexOfByte(byte value, int start, ActorMotion text) {
        int length = nullTermLength(text.buffer);
        // The search stops at the terminator and returns -1 if the byte is not found before it.
        while (start < length) {
            if (text.buffer[start] == value) {
                return start;
            }
            start++;
        }
        return -1;
    }

    public static void releaseResources(Entity node) {
        if (((Entity) node.refs[6]) != null) {
            // The parent reference is released before the fields are cleared. Timers are updated
            // while refs[2] is still set.
            Quaternion.release((Entity) node.refs[6]);
        }
        node.refs[4] = null;
        node.values[0] = -1;
        resetState(node);
        node.refs[0] = null;
        if (((Entity) node.refs[2]) != null) {
            thesimspool.updateTimers((Entity) node.refs[2], (Entity) ((Entity) Blitter.getWorld().refs[9]).refs[7]);
            node.refs[2] = null;
        }
    }

    public static void updateCount(Entity node) {
        node.flag = 0;
        int current = node.values[7];
        int minimum = ((Entity) node.refs[18]).values[2];
        // values[7] is raised to at least the minimum held by refs[18].
        if (current <= minimum) {
            current = minimum;
        }
        node.values[7] = current;
        if (node.values[3] == 3) {
            thesimspool.relinkChildren(Quaternion.getChildAt(node.values[7], (Entity) node.refs[18]), Blitter.getWorld());
        }
    }

    private static int slotCode(int slot) {
        int code = 425997;
        switch (slot) {
            case 0:
                code = 425997;
                break;
            case 1:
                code = 491535;
                break;
            case 2:
                code = 557073;
                break;
            case 3:
                code = 458766;
                break;
            case 4:
                code = 524304;
                break;
            case 5:
                code = 589842;
                break;
            default:
                break;
        }
        return code;
    }

    public static Entity[] createDefaultEntries(Entity node) {
        Entity[] entries = new Entity[4];
        entries[0] = new Entity(21, 204);
        entries[1] = new Entity(233, 204);
        entries[2] = new Entity(784, 204);
        entries[3] = new Entity(116, 204);
        return entries;
    }

    public static void initSlots(Entity node) {
        switch (Quaternion.getValue(node)) {
            case 0:
                node.values[7] = 2;
                ((Entity[]) node.refs[4])[0] = new Entity(0, 35);
                ((Entity[]) node.refs[4])[1] = new Entity(1, 78);
                break;
            case 1:
                node.values[7] = 2;
                ((Entity[]) node.refs[4])[0] = new Entity(0, 35);
                ((Entity[]) node.refs[4])[1] = new Entity(1, 35);
                break;
            case 2:
            case 3:
                node.values[7] = 1;
                ((Entity[]) node.refs[4])[0] = new Entity(0, 35);
                break;
        }
        // For values outside 0 to 3 no slot is created, so refs[4][0] must already be set.
        node.refs[3] = ((Entity[]) node.refs[4])[0];
    }

    public static void resetState(Entity node) {
        Quaternion.removeFromList(node, (Entity) Blitter.getWorld().refs[6]);
    }

    public static void setRootIndex(int index, Entity node) {
        short mode = node.mode;
        if (mode == 143) {
            // Mode 143 forwards to the node it wraps.
            setRootIndex(index, (Entity) node.refs[3]);
        } else if (mode == 220 || mode == 22) {
            node.values[0] = index;
        } else {
            // For other modes bit 4 of values[1] is raised only when the index actually changes.
            int unchanged = index == node.values[0] ? 1 : 0;
            if (unchanged == 0) {
                node.values[0] = index;
                node.values[1] = node.values[1] | 4;
            }
        }
    }

    public static void resetNode(Entity node) {
        if (node.dirty != 0) {
            Entity timer = (Entity) ((Entity) Blitter.getWorld().refs[9]).refs[11];
            if (timer.values[0] == 0) {
                int replaced = GameScreen.replaceStateAndInit(node.values[4], timer);
                node.values[4] = replaced;
            }
            node.dirty = 0;
        }
        node.values[0] = 0;
        resetState((Entity) node.refs[0]);
    }

    public static void updateFromTable(Entity table, Entity source, BufferHolder holder) {
        Quaternion.copyState(source, holder.buffer);
        holder.offset = Blitter.lookupLimit(holder.buffer, 16, table);
    }

    public static void setFlagBits(boolean enabled, Entity node) {
        // Bit 27 holds the enabled state. Bit 26 is set when that state flips and stays set while
        // already set.
        boolean changed = ((node.values[1] & 134217728) != 0) != enabled || (node.values[1] & 67108864) != 0;
        node.values[1] = GameScreen.setBitFlag(node.values[1], changed, 67108864);
        node.values[1] = GameScreen.setBitFlag(node.values[1], enabled, 134217728);
    }

    public static int minimum(int first, int second) {
        return first < second ? first : second;
    }

    private static void clearMatrixRow(int row, Entity node) {
        for (int col = 0; col < row; col++) {
            ((int[][]) node.refs[14])[row][col] = -65536;
        }
        int next = row + 1;
        while (true) {
            int other = next;
            if (other < node.values[0]) {
                ((int[][]) node.refs[14])[other][row] = -65536;
                next = other + 1;
            } else {
                return;
            }
        }
    }

    /**
     * data[0] is the base past the eight header shorts, data[2] the sample count and data[3] the
     * stride (4, 2, otherwise one byte). data[8 + index] must stay below that base.
     */
    public static void shiftAndStore(int index, short value, int[] samples, short[] data) {
        data[8 + index] = value;
        for (int n = 0; n < data[2]; n++) {
            // This assumes data[4] holds zero or a negative shift. Java uses only the low five
            // bits of the shift distance.
            samples[n] = samples[n] >> (-data[4]);
        }
        int base = 8 + data[0];
        int stride = data[3];
        // The offset starts in bytes as index * count * stride. For stride 2 or 4 it is halved
        // into a short index past base. For stride 1 it stays a byte offset and is halved per
        // sample below.
        int pos = index * (data[2] * stride);
        if (stride > 1) {
            pos = (pos >> 1) + base;
        }
        for (int n = 0; n < data[2]; n++) {
            int sample = samples[n];
            if (stride == 4) {
                data[pos++] = (short) (sample >> 16);
                data[pos] = (short) sample;
            } else if (stride == 2) {
                data[pos] = (short) sample;
            } else {
                // one byte per sample, two samples packed into each short
                int cell = base + (pos >> 1);
                // Even byte positions go to the high byte and odd ones to the low byte; the mask
                // keeps the other half. For example, pos 3 writes the low byte of data[base + 1].
                data[cell] = (short) ((data[cell] & (255 << ((pos & 1) << 3))) | ((sample & 255) << ((~pos & 1) << 3)));
            }
            pos++;
        }
    }

    private static int getSlotBits(Entity item, Entity owner) {
        int slot = thesimspool.getValue(item);
        // Each slot owns two bits of values[7]. For example, slot 3 reads bits 6 and 7.
        return (owner.values[7] & (3 << (slot * 2))) >> (slot * 2);
    }

    public static void clearDepthBuffer(Entity node) {
        // Only depth is cleared; the colour already drawn is kept.
        thesimspool.background.setColorClearEnable(false);
        thesimspool.background.setDepthClearEnable(true);
        ((Graphics3D) node.refs[37]).clear(thesimspool.background);
    }

    public static void advanceIndex(Entity node) {
        int time = ((Entity) ((Entity) node.refs[2]).refs[11]).values[0];
        // This only moves forward, past every key time already exceeded, and stops at the last
        // entry values[2] - 1.
        while (node.values[1] + 1 < node.values[2] && time > ((int[]) node.refs[10])[node.values[1] + 1]) {
            node.values[1] = node.values[1] + 1;
        }
    }

    public static void setMatrixValue(int row, int col, int value, Entity node) {
        ((int[][]) node.refs[9])[row][col] = value;
    }

    public static void resetPendingNodes(Entity node) {
        Object entry = null;
        for (int n = 0; n < ((Vector) node.refs[0]).size(); n++) {
            Entity child = (Entity) ((Vector) node.refs[0]).elementAt(n);
            if (child != null) {
                if (child instanceof Entity && Quaternion.isAncestor(((Entity) child).mode, (short) 144)) {
                    child.flag = 0;
                } else if (child instanceof Entity && Quaternion.isAncestor(((Entity) child).mode, (short) 137)) {
                    resetPendingNodes(child);
                }
            }
        }
    }

    public static int getMatrixValue(int row, int col, Entity node) {
        // Rows are one-based here; row 1 reads array row 0.
        return ((int[][]) node.refs[6])[row - 1][col];
    }

    public static void initState(int value, Entity node) {
        node.values[1] = value;
        node.values[0] = -1;
        node.dirty = (short) (Quaternion.isVisibleFlag((Entity) ((Entity) Blitter.getWorld().refs[9]).refs[19]) ? 1 : 0);
        node.refs[1] = new Entity(0, 132);
        node.refs[0] = new Entity(134);
    }

    public static ActorMotion copyTo(ActorMotion source, ActorMotion target) {
        thesimspool.setBytes(source.buffer, 0, nullTermLength(source.buffer), target);
        return target;
    }

    public static Quaternion interpolate(Quaternion from, Quaternion to, int amount, int shift) {
        Entity axis = new Entity(132);
        Quaternion inverse = thesimspool.newQuaternion();
        thesimspool.invert(inverse, from);
        Quaternion delta = thesimspool.newQuaternion();
        // The difference is to * from^-1, so applying it to from afterwards lands on to.
        multiply(delta, to, inverse);
        // scale the rotation angle of the difference by the amount
        Quaternion partial = new Quaternion(axis, (int) ((long) toAxisAngle(axis, shift, new Quaternion(delta)) * amount >> shift), shift);
        Quaternion result = thesimspool.newQuaternion();
        multiply(result, partial, from);
        return result;
    }

    public static void setScale(Entity scale, Entity node) {
        Quaternion.copyState(scale, (Entity) node.refs[2]);
        Entity current = (Entity) node.refs[2];
        // unitScale is set only when all three axes equal 65536 (1 << 16).
        node.unitScale = (short) (Blitter.isEqual(new Entity(65536, 65536, 65536, 132), current) ? 1 : 0);
        // Forces the transform to be rebuilt with the new scale.
        node.transformDirty = 1;
    }

    private static void propagateUpdate(Entity node) {
        Entity queue = (Entity) node.refs[0];
        Blitter.unlinkHead(queue);
        Entity subject = Quaternion.getSubject(queue);
        if (subject != null) {
            // Subjects of value 13 are dropped while the game state is dirty, and the next queue
            // head is tried. Each such subject adds one recursion level until a usable one or an
            // empty queue is reached.
            if (thesimspool.getValue(subject) == 13 && ((Entity) Quaternion.getGame().refs[2]).dirty != 0) {
                propagateUpdate(node);
                return;
            }
            GameScreen.attachToNode(subject, (Entity) node.refs[1]);
        }
    }
}
