import java.util.Vector;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.rms.RecordStore;

public final class ActorMotion {

    public byte[] buffer;

    /**
     * Builds or refreshes the node for nodeId and its children depth first, and returns the slot
     * Entity kept in scene.refs[1]. A cached slot that has a parent is reused with its node;
     * otherwise a new node and slot are made.
     */
    public static Entity buildTree(int nodeId, short flags, int depth, Entity scene) {
        // mapFormats fills this array, so a node can have at most 21 children.
        int[] arr = new int[21];
        int childCount = GameScreen.mapFormats(nodeId, arr, scene);
        Entity cached = thesimspool.getSlot(nodeId, scene);
        int update = 0;
        int added = 0;
        if (cached == null || !Quaternion.hasParent(cached)) {
            update = 0;
        } else {
            update = 1;
        }
        Entity node;
        if (update == 0) {
            Entity scoreBoard = (Entity) scene.refs[0];
            int base = Blitter.maskShift(nodeId, 1073709056, 15);
            // Only when bit 31 of nodeId is set does level add the indexOfKey offset; otherwise it
            // is base alone.
            short level = (short) (base + (((nodeId & 1 << 31) != 0) ? (Quaternion.indexOfKey(flags, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[12])) : 0));
            node = new Entity(230);
            node.refs[0] = scoreBoard;
            node.level = level;
            node.values[7] = childCount;
            node.refs[2] = new Entity[node.values[7]];
        } else {
            node = (Entity) cached.refs[0];
        }
        for (int i = 0; i < childCount; i++) {
            Entity child = buildTree(arr[i], flags, depth, scene);
            // Child links are written only for a freshly built node. A reused node keeps its
            // existing child array.
            if (update == 0) {
                ((Entity[]) node.refs[2])[i] = (Entity) child.refs[0];
            }
            // A child slot carrying bit 14 makes this parent carry it too, so the bit reaches
            // every ancestor of a marked node.
            if ((child.values[1] & 1 << 14) != 0) {
                added++;
            }
        }
        if (!GameScreen.isReachable(node) && !GameScreen.isActive(node)) {
            // runtime is 1 when scene.dirty is 0. The node then gets dirty 0 and is pushed on the
            // camera stack; otherwise it gets dirty 1 and goes through loadStream. Both paths set
            // flag 1.
            int runtime = (scene.dirty == 0) ? 1 : 0;
            Blitter.setPivot(scene.values[0], node);
            boolean isPaused = thesimspool.paused;
            if (isPaused) {
                Runtime.getRuntime().gc();
            }
            node.dirty = (short) ((runtime == 0) ? 1 : 0);
            boolean reachable = runtime != 0;
            if (reachable) {
                Vector stack = (Vector) thesimspool.cameraNode.refs[3];
                node.flag = 1;
                stack.addElement(node);
            } else {
                node.flag = 1;
                Blitter.loadStream(node);
            }
        }
        if (update == 0) {
            int slotIndex = Blitter.maskShift(nodeId, 32767, 0);
            Entity[] slots = (Entity[]) scene.refs[1];
            Entity slot = slots[slotIndex];
            // Slots are reused per index, and only an empty index gets a new Entity.
            if (slot == null) {
                slot = new Entity(168);
                ((Entity[]) scene.refs[1])[slotIndex] = slot;
            }
            slot.refs[0] = node;
            slot.values[0] = nodeId;
            Quaternion.setRed(flags, slot);
            // Bit 31 of nodeId marks the slot with bit 14, the same bit that children report
            // through added.
            if ((nodeId & 1 << 31) != 0) {
                slot.values[1] = slot.values[1] | 1 << 14;
            }
            cached = slot;
        }
        // This runs on reused and new slots alike, before the bit 14 from children is ORed back
        // in.
        cached.values[1] = Blitter.interpolate(cached.values[1], 1, 16383, 0);
        if (added > 0) {
            cached.values[1] = cached.values[1] | 1 << 14;
        }
        return cached;
    }

