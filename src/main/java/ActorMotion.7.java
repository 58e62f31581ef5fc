import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;
import javax.microedition.rms.RecordStore;

public final class ActorMotion {
    public byte[] buffer;

    // Appends the state of the 16 sprites as a new 11-int frame in a ring of 4000 frames.
    public static void packSpriteTable(Entity table) {
        // The counter is bumped before use, so a counter starting at 0 writes its first frame at
        // offset 176, not 0.
        table.values[1] = table.values[1] + 1;
        // Each frame is 16 sprites × 11 ints = 176 ints, so 44000 ints hold 44000 / 176 = 250
        // frames. With counter 251 the base is 176 × 251 % 44000 = 176, overwriting the slot of
        // frame 1.
        int base = 176 * table.values[1] % 44000;
        for (int i = 0; i < 16; i++) {
            int offset = base + i * 11;
            Blitter sprite = ((Blitter[]) ((Entity) table.refs[0]).refs[0])[i];
            ((int[]) table.refs[1])[offset + 0] = sprite.posX;
            ((int[]) table.refs[1])[offset + 1] = sprite.timer;
            ((int[]) table.refs[1])[offset + 2] = sprite.posY;
            ((int[]) table.refs[1])[offset + 3] = sprite.zOrder;
            ((int[]) table.refs[1])[offset + 4] = sprite.colorKey;
            ((int[]) table.refs[1])[offset + 5] = sprite.anchor;
            Quaternion rotation = sprite.owner;
            ((int[]) table.refs[1])[offset + 6] = rotation.w;
            ((int[]) table.refs[1])[offset + 7] = rotation.x;
            ((int[]) table.refs[1])[offset + 8] = rotation.y;
            ((int[]) table.refs[1])[offset + 9] = rotation.z;
            ((int[]) table.refs[1])[offset + 10] = sprite.flagBits;
        }
    }

    /**
     * Each byte is masked to 0–255 before widening, so 0xE9 becomes U+00E9 rather than a negative
     * char. The length comes from nullTermLength on the same buffer, so no character at or past
     * the end of that length is copied.
     */
    public static String decodeString(ActorMotion text) {
        char[] chars = new char[nullTermLength(text.buffer)];
        for (int i = 0; i < nullTermLength(text.buffer); i++) {
            chars[i] = (char) (text.buffer[i] & 0xFF);
        }
        return new String(chars);
    }

