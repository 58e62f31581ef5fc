import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

/**
 * Entry class of the MIDlet; it also implements Runnable, so an instance can be run on its own
 * thread.
 */
public class thesimspool extends MIDlet implements Runnable {
    public static GameScreen renderer;
    public String label;
    public static float[] ambientColor;
    public static Entity currentWorld;
    public static float[] lightColor;
    public static int frameCount;
    public static Transform worldTransform;
    public boolean dirty;
    public static short[] indexBuffer;
    public static Object lock;
    public static Entity[] entities;
    public boolean paused;
    public static int lastIndex = -1;

    // Finishes the given action, dispatching on its type.
    public static void completeAction(int cause, Entity action) {
        // refs[0] is the owner, refs[1] the actor and refs[2] the target; type 141 also reads the
        // room from refs[3]. Types not listed fall to the default and return without changing
        // anything.
        switch (action.type) {
            case 8:
                {
                    Entity target = (Entity) action.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    // Only cause 6 rewinds the motion before its state is applied to the holder.
                    if (cause == 6) {
                        Node.resetMotion(motion);
                    }
                    Entity holder = (Entity) target.refs[1];
                    Node.applyState(Element.stateOf(2, motion), true, holder);
                    Element.setHighlighted(((Entity) target.refs[1]).state != 0, (Entity) action.refs[1]);
                    Entity actor = (Entity) action.refs[1];
                    Node.applyPose(getPose(motion), actor);
                    Quaternion.resetPose((Entity) action.refs[1]);
                    updateView((Entity) action.refs[1]);
                    GameScreen.setWaiting(false, (Entity) action.refs[1]);
                    // The follow-up action plays only while codes[0] of the owner's refs[13] is
                    // nonzero.
                    if ((byte) ((Entity) ((Entity) action.refs[0]).refs[13]).codes[0] != 0) {
                        playAction((byte) 1, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    }
                    // -1 in values[0] marks this action as completed through this path.
                    action.values[0] = -1;
                    GameScreen.setPhase(0, (Entity) ((Entity) ((Entity) action.refs[2]).refs[3]).refs[0]);
                    Quaternion.setSitting(true, (Entity) action.refs[1]);
                    setFlags(8192, (Entity) action.refs[2]);
                    Entity owner = (Entity) action.refs[0];
                    owner.values[6] = 2;
                    owner.state = 1;
                    return;
                }
            case 20:
                {
                    Entity slot = (Entity) ((Entity) action.refs[2]).refs[3];
                    Entity actor = (Entity) action.refs[1];
                    Element.setOption((short) 31, false, actor);
                    Element.setOption((short) 30, true, actor);
                    GameScreen.setWaiting(false, (Entity) action.refs[1]);
                    // The target screen is set and pushed only for cause -1 while the owner is
                    // active.
                    if (cause == -1 && ((Entity) action.refs[0]).active != 0) {
                        Entity owner = (Entity) action.refs[0];
                        GameScreen.setTarget(indexOf(slot), owner);
                        Node.pushScreen(2, 1, (Entity) ((Entity) Node.root().refs[9]).refs[0]);
                        playAction((byte) 14, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    }
                    // action.state is 1 only if the item check on the screen stack succeeds. Both
                    // later branches test it.
                    action.state = (short) (Element.hasItem(2, (Entity) ((Entity) Node.root().refs[9]).refs[0]) ? 1 : 0);
                    if (action.state != 0 && GameScreen.isAtGoal((Entity) ((Entity) action.refs[2]).refs[3])) {
                        playAction((byte) 14, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    }
                    // The owner is released only while the action is still running. Once isDone
                    // holds, the block below returns before finish is reached.
                    if (action.state != 0 && !Quaternion.isDone(action)) {
                        Entity owner = (Entity) action.refs[0];
                        owner.values[6] = 0;
                        owner.state = 1;
                    }
                    if (Quaternion.isDone(action)) {
                        GameScreen.stop(slot);
                        Entity actorData = (Entity) action.refs[1];
                        updateView(actorData);
                        Entity icons = (Entity) ((Entity) Node.root().refs[9]).refs[5];
                        Node.showIcon(((Entity[]) actorData.refs[35])[28], 0, icons);
                        Element.setOption((short) 28, false, actorData);
                        setBusy(true);
                        Entity screens = (Entity) ((Entity) Node.root().refs[9]).refs[0];
                        // The screen value is captured before any screen is pushed, so line 109
                        // can restore it first.
                        int previous = screens.values[0];
                        Entity camera = (Entity) ((Entity) action.refs[0]).refs[13];
                        Element.setCamera((byte) 1, camera);
                        Quaternion rotation = new Quaternion(GameScreen.rotationOf((Entity) ((Entity) ((Entity) camera.refs[34]).refs[3]).refs[0]));
                        // Starts from the zero vector and adds the first node's x, y and z, so
                        // position is a copy of that node's coordinates.
                        Entity position = new Entity(Quaternion.zeroVector(), 132);
                        position.values[0] = position.values[0] + ((Node[]) ((Entity) ((Entity) camera.refs[34]).refs[5]).refs[0])[0].x;
                        position.values[1] = position.values[1] + ((Node[]) ((Entity) ((Entity) camera.refs[34]).refs[5]).refs[0])[0].y;
                        position.values[2] = position.values[2] + ((Node[]) ((Entity) ((Entity) camera.refs[34]).refs[5]).refs[0])[0].z;
                        Quaternion facing = new Quaternion(Node.identity());
                        Quaternion bodyRotation = GameScreen.rotationOf((Entity) ((Entity) ((Entity) camera.refs[34]).refs[3]).refs[0]);
                        Quaternion cameraRotation = (Quaternion) camera.refs[26];
                        rotate(unitAngle(16), camera.values[17], 16, cameraRotation);
                        Quaternion rotatedCamera = (Quaternion) camera.refs[26];
                        // The product of the rotated camera and the body rotation is copied into
                        // facing, so facing holds its own values.
                        Quaternion product = scratchRotation();
                        Element.multiply(product, rotatedCamera, bodyRotation);
                        facing.x = product.x;
                        facing.y = product.y;
                        facing.z = product.z;
                        facing.w = product.w;
                        // The components are passed in the order -w, z, -y, x.
                        GameScreen.buildRotation(-facing.w, facing.z, -facing.y, facing.x, (Entity) camera.refs[30], 16, facing);
                        Node.setPosition(GameScreen.pointAt(camera.values[18], 16, (Entity) camera.refs[30]), position);
                        // The vertical offset from camera.values[13] is added after setPosition
                        // has written the point.
                        position.values[1] = position.values[1] + camera.values[13];
                        Entity currentScreens = (Entity) ((Entity) Node.root().refs[9]).refs[0];
                        // Only screen 4 or screen 5 plays a follow-up. Any other screen value
                        // skips playback but still restores the screens below.
                        if (currentScreens.values[0] == 4) {
                            playAction((byte) 20, position, rotation, camera);
                        } else if (currentScreens.values[0] == 5) {
                            playAction((byte) 21, position, rotation, camera);
                        }
                        // The saved screen is pushed first and the one returned by previousScreen
                        // second. The reverse order would leave the other screen on top.
                        Node.pushScreen(previous, 1, screens);
                        Node.pushScreen(Node.previousScreen(), 1, screens);
                        return;
                    }
                    if (action.state == 0) {
                        Node.finish(action);
                    }
                    return;
                }
            case 32:
                {
                    showPanel(false, (Entity) action.refs[1]);
                    int kind = Quaternion.kindOf((Entity) action.refs[2]);
                    // Only kinds 0 and 1 open screen 6. Every other kind finishes the action at
                    // once.
                    if (kind != 0 && kind != 1) {
                        Node.finish(action);
                    } else {
                        setBusy(true);
                        playAction((byte) 22, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                        Node.pushScreen(6, 1, (Entity) ((Entity) Node.root().refs[9]).refs[0]);
                        Element.setOption((short) 29, true, (Entity) action.refs[1]);
                        Entity actor = (Entity) action.refs[1];
                        Element.setOption((short) 31, false, actor);
                        Element.setOption((short) 30, true, actor);
                    }
                    // Button 4, the owner release and the schedule run for every kind.
                    Element.setButton(4, false, (Entity) ((Entity) Node.root().refs[9]).refs[13]);
                    Entity owner = (Entity) action.refs[0];
                    owner.values[6] = -1;
                    owner.state = 1;
                    schedule(5, 3, (Entity) action.refs[0]);
                    return;
                }
            case 34:
                {
                    Entity target = (Entity) action.refs[2];
                    Entity path = (Entity) ((Entity) target.refs[2]).refs[11];
                    // The sound plays only for cause -1: 15 when the target's values[9] is 2,
                    // otherwise 14.
                    if (cause == -1) {
                        int sound;
                        if (((Entity) target.refs[6]).values[9] == 2) {
                            sound = 15;
                        } else {
                            sound = 14;
                        }
                        playAction((byte) sound, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    }
                    Node.resetPath(target);
                    Quaternion.reset(path);
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    if (((Entity) target.refs[6]).values[9] == 2) {
                        // For values[9] == 2 the angle is random in 0..32700. The turn is shifted
                        // by -3277 so it is centred on zero: 3277 is about 0.05 in 16.16.
                        short randomAngle = GameScreen.random((short) 0, (short) 32700);
                        int randomTurn = GameScreen.random((short) 0, (short) 6554) - 3277;
                        motion.values[2] = randomTurn;
                        motion.values[1] = randomAngle;
                    } else if (!Quaternion.isEmpty((Entity) target.refs[3])) {
                        motion.values[2] = 0;
                        motion.values[1] = 0;
                    }
                    // The speed below is (values[6] - values[3] converted to fixed) * values[7] +
                    // values[1], then multiplied by 4. 262144 >> 16 is 4.0 in 16.16, so 1.5
                    // (98304) gives 6.0 (393216).
                    Entity linear = new Entity(132);
                    Entity angular = new Entity(132);
                    Element.stateOf(2, motion);
                    // 16.16 fixed-point arithmetic throughout
                    int speed = (int) ((long) ((int) ((long) (motion.values[6] - Node.toFixed(16, motion.values[3])) * motion.values[7] >> 16) + motion.values[1])
                            * 262144 >> 16);
                    int noTurn;
                    // Yaw and turn are applied only when the turn amount is nonzero.
                    if (motion.values[2] == 0) {
                        noTurn = 1;
                    } else {
                        noTurn = 0;
                    }
                    if (noTurn == 0) {
                        // The low bit of values[1] picks the yaw sign, so even and odd angles turn
                        // opposite ways.
                        if ((motion.values[1] & 1) != 0) {
                            Quaternion.setYaw(-motion.values[2], motion);
                        } else {
                            Quaternion.setYaw(motion.values[2], motion);
                        }
                        Node.turn(motion.values[2], motion);
                    }
                    // The linear velocity is the x and z of motion.refs[3] scaled by speed. Y is
                    // always 0 here.
                    linear.values[0] = (int) ((long) ((Entity) motion.refs[3]).values[0] * speed >> 16);
                    linear.values[1] = 0;
                    linear.values[2] = (int) ((long) ((Entity) motion.refs[3]).values[2] * speed >> 16);
                    // Note the order: spinX comes from values[5] and spinY from values[4]. Each is
                    // scaled by speed and then by 1846084, which is about 28.17 in 16.16.
                    int spinX = (int) ((long) (int) ((long) motion.values[5] * speed >> 16) * 1846084 >> 16);
                    int spinY = (int) ((long) (int) ((long) motion.values[4] * speed >> 16) * 1846084 >> 16);
                    // The squared length of (spinX, spinY, 0) is summed in 16.16. Zero, or a sum
                    // that wraps to a negative value, yields no spin, and this also keeps the
                    // division below from dividing by zero.
                    int lengthSquared = (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0;
                    if (lengthSquared <= 0) {
                        angular.values[0] = 0;
                        angular.values[1] = 0;
                        angular.values[2] = 0;
                    } else {
                        int length = GameScreen.sqrt(16, lengthSquared);
                        // 2^62 divided by the 16.16 length and shifted right by 30 gives 1/length
                        // in 16.16. For a length of 2.0 (131072): 2^62 / 131072 = 2^45, and >> 30
                        // gives 32768, which is 0.5.
                        int inverse = (int) (4611686018427387904L
                                / GameScreen.sqrt(16, (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0) >> 30);
                        // The unit spin vector is rotated by motion.refs[2], then multiplied by
                        // the length again. The result keeps the original magnitude with the new
                        // direction.
                        Quaternion.rotateVector(angular, (int) ((long) spinX * inverse >> 16), (int) ((long) spinY * inverse >> 16), (int) (0L * inverse >> 16), 16,
                                (Quaternion) motion.refs[2]);
                        angular.values[0] = (int) ((long) angular.values[0] * length >> 16);
                        angular.values[1] = (int) ((long) angular.values[1] * length >> 16);
                        angular.values[2] = (int) ((long) angular.values[2] * length >> 16);
                    }
                    Entity body = (Entity) target.refs[2];
                    int velocityX = linear.values[0];
                    int velocityY = linear.values[1];
                    int velocityZ = linear.values[2];
                    int spinVelocityX = angular.values[0];
                    int spinVelocityY = angular.values[1];
                    int spinVelocityZ = angular.values[2];
                    int scaledVelocityX = velocityX;
                    int scaledVelocityY = velocityY;
                    int scaledVelocityZ = velocityZ;
                    int scaledSpinX = spinVelocityX;
                    int scaledSpinY = spinVelocityY;
                    int scaledSpinZ = spinVelocityZ;
                    // When the body's values[9] is 2, both velocity and spin are scaled by 72090,
                    // which is 1.1 in 16.16. For example, 65536 becomes 72090.
                    if (((Entity) ((Entity) body.refs[10]).refs[6]).values[9] == 2) {
                        scaledVelocityX = (int) ((long) velocityX * 72090 >> 16);
                        scaledVelocityY = (int) ((long) velocityY * 72090 >> 16);
                        scaledVelocityZ = (int) ((long) velocityZ * 72090 >> 16);
                        scaledSpinX = (int) ((long) spinVelocityX * 72090 >> 16);
                        scaledSpinY = (int) ((long) spinVelocityY * 72090 >> 16);
                        scaledSpinZ = (int) ((long) spinVelocityZ * 72090 >> 16);
                    }
                    Node node = ((Node[]) ((Entity) ((Entity) body.refs[10]).refs[5]).refs[0])[0];
                    Node.setVelocity(scaledVelocityX, scaledVelocityY, scaledVelocityZ, node);
                    Node.setSpin(scaledSpinX, scaledSpinY, scaledSpinZ, node);
                    // Both flags are raised after the new velocity and spin are written.
                    node.dirty = true;
                    node.moved = true;
                    body.state = 0;
                    setAnimation(0, (Entity) action.refs[1]);
                    setFlags(32768, target);
                    schedule(5, 3, (Entity) action.refs[0]);
                    return;
                }
            case 72:
                {
                    action.state = 1;
                    // options is read before settings.values[3] is cleared at the reset below, so
                    // the slot and screen choices use the flags from before the reset.
                    int options = ((Entity) ((Entity) action.refs[2]).refs[6]).values[3];
                    Entity target = (Entity) action.refs[2];
                    Entity slots = (Entity) target.refs[5];
                    // 0x200 wins over 0x100, and 0x400 wins over 0x800. At most one slot from each
                    // pair is set.
                    if ((options & 0x200) != 0) {
                        GameScreen.setSlot(0, 1, true, slots);
                    } else if ((options & 0x100) != 0) {
                        GameScreen.setSlot(0, 0, true, slots);
                    }
                    if ((options & 0x400) != 0) {
                        GameScreen.setSlot(8, 2, true, slots);
                    } else if ((options & 0x800) != 0) {
                        GameScreen.setSlot(9, 2, true, slots);
                    }
                    // Clears 16 and 50 entries. The arrays in refs[13]/refs[12] and
                    // refs[9]/refs[8] must hold at least that many, or the loops throw.
                    for (int k = 15; k >= 0; k--) {
                        ((int[]) target.refs[13])[k] = 0;
                        ((int[]) target.refs[12])[k] = -1;
                    }
                    for (int k = 49; k >= 0; k--) {
                        ((int[]) target.refs[9])[k] = 0;
                        ((int[]) target.refs[8])[k] = -1;
                    }
                    target.values[0] = 0;
                    if ((((Entity) target.refs[6]).values[3] & 2) != 0) {
                        // Advances to the next slot and wraps around. With 3 slots, index 2 moves
                        // to 0. target.values[7] must not be 0, or the modulo throws.
                        int next = (indexOf((Entity) target.refs[3]) + 1) % target.values[7];
                        target.refs[3] = ((Entity[]) target.refs[4])[next];
                    }
                    // Kind 3 keeps its motion; every other kind resets it.
                    if (Quaternion.kindOf(target) != 3) {
                        Quaternion.reset((Entity) ((Entity) target.refs[3]).refs[0]);
                    }
                    Entity settings = (Entity) target.refs[6];
                    settings.values[2] = 0;
                    settings.values[11] = 0;
                    settings.values[0] = 0;
                    settings.values[1] = 0;
                    settings.values[4] = 18;
                    settings.state = 0;
                    settings.values[3] = 0;
                    settings.values[5] = 0;
                    settings.timer = 0;
                    settings.progress = 0;
                    int shape = getShape((Entity) settings.refs[2]);
                    // Shapes 0 and 1 only refresh inRange. Shape 2 searches the parts, and any
                    // other shape resets the extra entity only when its kind is 3.
                    if (shape != 0 && shape != 1) {
                        if (shape == 2) {
                            Entity parts = (Entity) ((Entity) settings.refs[2]).refs[5];
                            // Finds the first part from index 1 that has any of the low five flag
                            // bits set. If no part matches, values[8] keeps its old value.
                            int k = 1;
                            while (true) {
                                if (k >= settings.values[6]) {
                                    break;
                                }
                                if ((((Node[]) parts.refs[0])[k].flags & 0x1f) != 0) {
                                    settings.values[8] = k;
                                    break;
                                }
                                k++;
                            }
                        } else if (Quaternion.kindOf((Entity) settings.refs[2]) == 3) {
                            Entity extra = (Entity) settings.refs[3];
                            // Type 240 clears values[1] and values[2] as well as values[0].
                            if (extra.type != 240) {
                                extra.state = 1;
                                extra.values[0] = 0;
                            } else {
                                extra.state = 1;
                                extra.values[0] = 0;
                                extra.values[2] = 0;
                                extra.values[1] = 0;
                            }
                        }
                    } else {
                        settings.inRange = (short) (Node.contains(((Entity) Quaternion.current((Entity) ((Entity) Node.root().refs[9]).refs[8]).refs[3]).values[0], settings) ? 1 : 0);
                    }
                    // Clears one boolean per entry, values[6] in all. The array must be at least
                    // that long.
                    for (int k = 0; k < settings.values[6]; k++) {
                        ((boolean[]) settings.refs[0])[k] = false;
                    }
                    Quaternion.reset((Entity) settings.refs[1]);
                    Quaternion.reset((Entity) target.refs[2]);
                    Quaternion.reset((Entity) target.refs[7]);
                    Quaternion.reset((Entity) target.refs[0]);
                    int kind = Quaternion.kindOf((Entity) action.refs[2]);
                    // Only kinds 0 and 1 change the screen. Other kinds just reset action.state
                    // before finishing.
                    if (kind != 0 && kind != 1) {
                        action.state = 0;
                    } else {
                        int notify = 1;
                        // Bit 2 of the saved options selects screen 4, otherwise screen 5. On
                        // screen 5 any nonzero cause suppresses the target push.
                        if ((options & 2) != 0) {
                            ((Entity) ((Entity) Node.root().refs[9]).refs[0]).values[0] = 4;
                        } else {
                            ((Entity) ((Entity) Node.root().refs[9]).refs[0]).values[0] = 5;
                            if (cause != 0) {
                                notify = 0;
                            }
                        }
                        // Flag 32768 is set only when none of the bits in 0x447f are set in the
                        // target's values[6].
                        if ((((Entity) action.refs[2]).values[6] & 0x447f) == 0) {
                            setFlags(32768, (Entity) action.refs[2]);
                        }
                        if (notify != 0) {
                            Entity owner = (Entity) action.refs[0];
                            GameScreen.setTarget(indexOf((Entity) ((Entity) action.refs[2]).refs[3]), owner);
                            Node.pushScreen(2, 1, (Entity) ((Entity) Node.root().refs[9]).refs[0]);
                        }
                    }
                    // finish runs for every kind, after the screen changes above.
                    Node.finish(action);
                    return;
                }
            case 87:
                {
                    Entity target = (Entity) action.refs[2];
                    Entity slot = (Entity) target.refs[3];
                    Entity motion = (Entity) slot.refs[0];
                    // The follow-up action plays only while codes[0] is nonzero.
                    if ((byte) ((Entity) ((Entity) action.refs[0]).refs[13]).codes[0] != 0) {
                        playAction((byte) 14, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    }
                    setBusy(false);
                    GameScreen.clear(action);
                    Element.setSelectable(false, target);
                    GameScreen.setVisible(false, motion);
                    Element.setEnabled(true, target);
                    motion.state = 1;
                    Element.setHighlighted(false, (Entity) action.refs[1]);
                    Node.setLocked(false, (Entity) action.refs[1]);
                    // Freeing the actor, resetting idle and flag 16384 happen only when the slot
                    // is not empty.
                    if (!Quaternion.isEmpty(slot)) {
                        GameScreen.setFree(true, (Entity) action.refs[1]);
                        Element.resetIdle((Entity) action.refs[1]);
                        setFlags(16384, (Entity) action.refs[2]);
                    }
                    setAnimation(0, (Entity) action.refs[1]);
                    schedule(5, 2, (Entity) action.refs[0]);
                    return;
                }
            case 100:
                {
                    Entity target = (Entity) action.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    Quaternion.stopMotion(motion);
                    Node.resetMotion(motion);
                    if (cause == -1) {
                        int sound;
                        if (((Entity) target.refs[6]).values[9] == 2) {
                            sound = 15;
                        } else {
                            sound = 14;
                        }
                        playAction((byte) sound, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    }
                    Element.setSelectable(false, target);
                    GameScreen.setVisible(false, motion);
                    motion.state = 1;
                    setFlags(32768, target);
                    return;
                }
            case 141:
                {
                    action.values[0] = 0;
                    Entity target = (Entity) action.refs[2];
                    Entity screens = (Entity) ((Entity) Node.root().refs[9]).refs[0];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    motion.values[0] = 0;
                    motion.state = 1;
                    updateView((Entity) action.refs[1]);
                    Entity room = (Entity) action.refs[3];
                    Entity place = (Entity) action.refs[2];
                    // The spot in use before this call is captured here, because room.state is
                    // overwritten below.
                    byte previousSpot = (byte) room.state;
                    byte spot = -1;
                    // The search covers entries 0..6 when the place's values[9] is 2, and only
                    // 2..6 otherwise. room.refs[4] must hold at least 7 entries.
                    int index = 2;
                    if (((Entity) place.refs[6]).values[9] == 2) {
                        index = 0;
                    }
                    for (; index < 7; index++) {
                        Entity candidate = ((Entity[]) room.refs[4])[index];
                        Entity left = (Entity) candidate.refs[2];
                        Entity right = (Entity) candidate.refs[3];
                        if (Element.overlaps(place, (Entity) candidate.refs[1], room)) {
                            int free;
                            // A candidate is free only when the place overlaps neither its left
                            // nor its right neighbour.
                            if (!Element.overlaps(place, left, room) && !Element.overlaps(place, right, room)) {
                                free = 1;
                            } else {
                                free = 0;
                            }
                            Entity leftPoint = new Entity(GameScreen.toLocal(place, GameScreen.positionOf(left), room), 132);
                            Entity rightPoint = new Entity(GameScreen.toLocal(place, GameScreen.positionOf(right), room), 132);
                            int inside;
                            // This is a bitwise AND of the two results. The corner test runs only
                            // when they share no set bit; otherwise the candidate counts as
                            // inside.
                            if ((Node.testVisibility(place, leftPoint, room) & Node.testVisibility(place, rightPoint, room)) == 0) {
                                Entity start = new Entity(GameScreen.toLocal(place, GameScreen.positionOf(left), room), 132);
                                int startX = start.values[0];
                                int startZ = start.values[2];
                                Entity end = new Entity(GameScreen.toLocal(place, GameScreen.positionOf(right), room), 132);
                                // The last two arguments are the left-to-right direction turned a
                                // quarter turn. A direction (dx, dz) gives (-dz, dx).
                                Node edge = new Node(0, startX, startZ, -(end.values[2] - startZ), end.values[0] - startX, 4);
                                inside = 1;
                                // All four corners of the 83231 by 166461 rectangle (about 1.27 by
                                // 2.54 in 16.16) must be on the non-negative side. One negative
                                // corner rejects the candidate.
                                if (Element.sideOf(0, 0, false, edge) < 0) {
                                    inside = 0;
                                }
                                if (inside != 0 && Element.sideOf(83231, 0, false, edge) < 0) {
                                    inside = 0;
                                }
                                if (inside != 0 && Element.sideOf(0, 166461, false, edge) < 0) {
                                    inside = 0;
                                }
                                if (inside != 0 && Element.sideOf(83231, 166461, false, edge) < 0) {
                                    inside = 0;
                                }
                            } else {
                                inside = 1;
                            }
                            // The first candidate that is both free and inside wins, and later
                            // entries are not checked.
                            if (free != 0 && inside != 0) {
                                spot = (byte) index;
                                break;
                            }
                        }
                    }
                    int offset;
                    // The offset is chosen while spot can still be -1. After the fallback to 6
                    // below, a failed search would look like a real match. 15073 is about 0.23 in
                    // 16.16.
                    if (spot == -1) {
                        offset = 15073;
                    } else {
                        offset = 0;
                    }
                    Entity anchor = (Entity) room.refs[6];
                    setOffset(new Entity(0, 0, offset, 132), anchor);
                    if (spot == -1) {
                        spot = 6;
                    }
                    Entity layout = Quaternion.layout();
                    int slotIndex = indexOf((Entity) place.refs[3]);
                    Entity entry;
                    if (1 == Quaternion.kindOf(place)) {
                        entry = ((Entity[]) layout.refs[4])[slotIndex];
                    } else if (slotIndex == 0) {
                        entry = (Entity) layout.refs[2];
                    } else {
                        entry = (Entity) layout.refs[3];
                    }
                    Entity found = Element.find(entry.values[0], layout);
                    int changed;
                    // The model is reloaded only when the spot differs from the one saved on
                    // entry.
                    if (previousSpot != spot) {
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                    int spotChanged = changed;
                    if (changed != 0) {
                        // The old model is freed, detached and unloaded, and its pool entry
                        // released, before the new one is loaded. room.state holds -1 in between.
                        if ((Entity) room.refs[5] != null) {
                            Entity model = (Entity) room.refs[5];
                            Quaternion.free(model);
                            detachModel(model);
                            Element.unload(model);
                            room.state = -1;
                            GameScreen.unbind((Entity) room.refs[1]);
                            Entity pool = (Entity) ((Entity) Node.root().refs[9]).refs[7];
                            release((Entity) room.refs[3], pool);
                            room.refs[3] = null;
                        }
                        room.state = spot;
                        Entity pool = (Entity) ((Entity) Node.root().refs[9]).refs[7];
                        // The pool state is forced to 1 only for the load and restored afterwards.
                        short savedState = pool.state;
                        pool.state = 1;
                        // spot is always 0..6 by this point, so the default value is never kept.
                        // Spot 6 uses the same id as the default.
                        int modelId = 983070;
                        switch (spot) {
                            case 0:
                                modelId = 884763;
                                break;
                            case 1:
                                modelId = 1015839;
                                break;
                            case 2:
                                modelId = 917532;
                                break;
                            case 3:
                                modelId = 950301;
                                break;
                            case 4:
                                modelId = 1048608;
                                break;
                            case 5:
                                modelId = 1081377;
                                break;
                            case 6:
                                modelId = 983070;
                                break;
                            default:
                                break;
                        }
                        Entity loaded = loadModel(modelId, pool);
                        room.refs[3] = loaded;
                        Entity loadedMotion = (Entity) ((Entity) room.refs[3]).refs[0];
                        loadedMotion.values[3] = 0;
                        Quaternion.bind(loadedMotion, (Entity) room.refs[1]);
                        pool.state = (short) savedState;
                    }
                    int modelChanged;
                    // The model is attached again if the spot changed, if nothing is attached, or
                    // if the found entry has a different index.
                    if ((Entity) room.refs[0] != null && indexOf((Entity) room.refs[0]) == indexOf(found)) {
                        modelChanged = 0;
                    } else {
                        modelChanged = 1;
                    }
                    if (spotChanged != 0 || modelChanged != 0) {
                        room.refs[0] = found;
                        Entity attached = attachModel((Entity) ((Entity) room.refs[0]).refs[14], (Entity) room.refs[1]);
                        room.refs[5] = attached;
                    }
                    Entity door = (Entity) room.refs[8];
                    boolean visible;
                    if ((byte) room.state == 6) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    GameScreen.setVisible(visible, door);
                    GameScreen.setVisible(true, (Entity) room.refs[10]);
                    // Removes the first child until none remain, then copies the found entry's
                    // children in.
                    while (countChildren((Entity) ((Entity) room.refs[2]).refs[1]) > 0) {
                        Quaternion.removeAt(0, (Entity) room.refs[2]);
                    }
                    Quaternion.copyTo((Entity) ((Entity) room.refs[0]).refs[15], (Entity) room.refs[2]);
                    Entity icons = (Entity) ((Entity) Node.root().refs[9]).refs[5];
                    Node.showIcon((Entity) room.refs[6], 0, icons);
                    Entity currentScreens = (Entity) ((Entity) Node.root().refs[9]).refs[0];
                    int roomId = ((Entity) room.refs[1]).values[0];
                    ((Entity[]) currentScreens.refs[2])[0] = (Entity) room.refs[5];
                    ((int[]) currentScreens.refs[3])[0] = roomId;
                    int sound;
                    if (((Entity) ((Entity) action.refs[2]).refs[6]).values[9] == 2) {
                        sound = 15;
                    } else {
                        sound = 14;
                    }
                    playAction((byte) sound, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    Entity owner = (Entity) action.refs[0];
                    owner.values[6] = 0;
                    owner.state = 1;
                    int delay = 0;
                    // An empty slot starts the transition without delay. Otherwise the delay is
                    // values[1] of the entry for the current spot.
                    if (!Quaternion.isEmpty((Entity) ((Entity) action.refs[2]).refs[3])) {
                        Entity roomData = (Entity) action.refs[3];
                        delay = ((Entity[]) roomData.refs[4])[(byte) roomData.state].values[1];
                    }
                    Node.startTransition(0, 1, true, delay, screens);
                    setBusy(true);
                    return;
                }
            case 158:
                // Only reschedules; the action itself is left as is.
                schedule(5, 3, (Entity) action.refs[0]);
                return;
            case 163:
                {
                    Entity target = (Entity) action.refs[2];
                    Node.setLocked(false, (Entity) action.refs[1]);
                    Element.setHighlighted(false, (Entity) action.refs[1]);
                    setFlags(32768, target);
                    Element.setSelectable(true, target);
                    schedule(5, 3, (Entity) action.refs[0]);
                    Node.finish(action);
                    return;
                }
            case 164:
                {
                    Entity target = (Entity) action.refs[2];
                    Entity slot = (Entity) target.refs[3];
                    Entity motion = (Entity) slot.refs[0];
                    Element.setSelectable(false, target);
                    motion.values[3] = 0;
                    GameScreen.setVisible(true, motion);
                    // The slot is stopped only when it is not empty, the target is active, and the
                    // cause is none of 6, 7 or -1.
                    if (!Quaternion.isEmpty(slot) && target.state != 0 && cause != 6 && cause != 7 && cause != -1) {
                        GameScreen.stop(slot);
                    }
                    Entity holder = (Entity) target.refs[1];
                    Node.applyState(Element.stateOf(2, motion), true, holder);
                    Element.setHighlighted(((Entity) target.refs[1]).state != 0, (Entity) action.refs[1]);
                    Entity actor = (Entity) action.refs[1];
                    Node.applyPose(getPose(motion), actor);
                    // Animation 17 is used while the flag entity at refs[19] is active, otherwise
                    // animation 0.
                    if (((Entity) ((Entity) Node.root().refs[9]).refs[19]).active != 0) {
                        setAnimation(17, (Entity) action.refs[1]);
                    } else {
                        setAnimation(0, (Entity) action.refs[1]);
                    }
                    Node.clearQueue(action);
                    setFlags(32768, target);
                    Entity camera = (Entity) ((Entity) action.refs[0]).refs[13];
                    if ((byte) camera.codes[0] != 0) {
                        // Any cause other than 3 only plays a sound: 0 for kind 3, otherwise 1.
                        // Cause 3 sets up a camera move instead.
                        if (cause != 3) {
                            int sound;
                            if (Quaternion.kindOf(target) == 3) {
                                sound = 0;
                            } else {
                                sound = 1;
                            }
                            playAction((byte) sound, null, null, camera);
                        } else {
                            if ((byte) camera.codes[0] != 0) {
                                Entity focus = (Entity) camera.refs[29];
                                Quaternion focusRotation = (Quaternion) camera.refs[25];
                                Element.placeCamera((byte) 1, focus, focusRotation, camera);
                                int duration = ((int[]) camera.refs[41])[1];
                                int holdTime = ((int[]) camera.refs[42])[1];
                                // Two-point move. refs[32] holds the points (camera position, then
                                // focus), refs[28] the matching rotations, refs[44] the hold times
                                // 0 and holdTime, and refs[43] the durations values[4] and
                                // duration.
                                camera.values[15] = 2;
                                ((int[]) camera.refs[44])[0] = 0;
                                ((int[]) camera.refs[44])[1] = holdTime;
                                Entity firstPoint = ((Entity[]) camera.refs[32])[0];
                                Quaternion.copyPosition(GameScreen.positionOf(camera), firstPoint);
                                Quaternion.copyPosition(focus, ((Entity[]) camera.refs[32])[1]);
                                Quaternion firstRotation = ((Quaternion[]) camera.refs[28])[0];
                                Quaternion current = GameScreen.orientationOf(camera);
                                firstRotation.x = current.x;
                                firstRotation.y = current.y;
                                firstRotation.z = current.z;
                                firstRotation.w = current.w;
                                Quaternion secondRotation = ((Quaternion[]) camera.refs[28])[1];
                                secondRotation.x = focusRotation.x;
                                secondRotation.y = focusRotation.y;
                                secondRotation.z = focusRotation.z;
                                secondRotation.w = focusRotation.w;
                                ((int[]) camera.refs[43])[0] = camera.values[4];
                                ((int[]) camera.refs[43])[1] = duration;
                            } else {
                                camera.values[15] = 3;
                                ((int[]) camera.refs[44])[0] = 0;
                                ((int[]) camera.refs[44])[1] = 300;
                                ((int[]) camera.refs[44])[2] = 300;
                                Entity cameraMotion = (Entity) ((Entity) ((Entity) camera.refs[34]).refs[3]).refs[0];
                                Entity focus = (Entity) camera.refs[29];
                                Quaternion focusRotation = (Quaternion) camera.refs[25];
                                Element.placeCamera((byte) 1, focus, focusRotation, camera);
                                Entity midPoint = new Entity(132);
                                Quaternion midRotation = new Quaternion();
                                Entity firstPoint = ((Entity[]) camera.refs[32])[0];
                                Quaternion.copyPosition(GameScreen.positionOf(camera), firstPoint);
                                int midX = GameScreen.positionOf(camera).values[0];
                                midPoint.values[0] = midX;
                                int midY = GameScreen.lerp(GameScreen.positionOf(camera).values[1], focus.values[1], 32768);
                                midPoint.values[1] = midY;
                                int midZ = GameScreen.positionOf(camera).values[2];
                                midPoint.values[2] = midZ;
                                Quaternion.copyPosition(midPoint, ((Entity[]) camera.refs[32])[1]);
                                Quaternion.copyPosition(focus, ((Entity[]) camera.refs[32])[2]);
                                Quaternion firstRotation = ((Quaternion[]) camera.refs[28])[0];
                                Quaternion current = GameScreen.orientationOf(camera);
                                firstRotation.x = current.x;
                                firstRotation.y = current.y;
                                firstRotation.z = current.z;
                                firstRotation.w = current.w;
                                Quaternion blended = Element.slerp(GameScreen.orientationOf(camera), getOrientation(0, cameraMotion), 64880, 16);
                                midRotation.x = blended.x;
                                midRotation.y = blended.y;
                                midRotation.z = blended.z;
                                midRotation.w = blended.w;
                                Quaternion secondRotation = ((Quaternion[]) camera.refs[28])[1];
                                secondRotation.x = midRotation.x;
                                secondRotation.y = midRotation.y;
                                secondRotation.z = midRotation.z;
                                secondRotation.w = midRotation.w;
                                Quaternion thirdRotation = ((Quaternion[]) camera.refs[28])[2];
                                thirdRotation.x = focusRotation.x;
                                thirdRotation.y = focusRotation.y;
                                thirdRotation.z = focusRotation.z;
                                thirdRotation.w = focusRotation.w;
                                ((int[]) camera.refs[43])[0] = camera.values[4];
                                ((int[]) camera.refs[43])[1] = camera.values[4];
                                ((int[]) camera.refs[43])[2] = ((int[]) camera.refs[41])[1];
                            }
                            GameScreen.setDelay(((int[]) camera.refs[40])[1], camera);
                            Element.setDuration(((int[]) camera.refs[39])[1], camera);
                            Node.setMode((byte) 0, camera);
                            Element.setCameraMode((byte) 1, camera);
                            camera.values[14] = 1;
                            camera.running = 1;
                            camera.values[16] = 0;
                            // values[14] is 1, so values[12] starts from refs[44][1], the hold
                            // time of the second point.
                            camera.values[12] = ((int[]) camera.refs[44])[camera.values[14]];
                            camera.elapsed = 0;
                        }
                    }
                    // The actor is released and the owner reset for every cause, whether or not a
                    // camera move was set up.
                    GameScreen.setWaiting(false, (Entity) action.refs[1]);
                    setBusy(false);
                    Entity owner = (Entity) action.refs[0];
                    owner.values[6] = -1;
                    owner.state = 1;
                    schedule(5, 2, (Entity) action.refs[0]);
                    return;
                }
            case 184:
                {
                    Entity target = (Entity) action.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    // Only cause 5 stops the motion before its state is applied.
                    if (cause == 5) {
                        Quaternion.stopMotion(motion);
                    }
                    Entity holder = (Entity) target.refs[1];
                    Node.applyState(Element.stateOf(2, motion), true, holder);
                    Element.setHighlighted(((Entity) target.refs[1]).state != 0, (Entity) action.refs[1]);
                    Entity actor = (Entity) action.refs[1];
                    Node.applyPose(getPose(motion), actor);
                    Quaternion.resetPose((Entity) action.refs[1]);
                    updateView((Entity) action.refs[1]);
                    GameScreen.setWaiting(false, (Entity) action.refs[1]);
                    if ((byte) ((Entity) ((Entity) action.refs[0]).refs[13]).codes[0] != 0) {
                        playAction((byte) 1, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    }
                    Entity owner = (Entity) action.refs[0];
                    owner.values[6] = 2;
                    owner.state = 1;
                    setFlags(4096, target);
                    Quaternion.setBlocked(true, (Entity) action.refs[1]);
                    Node.refresh((Entity) action.refs[1]);
                    return;
                }
            case 243:
                {
                    Entity target = (Entity) action.refs[2];
                    action.values[0] = 0;
                    action.values[2] = 0;
                    // Owner refs[7] is notified only when the target's refs[2] is occupied.
                    if (Node.isOccupied((Entity) target.refs[2])) {
                        Quaternion.notifyChange((Entity) ((Entity) action.refs[0]).refs[7]);
                    }
                    int sound;
                    if (Element.hasFlag(64, (Entity) target.refs[7])) {
                        sound = 15;
                    } else {
                        sound = 14;
                    }
                    playAction((byte) sound, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    // The best score is picked only when the slot is not empty or the target is
                    // active.
                    if (!Quaternion.isEmpty((Entity) target.refs[3]) || target.active != 0) {
                        Entity scores = (Entity) target.refs[0];
                        int best = -1;
                        // Picks the highest values[0] among the 16 entries whose state is nonzero.
                        // Ties keep the lower index, and best stays -1 when no entry is set.
                        for (int k = 0; k < 16; k++) {
                            if (((Entity[]) scores.refs[0])[k].state != 0
                                    && (best == -1 || ((Entity[]) scores.refs[0])[k].values[0] > ((Entity[]) scores.refs[0])[best].values[0])) {
                                best = k;
                            }
                        }
                        action.values[1] = best;
                        if (action.values[1] != -1) {
                            Entity result = (Entity) ((Entity) action.refs[0]).refs[8];
                            int choice = action.values[1];
                            int frame = -1;
                            // Maps each of the 16 choices to a frame. Several choices share a
                            // frame, for example 3, 4, 7 and 8 all use frame 0.
                            switch (choice) {
                                case 0:
                                    frame = 3;
                                    break;
                                case 1:
                                    frame = 7;
                                    break;
                                case 2:
                                    frame = 4;
                                    break;
                                case 3:
                                    frame = 0;
                                    break;
                                case 4:
                                    frame = 0;
                                    break;
                                case 5:
                                    frame = 1;
                                    break;
                                case 6:
                                    frame = 1;
                                    break;
                                case 7:
                                    frame = 0;
                                    break;
                                case 8:
                                    frame = 0;
                                    break;
                                case 9:
                                    frame = 1;
                                    break;
                                case 10:
                                    frame = 9;
                                    break;
                                case 11:
                                    frame = 5;
                                    break;
                                case 12:
                                    frame = 8;
                                    break;
                                case 13:
                                    frame = 6;
                                    break;
                                case 14:
                                    frame = 2;
                                    break;
                                case 15:
                                    frame = 2;
                                    break;
                                default:
                                    break;
                            }
                            Quaternion.apply(((Element[]) result.refs[1])[choice], (Entity) result.refs[2]);
                            Node.setFrame(frame, (Entity) result.refs[0]);
                            GameScreen.setVisible(true, (Entity) result.refs[3]);
                            Node.pushScreen(3, 1, (Entity) ((Entity) Node.root().refs[9]).refs[0]);
                            if (action.values[1] != -1) {
                                Entity owner = (Entity) action.refs[0];
                                owner.values[6] = 2;
                                owner.state = 1;
                                Entity slot = (Entity) ((Entity) action.refs[2]).refs[3];
                                int slotIndex;
                                // An empty slot falls back to entry 0.
                                if (Quaternion.isEmpty(slot)) {
                                    slotIndex = 0;
                                } else {
                                    slotIndex = indexOf(slot);
                                }
                                Entity entry = Element.slotAt(slotIndex, (Entity) action.refs[0]);
                                Entity catalog = (Entity) ((Entity) Node.root().refs[9]).refs[21];
                                Entity item = Element.find(entry.values[0], catalog);
                                Entity messages = (Entity) ((Entity) Node.root().refs[9]).refs[16];
                                Entity camera = (Entity) ((Entity) action.refs[0]).refs[13];
                                Quaternion.assign(item, Element.actionId(action), messages);
                                // Plays one of the actions from 17 to 19, picked at random.
                                playAction((byte) GameScreen.random((short) 17, (short) 19), null, null, camera);
                                Entity actor = (Entity) action.refs[1];
                                Element.setOption((short) 31, false, actor);
                                Element.setOption((short) 30, true, actor);
                                Entity icons = (Entity) ((Entity) Node.root().refs[9]).refs[5];
                                Entity icon = (Entity) item.refs[15];
                                byte mode = (byte) camera.codes[0];
                                int iconSlot = -1;
                                // Modes 17, 18 and 19 map to icon slots 4, 5 and 6. Any other mode
                                // passes -1.
                                switch (mode) {
                                    case 17:
                                        iconSlot = 4;
                                        break;
                                    case 18:
                                        iconSlot = 5;
                                        break;
                                    case 19:
                                        iconSlot = 6;
                                        break;
                                    default:
                                        break;
                                }
                                Node.showIcon(icon, iconSlot, icons);
                                setBusy(true);
                                Quaternion.queue(14, 1, true, (Entity) ((Entity) Node.root().refs[9]).refs[0]);
                            }
                        }
                    }
                    // The button to clear is chosen only for an active target: 5 when the kind is
                    // not 2 and flag 4096 is clear, otherwise 6.
                    if (target.active != 0) {
                        Entity buttons = (Entity) ((Entity) Node.root().refs[9]).refs[13];
                        int button;
                        if (Quaternion.kindOf((Entity) action.refs[2]) != 2 && !Element.hasFlag(4096, (Entity) ((Entity) action.refs[2]).refs[7])) {
                            button = 5;
                        } else {
                            button = 6;
                        }
                        Element.setButton(button, false, buttons);
                    }
                    return;
                }
            case 268:
                {
                    Entity target = (Entity) action.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    int sound;
                    if (((Entity) ((Entity) action.refs[2]).refs[6]).values[9] == 2) {
                        sound = 15;
                    } else {
                        sound = 14;
                    }
                    playAction((byte) sound, null, null, (Entity) ((Entity) action.refs[0]).refs[13]);
                    Entity owner = (Entity) action.refs[0];
                    owner.values[6] = 0;
                    owner.state = 1;
                    GameScreen.setVisible(false, motion);
                    // Zeroes the action's values[0] and copies it to target.values[8], so both are
                    // 0.
                    action.values[0] = 0;
                    target.values[8] = action.values[0];
                    setAnimation(0, (Entity) action.refs[1]);
                    return;
                }
            default:
                return;
        }
    }
}