    /**
     * Both arrays must hold at least i + 1 entries.
     */
    public static int totalAt(int i, Entity state) {
        int[] var = (int[]) state.refs[3];
        int[] values = (int[]) state.refs[2];
        return var[i] + values[i];
    }

    public static void applyPurchase(int i, Entity state) {
        Entity item = ((Entity[]) state.refs[19])[i];
        Entity inv = (Entity) state.refs[2];
        Entity chip1 = (Entity) Blitter.getChildAt(8, inv);
        Quaternion.attachLoader(new ActorMotion((ActorMotion) item.refs[3]), chip1);
        Entity chip2 = (Entity) Blitter.getChildAt(9, inv);
        Quaternion.attachLoader(new ActorMotion((ActorMotion) item.refs[2]), chip2);
        Entity grid = (Entity) Blitter.getChildAt(4, inv);
        Entity card11 = (Entity) Blitter.getChildAt(5, inv);
        Entity card12 = (Entity) Blitter.getChildAt(6, inv);

        Entity shop = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[15];

        // clearItem at 0 runs once for each card already ready, before the cards are inserted
        // again below.
        if (thesimspool.isSlotReady(card11)) {
            Blitter.clearItem(grid, 0);
        }
        if (thesimspool.isSlotReady(card12)) {
            Blitter.clearItem(grid, 0);
        }

        ActorMotion a2 = (ActorMotion) item.refs[1];
        int slot = 0;
        // card11 gets slot -20 only when the shop is registered and in state, the buy key is
        // usable, and shop.values[0] is not 2. Otherwise it stays 0 and the card is not inserted.
        if (Blitter.isRegistered(shop) && Blitter.isInState(shop)) {
            ActorMotion key = Quaternion.fromString("MG_BUYURI_");
            boolean buyURI = Blitter.isUsable(new ActorMotion(Blitter.appendBytes(a2.buffer, key)));
            if (shop.values[0] == 2) {
                buyURI = false;
            }
            if (buyURI) {
                slot = -20;
            }
        }
        // The flag byte is written even when slot is 0.
        Blitter.setFlagByte((byte) slot, card11);
        int idx = 0;
        if (slot != 0) {
            // idx places the second card after the first when both are inserted.
            idx = 1;
            insertAt(grid, card11, 0);
        }

        ActorMotion a3 = (ActorMotion) item.refs[1];
        int catSlot = 0;
        // Breaking out keeps -21. A registered shop that fails either test falls through to
        // values[4], where 2 gives 0 and anything else gives -16. An unregistered shop leaves 0.
        catalog: {
            if (Blitter.isRegistered(shop)) {
                if (Blitter.isInState(shop)) {
                    ActorMotion key = Quaternion.fromString("MG_CATURI_");
                    boolean catURI = Blitter.isUsable(new ActorMotion(Blitter.appendBytes(a3.buffer, key)));
                    if (shop.values[1] == 2) {
                        catURI = false;
                    }
                    if (catURI) {
                        catSlot = -21;
                        break catalog;
                    }
                }
                if (shop.values[4] == 2) {
                    catSlot = 0;
                } else {
                    catSlot = -16;
                }
            }
        }
        Blitter.setFlagByte((byte) catSlot, card12);
        if (catSlot != 0) {
            insertAt(grid, card12, idx);
        }
        // The first grid item gets setLoopFlags true and the second false. The panels are shown
        // only when values[1] is above 0.
        if (grid.values[1] > 0) {
            Quaternion.setFlagAt(0, false, grid);
            GameScreen.setLoopFlags(true, false, Quaternion.getChildAt(0, grid));
            if (grid.values[1] > 1) {
                GameScreen.setLoopFlags(false, false, Quaternion.getChildAt(1, grid));
            }
            GameScreen.setVisible(true, (Entity) state.refs[7]);
            setPanelEnabled(true, (Entity) state.refs[4]);
        } else {
            GameScreen.setVisible(false, (Entity) state.refs[7]);
            setPanelEnabled(false, (Entity) state.refs[4]);
        }
    }