    // Clips the area to the clip rectangle, then draws the tile cell repeatedly across it.
    public static void drawTiledRegion(Entity target, short tileW, short tileH, short insetX, short insetY, short srcX,
            short srcY, short cellW, short cellH, short originX, short originY, short areaW, short areaH,
            short drawFlags, Entity clip) {
        // Clip origin is a translation: the area is moved into clip space, intersected with the
        // rectangle starting at slot/index and sized by axisSign/enabled, then moved back.
        short translateX = clip.weights[0];
        short translateY = clip.weights[1];
        // These sums are cast to short, so an origin plus translation outside the short range
        // wraps.
        short left = (short) (originX + translateX);
        short top = (short) (originY + translateY);
        int clipRight = clip.slot + clip.axisSign;
        int right = left + areaW;
        int clipBottom = clip.index + clip.enabled;
        int bottom = top + areaH;
        if (clip.slot > left) {
            left = clip.slot;
        }
        if (clip.index > top) {
            top = clip.index;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        short visibleW = (short) (right - left);
        short visibleH = (short) (bottom - top);
        // Nothing is drawn when the intersection is empty in either direction.
        if (visibleW > 0) {
            if (visibleH <= 0) {
                return;
            }
            // Since left is at least originX + translateX, startX is never below originX, so the
            // phase below is never negative.
            int startX = left - translateX;
            int endX = startX + visibleW;
            int y = top - translateY;
            int endY = y + visibleH;
            int stepY;
            for (; y < endY; y += stepY) {
                // The phase is the position inside the current tile period. The span is capped at
                // one tile, so each step moves to the next tile boundary or to the end of the
                // area.
                int phaseY = (y - originY) % tileH;
                int spanY;
                if (tileH < (spanY = endY - y + phaseY)) {
                    spanY = tileH;
                }
                stepY = spanY - phaseY;
                int offsetY;
                // The cell covers [inset, inset + cell size) inside each tile. If the phase is
                // before the inset, the destination is pushed forward. If it is past the inset,
                // source rows are skipped instead.
                if ((offsetY = insetY - phaseY) < 0) {
                    offsetY = 0;
                }
                int skipY;
                if ((skipY = phaseY - insetY) < 0) {
                    skipY = 0;
                }
                int limitY;
                // Example: tileH 16, insetY 4, cellH 8, phase 6. Then offsetY is 0, skipY is 2 and
                // limitY is min(spanY − 4, 8). With a full span, drawH is 8 − 2 = 6.
                if (cellH < (limitY = spanY - insetY)) {
                    limitY = cellH;
                }
                int drawH;
                // A tile piece that falls entirely in the gap outside the cell gives a zero size;
                // clipAndDraw is still called with it.
                if ((drawH = limitY - skipY) < 0) {
                    drawH = 0;
                }
                int stepX;
                for (int x = startX; x < endX; x += stepX) {
                    int phaseX = (x - originX) % tileW;
                    int spanX;
                    if (tileW < (spanX = endX - x + phaseX)) {
                        spanX = tileW;
                    }
                    stepX = spanX - phaseX;
                    int offsetX;
                    if ((offsetX = insetX - phaseX) < 0) {
                        offsetX = 0;
                    }
                    int skipX;
                    if ((skipX = phaseX - insetX) < 0) {
                        skipX = 0;
                    }
                    int limitX;
                    if (cellW < (limitX = spanX - insetX)) {
                        limitX = cellW;
                    }
                    int drawW;
                    if ((drawW = limitX - skipX) < 0) {
                        drawW = 0;
                    }
                    // The flag stays 1 for every call inside the loops and is cleared only once
                    // both loops finish.
                    clip.flag = 1;
                    Blitter.clipAndDraw(target, (short) (x + offsetX), (short) (y + offsetY), (short) (srcX + skipX),
                            (short) (srcY + skipY), (short) drawW, (short) drawH, false, false, drawFlags, clip);
                }
            }
            clip.flag = 0;
        }
    }

    public static void storeByte(byte value, Entity entity) {
        entity.weights[0] = value;
        testFlag((byte) entity.weights[0], entity);
        entity.axisSign = 1;
    }

    public static ActorMotion duplicate(byte[] suffix, ActorMotion source) {
        ActorMotion copy = new ActorMotion(source.buffer);
        Blitter.appendBytes(suffix, copy);
        return copy;
    }

    public static void applyTransform(Entity node, Group group, Entity owner) {
        // Only the first matching mode is applied. Stored values are 16.16 fixed point, so
        // dividing by 65536 gives M3G floats.
        if (node instanceof Entity && Quaternion.isAncestor(((Entity) node).mode, (short) 203)) {
            Entity translation = new Entity(GameScreen.getOwner(node), 132);
            ((Transformable) group).setTranslation((float) translation.values[0] / 65536.0F,
                    (float) translation.values[1] / 65536.0F, (float) translation.values[2] / 65536.0F);
            return;
        }
        if (node instanceof Entity && Quaternion.isAncestor(((Entity) node).mode, (short) 206)) {
            Quaternion rotation = new Quaternion(GameScreen.selectChild(node));
            Entity axis = new Entity(132);
            ((Transformable) group).setOrientation(
                    (float) GameScreen.fixedScale(16, Quaternion.projectPoint(axis, 16, rotation)) / 65536.0F,
                    (float) axis.values[0] / 65536.0F, (float) axis.values[1] / 65536.0F,
                    (float) axis.values[2] / 65536.0F);
            return;
        }
        if (node instanceof Entity && Quaternion.isAncestor(((Entity) node).mode, (short) 249)) {
            Entity scale = new Entity((Entity) node.refs[2], 132);
            ((Transformable) group).setScale((float) scale.values[0] / 65536.0F, (float) scale.values[1] / 65536.0F,
                    (float) scale.values[2] / 65536.0F);
        }
    }

    public static boolean isWithinLimit(Entity entity) {
        if (Blitter.getLastIndex(Quaternion.getNodeAt(0, (Entity) entity.refs[5])) <= GameScreen
                .getFlagsShort((Entity) entity.refs[5])) {
            return true;
        }
        return false;
    }

    public static Entity invertOffset(int mode, Entity entity) {
        Quaternion rotation = (Quaternion) entity.refs[2];
        GameScreen.transformPoint(-rotation.z, rotation.y, -rotation.x, rotation.w, (Entity) entity.refs[3], 16,
                rotation);
        // Mode 2 skips the reset and the second transform, but the negation below is applied in
        // every mode.
        if (mode != 2) {
            resetFrame(entity);
            Entity offset = (Entity) entity.refs[3];
            Entity point = (Entity) entity.refs[3];
            Quaternion.copyState(Blitter.createTransformed(point.values[0], point.values[1], point.values[2], 16,
                    (Quaternion) entity.refs[1]), offset);
        }
        ((Entity) entity.refs[3]).values[0] = -((Entity) entity.refs[3]).values[0];
        ((Entity) entity.refs[3]).values[1] = -((Entity) entity.refs[3]).values[1];
        ((Entity) entity.refs[3]).values[2] = -((Entity) entity.refs[3]).values[2];
        // refs[3] is changed in place and returned, so the caller gets the shared object.
        return (Entity) entity.refs[3];
    }

    public static boolean isPlayerReady(Entity entity) {
        // The result is kept in a local so the lock is released on both outcomes before returning.
        GameScreen.acquireLock();
        boolean flag = false;
        if ((Entity) entity.refs[0] != null && GameScreen.getPlayerState((Entity) entity.refs[0]) == 400) {
            flag = true;
        }
        thesimspool.decrementBusy();
        return flag;
    }

    public static void handleVibrate(int amount, Entity entity) {
        switch (entity.mode) {
            case 122:
                int duration = amount / 1;
                if (entity.dirty != 0) {
                    Display.getDisplay((thesimspool) thesimspool.cameraNode.refs[4]).vibrate(duration);
                    System.currentTimeMillis();
                }
                return;
            case 70:
                int start = amount;
                GameScreen.registerNode((Entity) entity.refs[1]);
                if (-1 == amount) {
                    boolean negative = getFlags(((Entity[]) entity.refs[2])[0]) < 0;
                    // If the first child's flags are negative, children start at values[1],
                    // otherwise at 0. Only children whose values[2] is still 0 are given the
                    // start.
                    start = negative ? entity.values[1] : 0;
                }
                for (int i = 0; i < entity.values[2]; i++) {
                    if (((Entity[]) entity.refs[2])[i].values[2] == 0) {
                        ((Entity[]) entity.refs[2])[i].values[2] = start;
                    }
                    Quaternion.updateState(((Entity[]) entity.refs[2])[i]);
                    GameScreen.tickEntity(0, 0, ((Entity[]) entity.refs[2])[i]);
                }
                if (entity.flag != 0) {
                    entity.dirty = 0;
                }
                return;
            default:
                entity.values[3] = 1;
                entity.values[4] = amount;
                GameScreen.registerNode(entity);
                if (entity.mode != 12) {
                    entity.values[5] = 0;
                }
        }
    }

    public static void linkQuadrants(Entity entity) {
        Entity center = new Entity(GameScreen.getOwner(((Entity[]) entity.refs[35])[4]), 132);
        int x = center.values[0];
        int y = center.values[1];
        int z = center.values[2];
        // The four points lie 6980 away along the z and x axes. Each is applied to two slots:
        // north to 20/24, west to 21/25, south to 22/26 and east to 23/27.
        Entity north = new Entity(x, y, z - 6980, 132);
        Entity west = new Entity(x - 6980, y, z, 132);
        Entity south = new Entity(x, y, z + 6980, 132);
        Entity east = new Entity(x + 6980, y, z, 132);
        thesimspool.updateRefs(north, ((Entity[]) entity.refs[35])[20]);
        thesimspool.updateRefs(north, ((Entity[]) entity.refs[35])[24]);
        thesimspool.updateRefs(west, ((Entity[]) entity.refs[35])[21]);
        thesimspool.updateRefs(west, ((Entity[]) entity.refs[35])[25]);
        thesimspool.updateRefs(south, ((Entity[]) entity.refs[35])[22]);
        thesimspool.updateRefs(south, ((Entity[]) entity.refs[35])[26]);
        thesimspool.updateRefs(east, ((Entity[]) entity.refs[35])[23]);
        thesimspool.updateRefs(east, ((Entity[]) entity.refs[35])[27]);
    }

    // Writing replaces the whole store with one record; reading returns its last record.
    public static byte[] readWriteRecord(ActorMotion storeName, byte[] data, int length, boolean write) {
        String name = decodeString(storeName);
        RecordStore store = null;
        if (write) {
            // Deleting first leaves the store with just the record added below. A failed delete,
            // such as for a store that does not exist, is ignored.
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Throwable ignored) {
            }
        }
        try {
            // The create flag equals write, so a read of a missing store throws. That error is
            // swallowed, and the passed-in data comes back unchanged.
            store = RecordStore.openRecordStore(name, write);
            if (write) {
                // A length of -1 means the whole array.
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                // The last assigned record id is the next id minus one. If that record is gone,
                // the error is swallowed and the input data is returned.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable ignored) {
        }
        // Callers cannot tell a failure from success: on any error the original data array is
        // returned.
        return data;
    }

    public static boolean isBeforeTime(int time, Entity entity) {
        // Returns false only when dirty is set and time is at or before values[3].
        if (entity.dirty != 0 && time <= entity.values[3]) {
            return false;
        }
        return true;
    }

    public static void copyState(Entity source, Entity target) {
        target.dirty = (short) source.dirty;
        target.values[3] = source.values[3];
        target.values[2] = source.values[2];
        target.level = (byte) source.level;
        target.flag = (byte) source.flag;
        target.values[0] = source.values[0];
        target.values[1] = source.values[1];
        ((Blitter) target.refs[1]).flags = ((Blitter) source.refs[1]).flags;
        GameScreen.setBounds(((Blitter) source.refs[1]).bottom, ((Blitter) source.refs[1]).clipDistance,
                ((Blitter) source.refs[1]).pending, (Blitter) target.refs[1]);
        Quaternion.copyState((Entity) source.refs[0], (Entity) target.refs[0]);
    }

    public static void applyOption(short option) {
        Quaternion.setRed(option, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[12]);
    }

    public static void updateTree(Entity entity) {
        if (entity.mode != 212) {
            thesimspool.setFlag(true, entity);
            return;
        }
        if (Quaternion.getValue((Entity) entity.refs[0]) == 0 || 3 == Quaternion.getValue((Entity) entity.refs[0])) {
            updateTree((Entity) entity.refs[0]);
            Entity rows = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            // This loop ends only when findActiveRow returns -1; the slot loop and the pending
            // loop below depend on the same kind of progress.
            while (true) {
                int row = Blitter.findActiveRow(rows);
                if (-1 == row) {
                    break;
                }
                Quaternion.markSeen(row, ((int[]) rows.refs[8])[row], rows);
            }
            Entity slots = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            while (true) {
                int slot = GameScreen.findActiveIndex(slots);
                if (-1 == slot) {
                    break;
                }
                GameScreen.markSlot(slot, slots);
            }
            Entity pending = (Entity) Quaternion.getActiveRoot().refs[2];
            while (GameScreen.anyFlagSet(pending)) {
                settleNode(pending);
            }
            if (Quaternion.canTarget((Entity) entity.refs[0])) {
                Quaternion.flushEntry(entity);
            }
        }
    }

    // Sets the second value of the pair at the given index.
    private static void setPairValue(Entity entity, int index, int value) {
        ((int[]) entity.refs[0])[index * 2 + 1] = value;
    }

    public static void registerObject(boolean register, Entity entity) {
        switch (entity.mode) {
            case 54: {
                Entity registry = thesimspool.activeEntity;
                if (register) {
                    // Registering an entity already in the list leaves the list unchanged, so the
                    // list holds no duplicates.
                    int i = 0;
                    while (true) {
                        if (i >= registry.weights[2]) {
                            ((Entity[]) registry.refs[1])[registry.weights[2]++] = entity;
                            break;
                        }
                        if (((Entity[]) registry.refs[1])[i] == entity) {
                            break;
                        }
                        i++;
                    }
                } else {
                    // Removal shifts every later entry down by one, keeping their order, and nulls
                    // the freed last slot. An absent entity leaves the list and count as they
                    // were.
                    boolean found = false;
                    for (int i = 0; i < registry.weights[2]; i++) {
                        if (found) {
                            ((Entity[]) registry.refs[1])[i - 1] = ((Entity[]) registry.refs[1])[i];
                        } else if (((Entity[]) registry.refs[1])[i] == entity) {
                            found = true;
                        }
                    }
                    if (found) {
                        ((Entity[]) registry.refs[1])[--registry.weights[2]] = null;
                    }
                }
                thesimspool.releaseIfCurrent(register, entity);
                return;
            }
            case 180:
            case 45:
            case 192:
            case 202:
            case 95:
                thesimspool.releaseIfCurrent(register, entity);
                return;
            default:
                thesimspool.releaseIfCurrent(register, entity);
                // Children are walked through refs[3], then along the sibling chain in refs[0].
                // Each child is handled recursively before the event for this entity is sent.
                for (Entity child = (Entity) entity.refs[3]; child != null; child = (Entity) child.refs[0]) {
                    registerObject(register, child);
                }
                thesimspool.handleEvent(entity, -122, register ? 1 : 0, entity);
        }
    }

    public static void setOrder(int order, Entity entity) {
        if (entity.mode != 60) {
            thesimspool.ensureArrayCapacity(order, entity);
            entity.values[1] = order;
            return;
        }
        thesimspool.ensureArrayCapacity(order, entity);
        entity.values[1] = order;
    }

    public static boolean hasFlag(Entity entity) {
        if (entity.mode != 176) {
            if (GameScreen.getBuffer().dirty != 0) {
                return true;
            }
            return false;
        }
        return hasFlag((Entity) entity.refs[0]);
    }

    public static void applyCompositing(Entity entity) {
        Entity layer = (Entity) entity.refs[0];
        Entity child = GameScreen.getChildAt(0, entity);
        if (child != null) {
            Entity texture = getChild(child);
            boolean invisible = (texture.values[0] & 0x20000) != 0;
            if (!invisible && (thesimspool.readCountField(texture) & 0x8000) == 0) {
                if (layer != null) {
                    Quaternion.copyState(layer, layer);
                }
                return;
            }
            CompositingMode mode;
            if (layer != null && layer.refs[0] != null) {
                mode = (CompositingMode) layer.refs[0];
            } else {
                // A new mode is attached to the appearance only when the layer has none of its
                // own.
                mode = new CompositingMode();
                ((Appearance) entity.refs[5]).setCompositingMode(mode);
            }
            // The 0x20000 bit wins over the 0x8000 count bit when both are set.
            if ((texture.values[0] & 0x20000) != 0) {
                mode.setBlending(64);
                // Blending 64 is CompositingMode.ALPHA. A threshold of 255/256 lets through only
                // pixels with alpha 255, since 254/255 falls just below it.
                mode.setAlphaThreshold(0.99609375f);
                return;
            }
            if ((thesimspool.readCountField(texture) & 0x8000) != 0) {
                mode.setBlending(64);
                mode.setAlphaThreshold(0.0f);
                return;
            }
        } else if (layer != null) {
            Quaternion.copyState(layer, layer);
        }
    }

    public static void initNode(int state, Entity entity) {
        Entity position = new Entity(132);
        entity.refs[1] = position;
        Quaternion rotation = new Quaternion();
        entity.refs[0] = rotation;
        entity.dirty = (byte) state;
    }

    public static void addOffsetSample(int cell, int index, int angle, int radiusOffset, boolean firstFlag,
            boolean secondFlag, Entity grid) {
        Blitter sprite = ((Blitter[]) grid.refs[0])[index];
        int posX = sprite.posX;
        long cos = GameScreen.fixedCos(16, angle);
        int radius = 4653 + radiusOffset;
        Blitter.placeCell(cell, posX + (int) (cos * radius >> 16),
                sprite.posY + (int) ((long) GameScreen.fixedSin(16, angle) * radius >> 16), firstFlag, secondFlag,
                grid);
    }

    public static Entity getChild(Entity entity) {
        if (entity.mode != 152) {
            return (Entity) entity.refs[0];
        }
        return (Entity) entity.refs[0];
    }

    public static void moveAxis(int direction, int amount, int mode, Entity entity) {
        // Mode 0 uses a fixed step. Otherwise amount << 16 >> 10 equals amount × 64; for amount
        // 100 that gives 6400 × 5308 >> 16 = 518. Directions other than 1–4 do nothing.
        int step = mode == 0 ? 6554 : (int) ((long) (amount << 16 >> 10) * 5308 >> 16);
        switch (direction) {
            case 1: {
                Blitter.accelerate(-step, (Entity) entity.refs[0]);
                return;
            }
            case 2: {
                Blitter.accelerate(step, (Entity) entity.refs[0]);
                return;
            }
            case 3: {
                Quaternion.addVelocity(-step, (Entity) entity.refs[0]);
                return;
            }
            case 4: {
                Quaternion.addVelocity(step, (Entity) entity.refs[0]);
                return;
            }
        }
    }

    public static void notifyIfValid(int link, boolean flag, Entity entity) {
        if (link != -1) {
            thesimspool.refreshLink(link, flag, entity);
        }
    }

    public static void clearSlot(int slot, Entity entity) {
        if (entity.mode != 70) {
            if (((Entity[]) entity.refs[2])[slot] != null) {
                Quaternion.updateTree(((Entity[]) entity.refs[2])[slot]);
                resetState(((Entity[]) entity.refs[2])[slot]);
            }
            return;
        }
        int value = slot;
        if (-1 == slot) {
            boolean negative = getFlags(((Entity[]) entity.refs[2])[0]) < 0;
            // This is the reverse of handleVibrate: negative flags give 0, otherwise values[1].
            // Every child is overwritten here, not just unset ones.
            value = negative ? 0 : entity.values[1];
        }
        for (int i = 0; i < entity.values[2]; ++i) {
            ((Entity[]) entity.refs[2])[i].values[2] = value;
            GameScreen.tickEntity(0, 0, ((Entity[]) entity.refs[2])[i]);
            thesimspool.resetState(((Entity[]) entity.refs[2])[i]);
            resetState((Entity) entity.refs[1]);
        }
    }

    // Copies the zero-terminated bytes from start + distance down to start.
    public static void shiftBytes(int start, int distance, ActorMotion text) {
        // The do-while copies the zero terminator too, so the result stays terminated. Copying
        // runs upward, which is correct for overlapping ranges when distance is positive.
        do {
            text.buffer[start] = text.buffer[start + distance];
        } while (text.buffer[start++] != 0);
    }

    public static boolean isVisible(int index, Entity entity) {
        if ((((Entity) entity.refs[0]).values[3] & 2) != 0) {
            return false;
        }
        if (thesimspool.getModeOf(Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8])) == 2) {
            return ((boolean[]) ((Entity) entity.refs[0]).refs[0])[((int[]) entity.refs[1])[index]];
        }
        if (thesimspool.isUnlocked(((int[]) entity.refs[1])[index], (Entity) entity.refs[0])
                && ((boolean[]) ((Entity) entity.refs[0]).refs[0])[((int[]) entity.refs[1])[index]]) {
            return true;
        }
        return false;
    }

    public static void setAllFlags(boolean flag, Entity entity) {
        setStateFlag((short) 3, flag, entity);
        setStateFlag((short) 0, flag, entity);
        setStateFlag((short) 1, flag, entity);
        setStateFlag((short) 2, flag, entity);
    }

    public static void setEnabled(boolean flag, Entity entity) {
        if (entity.mode != 113) {
            // Only a real change of state does anything. On disable, weights[2] is cleared and its
            // -125 event sent before the -126 event.
            if ((flag ? 1 : 0) != entity.weights[1]) {
                if (!flag) {
                    if (entity.weights[2] != 0) {
                        entity.weights[2] = 0;
                        thesimspool.handleEvent(entity, -125, 2, entity);
                    }
                    GameScreen.setLoopFlags(false, false, entity);
                }
                entity.weights[1] = (short) (flag ? 1 : 0);
                thesimspool.handleEvent(entity, -126, flag ? 1 : 0, entity);
                if (entity.weights[1] == 0 && Blitter.isInChain((Entity) Blitter.getCurrent().refs[4], entity)) {
                    thesimspool.relinkChildren(entity, Blitter.getCurrent());
                }
            }
            return;
        }
        // Mode 113 forwards to refs[0] and also sets that node's visibility.
        setEnabled(flag, (Entity) entity.refs[0]);
        GameScreen.setVisible(flag, (Entity) entity.refs[0]);
    }

    // list[0] is the item count; list[6] set makes out-of-range indexes wrap around.
    public static int wrapIndex(int index, short[] list) {
        // Example with count 5: when wrapping, -1 → 4 and 5 → 0; when clamping, -1 → 0 and 7 → 4.
        // With count 0 and no wrapping, any index of 0 or more gives -1.
        short count = list[0];
        if (index < 0) {
            index = list[6] != 0 ? count - 1 : 0;
        } else if (index >= count) {
            index = list[6] != 0 ? 0 : count - 1;
        }
        return index;
    }

    private static short findTableEntry(short key) {
        short match = 1;
        // An exact match returns at once. Otherwise the last entry whose low 12 bits match is
        // used, and if none matches the result is 1.
        for (int i = 0; i < 5; ++i) {
            if (key == thesimspool.faceIndices[i]) {
                return thesimspool.faceIndices[i];
            }
            if ((key & 4095) == (thesimspool.faceIndices[i] & 4095)) {
                match = thesimspool.faceIndices[i];
            }
        }
        return match;
    }

    public static int classifyKind(Entity entity) {
        int result;
        switch (entity.mode) {
            case 243: {
                result = entity.values[1] <= 9 ? 5 : 6;
                break;
            }
            case 75: {
                if (Quaternion.matchesId(3, entity)) {
                    result = testFlag(4096, (Entity) Quaternion
                            .getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[7]) ? 3 : 4;
                } else if (thesimspool.getValue(entity) != 14 && thesimspool.getValue(entity) != 13) {
                    result = 1;
                } else {
                    result = 2;
                }
                break;
            }
            default: {
                if (thesimspool.getValue(entity) != 14 && thesimspool.getValue(entity) != 13) {
                    result = 1;
                } else {
                    result = 2;
                }
            }
        }
        return result;
    }

    public static boolean hasNoContact(Entity node, Entity target, Entity view) {
        if (Blitter.computeClipCode(node,
                new Entity(GameScreen.computeTransform(node, GameScreen.getOwner(target), view), 132), view) == 0) {
            return true;
        }
        return false;
    }

    public static boolean hasFlagSet(Entity entity) {
        if (entity.mode != 135) {
            if (entity.dirty != 0) {
                return true;
            }
            return false;
        }
        if (entity.dirty != 0) {
            return true;
        }
        return false;
    }

    public static int computeDepth(int x, int y, boolean absolute, Blitter sprite) {
        // This is the dot product, in 16.16 fixed point, of the offset from (x, y) with the vector
        // (counter, dirY).
        int depth = (int) ((long) (sprite.posX - x) * sprite.counter >> 16)
                + (int) ((long) sprite.dirY * (sprite.posY - y) >> 16);
        if (absolute) {
            if (depth < 0) {
                depth = -depth;
            }
            return depth;
        }
        return depth;
    }

    private static void insertAt(Entity list, Entity item, int position) {
        GameScreen.setVisible(true, item);
        int last = list.values[1];
        list.values[1] = last + 1;
        short height = thesimspool.getHeight(item);
        // Entries are moved from the end down so none is overwritten before it is copied. Every
        // row is placed at i × height using the inserted item's height.
        for (int i = last; i > position; i--) {
            ((Entity[]) list.refs[4])[i] = ((Entity[]) list.refs[4])[i - 1];
            Blitter.setOrigin((short) 0, (short) (i * height), ((Entity[]) list.refs[4])[i]);
        }
        ((Entity[]) list.refs[4])[position] = item;
        Blitter.setOrigin((short) 0, (short) (position * height), item);
        GameScreen.updateCollisionFlags(list);
        thesimspool.updateBounds(list);
    }

    public static Entity obtainCopy(int shift, Entity source) {
        Entity copy;
        if (thesimspool.currentState >= 0) {
            // Copies are taken from the top of the actors pool while currentState is 0 or more. A
            // fresh Entity is allocated only once the pool is used up.
            copy = thesimspool.actors[thesimspool.currentState--];
            Quaternion.copyState(source, copy);
        } else {
            copy = new Entity(source, 132);
        }
        normalizeVector(shift, copy);
        return copy;
    }

    public static void normalizeVector(int shift, Entity vector) {
        // 2^62 / length, shifted right by 62 − 2·shift, gives 1/length at the same fixed-point
        // scale. With shift 16 and length 131072 (2.0), the scale is 2^45 >> 30 = 32768 (0.5). A
        // zero-length vector throws ArithmeticException.
        int scale = (int) (0x4000000000000000L / vectorLength(shift, vector) >> 62 - 2 * shift);
        vector.values[0] = (int) ((long) vector.values[0] * scale >> shift);
        vector.values[1] = (int) ((long) vector.values[1] * scale >> shift);
        vector.values[2] = (int) ((long) vector.values[2] * scale >> shift);
    }

    public static void setStateFlag(short index, boolean flag, Entity entity) {
        // Index 28 is routed to refs[33] instead of slot 28 of refs[35].
        if (index == 28) {
            GameScreen.setVisible(flag, (Entity) entity.refs[33]);
            return;
        }
        GameScreen.setVisible(flag, ((Entity[]) entity.refs[35])[index]);
    }

    public static int vectorLength(int shift, Entity vector) {
        int x = vector.values[0];
        int y = vector.values[1];
        int z = vector.values[2];
        // Each square is formed in long and shifted back to the input scale before summing, so the
        // sum is at the same scale as a squared length.
        return GameScreen.integerSqrt(shift,
                (int) ((long) x * x >> shift) + (int) ((long) y * y >> shift) + (int) ((long) z * z >> shift));
    }

    public static void setY(int value, Entity entity) {
        entity.values[1] = value;
    }
}
