import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    public Graphics graphics;

    public boolean paused;

    public int frame;

    public Entity root;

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
                        thesimspool.clearNode((Entity) options.refs[0]);
                    }
                    Blitter.setShortValue((short) 255, (Entity) options.refs[0]);
                    thesimspool.setOption(toggle, thesimspool.getSettings());
                    ActorMotion.selectIndex((short) selection);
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
                        Blitter.appendBytes(entryForCode((byte) ActorMotion.readShort(input)).data, buffer);
                    }
                    ActorMotion.copyBytesTo(subBuffer(0, length, buffer), (ActorMotion) stateNode.refs[3]);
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
                    Quaternion.resetState((Entity) stateNode.refs[0]);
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
                stateNode.values[1] = setBitFlag(stateNode.values[1], false, 0x4000000);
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
        thesimspool.appInstance.pauseApp();
        thesimspool.appInstance.dirty = true;
    }

    /**
     * When shown again, restarts the app and releases the camera node's first reference.
     */
    public final void showNotify() {
        thesimspool.appInstance.startApp();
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
        Quaternion.dispatchEvent(keyCode, 0, thesimspool.appInstance);
    }

    public final void keyReleased(int keyCode) {
        Quaternion.dispatchEvent(keyCode, 1, thesimspool.appInstance);
    }

    /**
     * For each input.mode, node.flags picks the counter value parentNode must hold, and a match
     * increments input.values[0]. A flags value with no case clears input.dirty. A listed flags
     * value with the wrong counter leaves dirty alone.
     */
    public static void evaluateCondition(Blitter node, Entity input) {
        switch (input.mode) {
            case 0x1f -> {
                boolean matched = switch (node.flags) {
                    case 1 -> node.parentNode.counter == 2;
                    case 2 -> node.parentNode.counter == 3;
                    case 3 -> node.parentNode.counter == 4;
                    case 4 -> node.parentNode.counter == 5;
                    case 5 -> node.parentNode.counter == 0;
                    case 6 -> node.parentNode.counter == 1;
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
                boolean matched = switch (node.flags) {
                    case 1 -> node.parentNode.counter == 5;
                    case 2 -> node.parentNode.counter == 3;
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
                boolean matched = switch (node.flags) {
                    case 1 -> node.parentNode.counter == 2;
                    case 2 -> node.parentNode.counter == 3;
                    // Flags 1 and 3 both expect counter 2.
                    case 3 -> node.parentNode.counter == 2;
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
                boolean matched = switch (node.flags) {
                    case 1 -> node.parentNode.counter == 2;
                    case 2 -> node.parentNode.counter == 3;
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
                int mask = node.flags;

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
                boolean matched = switch (node.flags) {
                    case 4 -> node.parentNode.counter == 3;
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
                boolean matched = switch (node.flags) {
                    case 1 -> node.parentNode.counter == 1;
                    case 2 -> node.parentNode.counter == 3;
                    case 3 -> node.parentNode.counter == 0;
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
                boolean matched = switch (node.flags) {
                    case 1 -> node.parentNode.counter == 4;
                    case 2 -> node.parentNode.counter == 0;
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
                boolean matched = node.flags == 1 && node.parentNode.counter == 5;
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                } else {
                    input.dirty = 0;
                }
            }
            case 0xf0 -> {
                boolean matched = node.flags == 1 && node.parentNode.counter == 3;
                if (matched) {
                    input.values[0] = input.values[0] + 1;
                } else {
                    input.dirty = 0;
                }
            }
            default -> {
                // Unlisted modes ignore the counter: any nonzero flags counts as a match.
                if (node.flags == 0) {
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
     * Builds one segment record in 16.16 coordinates and stores it at buf.refs[2][col], replacing
     * any earlier entry there.
     */
    public static void buildSegment(int row, int col, int x1, int y1, int x2, int y2,
                                    int angle1, int angle2, int t, Entity buf) {
        int c0 = fixedCos(0x10, angle1);
        int s0 = fixedSin(0x10, angle1);
        // originEnd points against angle1 and boundaryStart along angle2. The five helper Blitters
        // take consecutive ids row through row + 4.
        Blitter originEnd = new Blitter(row, x1, y1, -c0, -s0, 0x4);

        int c1 = fixedCos(0x10, angle2);
        int s1 = fixedSin(0x10, angle2);
        Blitter boundaryStart = new Blitter(row + 1, x2, y2, c1, s1, 0x4);

        // Half deltas, rounded toward negative infinity by the arithmetic shift, so (mx, my) is
        // the midpoint to within one unit.
        int dx = (x2 - x1) >> 1;
        int dy = (y2 - y1) >> 1;
        int mx = x1 + dx;
        int my = y1 + dy;

        // 16.16 fixed-point unit normal (-dy, dx) of the half segment
        int len2 = (int) ((long) -dy * -dy >> 16) + (int) ((long) dx * dx >> 16);
        int len = integerSqrt(0x10, len2);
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

        ((Blitter[]) buf.refs[2])[col] = new Blitter(col, oX2 + sx, oY2 + sy,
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
        var mgr = (Entity) slot.refs[5];
        var origin = ((Blitter[]) mgr.refs[0])[0];
        int ox = origin.posX;
        int oy = origin.posY;
        Blitter nearest = null;
        int best = Integer.MAX_VALUE;
        // Walks down from values[6] - 1 and stops before 0, because slot 0 is the origin the
        // distances are measured from. Only entries with any of the low five flagBits set and a
        // type match count.
        for (int i = candidates.values[6] - 1; i > 0; i--) {
            Blitter n = ((Blitter[]) mgr.refs[0])[i];
            if ((n.flagBits & 0x1f) != 0 && thesimspool.isTypeMatch(i, candidates)) {
                int dx = ox - n.posX;
                int dy = oy - n.posY;
                // This is the squared distance in 16.16. Because the loop runs downward, the
                // strict < keeps the highest index when distances are equal.
                int dist = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16);
                if (dist < best) {
                    nearest = n;
                    best = dist;
                }
            }
        }
        if (nearest != null) {
            var slotD = Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
            Blitter self = ((Blitter[]) ((Entity) slotD.refs[5]).refs[0])[0];
            int rx = self.posX;
            int ry = self.posY;
            int ex = rx - nearest.posX;
            int ey = ry - nearest.posY;
            ((Entity) input.refs[1]).values[0] = ex;
            ((Entity) input.refs[1]).values[2] = ey;
            int len2d = thesimspool.computeLength((Entity) input.refs[1]);
            // Dot product of (0, 1.0) with (ex, ey), which reduces to ey. Divided by the length,
            // it is the cosine passed to decodeInt.
            int dot = (int) (0L * ex >> 16) + (int) ((long) 0x10000 * ey >> 16);
            if (len2d != 0) {
                int decoded = ActorMotion.decodeInt((int) (((long) dot << 16) / len2d));
                int angle = decoded;
                // The sign of ex mirrors the angle to the other side.
                if (ex < 0) {
                    angle = -decoded;
                }
                Entity rotNode = (Entity) input.refs[0];
                var q = new Quaternion(createEntity(16), angle, 16);
                Quaternion dst = (Quaternion) rotNode.refs[2];
                // The components are copied into the existing quaternion instead of replacing
                // refs[2], so every holder of that object sees the new rotation. dirty = 1 flags
                // the change.
                dst.w = q.w;
                dst.x = q.x;
                dst.y = q.y;
                dst.z = q.z;
                rotNode.dirty = 1;
            }
        }
    }

}