    public static void drainQueue(Entity engine) {
        // The loop ends only when removeItemAt lowers the count measured on refs[1].
        while (thesimspool.getCount((Entity) ((Entity) engine.refs[0]).refs[1]) > 0) {
            Quaternion.removeItemAt(0, (Entity) engine.refs[0]);
        }
    }

    // Fixed-point square root: table lookup for small values, Newton iterations otherwise.
    private static int lookupScale(int scale, Entity state) {
        int computed;
        // Both tables are indexed 0..255: below 16384 the index is scale >> 6, and below 65536 it
        // is scale >> 8, so each table needs 256 entries. A negative scale lands here with a
        // negative index and throws.
        if (scale < 16384) {
            computed = ((int[]) state.refs[13])[scale << 10 >> 16];
        } else if (scale < 65536) {
            computed = ((int[]) state.refs[12])[scale << 8 >> 16];
        } else {
            // Newton steps in 16.16: each averages the guess with (scale << 16) / guess, starting
            // from 65536 (1.0). The long cast keeps scale << 16 from overflowing. For 262144 (4.0)
            // the guesses run 163840, 134348, about 131112, then close to 131072 (2.0). The count
            // is fixed at six, with no convergence test.
            int r1 = 65536 + (int) (((long) scale << 16) / 65536) >> 1;
            int r2 = r1 + (int) (((long) scale << 16) / r1) >> 1;
            int r3 = r2 + (int) (((long) scale << 16) / r2) >> 1;
            int r4 = r3 + (int) (((long) scale << 16) / r3) >> 1;
            int r5 = r4 + (int) (((long) scale << 16) / r4) >> 1;
            computed = r5 + (int) (((long) scale << 16) / r5) >> 1;
        }
        return computed;
    }

    /**
     * Rounds each dimension up to a power of two, so 100 x 33 becomes 128 x 64, and 0 or a
     * negative value becomes 1. Results fit a short only for inputs up to 16384.
     */
    public static void roundUpPow2(short[] dims) {
        int w = 1;
        while (dims[0] > w) {
            w <<= 1;
        }
        int h = 1;
        while (dims[1] > h) {
            h <<= 1;
        }
        dims[0] = (short) w;
        dims[1] = (short) h;
    }

    public static void updateFlags(Entity card, Entity slot) {
        // Mode 236 skips the bit logic and only sets dirty on the first entry of slot.refs[0],
        // from flag 128.
        if (slot.mode != 236) {
            boolean canActivate = thesimspool.canActivate((Entity) card.refs[1]);
            if (canActivate) {
                slot.values[5] = slot.values[5] | 1 << 7;
            }
            Entity view = (Entity) card.refs[1];
            // Besides the shared checks, bit 9 needs each of indices 1 to 3 to be neither 0 nor
            // 18.
            if (view.dirty == 0 && ((int[]) view.refs[1])[0] == 0 && ((int[]) view.refs[1])[1] != 18 && ((int[]) view.refs[1])[1] != 0 && ((int[]) view.refs[1])[2] != 18 && ((int[]) view.refs[1])[2] != 0 && ((int[]) view.refs[1])[3] != 18 && ((int[]) view.refs[1])[3] != 0 && !((boolean[]) ((Entity) view.refs[0]).refs[0])[0] && ((Entity) view.refs[0]).layer != 0 && isVisible(3, view)) {
                slot.values[5] = slot.values[5] | 1 << 9;
            }
            view = (Entity) card.refs[1];
            // Bit 8 instead needs exactly 1 and 9 at indices 1 and 2, plus element 9 of the
            // boolean array set.
            if (view.dirty == 0 && ((int[]) view.refs[1])[0] == 0 && ((int[]) view.refs[1])[1] == 1 && ((int[]) view.refs[1])[2] == 9 && !((boolean[]) ((Entity) view.refs[0]).refs[0])[0] && ((Entity) view.refs[0]).layer != 0 && ((boolean[]) ((Entity) view.refs[0]).refs[0])[9]) {
                slot.values[5] = slot.values[5] | 1 << 8;
            }
            return;
        }
        ((Entity[]) slot.refs[0])[0].dirty = (short) (hasFlag(128, card) ? 1 : 0);
    }

