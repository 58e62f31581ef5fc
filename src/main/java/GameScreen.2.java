import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose only logic here is tickEntity, the per-tick update of every entity kind,
 * selected by Entity.mode.
 */
public final class GameScreen extends GameCanvas {
    public short dirtyFlag;
    public boolean paused;
    public short originX;
    public short pendingMode;
    public short keyState;
    public int frame;
    public Entity root;
    public Graphics graphics;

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
                        Engine.setDepthRecursive(entity.values[0], entity);
                        return;
                    }
                    if (entity.dirty == 0) {
                        stepValue(delta, (Entity) ((Entity) ((Entity) entity.refs[2]).refs[3]).refs[0]);
                        thesimspool.updateLayout2((Entity) entity.refs[1]);
                    }
                }
                return;
            case 12:
                advancePlayback(delta, entity);
                return;
            case 16:
                {
                    // Stays 1 only if every child with a nonzero weights[1] is reachable;
                    // unreachable children are retried on later ticks.
                    int allReady = 1;
                    for (int i = 0; i < 6; i++) {
                        Entity child = Text.findById(i, entity);
                        if (child.weights[1] != 0) {
                            if (isReachable(child)) {
                                rebuildMesh(i, entity);
                            } else {
                                allReady = 0;
                            }
                        }
                    }
                    // The reset waits until no flagged child is still unreachable, so a child is
                    // never left half rebuilt.
                    if (allReady != 0) {
                        Text.resetState(entity);
                    }
                    return;
                }
            case 20:
                // When slots are required, both the owner's own slot and the selected slot must be
                // ready before routing.
                if (Quaternion.requiresSlots(entity)) {
                    Entity owner = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0];
                    if (!thesimspool.isSlotReady(owner.values[0], owner) || !thesimspool.isSlotReady(Engine.selectSlot(), owner)) {
                        return;
                    }
                }
                // A dirty entity routes only once slot 2 of the owner is ready; a clean one routes
                // at once.
                if (entity.dirty == 0 || thesimspool.isSlotReady(2, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0])) {
                    Engine.routeByKind(entity);
                }
                return;
            case 28:
                entity.values[5] = entity.values[5] + delta;
                // Nothing happens until more than 3000 has accumulated; after that, one stage runs
                // per tick.
                if (entity.values[5] > 3000) {
                    Entity main = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[7];
                    Entity parent = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[10];
                    // Stage one: make the parent visible and stop for this tick.
                    if (!thesimspool.isVisible2(parent)) {
                        setVisible(true, parent);
                        return;
                    }
                    // Stage two runs once, since dirty is set to 1 first; the subtree is built
                    // with main.dirty cleared and pivot 500, then pivot -1 and the old dirty value
                    // are restored.
                    if (entity.dirty == 0) {
                        entity.dirty = 1;
                        short prev = main.dirty;
                        main.dirty = 0;
                        Engine.setPivot(500, main);
                        thesimspool.buildChildTree(819225, main);
                        Engine.updateSubtree(819225, main);
                        Engine.setPivot(-1, main);
                        main.dirty = prev;
                        return;
                    }
                    // Stage three waits until slot 819225 exists and is reachable, then restarts
                    // the 3000 timer and posts command -106.
                    if (entity.dirty != 0) {
                        Entity child = thesimspool.getSlot(819225, main);
                        if (child != null && isReachable(child)) {
                            Text.resetState((Entity) entity.refs[5]);
                            entity.values[5] = 0;
                            Engine.processCommand(-106, entity);
                        }
                    }
                }
                return;
            case 32:
                {
                    int allowed = 1;
                    Entity owner = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0];
                    if (Text.hasStatus(6, owner) || Text.hasStatus(14, owner)) {
                        allowed = 0;
                    }
                    // Threshold is entry 14 of the owner's int table minus 2150; for example, 3000
                    // gives 850.
                    int threshold = ((int[]) owner.refs[3])[14] - 2150;
                    // Slot 1 is switched on only when status 1 is off, slot 1 is not ready, status
                    // 14 is on and item 14 has reached the threshold.
                    if (!Text.hasStatus(1, owner) && !thesimspool.isSlotReady(1, owner) && Text.hasStatus(14, owner) && ((Entity[]) owner.refs[2])[14].values[2] >= threshold) {
                        Engine.setSlotState(1, 1, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0]);
                    }
                    if (allowed != 0) {
                        thesimspool.updateState(true, entity);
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
                        setVisible(false, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[10]);
                        Engine.setDepthRecursive(11, entity);
                        return;
                    }
                    // While not done, the shared host at refs[10] is shown if hidden and node
                    // keeps ticking.
                    if (!thesimspool.isVisible2((Entity) ((Entity) Engine.getCurrent().refs[9]).refs[10]) && finished == 0) {
                        setVisible(true, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[10]);
                    }
                    Text.tick(delta, node);
                    return;
                }
            case 43:
                entity.values[0] = entity.values[0] + delta;
                // Every tick that pushes the counter past 200 advances the frame by one; resetting
                // to 0 drops the overshoot, so a 250 tick still gives one frame.
                if (entity.values[0] > 200) {
                    Engine.setFrame(((Entity) entity.refs[0]).values[0] + 1, (Entity) entity.refs[0]);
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
                    if (Text.getFlags(((Entity[]) entity.refs[2])[0]) >= 0 || ((Entity[]) entity.refs[2])[0].values[2] > 0) {
                        int negative;
                        if (Text.getFlags(((Entity[]) entity.refs[2])[0]) < 0) {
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
                        if (Quaternion.isLongerThanTarget(target) && getCursor(Quaternion.getNodeAt(0, (Entity) target.refs[5])) <= getFlagsShort((Entity) target.refs[9]) / 2) {
                            Quaternion.handleMessage((Entity) entity.refs[14], 3, entity.values[10], entity);
                        }
                        Entity target2 = (Entity) entity.refs[14];
                        if (Quaternion.isLongerThanTarget(target2) && getCursor(Quaternion.getNodeAt(0, (Entity) target2.refs[5])) + getFlagsShort(Quaternion.getNodeAt(0, (Entity) target2.refs[5])) <= getFlagsShort((Entity) target2.refs[9]) / 2) {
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
                        fixedSinStep(cam.values[4], deltaLen, (Entity) cam.refs[3]);
                        Quaternion.update(camTarget);
                    }
                    if (cam.enabled != 0) {
                        Quaternion.update(camTarget);
                    }
                    Entity targetParent = (Entity) entity.refs[0];
                    Text.setTotal(isPositionFree(0, (Entity) cam.refs[5]), (Entity) targetParent.refs[4]);
                    return;
                }
            case 100:
                {
                    Entity cam = (Entity) entity.refs[2];
                    Entity ent = (Entity) cam.refs[3];
                    // A set layer sends the entity to depth 9 instead of advancing.
                    if (cam.layer != 0) {
                        Engine.setDepthRecursive(9, entity);
                        return;
                    }
                    if (Quaternion.isKind78(ent)) {
                        thesimspool.advanceState(ent);
                        // Reads cam.layer again after advanceState, which may have changed it.
                        if (cam.layer != 0 && isValid(ent)) {
                            Text.setEnabled(true, cam);
                            Quaternion.update((Entity) ((Entity) cam.refs[2]).refs[11]);
                        }
                    }
                    return;
                }
            case 101:
                {
                    Entity node = (Entity) entity.refs[34];
                    int mode = Text.getLength(node);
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
                        int w = 65536 - fixedSin(16, (int) ((long) (int) (((long) entity.values[16] << 16) / entity.values[12]) * 205887 >> 16))
                                >> 1;
                        // refs[29] is first reset to the owner's state, so the lerped fields below
                        // override only what is present.
                        Entity target = (Entity) entity.refs[29];
                        Quaternion.copyState(getOwner(entity), target);
                        // refs[25] is loaded from selectChild first; if there is no refs[28] key
                        // table, that rotation stays as it is.
                        Quaternion cq = (Quaternion) entity.refs[25];
                        Quaternion child = selectChild(entity);
                        cq.w = child.w;
                        cq.x = child.x;
                        cq.y = child.y;
                        cq.z = child.z;
                        Entity outE = (Entity) entity.refs[29];
                        Quaternion outQ = (Quaternion) entity.refs[25];
                        // Position keys: each of the three components is lerped between key
                        // values[14]-1 and key values[14] with the same weight w.
                        if ((Entity[]) entity.refs[32] != null) {
                            int lerped = lerpValue(((Entity[]) entity.refs[32])[entity.values[14] - 1].values[0], ((Entity[]) entity.refs[32])[entity.values[14]].values[0], w);
                            outE.values[0] = lerped;
                            lerped = lerpValue(((Entity[]) entity.refs[32])[entity.values[14] - 1].values[1], ((Entity[]) entity.refs[32])[entity.values[14]].values[1], w);
                            outE.values[1] = lerped;
                            lerped = lerpValue(((Entity[]) entity.refs[32])[entity.values[14] - 1].values[2], ((Entity[]) entity.refs[32])[entity.values[14]].values[2], w);
                            outE.values[2] = lerped;
                            thesimspool.updateRefs(outE, entity);
                        }
                        // Rotation keys are blended with scaleRecord at 16 fractional bits, then
                        // copied into refs[25] field by field.
                        if ((Quaternion[]) entity.refs[28] != null) {
                            Quaternion result = Text.scaleRecord(((Quaternion[]) entity.refs[28])[entity.values[14] - 1], ((Quaternion[]) entity.refs[28])[entity.values[14]], w, 16);
                            outQ.w = result.w;
                            outQ.x = result.x;
                            outQ.y = result.y;
                            outQ.z = result.z;
                            Engine.syncBounds(outQ, entity);
                        }
                        // An int track is applied only through setStateIfChanged, so an unchanged
                        // value is not pushed again.
                        if ((int[]) entity.refs[43] != null) {
                            setStateIfChanged(lerpValue(((int[]) entity.refs[43])[entity.values[14] - 1], ((int[]) entity.refs[43])[entity.values[14]], w), entity);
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
                                    lifted = Text.minimum(getOwner(entity).values[2] + scale, highLimit);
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
                                goal = ((Engine) ((Entity) node.refs[1]).refs[4]).posY;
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
                                int movement = Text.minimum(step, dist - 32768);
                                ((Entity) entity.refs[29]).values[2] = Text.minimum(movement + getOwner(entity).values[2], highLimit);
                            } else if (-dist > 32768) {
                                int movement = Text.minimum(step, -dist - 32768);
                                ((Entity) entity.refs[29]).values[2] = thesimspool.max(getOwner(entity).values[2] - movement, lowLimit);
                            }
                            thesimspool.updateRefs((Entity) entity.refs[29], entity);
                        }
                    } else if ((Entity) entity.refs[0] != null && Engine.isSpecialKind(node)) {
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
                                Engine.rotateBy(pitch, (Entity) ((Entity) node.refs[3]).refs[0]);
                            }
                            if (mode == 5 && (entity.values[11] == 1 || entity.values[11] == 2)) {
                                int converted;
                                if (entity.values[11] == 1) {
                                    // values[18] steps by 3277 per tick and is kept within 36045
                                    // to 77332.
                                    converted = thesimspool.max(entity.values[18] - 3277, 36045);
                                } else {
                                    converted = Text.minimum(entity.values[18] + 3277, 77332);
                                }
                                entity.values[18] = converted;
                            }
                            Quaternion.applyControl((byte) entity.weights[0], (Entity) entity.refs[29], (Quaternion) entity.refs[25], entity);
                            thesimspool.updateRefs((Entity) entity.refs[29], entity);
                            Engine.syncBounds((Quaternion) entity.refs[25], entity);
                        } else if ((byte) entity.layer == 1) {
                            Entity ownerPos = getOwner((Entity) entity.refs[0]);
                            new Entity(subtract(getOwner(entity), ownerPos), 132).values[1] = 0;
                        }
                    }
                    // Every branch of this mode ends with animate, including the one with no
                    // input.
                    Text.animate(delta, entity);
                    return;
                }
            case 103:
                // values[0] == 7 with dirty clear runs a 3000 timer once; setting dirty keeps it
                // from firing again.
                if (entity.values[0] == 7 && entity.dirty == 0) {
                    entity.values[1] = entity.values[1] + delta;
                    if (entity.values[1] >= 3000) {
                        int state = replaceStateAndInit(0, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[11]);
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
                        Text.resetState((Entity) entity.refs[0]);
                        return;
                    }
                    if (entity.values[0] != 7) {
                        entity.values[2] = entity.values[2] + delta;
                        if (entity.values[2] >= 3000) {
                            Text.resetNode(entity);
                        }
                    }
                }
                return;
            case 105:
                // Playback advances while node 0's value is at least this entity's; otherwise
                // values[5] counts up to values[6] and the state is reset.
                if (getFlagsShort(Quaternion.getNodeAt(0, (Entity) entity.refs[5])) >= getFlagsShort((Entity) entity.refs[5])) {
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
                        Text previous = (Text) entity.refs[7];
                        Text copy = new Text((Text) ((Entity) entity.refs[8]).refs[3]);
                        entity.refs[7] = copy;
                        Text.setAppProperty(previous, entity);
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
                            updateLayout(1, entity);
                        }
                    }
                }
                return;
            case 136:
                {
                    Entity child = (Entity) ((Entity) entity.refs[9]).refs[1];
                    thesimspool.advanceState(child);
                    if (Text.getLength(child) == 9) {
                        Text.resetState(entity);
                        ((Entity) entity.refs[9]).refs[1] = null;
                    }
                    return;
                }
            case 137:
                {
                    // Children get the plain delta unless a speed factor is set.
                    int step = delta;
                    if (!Text.isPaused(entity)) {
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
                        Engine.routeByKind(entity);
                        return;
                    }
                    Text.tick(delta, node);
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
                    int[] sampleData = thesimspool.scores;
                    // Period 0 means no looping; otherwise time wraps into 0..period-1, including
                    // negative time; for example, -30 with period 100 gives 70.
                    if (period != 0) {
                        int wrapped = time % period;
                        if (wrapped < 0) {
                            wrapped += period;
                        }
                        t = wrapped;
                    }
                    int rawIdx = wrapIndex(t, params);
                    Engine.unpackSamples(rawIdx, sampleData, 0, params);
                    sample: {
                        // Kind 1 is linear, kind 3 blends rotations, and any other kind holds the
                        // current key's values.
                        if (params[5] == 1) {
                            Engine.unpackSamples(rawIdx + 1, sampleData, 4, params);
                            // Above 2 the fraction comes from computeFraction; otherwise the
                            // integer blend below uses the key times.
                            if (params[3] > 2) {
                                int progress = thesimspool.computeFraction(t, rawIdx, rawIdx + 1, params);
                                for (int ch = 0; ch < numChannels; ch++) {
                                    outVals[ch] = lerpValue(sampleData[ch], sampleData[4 + ch], progress);
                                }
                                break sample;
                            }
                            int lo = Text.wrapIndex(rawIdx, params);
                            int hi = Text.wrapIndex(rawIdx + 1, params);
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
                            Engine.unpackSamples(rawIdx + 1, sampleData, 4, params);
                            int progress = thesimspool.computeFraction(t, rawIdx, rawIdx + 1, params);
                            // Channel 0 is w and channels 1..3 are x, y, z of each key's rotation.
                            Quaternion q1 = new Quaternion(sampleData[0], new Entity(sampleData[1], sampleData[2], sampleData[3], 132));
                            Quaternion q2 = new Quaternion(sampleData[4], new Entity(sampleData[5], sampleData[6], sampleData[7], 132));
                            Quaternion blended = new Quaternion(Text.scaleRecord(q1, q2, progress, 16));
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
                        Engine.applyKeyframe(entity.values[0], false, entity, (Entity) entity.refs[0]);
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
                        Engine.applyKeyframe(entity.values[0], true, entity, (Entity) entity.refs[0]);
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
                        Quaternion.advanceScroll(cam.values[4], cam.values[5], magnitude, view);
                    }
                    if (Engine.isFocused(owner) && ((Entity) ((Entity) Engine.getCurrent().refs[9]).refs[19]).flag != 0) {
                        Entity label = (Entity) cam.refs[1];
                        Engine.showSlot(Text.invertOffset(2, owner), true, label);
                    }
                    return;
                }
            case 171:
                if (((Entity) entity.refs[2]).flag != 0) {
                    Engine.setDepthRecursive(15, entity);
                    return;
                }
                Engine.setDepthRecursive(1, entity);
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
                    Entity ctx = (Entity) entity.refs[14];
                    if (ctx.values[4] != 0) {
                        ctx.values[5] = ctx.values[5] + delta;
                    }
                    Entity owner = (Entity) ((Entity) ctx.refs[3]).refs[0];
                    if (Engine.isFocused(owner)) {
                        Engine.track(chosen);
                    }
                    // Child-specific refresh runs only on ticks where ctx has been enabled; ctx is
                    // disabled again at the end of this tick.
                    if (ctx.enabled != 0) {
                        refreshAll((Entity) entity.refs[9]);
                        switch (chosen.mode) {
                            case 87: {
                                Text.linkQuadrants((Entity) chosen.refs[1]);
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
                        Text start = null;
                        Text end = null;
                        int depth = thesimspool.getDepth((Entity) entity.refs[14]);
                        Entity target = (Entity) ((Entity) entity.refs[14]).refs[3];
                        int mask = ((Entity) entity.refs[14]).values[6];
                        ((Entity) entity.refs[19]).weights[1] = 0;
                        // Mask bits are tested in a fixed order and the first match wins; the low
                        // bits are looked at only when none of the high bits are set.
                        if ((mask & 0x1000) != 0) {
                            start = new Text(((Text[]) entity.refs[16])[26]);
                        } else if ((mask & 0x2000) != 0) {
                            start = new Text(((Text[]) entity.refs[16])[27]);
                        } else if ((mask & 0x80) != 0) {
                            start = new Text(((Text[]) entity.refs[16])[9]);
                        } else if ((mask & 0x100) != 0) {
                            start = new Text(Text.getChild(thesimspool.getValue(target), entity));
                            Engine.append(Quaternion.fromString(" ").buffer, start);
                            Engine.append(((Text[]) entity.refs[16])[21].buffer, start);
                        } else if ((mask & 0x200) != 0) {
                            start = new Text(Text.getChild((thesimspool.getValue(target) + 1) % 2, entity));
                            Engine.append(Quaternion.fromString(" ").buffer, start);
                            Engine.append(((Text[]) entity.refs[16])[21].buffer, start);
                        } else if ((mask & 0x4000) != 0) {
                            Entity target2 = (Entity) ((Entity) entity.refs[14]).refs[3];
                            int flags = ((Entity) ((Entity) entity.refs[14]).refs[6]).values[9];
                            Text cur = new Text();
                            if (Quaternion.getPhase((Entity) entity.refs[14]) != 2 && flags == 2) {
                                Engine.append(Text.getChild(thesimspool.getValue(target2), entity).buffer, cur);
                                Engine.append(((Text[]) entity.refs[16])[23].buffer, cur);
                            }
                            Engine.append(((Text[]) entity.refs[16])[5].buffer, cur);
                            Engine.append(Quaternion.fromString(" ").buffer, cur);
                            if (flags == 1) {
                                Engine.append(((Text[]) entity.refs[16])[7].buffer, cur);
                            } else {
                                Engine.append(((Text[]) entity.refs[16])[6].buffer, cur);
                            }
                            start = cur;
                            if (((Entity) ((Entity) entity.refs[14]).refs[6]).values[9] != 2) {
                                end = thesimspool.buildCaption(entity);
                            }
                        } else if ((mask & 0x8000) != 0) {
                            start = thesimspool.buildCaption(entity);
                        } else if ((mask & 0x10000) != 0) {
                            start = new Text(((Text[]) entity.refs[16])[32]);
                        } else if ((mask & 0x20000) != 0) {
                            start = new Text(((Text[]) entity.refs[16])[33]);
                        } else {
                            // Depth 0 or 1 and depth 2 read different bit sets; any other depth
                            // shows no message.
                            if (depth == 0 || depth == 1) {
                                if ((mask & 1) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[10].buffer, start);
                                } else if ((mask & 2) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[11]);
                                } else if ((mask & 0x10) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[15].buffer, start);
                                } else if ((mask & 0x20) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[16].buffer, start);
                                } else if ((mask & 8) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[14].buffer, start);
                                } else if ((mask & 4) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[13].buffer, start);
                                }
                            } else if (depth == 2) {
                                if ((mask & 0x400) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[24]);
                                } else if ((mask & 1) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[10].buffer, start);
                                } else if ((mask & 0x40) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[17].buffer, start);
                                } else if ((mask & 0x10) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[15].buffer, start);
                                } else if ((mask & 0x20) != 0) {
                                    start = new Text(((Text[]) entity.refs[16])[8]);
                                    Engine.append(((Text[]) entity.refs[16])[22].buffer, start);
                                    Engine.append(((Text[]) entity.refs[16])[16].buffer, start);
                                }
                            }
                        }
                        if (start != null) {
                            Text.showMessage(start, end, entity);
                        }
                        ((Entity) entity.refs[14]).level = 1;
                    }
                    Entity parentCtx = (Entity) entity.refs[9];
                    Entity slot13 = (Entity) entity.refs[13];
                    Entity ctrl = (Entity) parentCtx.refs[12];
                    int ctrlMode = Text.getLength(ctrl);
                    // slot13 is skipped only when ctrl is disabled, slot13.layer is at least 3 and
                    // the control mode is 12.
                    if (ctrl.enabled != 0 || (byte) slot13.layer < 3 || ctrlMode != 12) {
                        if (ctrlMode == 12) {
                            thesimspool.setActiveSlot(((int[]) ctrl.refs[11])[ctrl.values[1]], parentCtx);
                        } else if (Engine.isSpecialKind(ctrl)) {
                            thesimspool.setActiveSlot(0, parentCtx);
                        }
                        // slot13's parent link is reset before every tick it gets.
                        slot13.refs[0] = (Entity) parentCtx.refs[6];
                        tickEntity(time, delta, slot13);
                        thesimspool.mergeTransform(slot13, parentCtx);
                    }
                    // weights[1] marks a pending release of refs[37]; it is cleared after one
                    // release.
                    if (parentCtx.weights[1] != 0) {
                        releaseNode((Entity) parentCtx.refs[37]);
                        parentCtx.weights[1] = 0;
                    }
                    if (((Entity) entity.refs[13]).axisSign != 0) {
                        changeSelection(-1, null, (Entity) entity.refs[12]);
                    }
                    Entity selCtx = (Entity) entity.refs[9];
                    Entity selView = (Entity) entity.refs[13];
                    int selType = Text.getLength((Entity) selCtx.refs[12]);
                    // Outside modes 3 and 5, or while refs[19].level is 0, markers are hidden and
                    // the overview at refs[32] is shown.
                    if (selType != 3 && selType != 5 || ((Entity) ((Entity) Engine.getCurrent().refs[9]).refs[19]).level == 0) {
                        int count = ((Entity) ((Entity) selCtx.refs[12]).refs[6]).values[6];
                        setVisible(true, (Entity) selCtx.refs[32]);
                        for (int i = 0; i < count; i++) {
                            setVisible(false, (Entity) ((Entity[]) selCtx.refs[7])[i].refs[2]);
                        }
                    } else {
                        int count = ((Entity) ((Entity) selCtx.refs[12]).refs[6]).values[6];
                        Entity viewPos = new Entity(getOwner(selView), 132);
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
                                if (Text.magnitude(16, subtract(getOwner(((Entity[]) selCtx.refs[7])[idxMap[j]]), viewPos))
                                        >= Text.magnitude(16, subtract(getOwner(((Entity[]) selCtx.refs[7])[idxMap[j + 1]]), viewPos))) {
                                    int swap = idxMap[j + 1];
                                    idxMap[j + 1] = idxMap[j];
                                    idxMap[j] = swap;
                                }
                            }
                        }
                        // Walks from the end of idxMap, so the farthest marker is moved first and
                        // the nearest last.
                        for (int i = count - 1; i >= 0; i--) {
                            Entity body = (Entity) ((Entity[]) selCtx.refs[7])[idxMap[i]].refs[2];
                            thesimspool.moveChild(body, (Entity) body.refs[1]);
                            releaseNode(body);
                        }
                        int total = ((Entity) ((Entity) selCtx.refs[12]).refs[6]).values[6];
                        setVisible(false, (Entity) selCtx.refs[32]);
                        // Half the first marker body's size is used to centre every marker, so all
                        // bodies are taken to share that size.
                        short half = (short) (getFlagsShort((Entity) ((Entity[]) selCtx.refs[7])[0].refs[2]) / 2);
                        for (int i = 0; i < total; i++) {
                            Entity projected = new Entity(55);
                            Entity sel = ((Entity[]) selCtx.refs[7])[i];
                            Entity body = (Entity) sel.refs[2];
                            if (sel.values[1] == 0) {
                                Entity view = (Entity) selCtx.refs[37];
                                if (Text.project(getOwner(sel), projected, view)) {
                                    setVisible(true, body);
                                    // The shift keeps only the integer part of each projected
                                    // coordinate before centring; markers that do not project stay
                                    // as they were.
                                    Engine.setOrigin((short) ((projected.values[0] >> 16) - half), (short) ((projected.values[1] >> 16) - half), body);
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
                            if (Engine.isPending(scene)) {
                                ((Entity) scene.refs[20]).flag = 1;
                            }
                            Entity player = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0];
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
                                    found = thesimspool.resolve(candidate);
                                    break;
                                }
                            }
                            changeSelection(entity.values[6], found, (Entity) entity.refs[12]);
                            entity.dirty = 0;
                        }
                    }
                    // Per-tick flags are consumed here, so each of them affects exactly one tick.
                    owner.dirty = 0;
                    Text.setEnabled(false, ctx);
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
                if (!Engine.isPending((Entity) entity.refs[1])) {
                    if (entity.values[0] != -1) {
                        Engine.setDepthRecursive(entity.values[0], entity);
                        return;
                    }
                    Entity cam = (Entity) entity.refs[2];
                    if (cam.values[4] != 0 && cam.values[5] > 0) {
                        Text.scroll(cam.values[4], cam.values[5], delta, (Entity) cam.refs[3]);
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
                        Entity label = (Entity) Engine.childAt(1, (Entity) ((Entity) entity.refs[1]).refs[0]);
                        Quaternion.attachLoader(new Text(freeMem), label);
                        entity.values[1] = freeMem;
                    }
                    return;
                }
            case 196:
                {
                    Entity owner = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0];
                    if (thesimspool.isSlotReady(14, owner)) {
                        Entity resource = (Entity) ((Entity) entity.refs[4]).refs[0];
                        int mode = entity.values[0];
                        // On this path the flag is set but the resource is not attached.
                        if (randomInt((short) 0, (short) 1) == 0 && (mode == 0 || mode == 3 || mode == 4)) {
                            Quaternion.setFlag(14, 1, true, owner);
                            return;
                        }
                        if (resource != null) {
                            // An occupied entity first drops its old state and refs, and values[0]
                            // becomes -1, before the new resource is attached.
                            if (Engine.isOccupied(entity)) {
                                Entity clearState = (Entity) entity.refs[6];
                                thesimspool.resetState(clearState);
                                Text.resetState(clearState);
                                entity.refs[6] = null;
                                entity.refs[4] = null;
                                entity.values[0] = -1;
                            }
                            Engine.attach(resource, entity);
                            Quaternion.setFlag(14, 1, true, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0]);
                            entity.refs[4] = resource;
                            return;
                        }
                    } else if (!Text.hasStatus(14, owner)) {
                        Text.releaseResources(entity);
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
                    Text newDigits = null;
                    if (sum > 16) {
                        // Equals 80000 / sum / 16, that is 5000 / sum; for example, a sum of 100
                        // shows 50.
                        int fps = (int) (((long) 80000 << 4) / (sum << 4)) >> 4;
                        if (fps != entity.values[2]) {
                            entity.values[2] = fps;
                            newDigits = new Text(fps);
                        }
                    } else if (entity.values[2] != 60) {
                        entity.values[2] = 60;
                        Text gtDigits = Quaternion.fromString(">");
                        newDigits = gtDigits;
                        Engine.append(new Text(60).buffer, gtDigits);
                    }
                    if (newDigits != null) {
                        Quaternion.attachLoader(newDigits, (Entity) Engine.childAt(1, (Entity) ((Entity) entity.refs[1]).refs[0]));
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
                    if ((moving = Engine.isMoving(mover)) && isReady(actor)) {
                        moving = Engine.advance(delta, mover);
                        Quaternion.update((Entity) mover.refs[11]);
                    }
                    // While stopped, event 3 is sent to actor every 800.
                    if (!moving && isReady(actor)) {
                        entity.values[2] = entity.values[2] + delta;
                        if (entity.values[2] >= 800) {
                            sendEvent(3, actor);
                            entity.values[2] = 0;
                        }
                    }
                    int idle;
                    if (!thesimspool.isVisible2(actor)) {
                        idle = 1;
                    } else {
                        idle = 0;
                    }
                    Entity owner = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0];
                    if (Text.hasStatus(3, owner) && !thesimspool.isSlotReady(3, owner)) {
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
                    if (Text.hasStatus(14, owner) && !thesimspool.isSlotReady(14, owner)) {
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
                            Engine.routeByKind(entity);
                        }
                    }
                    return;
                }
            case 244:
                entity.values[5] = entity.values[5] + delta;
                if (entity.values[5] > 3000) {
                    Text.resetState((Entity) entity.refs[5]);
                    entity.values[5] = 0;
                    Engine.processCommand(-106, entity);
                }
                return;
            case 246:
                Text.animate(delta, entity);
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
                        Text.resetState(entity);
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
                                thesimspool.applyState(keepState, target);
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
                                thesimspool.applyState(keepState, target);
                                if ((Entity) target.refs[19] != null) {
                                    setVisible(false, (Entity) target.refs[19]);
                                }
                                break;
                            default:
                                thesimspool.applyState(keepState, target);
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
                                Engine.release((Entity) entity.refs[1]);
                                entity.refs[1] = (Entity) entity.refs[2];
                                entity.refs[2] = null;
                            }
                            Entity activeRef = (Entity) entity.refs[1];
                            Entity ctx = Engine.getCurrent();
                            int loading;
                            if (activeRef != null && !isReachable(activeRef)) {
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
                            Entity camHost = (Entity) ((Entity) ctx.refs[9]).refs[10];
                            // Waiting only delays release until the host in refs[10] is shown;
                            // once it is visible, the leaving entity is released even if the wait
                            // condition still holds.
                            if (mustWait != 0 && !thesimspool.isVisible2(camHost)) {
                                setVisible(true, camHost);
                            } else {
                                Entity leaving = (Entity) entity.refs[3];
                                Quaternion.setParentLink(null, leaving);
                                stepSelection(leaving);
                                leaving.values[3] = 0;
                                if (leaving.mode != 173) {
                                    leaving.refs[5] = null;
                                } else {
                                    leaving.refs[5] = null;
                                    leaving.refs[9] = null;
                                }
                                Engine.release(leaving);
                                entity.refs[3] = null;
                                Entity grid = (Entity) ((Entity) ctx.refs[9]).refs[7];
                                // The grid has 81 slots; parented, reachable units with bit 0x4000
                                // on another channel are detached.
                                for (int i = 0; i < 81; i++) {
                                    Entity unit = ((Entity[]) grid.refs[1])[i];
                                    if (unit != null && Quaternion.hasParent(unit) && isReachable(unit)) {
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
                if (isActive(entity)) {
                    int busy;
                    if ((Entity) entity.refs[3] != null) {
                        busy = 1;
                    } else {
                        busy = 0;
                    }
                    if (busy == 0) {
                        // refs[1] is read without a null check, so it must be set whenever
                        // isActive holds and nothing is leaving.
                        Entity next = (Entity) entity.refs[1];
                        Entity ctx = Engine.getCurrent();
                        if (next.values[3] == 0) {
                            Entity grid = (Entity) ((Entity) ctx.refs[9]).refs[7];
                            short prevDirty = grid.dirty;
                            // grid.dirty is forced to 1 during setup and restored afterwards.
                            grid.dirty = 1;
                            Entity menuSlot = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[20];
                            if (!hasFlag(4, next)) {
                                // Bit 2 of menuSlot.values[0] records whether the four grid
                                // subtrees are present, so they are added or removed only once per
                                // change.
                                if ((menuSlot.values[0] & 2) == 0) {
                                    Entity gridNode = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[7];
                                    Engine.updateSubtree(131076, gridNode);
                                    Engine.updateSubtree(-2144632753, gridNode);
                                    Engine.updateSubtree(32769, gridNode);
                                    Engine.updateSubtree(196614, gridNode);
                                    menuSlot.values[0] = menuSlot.values[0] | 2;
                                }
                            } else if ((menuSlot.values[0] & 2) != 0) {
                                Entity current = Engine.getCurrent();
                                Entity gridNode = (Entity) ((Entity) current.refs[9]).refs[7];
                                Quaternion.removeRecursive(131076, gridNode);
                                Quaternion.removeRecursive(-2144632753, gridNode);
                                Quaternion.removeRecursive(32769, gridNode);
                                Entity panel = (Entity) ((Entity) current.refs[9]).refs[13];
                                clearPanel(panel);
                                Engine.refresh(panel);
                                Entity panelRoot = (Entity) panel.refs[1];
                                if ((Entity) panelRoot.refs[1] != null) {
                                    Entity gridRoot = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[7];
                                    thesimspool.removeChild((Entity) panelRoot.refs[1], gridRoot);
                                    panelRoot.refs[1] = null;
                                }
                                // Subtree 196614 is removed only after the panel is cleared and
                                // detached from the grid.
                                Quaternion.removeRecursive(196614, gridNode);
                                menuSlot.values[0] = menuSlot.values[0] & ~2;
                            }
                            Entity camSel = (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[11];
                            if (!hasFlag(4, next) && !hasFlag(2, next)) {
                                replaceStateAndInit(0, camSel);
                            } else {
                                replaceStateAndInit(1, camSel);
                            }
                            Text.commit(next);
                            next.values[3] = 1;
                            grid.dirty = prevDirty;
                        }
                        // State 1 takes at least two ticks: the first creates and registers the
                        // wrapper in refs[5], a later one prepares the entity and moves it to
                        // state 2.
                        if (next.values[3] == 1 && isReachable(next)) {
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
                                Quaternion.setBounds(getCursor(ctx), thesimspool.getY(ctx), getFlagsShort(ctx), thesimspool.getHeight(ctx), wrapper);
                                thesimspool.register(next);
                            } else {
                                Quaternion.setParentLink(Engine.getCurrent(), next);
                                Quaternion.prepare(next);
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
                                                int duration = Engine.measureTransition(true, hasExtra, (Entity) next.refs[18], next);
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
                                            int duration = Engine.measureTransition(true, extra, null, next);
                                            int longest;
                                            if (duration > (longest = next.values[5])) {
                                                longest = duration;
                                            }
                                            next.values[5] = longest;
                                            break;
                                        }
                                }
                                setVisible(false, (Entity) ((Entity) ctx.refs[9]).refs[10]);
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
                                    Text.resetState(timer);
                                }
                            } else {
                                finished = 1;
                            }
                            if (finished != 0) {
                                ctx.values[1] = 0;
                                // next becomes current in refs[0] and refs[1] is cleared; a queued
                                // refs[2] is handed over instead of running the usual entry for
                                // the mode.
                                entity.refs[0] = next;
                                entity.refs[1] = null;
                                next.values[3] = 3;
                                if ((Entity) entity.refs[2] != null) {
                                    Engine.transfer((Entity) entity.refs[2], next, entity);
                                    entity.refs[2] = null;
                                } else {
                                    switch (next.mode) {
                                        case 7:
                                        case 71:
                                        case 112:
                                        case 253:
                                            Engine.enter(next);
                                            break;
                                        case 28:
                                        case 40:
                                        case 90:
                                        case 173:
                                        case 244:
                                        case 247:
                                        case 250:
                                            thesimspool.bind((Entity) next.refs[5], Engine.getCurrent());
                                            break;
                                        case 37:
                                        case 129:
                                        case 133:
                                        case 228:
                                            thesimspool.bind((Entity) next.refs[5], Engine.getCurrent());
                                            thesimspool.bind((Entity) next.refs[18], Engine.getCurrent());
                                            break;
                                        case 75:
                                            Engine.enter(next);
                                            if (next.mode != 75) {
                                                Engine.start(next);
                                                break;
                                            }
                                            Text.begin(next);
                                            break;
                                        case 97:
                                            thesimspool.bind((Entity) next.refs[5], Engine.getCurrent());
                                            if (next.mode != 75) {
                                                Engine.start(next);
                                                break;
                                            }
                                            Text.begin(next);
                                            break;
                                        case 127:
                                            setVisible(true, (Entity) next.refs[25]);
                                            Engine.enter(next);
                                            break;
                                        default:
                                            Engine.activate(next);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // refs[4] is reset on every tick while not running, not just once.
                if (!Quaternion.isRunning(entity)) {
                    Text.resetState((Entity) entity.refs[4]);
                }
                return;
            case 268:
                {
                    if (thesimspool.isSlotReady(0, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0])) {
                        Text.clearSlot(0, (Entity) ((Entity) Engine.getCurrent().refs[9]).refs[0]);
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
                            Text.invalidate(cam);
                            Text.setEnabled(true, cam);
                        }
                        done = 1;
                    } else {
                        Text.tick(delta, mover);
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
                            Text.invalidate(cam);
                            Text.setEnabled(true, cam);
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
                        Engine.setDepthRecursive(13, entity);
                    }
                    return;
                }
            default:
                return;
        }
    }
}
