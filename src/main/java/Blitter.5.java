public final class Blitter {
    public int dirY;
    public int count;
    public int depth;
    public int colorKey;
    public int pending;
    public Blitter parentNode;
    public int height;
    public Blitter parent;
    public int counter;
    public Blitter childB;
    public Blitter childC;
    public boolean dirty;
    public int posX;
    public int flagBits;
    public Blitter child;
    public int flags;
    public Blitter childA;
    public Quaternion owner;
    public int zOrder;
    public int posY;
    public int bottom;
    public int anchor;
    public int clipDistance;

    public static void steerNode(Blitter blitter, Entity e) {
        Blitter parentNode = blitter.parentNode;
        int limit = e.values[2] + e.values[1];
        int near = ((blitter.flagBits & 64) != 0) ? 1 : 0;
        if (near == 0 &&
                thesimspool.isWithinLimit(parentNode.dirY, parentNode.depth, 676, blitter)) {
            if (thesimspool.isWithinLimit(parentNode.dirY, parentNode.depth, 286, blitter)) {
                // Assigning rather than OR-ing clears the low five bits as well. The steering
                // branch below stops, and later calls skip both range tests because bit 64 is now
                // set.
                blitter.flagBits = 64;
            } else if ((blitter.flagBits & 31) != 0) {
                // 16.16 fixed point: unit vector towards the parent node, scaled by 4500
                int dx = parentNode.posX - blitter.posX, dy = parentNode.posY - blitter.posY;
                int len = GameScreen.integerSqrt(16, (((int) ((long) dx * dx >> 16)) + ((int) ((long) dy * dy >> 16))));
                // With len in 16.16, 2^62 / len >> 30 equals 2^32 / len, which is 1/len in 16.16.
                // For example, len = 2.0 (131072) gives 32768 (0.5).
                int inv = (int) ((0x4000000000000000L / len) >> 30);
                // inv * dx >> 16 is the unit-vector component. Multiplying by 4500 and shifting by
                // 16 scales it to a step of 4500 raw units, so the move has the same length at any
                // distance.
                int dirX = (int) ((long) (int) ((long) inv * dx >> 16) * 4500 >> 16);
                int dirZ = (int) ((long) (int) ((long) inv * dy >> 16) * 4500 >> 16);
                translateBy(dirX, 0, dirZ, blitter);
            }
        }
        Blitter child = parentNode.parent;
        if (GameScreen.isBelowLimit(blitter.flags, child.flags, limit, e)) {
            ActorMotion.attach(child, blitter, e);
        }
        // The subtraction compares clipDistance with 2327. Only at or beyond that distance is the
        // node tested against the segment box, and it can then be detached.
        if (blitter.clipDistance - 2327 < 0) {
            child = parentNode.child;
            if (GameScreen.isBelowLimit(blitter.flags, child.flags, limit, e)) {
                ActorMotion.attach(child, blitter, e);
            }
        } else {
            Blitter childC = parentNode.childC;
            Entity segment = (Entity) ((Entity) e.refs[10]).refs[5];
            boolean outside = (ActorMotion.computeDepth(blitter.bottom, blitter.pending, false, childC) < 0);
            // The box test is strict on every side. A point exactly on a bound counts as outside
            // and keeps the node attached.
            if (!outside && blitter.bottom > segment.values[5] && blitter.bottom < segment.values[3] &&
                    blitter.pending > segment.values[6] && blitter.pending < segment.values[4]) {
                int px = blitter.zOrder, py = blitter.anchor;
                // This is the sign of the dot product of (zOrder, anchor) with the 16.16 pair
                // taken from childC. If it is negative, the node drops its parent and returns
                // early, so childA and childB are not attached on this call.
                if ((((int) ((long) px * ActorMotion.toFixedPoint(childC) >> 16)) +
                        ((int) ((long) py * thesimspool.toFixedPointValue(childC) >> 16))) < 0) {
                    blitter.parentNode = null;
                    return;
                }
            }
        }
        child = parentNode.childA;
        if (GameScreen.isBelowLimit(blitter.flags, child.flags, limit, e)) {
            ActorMotion.attach(child, blitter, e);
        }
        child = parentNode.childB;
        if (GameScreen.isBelowLimit(blitter.flags, child.flags, limit, e)) {
            ActorMotion.attach(child, blitter, e);
        }
    }

    // Moves each segment towards its neighbour by a fixed step of 2327 and keeps the tail inside the bounds
    private static void relaxSegments(Entity e) {
        for (int i = e.values[0] - 1; i >= 0; i--) {
            int[] node = ((int[][]) e.refs[6])[i];
            int dx = node[0] - node[2], dy = node[1] - node[3];
            int len = Quaternion.acquireSlot(dx, dy, e);
            // Once the head segment is within one step of its end point, it stops moving and
            // clears its flag in refs[0][0]. The other segments keep going.
            if (i == 0 && len <= 2327) {
                ((boolean[]) e.refs[0])[0] = false;

            } else {
                int stepX = 2327, stepY = 2327;
                // When the two points coincide, len is 0 and the full 2327 is used on both axes,
                // which avoids a division by zero.
                if (len != 0) {
                    // The step is 2327 along (dx, dy)/len. Shifting right then left by 16 drops
                    // the fractional bits before the divide. For example, dx = 3.0 (196608) and
                    // len = 5.0 (327680) give stepX = 6981 << 16 / 327680 = 1396.
                    stepX = (int) (((long) (int) ((long) 2327 * dx >> 16) << 16) / len);
                    stepY = (int) (((long) (int) ((long) 2327 * dy >> 16) << 16) / len);
                }
                boolean isValid = true;
                if (i != 0) {
                    // Only segments 1 and 2 have their own flag in refs[0]. Segment 3 and above
                    // always count as valid.
                    switch (i + 1) {
                        case 2:
                            isValid = ((boolean[]) e.refs[0])[1];
                            break;
                        case 3:
                            isValid = ((boolean[]) e.refs[0])[2];
                            break;
                    }
                }
                // The head always moves its start point back. Other segments move it only when
                // their flag is cleared or the entity is dirty.
                if (i == 0 || !isValid || e.dirty != 0) {
                    node[0] -= stepX;
                    node[1] -= stepY;
                } else {
                    stepX <<= 1;
                    stepY <<= 1;
                }
                if (i != 0 || e.dirty == 0) {
                    if (e.flag != 0) {
                        int ax = node[0] - e.values[2];
                        int ay = node[1] - e.values[3];
                        int bx = node[2] - e.values[2];
                        int by = node[3] - e.values[3];
                        int target = 0;
                        // 65536 is 1.0 in 16.16, so with no clamping the end point stays where it
                        // is.
                        int param = 65536;
                        // values[2..3] are the centre and values[4..5] the half-extents. An end
                        // point outside either extent pulls the target back towards the opposite
                        // edge.
                        if (ax != bx) {
                            if (bx > e.values[4]) {
                                target = -e.values[4];
                            } else if (bx < -e.values[4]) {
                                target = e.values[4];
                            }
                        }
                        if (target != 0) {
                            // The smaller fraction of the two axes wins, so the end point ends up
                            // inside both extents. For example, param 32768 puts it halfway from a
                            // to b.
                            param = ActorMotion.minimum(param, thesimspool.clampRange(ax, bx, target));
                            target = 0;
                        }
                        if (ay != by) {
                            if (by > e.values[5]) {
                                target = -e.values[5];
                            } else if (by < -e.values[5]) {
                                target = e.values[5];
                            }
                        }
                        if (target != 0) {
                            param = ActorMotion.minimum(param, thesimspool.clampRange(ay, by, target));
                        }
                        // The end point is rebuilt as a + (b - a) * param, relative to the centre.
                        // This keeps it on the line segment from a to b.
                        node[2] = e.values[2] + ax + (int) ((long) (bx - ax) * param >> 16);
                        node[3] = e.values[3] + ay + (int) ((long) (by - ay) * param >> 16);
                    }
                } else {
                    // This branch runs only for non-head segments while dirty is set. They then
                    // pull their end point forward instead of clamping it.
                    node[2] += stepX;
                    node[3] += stepY;
                }
            }
        }
    }

    /**
     * The order and width of every write define the stream layout. A reader must consume the
     * fields in exactly this sequence, so any change here must be matched there.
     */
    public static void writeObjectState(Entity src, Entity node) {
        switch (node.mode) {
            case 18: {
                thesimspool.setFlag2((node.dirty != 0), src);
                ActorMotion am = (ActorMotion) node.refs[3];
                // If the text already has six or more characters, remain is zero or negative and
                // no padding is added.
                int len = ActorMotion.nullTermLength(am.text), remain = (6 - len);
                ActorMotion _am = new ActorMotion(am);
                // pad the copy with "0" up to six characters
                for (int i = 0; i < remain; i++) appendText(Quaternion.fromString("0").text, _am);
                // The unpadded length is written first and the padded length second, followed by
                // the padded characters as 16-bit values.
                thesimspool.writeInt(len, src);
                len = ActorMotion.nullTermLength(_am.text);
                thesimspool.writeInt(len, src);
                for (int i = 0; i < len; i++) writeShort((short) _am.text[i], src);
                // The (byte) casts keep only the low 8 bits of each value. Values outside
                // -128..127 do not survive the round trip.
                writeByte((byte) node.values[0], src);
                writeByte((byte) node.values[2], src);
                writeByte((byte) node.values[7], src);
                writeByte((byte) node.values[1], src);
                writeByte((byte) node.values[5], src);
                thesimspool.writeInt(node.values[3], src);
                thesimspool.writeInt(node.values[6], src);
                writeByte((byte) 1, src);
                for (int i = 0; i < 4; i++) {
                    thesimspool.setFlag2(((boolean[]) node.refs[0])[i], src);
                    thesimspool.writeInt(((int[]) node.refs[4])[i], src);
                }
                // Child states are written recursively right after the parent's fields, so nested
                // records follow inline.
                writeObjectState(src, (Entity) node.refs[2]);
                ActorMotion.setFlagBits(true, src);
                return;
            }
            case 16: {
                writeObjectState(src, (Entity) node.refs[1]);
                writeObjectState(src, (Entity) node.refs[3]);
                ActorMotion.setFlagBits(true, src);
                return;
            }
            case 212: {
                writeByte((byte) node.values[1], src);
                ActorMotion.writeState(src, (Entity) node.refs[0]);
                ActorMotion.setFlagBits(true, src);
                return;
            }
            case 4: {
                Entity target = (Entity) ((Entity) getCurrent().refs[9]).refs[13];
                short tleft = target.flag;
                short tval = thesimspool.getSubtreeValue((Entity) target.refs[0]), cur = thesimspool.getCurrentValue();
                boolean b = isNodeActive(thesimspool.getCachedNode());
                thesimspool.setFlag2(tleft != 0, src);
                writeShort(tval, src);
                // These zeros and false flags are fixed placeholders. They keep the record at its
                // expected size.
                writeByte((byte) 0, src);
                thesimspool.setFlag2(false, src);
                writeShort((short) 0, src);
                writeShort((short) 0, src);
                thesimspool.setFlag2(b, src);
                thesimspool.writeInt((int) cur, src);
                thesimspool.setFlag2((node.layer != 0), src);
                thesimspool.setFlag2((node.enabled != 0), src);
                thesimspool.setFlag2((node.dirty != 0), src);
                thesimspool.setFlag2((node.flag != 0), src);
                thesimspool.setFlag2((node.level != 0), src);
                writeShort((short) node.values[0], src);
                ActorMotion.setFlagBits(true, src);
                return;
            }
            case 204: {
                Quaternion.setFogMode(0x2000000, node);
                // Bit 0x8000000 is written as a whole int, 0 or 1, rather than as a single flag.
                thesimspool.writeInt(((node.values[1] & 0x8000000) != 0) ? 1 : 0, src);
                ActorMotion.writeBytes((byte[]) node.refs[0], ActorMotion.getArrayLength(node), src);
                // Bit 0x4000000 is cleared only after the bytes have been written.
                node.values[1] = GameScreen.setBitFlag(node.values[1], false, 0x4000000);
                return;
            }
            case 198: {
                // Index i of all six arrays is written together, interleaved, rather than one
                // array after another.
                for (int i = 0; i < 3; i++) {
                    thesimspool.writeInt(((int[]) node.refs[3])[i], src);
                    thesimspool.writeInt(((int[]) node.refs[2])[i], src);
                    thesimspool.writeInt(((int[]) node.refs[4])[i], src);
                    thesimspool.writeInt(((int[]) node.refs[6])[i], src);
                    thesimspool.writeInt(((int[]) node.refs[7])[i], src);
                    thesimspool.writeInt(((int[]) node.refs[5])[i], src);
                }
                thesimspool.writeInt(node.values[3], src);
                for (int i = 0; i < 11; i++) thesimspool.writeInt(((int[]) node.refs[0])[i], src);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) thesimspool.writeInt(((int[][]) node.refs[9])[i][j], src);
                    thesimspool.writeInt(((int[]) node.refs[8])[i], src);
                }
                for (int i = 0; i < 12; i++) thesimspool.writeInt(((int[]) node.refs[1])[i], src);
                thesimspool.writeInt(node.values[2], src);
                thesimspool.setFlag2((node.dirty != 0), src);
                thesimspool.setFlag2((node.enabled != 0), src);
                thesimspool.writeInt(node.values[0], src);
                thesimspool.writeInt(node.values[1], src);
                thesimspool.setFlag2((node.flag != 0), src);
                thesimspool.setFlag2((node.level != 0), src);
                thesimspool.setFlag2((node.layer != 0), src);
                ActorMotion.setFlagBits(true, src);
                return;
            }
            // Unknown modes write three bytes and, unlike the other cases, do not end with
            // setFlagBits.
            default: {
                for (int i = 0; i < 3; i++) writeByte((byte) ((int[]) node.refs[0])[i], src);
                return;
            }
        }
    }

    /**
     * The return value reports whether the command was handled. Most branches defer to hasSlot for
     * that answer.
     */
    public static boolean processCommand(int cmd, Entity e) {
        switch (e.mode) {
            case 10: {
                int index = ((Entity) e.refs[18]).values[2];
                dispatchEvent(122 + index, e);
                Entity _parent = (Entity) Quaternion.getBase().refs[2];
                boolean lvl2 = GameScreen.isInRange(index, 3, 12, thesimspool.animationTick, _parent);
                // Commands 6 to 17 are passed on only when the index is in range. Otherwise they
                // are reported as unhandled.
                if (6 <= cmd && cmd <= 17) {
                    if (lvl2) {
                        return GameScreen.hasSlot(cmd);
                    } else {
                        return false;
                    }
                } else {
                    ActorMotion.setEnabled2(lvl2, (Entity) e.refs[4]);
                    return GameScreen.hasSlot(cmd);
                }
            }
            case 154: {
                boolean invoked = GameScreen.hasSlot(cmd);
                // An unhandled command in -128..-114 is turned into a level, marks the shared
                // entity dirty and is retried as -106.
                if (!invoked && cmd <= -114 && cmd >= -128) {
                    Entity _e = (Entity) ((Entity) getCurrent().refs[9]).refs[19];
                    e.flag = GameScreen.codeToLevel(cmd);
                    _e.dirty = 1;
                    invoked = GameScreen.hasSlot(-106);
                }
                return invoked;
            }
            case 183: {
                boolean invoked = GameScreen.hasSlot(cmd);
                // For -83 and -84 both dispatches run, but only the result of -106 is returned.
                if (cmd == -83 || cmd == -84) {
                    invoked = GameScreen.hasSlot(-106);
                }
                return invoked;
            }
            case 64: {
                if (cmd == 0) {
                    ActorMotion.clearState(e);
                }
                return GameScreen.hasSlot(cmd);
            }
            case 71: {
                switch (cmd) {
                    case -31:
                        Entity _parent = (Entity) e.refs[18];
                        _parent = Quaternion.getChildAt(0, _parent);
                        _parent = Quaternion.resolveChild(1, _parent);
                        Quaternion.updateSlot((short) _parent.values[2], e);
                        break;
                    default:
                        return GameScreen.hasSlot(cmd);
                }
                return true;
            }
            case 112: {
                Entity _parent = (Entity) Quaternion.getBase().refs[2];
                Entity _e = (Entity) e.refs[18];
                _e = Quaternion.getChildAt(0, _e);
                _e = Quaternion.resolveChild(1, _e);
                _e = Quaternion.resolveChild(3, _e);
                if (e.level != 0) {
                    if (((Entity) e.refs[18]).values[2] == 0) {
                        new ActorMotion((ActorMotion) ((Entity) _e.refs[7]).refs[3]);
                        new ActorMotion(Quaternion.fromString("..."));
                        attachMesh(12, e);
                    } else {
                        attachMesh(12, e);
                    }
                }
                switch (cmd) {
                    case -97: {
                        _parent = (Entity) Quaternion.getBase().refs[2];
                        Entity _slot = (Entity) _parent.refs[2];
                        ((int[]) _slot.refs[0])[0] = ((int[]) ((Entity) e.refs[25]).refs[0])[0];
                        ((int[]) _slot.refs[0])[1] = ((int[]) ((Entity) e.refs[25]).refs[0])[1];
                        ((int[]) _slot.refs[0])[2] = ((int[]) ((Entity) e.refs[25]).refs[0])[2];
                        buildSlot(_parent);
                        GameScreen.hasSlot(-97);
                        return true;
                    }
                    case -34: {
                        GameScreen.updateSlotValue(e);
                        buildSlot(_parent);
                        return true;
                    }
                    case -33: {
                        ActorMotion.updateSharedValue(e);
                        buildSlot(_parent);
                        return true;
                    }
                    case -32: {
                        ActorMotion.updateLowValue(e);
                        buildSlot(_parent);
                        return true;
                    }
                    case -31: {
                        _e = Quaternion.getChildAt(1, (Entity) e.refs[18]);
                        _e = Quaternion.resolveChild(1, _e);
                        Quaternion.updateSlot(_e.values[2], e);
                        GameScreen.updateSegment(e);
                        return true;
                    }
                    case -30: {
                        if (e.level != 0) {
                            Entity _m = (Entity) _e.refs[7];
                            ActorMotion am = (ActorMotion) _m.refs[3];
                            // The recursive call runs the level and attachMesh steps above again
                            // before its inner switch reaches the default for -67 or -43.
                            if (am.text[0] == 0) processCommand(-67, e);
                            else {
                                ActorMotion.copyBytesTo(am, (ActorMotion) _parent.refs[3]);
                                _parent.dirty = 1;
                                processCommand(-43, e);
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
                    // values[5] of -1 means no entry is selected. 10 to 12 redirect values[10] to
                    // 13 without routing.
                    if (e.values[5] >= 10 && e.values[5] <= 12) e.values[10] = 13;
                    else if (-1 != e.values[5] &&
                            e.level != 0) routeByKind(((Entity[]) e.refs[10])[e.values[5]]);
                }
                return GameScreen.hasSlot(cmd);
            }
            case 108: {
                boolean result = false;
                Entity _items = (Entity) e.refs[2], mainie = (Entity) nextOrAt(5, (Entity) _items);
                Entity cyld = (Entity) nextOrAt(6, (Entity) _items);
                // Command 0 is passed straight on before the weight codes are compared.
                if (cmd == 0) return GameScreen.hasSlot(cmd);
                else if (cmd == -79 || cmd == (byte) mainie.weights[4] || cmd == (byte) cyld.weights[4]) {
                    Entity _grip = (Entity) getCurrent().refs[9];
                    _grip = (Entity) _grip.refs[15];
                    ActorMotion lcc = (ActorMotion) _grip.refs[1];
                    ActorMotion.copyBytesTo((ActorMotion) ((Entity[]) e.refs[19])[((Entity) e.refs[18]).values[2]].refs[1], lcc);
                    Entity mall = (Entity) nextOrAt(4, (Entity) _items);
                    // With no children in mall, the command counts as unhandled and nothing is
                    // dispatched.
                    if (mall.values[1] > 0) {
                        cmd = (byte) Quaternion.getChildAt(mall.values[2], mall).weights[4];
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
                    code = GameScreen.getCount(4, e);
                    // Both flags are computed before dispatching, and their follow-up runs only
                    // after hasSlot has returned.
                    needsRefresh = code == -83 && !thesimspool.isSelectionEnabled();
                }
                if (cmd == -92) {
                    code = GameScreen.getCount(5, e);
                    needsNotify = code == -93 && !ActorMotion.isReady();
                }
                if (cmd == -55) code = GameScreen.getCount(6, e);
                if (cmd == -58) code = GameScreen.getCount(7, e);
                if (cmd == -61) code = GameScreen.getCount(8, e);
                boolean result = GameScreen.hasSlot(code);
                Entity _slipper = (Entity) ((Entity) getCurrent().refs[9]).refs[13];
                if (needsRefresh) thesimspool.refreshLink(3, false, _slipper);
                if (needsNotify) notifyPool(700);
                return result;
            }
            default:
                return GameScreen.hasSlot(cmd);
        }
    }

    public static int cellIndexOf(int value) {
        // Bits 7 to 12 hold a field f from 0 to 63, and the result is ((f - 1) >> 3) + 1. f = 1
        // gives 1, f = 9 gives 2 and f = 63 gives 8. f = 0 gives 0 because the shift is
        // arithmetic.
        int index = (((value & 8064) >> 7) - 1);
        return ((index >> 3) + 1);
    }

    /**
     * With the boolean set, values from odoo are applied to boottle. When it is clear, boottle's
     * current values are copied back into odoo.
     */
    public static void dispatchByType(int oodle, boolean todoIsOdd, Entity odoo, Entity boottle) {
        switch (boottle.mode) {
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
                if (todoIsOdd) {
                    switch (oodle) {
                        case 13: {
                            short[] tdo = Quaternion.buildBounds(odoo);
                            short left = tdo[0], top = tdo[1];
                            // The old level and layer are read before setBounds so that the shift
                            // uses the difference between the new left and top and the old values.
                            short level = boottle.level, layer = boottle.layer;
                            Quaternion.setBounds(tdo[0], tdo[1], tdo[2], tdo[3], boottle);
                            shiftBy((short) (left - level), (short) (top - layer), boottle);
                            break;
                        }
                        default: {
                            Quaternion.applyAction(oodle, todoIsOdd, odoo, boottle);
                            break;
                        }
                    }
                } else {
                    switch (oodle) {
                        case 13:
                            thesimspool.setSize(boottle.level, boottle.layer,
                                    boottle.enabled, boottle.flag, odoo);
                            break;
                        default:
                            Quaternion.applyAction(oodle, todoIsOdd, odoo, boottle);
                            break;
                    }
                }
                break;
            case 45:
                Quaternion.applyValue(oodle, todoIsOdd, odoo, boottle);
                break;
            case 180:
            case 54:
                Quaternion.applyAction(oodle, todoIsOdd, odoo, boottle);
                break;
            case 95:
                if (oodle != 7) Quaternion.applyValue(oodle, todoIsOdd, odoo, boottle);
                else if (todoIsOdd) {
                    int[] tdo = (int[]) boottle.refs[4];
                    for (int i = 0; i < 1; i++) {
                        tdo[i] = ((int[]) odoo.refs[1])[i];
                        // When odoo's low dirty byte is set, the value at offset 4 is added as an
                        // offset to the base value.
                        if ((byte) odoo.dirty != 0) tdo[i] += ((int[]) odoo.refs[1])[4 + i];
                    }
                    applyFrame(tdo[0], boottle);
                } else {
                    int[] ko = new int[1];
                    ko[0] = boottle.values[0];
                    for (int i = 0; i < 1; i++) ((int[]) odoo.refs[1])[4 + i] = ko[i];
                }
                break;
            case 192:
                if (oodle == 8) {
                    if (todoIsOdd) {
                        int[] tdo = (int[]) odoo.refs[1];
                        short[] channels = new short[3];
                        if ((byte) odoo.dirty != 0) {
                            // Each sum wraps to 0..255. For example, 200 + 100 gives 44.
                            channels[0] = (short) ((byte) (tdo[0] + tdo[4]) & 0xff);
                            channels[1] = (short) ((byte) (tdo[1] + tdo[5]) & 0xff);
                            channels[2] = (short) ((byte) (tdo[2] + tdo[6]) & 0xff);
                        } else {
                            channels[0] = (short) ((byte) tdo[0] & 0xff);
                            channels[1] = (short) ((byte) tdo[1] & 0xff);
                            channels[2] = (short) ((byte) tdo[2] & 0xff);
                        }
                        thesimspool.applyColor(channels, boottle);
                    } else {
                        short[] channels = (short[]) boottle.refs[2];
                        int[] tdo = (int[]) odoo.refs[1];
                        tdo[4] = channels[0];
                        tdo[5] = channels[1];
                        tdo[6] = channels[2];
                    }
                } else Quaternion.applyAction(oodle, todoIsOdd, odoo, boottle);
                break;
            case 202:
                if (oodle != 6) Quaternion.applyAction(oodle, todoIsOdd, odoo, boottle);
                else if (todoIsOdd) Quaternion.setState((short) thesimspool.getTotalSize(odoo), boottle);
                else {
                    short flag = ActorMotion.getSlotBitsValue(boottle);
                    ((int[]) odoo.refs[1])[4] = flag;
                }
                break;
            case 206:
                if (oodle == 10) {
                    if (todoIsOdd) {
                        int[] tdo = (int[]) odoo.refs[1];
                        Quaternion pq = new Quaternion(tdo[0], new Entity(tdo[1], tdo[2], tdo[3], 132));
                        // When dirty, the base quaternion is combined with the one at offsets 4 to
                        // 7 and the product is copied into pq before it is applied.
                        if ((byte) odoo.dirty != 0) {
                            Quaternion nq = new Quaternion(tdo[4], new Entity(tdo[5], tdo[6], tdo[7], 132));
                            Quaternion _pq = thesimspool.obtainRect();
                            ActorMotion.multiply(_pq, pq, nq);
                            pq.w = _pq.w;
                            pq.x = _pq.x;
                            pq.y = _pq.y;
                            pq.z = _pq.z;
                        }
                        applyTransformStep(pq, boottle);
                    } else {
                        Quaternion bn = GameScreen.selectChild(boottle);
                        int[] tdo = (int[]) odoo.refs[1];
                        tdo[4] = bn.w;
                        tdo[5] = bn.x;
                        tdo[6] = bn.y;
                        tdo[7] = bn.z;
                    }
                }
                break;
            case 249:
                if (oodle == 11) {
                    if (todoIsOdd)
                        ActorMotion.setLinkedValue(thesimspool.newBounds(odoo), boottle);
                    else copyOrigin((Entity) boottle.refs[2], odoo);
                }
                break;
            case 203:
                if (oodle == 9) {
                    if (todoIsOdd)
                        thesimspool.updateRefs(thesimspool.newBounds(odoo), boottle);
                    else copyOrigin(GameScreen.getOwner(boottle), odoo);
                }
                break;
        }
    }
}