    /**
     * With a parent, the path is clear only if that parent is target and from to node is
     * unblocked. Without one and with via, the steered point in state.refs[5] must lie inside the
     * plane bounds, give measureExtent at least 6553600 (100.0 in 16.16), and be reachable from
     * from. Without via, measureExtent must stay below 5898240 (90.0). In both cases node to
     * target must also be unblocked.
     */
    public static boolean isPathClear(Blitter from, Blitter node, Blitter target, boolean via, Entity state) {
        boolean clear = true;
        Blitter parent = node.parentNode;
        if (parent != null) {
            if (parent == target && !isBlocked(from, node, state)) {
            } else {
                clear = false;
            }
        } else {
            if (via) {
                Blitter.steerTowardTarget(node, target, (Blitter) state.refs[5], state);
                Entity plane = (Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[5];
                // x must lie within values[5]..values[3] of plane and y within
                // values[6]..values[4]. Any breach rejects.
                boolean tooLeft = ((Blitter) state.refs[5]).posX < plane.values[5];
                if (!tooLeft) {
                    boolean tooRight = ((Blitter) state.refs[5]).posX > plane.values[3];
                    if (!tooRight) {
                        boolean tooFar = ((Blitter) state.refs[5]).posY < plane.values[6];
                        if (!tooFar) {
                            boolean tooNear = ((Blitter) state.refs[5]).posY > plane.values[4];
                            if (!tooNear) {
                                boolean nearPoint = Quaternion.measureExtent(from, (Blitter) state.refs[5], node, state) < 6553600;
                                if (!nearPoint && !isBlocked(from, (Blitter) state.refs[5], state)) {
                                } else {
                                    clear = false;
                                }
                            } else {
                                clear = false;
                            }
                        } else {
                            clear = false;
                        }
                    } else {
                        clear = false;
                    }
                } else {
                    clear = false;
                }
            } else {
                boolean farEdge = Quaternion.measureExtent(from, node, target, state) >= 5898240;
                if (!farEdge && !isBlocked(from, node, state)) {
                } else {
                    clear = false;
                }
            }
            if (clear && isBlocked(node, target, state)) {
                clear = false;
            }
        }
        return clear;
    }

    public static boolean isReady() {
        Entity cached = thesimspool.getCachedNode();
        return Blitter.isRegistered(cached);
    }

    public static boolean isBlocked(Blitter from, Blitter node, Entity state) {
        Entity base = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
        base = (Entity) Quaternion.getParent(base).refs[5];
        // The segment ends use bottom and pending, while wall endpoints below use posX and posY.
        int x1 = from.bottom;
        int y1 = from.pending;
        int x2 = node.bottom;
        int y2 = node.pending;
        // Index 0 is never tested. The indices held in from.flags and node.flags are skipped, and
        // a ball counts only if any of its low five flag bits is set.
        for (int i = 15; i > 0; i--) {
            if (from.flags != i && node.flags != i) {
                Blitter ball = ((Blitter[]) base.refs[0])[i];
                // Radius 312 for balls, against 82 for each wall endpoint.
                if ((ball.flagBits & 31) != 0 && thesimspool.circleIntersectsSegment(x1, y1, x2, y2, ball.bottom, ball.pending, 312, state)) {
                    return true;
                }
            }
        }
        for (int j = 5; j >= 0; j--) {
            Blitter wall = ((Blitter[]) base.refs[2])[j];
            Blitter a = wall.childA;
            Blitter b = wall.childB;
            int bx = b.posX;
            int by = b.posY;
            boolean hitA = thesimspool.circleIntersectsSegment(x1, y1, x2, y2, a.posX, a.posY, 82, state);
            if (hitA) {
                return true;
            }
            boolean hitB = thesimspool.circleIntersectsSegment(x1, y1, x2, y2, bx, by, 82, state);
            if (hitB) {
                return true;
            }
        }
        return false;
    }

    public static int getLength(Entity entity) {
        switch (entity.mode) {
            case 177: {
                return entity.values[0];
            }
            case 41: {
                return entity.values[0];
            }
            default: {
                return entity.values[9];
            }
        }
    }

    /**
     * Returns false only for codes not listed.
     */
    private static boolean handleCommand(int which, Entity app) {
        Entity state = Blitter.getCurrent();
        Entity board = (Entity) ((Entity) state.refs[9]).refs[8];
        Entity sw = (Entity) ((Entity) state.refs[9]).refs[19];
        boolean handled = true;
        switch (which) {
            case -29: {
                Quaternion.flushEntry(board);
                executeCommand(-96, app);
                break;
            }
            case -101: {
                executeCommand(-104, app);
                break;
            }
            case -99: {
                executeCommand(-104, app);
                thesimspool.clearNodeSlots(board);
                initSlots((Entity) board.refs[0]);
                GameScreen.initChildren((Entity) board.refs[0]);
                GameScreen.animateBoard((Entity) board.refs[0]);
                Blitter.disposeAll((Entity) board.refs[0]);
                Entity rootState = Quaternion.getActiveRoot();
                // When refs[2] and refs[1] of the active root are the same object and the board
                // value is 0, values[4] is copied from values[3].
                if ((Entity) rootState.refs[2] == (Entity) rootState.refs[1] && Quaternion.getValue((Entity) board.refs[0]) == 0) {
                    ((Entity) rootState.refs[2]).values[4] = ((Entity) rootState.refs[2]).values[3];
                }
                break;
            }
            case -28: {
                updateTree(board);
                executeCommand(-103, app);
                break;
            }
            case -27: {
                Quaternion.getParent(board).values[3] = 1;
                executeCommand(-97, app);
                break;
            }
            case -94: {
                Blitter.applyFlag(false);
                break;
            }
            case -93: {
                Blitter.applyFlag(true);
                break;
            }
            case -96: {
                Blitter.activateSlot(state);
                Blitter.resetCache();
                GameScreen.exitApp(thesimspool.instance);
                break;
            }
            case -63: {
                sw.level = 0;
                break;
            }
            case -62: {
                sw.level = 1;
                break;
            }
            case -84: {
                GameScreen.setEnabled(false, sw);
                break;
            }
            case -83: {
                GameScreen.setEnabled(true, sw);
                break;
            }
            case -60: {
                sw.flag = 0;
                break;
            }
            case -59: {
                sw.flag = 1;
                break;
            }
            case -57: {
                sw.enabled = 0;
                break;
            }
            case -56: {
                sw.enabled = 1;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Returns dst so calls can be chained, and src and dst may be the same array.
     */
    public static short[] copyRect(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
        return dst;
    }

    /**
     * Follows refs[3] through mode 143 entities. The first entity with another mode yields refs[1]
     * of its refs[25].
     */
    public static Entity resolveTarget(Entity node) {
        if (node.mode != 143) {
            return (Entity) ((Entity) node.refs[25]).refs[1];
        }
        return resolveTarget((Entity) node.refs[3]);
    }

    public static void setupView(byte mode, Entity camera) {
        // Values are 16.16. The sqrt argument is 393216 squared in 16.16, which is 2359296 (36.0),
        // plus 5898. values[17] gets the negated angle.
        if (mode == 0) {
            int angle = Blitter.applyShift(16, (int) (((long) 19661 << 16) / GameScreen.sqrt(16, (int) ((long) 393216 * 393216 >> 16) + 5898)));
            camera.values[18] = 19661;
            camera.values[17] = -angle;
            Entity eye = new Entity(GameScreen.getPosition((Entity) camera.refs[37]), 132);
            Entity target = new Entity(GameScreen.getPosition((Entity) camera.refs[36]), 132);
            Quaternion.copyVector(eye, (Entity) camera.refs[10]);
            Quaternion.copyVector(target, (Entity) camera.refs[9]);
            camera.dirty = 1;
            Blitter.setMode((byte) 0, camera);
            // Only mode 0 sets enabled, and modes other than 0 and 1 change nothing.
            camera.enabled = 1;
            return;
        }
        if (mode == 1) {
            camera.values[17] = -41749;
            camera.values[18] = 65536;
            // Eye at (-6, 0, -6) and target at (6, 9, 6) in 16.16.
            Entity eye = new Entity(-393216, 0, -393216, 132);
            Entity target = new Entity(393216, 589824, 393216, 132);
            Quaternion.copyVector(eye, (Entity) camera.refs[10]);
            Quaternion.copyVector(target, (Entity) camera.refs[9]);
            camera.dirty = 1;
            Blitter.setMode((byte) 0, camera);
        }
    }

    public static short getIndex(Entity entity) {
        switch (entity.mode) {
            case 82: {
                return entity.baseIndex;
            }
            case 202: {
                return entity.indices[1];
            }
            default: {
                return entity.indices[1];
            }
        }
    }

    /**
     * -98 is handled first. Other codes go through the switch, and anything still unhandled falls
     * to dispatchCommand, whose result is returned.
     */
    public static boolean executeCommand(int command, Entity menu) {
        boolean handled = true;
        Entity owner = (Entity) menu.refs[0];
        if (command == -98) {
            Entity selection = Quaternion.getSelection(owner);
            if (selection != null) {
                Quaternion.activate(selection);
            }
        } else {
            handled = false;
        }
        boolean result = handled;
        if (!handled) {
            boolean found = true;
            switch (command) {
                case -106: {
                    closeScreen(menu);
                    break;
                }
                case -105: {
                    // Zero ends the list and is never looked up.
                    int[] ids = {-7, -44, -39, -6, -26, -5, -3, -1, -2, 0};
                    for (int n = 0; ids[n] != 0; n++) {
                        Entity entry = thesimspool.findCommand(ids[n], menu);
                        // Entries of type 6 are attached only when getMode() is 2 and the refs[19]
                        // entity is not flagged. Other entries that are found are always attached.
                        if (entry != null && (thesimspool.getType(entry) != 6
                                || getMode() == 2 && !thesimspool.isFlagged((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]))) {
                            thesimspool.attach(entry, (Entity) menu.refs[0]);
                        }
                    }
                    GameScreen.showSelection(Quaternion.getSelection((Entity) menu.refs[0]), (Entity) menu.refs[1]);
                    break;
                }
                case -104: {
                    Quaternion.setPage(0, owner);
                    GameScreen.openScreen(thesimspool.findCommand(-8, menu), menu);
                    break;
                }
                case -103: {
                    Quaternion.setPage(0, owner);
                    GameScreen.openScreen(thesimspool.findCommand(-7, menu), menu);
                    break;
                }
                case -102: {
                    Entity selection = Quaternion.getSelection((Entity) menu.refs[0]);
                    if (selection != null) {
                        GameScreen.showSelection(selection, (Entity) menu.refs[1]);
                    }
                    break;
                }
                case -100: {
                    Quaternion.setPage(0, owner);
                    GameScreen.openScreen(thesimspool.findCommand(-39, menu), menu);
                    break;
                }
                case -97: {
                    closeScreen(menu);
                    break;
                }
                case -81: {
                    Quaternion.setPage(0, owner);
                    break;
                }
                default: {
                    Entity target = thesimspool.findCommand(command, menu);
                    if (target != null) {
                        GameScreen.openScreen(target, menu);
                        break;
                    }
                    found = false;
                    break;
                }
            }
            result = found;
        }
        if (!result) {
            result = dispatchCommand(command, menu);
        }
        return result;
    }

    /**
     * Sums wrap into short range.
     */
    public static void offset(int dx, int dy, short[] point) {
        point[0] = (short) (point[0] + dx);
        point[1] = (short) (point[1] + dy);
    }

    // Stores in out the unit vector perpendicular to dir in the XZ plane (fixed point with the given shift).
    public static void setPerpendicular(Entity out, int shift, Entity dir) {
        int x = dir.values[0];
        int z = dir.values[2];
        int length = GameScreen.sqrt(shift, (int) ((long) x * x >> shift) + (int) ((long) z * z >> shift));
        // Below 10 raw units the direction counts as zero, and (1, 0, 0) is returned rather than
        // dividing by a near-zero length.
        if (length < 10) {
            out.values[0] = 1 << shift;
            out.values[1] = 0;
            out.values[2] = 0;
            return;
        }
        int[] outValues = out.values;
        // 2^62 / length shifted right by 62 - 2*shift gives (1 << shift)^2 / length, the
        // reciprocal in the same format. With shift 16 and length 65536 (1.0) it is 65536. Shift
        // must stay at most 31 so the shift count is not negative.
        int inverse = (int) (4611686018427387904L / length >> 62 - 2 * shift);
        // The result is (z, 0, -x) times the reciprocal, which is dir turned a quarter turn about
        // Y.
        int nx = (int) ((long) inverse * dir.values[2] >> shift);
        out.values[0] = nx;
        out.values[1] = 0;
        outValues[2] = -(int) ((long) inverse * dir.values[0] >> shift);
    }

    public static Entity childAt(int i, Entity node) {
        // Descends refs[0] until it reaches a mode 195 entity. The returned child has flag
        // 16777216 (bit 24) applied.
        if (node.mode != 195) {
            return childAt(i, (Entity) node.refs[0]);
        }
        Entity child = ((Entity[]) node.refs[0])[i];
        Quaternion.applyFlags(16777216, child);
        return child;
    }

    public static void resetSlots(Entity panel) {
        GameScreen.setVisible(false, (Entity) panel.refs[31]);
        Entity first = (Entity) panel.refs[26];
        first.refs[0] = null;
        first.values[0] = -1;
        Quaternion.clearEntry((Entity) panel.refs[26]);
        setState(0, (Entity) panel.refs[26]);
        Entity second = (Entity) panel.refs[27];
        second.refs[0] = null;
        second.values[0] = -1;
        Quaternion.clearEntry((Entity) panel.refs[27]);
        setState(0, (Entity) panel.refs[27]);
        Entity header = (Entity) panel.refs[25];
        header.refs[0] = null;
        header.values[0] = -1;
        setState(0, (Entity) panel.refs[25]);
        Entity list = (Entity) panel.refs[30];
        short count = 0;
        // The list is counted by following refs[0] links from refs[3], then hidden by index.
        for (Entity item = (Entity) list.refs[3]; item != null; item = (Entity) item.refs[0]) {
            count++;
        }
        short total = count;
        for (int i = 0; i < total; i++) {
            GameScreen.setVisible(false, Quaternion.itemAt(i, (Entity) panel.refs[30]));
        }
        panel.values[9] = 0;
        for (int i = 0; i < 5; i++) {
            Entity entry = ((Entity[]) panel.refs[29])[i];
            entry.refs[0] = null;
            entry.values[0] = -1;
            setState(0, ((Entity[]) panel.refs[29])[i]);
        }
        Entity footer = (Entity) panel.refs[28];
        footer.refs[0] = null;
        footer.values[0] = -1;
        setState(0, (Entity) panel.refs[28]);
        thesimspool.resetNode((Entity) panel.refs[14]);
        GameScreen.clearNode(panel);
        // Mode 75 is torn down with disposeBoard, and every other mode with disposeNode.
        if (panel.mode != 75) {
            Blitter.disposeNode(panel);
            return;
        }
        disposeBoard(panel);
    }

    /**
     * Levels 0 to 12 map to rising thresholds; any other level gives 0.
     */
    public static int levelThreshold(int level) {
        int threshold = 0;
        switch (level) {
            case 0:
                threshold = 1;
                break;
            case 1:
                threshold = 50;
                break;
            case 2:
                threshold = 100;
                break;
            case 3:
                threshold = 150;
                break;
            case 4:
                threshold = 200;
                break;
            case 5:
                threshold = 300;
                break;
            case 6:
                threshold = 500;
                break;
            case 7:
                threshold = 700;
                break;
            case 8:
                threshold = 900;
                break;
            case 9:
                threshold = 1200;
                break;
            case 10:
                threshold = 1500;
                break;
            case 11:
                threshold = 1700;
                break;
            case 12:
                threshold = 2000;
                break;
            default:
                break;
        }
        return threshold;
    }

    // Nonzero mode writes changed entries to the record store, zero reads them back if the store exists.
    public static boolean syncRecords(int mode, Entity table) {
        if (mode != 0) {
            boolean changed = false;
            // An entry counts as changed only if its values[1] has bit 0x4000000. With none,
            // nothing is written, yet true is still returned.
            for (int n = 0; n < table.values[0]; n++) {
                if ((((Entity[]) table.refs[0])[n].values[1] & 0x4000000) != 0) {
                    changed = true;
                    break;
                }
            }
            if (changed) {
                Entity record = new Entity((ActorMotion) table.refs[1], (byte) 1, Quaternion.getCapacity(table));
                // The fixed header value goes first so that a read can reject a record without it.
                thesimspool.writeInt(806483894, record);
                int[] tableValues = table.values;
                // The version is bumped in the table before it is written, so table and record
                // agree after a save.
                int version = table.values[1] + 1;
                tableValues[1] = version;
                thesimspool.writeInt(version, record);
                for (int n = 0; n < table.values[0]; n++) {
                    Blitter.writeEntry(record, ((Entity[]) table.refs[0])[n]);
                }
                Quaternion.closeRecord(record);
            }
            return true;
        }
        ActorMotion name = (ActorMotion) table.refs[1];
        RecordStore store = null;
        boolean exists = true;
        try {
            // Opening with createIfNecessary false throws when the store is absent. The store is
            // closed at once, so this only probes existence; a failing open or close leaves exists
            // false.
            store = RecordStore.openRecordStore(recordName(name), false);
        } catch (Throwable t) {
            exists = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
            exists = false;
        }
        if (exists) {
            Entity record = new Entity((ActorMotion) table.refs[1], (byte) 0, Quaternion.getCapacity(table));
            // Entries and version are reset before reading. A record with a wrong header therefore
            // leaves every entry reset and version 0.
            for (int n = 0; n < table.values[0]; n++) {
                resetEntry(false, ((Entity[]) table.refs[0])[n]);
            }
            table.values[1] = 0;
            if (Quaternion.hasParent(record) && GameScreen.readInt(record) == 806483894) {
                int version = GameScreen.readInt(record);
                table.values[1] = version;
                for (int n = 0; n < table.values[0]; n++) {
                    GameScreen.readEntry(record, ((Entity[]) table.refs[0])[n]);
                }
            }
            Quaternion.closeRecord(record);
        }
        return true;
    }

    /**
     * Inputs are 16.16, so 65536 becomes 1.0f and 32768 becomes 0.5f.
     */
    public static void setDepthOffset(int factor, int units, Entity mode) {
        ((CompositingMode) mode.refs[0]).setDepthOffset((float) factor / 65536, (float) units / 65536);
    }
}
