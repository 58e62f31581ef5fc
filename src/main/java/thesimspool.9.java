import java.util.Vector;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class thesimspool extends MIDlet implements Runnable {
    public static GameScreen renderer;
    public String label;
    public static float[] ambientColor;

    public static float[] scratch;
    public static Transform cameraTransform;
    public static int frameCount;

    public static Entity[] actors;
    public boolean paused3;
    public static Object lock;

    public static int pendingCount2;
    public static Entity currentObject;
    public long[] eventQueue;
    public static Entity[] entities;
    public static int currentState;
    public static int lastIndex = -1;

    public static void applyAxis(Entity entity, Quaternion rotation) {
        Entity axis = GameScreen.makeVector(rotation.x, rotation.y, rotation.z);
        // w is taken before the axis values replace x, y and z.
        rotation.w = Quaternion.angleOf(entity);
        Quaternion.normalizeInto(entity, axis);
        rotation.x = axis.values[0];
        rotation.y = axis.values[1];
        rotation.z = axis.values[2];
        // currentState is incremented before the store, so actors needs room past the current
        // index.
        actors[++currentState] = axis;
    }

    public static Entity findChild(int index, Entity parent) {
        return ActorMotion.find(index, currentLayer(), 0, parent);
    }

    /**
     * Builds M3G nodes recursively. Each node built is also appended to the Vector in slot 0, so
     * building the same entity twice records it twice. Returns null when nothing is built.
     */
    public static Node buildNode(Entity entity) {
        switch (entity.kind) {
            case 14:
                Node groupNode;
                // An empty child list yields null instead of an empty Group, and callers skip null
                // children.
                if (childCount((Entity) entity.slots[1]) <= 0) {
                    groupNode = null;
                } else {
                    Group group = new Group();
                    groupNode = group;

                    // Here the entity to build is held in slot 0 of each child entry, whereas kind
                    // 115 builds the child entry itself.
                    for (int index = 0; index < childCount((Entity) entity.slots[1]); ++index) {
                        Node child = buildNode((Entity) GameScreen.childAt(index, (Entity) entity.slots[1]).slots[0]);
                        if (child != null) {
                            group.addChild(child);
                        }
                    }
                }

                if (groupNode != null) {
                    groupNode.setRenderingEnable(entity.mode != 0);
                    ((Vector) entity.slots[0]).addElement(groupNode);
                }

                GameScreen.markDirty(false, entity);
                return groupNode;
            // The same SkinnedMesh instance is returned on every build. M3G rejects adding a node
            // that already has a parent, so this entity can sit under only one group.
            case 65:
                ((SkinnedMesh) entity.slots[11]).setRenderingEnable(entity.enabled != 0);
                ((Vector) entity.slots[0]).addElement((SkinnedMesh) entity.slots[11]);
                return (SkinnedMesh) entity.slots[11];
            case 115:
                Node listNode;
                if (childCount((Entity) entity.slots[1]) <= 0) {
                    listNode = null;
                } else {
                    Group group = new Group();
                    listNode = group;

                    for (int index = 0; index < childCount((Entity) entity.slots[1]); ++index) {
                        Node child = buildNode(GameScreen.childAt(index, (Entity) entity.slots[1]));
                        if (child != null) {
                            group.addChild(child);
                        }
                    }
                }

                if (listNode != null) {
                    listNode.setRenderingEnable(entity.visible != 0);
                    ((Vector) entity.slots[0]).addElement(listNode);
                }

                GameScreen.markDirty(false, entity);
                return listNode;
            case 116:
                Mesh mesh = new Mesh((VertexBuffer) ((Entity) entity.slots[6]).slots[0], (TriangleStripArray) ((Entity) entity.slots[4]).slots[0], Quaternion.appearanceOf((Entity) entity.slots[1]));
                mesh.setRenderingEnable(entity.enabled != 0);
                ((Vector) entity.slots[0]).addElement(mesh);
                return mesh;
            // Kind 128 produces no node and is neither recorded nor marked dirty.
            case 128:
                return null;
            default:
                Node node;
                if ((Entity) entity.slots[1] == null) {
                    node = null;
                } else {
                    Node childNode = buildNode((Entity) entity.slots[1]);
                    if (childNode == null) {
                        node = null;
                    } else {
                        int useDirect;
                        // A useDirect of 1 passes the child node up unchanged, and 0 wraps it in a
                        // new Group. A kind 115 child with exactly one entry is judged by that
                        // entry instead.
                        check: {
                            if ((Entity) entity.slots[1] == null) {
                                useDirect = 1;
                            } else {
                                Entity first = (Entity) entity.slots[1];
                                Entity second = (Entity) entity.slots[1];
                                if (second instanceof Entity && Quaternion.sameKind(((Entity) second).kind, (short) 115)) {
                                    Entity child = (Entity) entity.slots[1];
                                    if (childCount((Entity) child.slots[1]) != 1) {
                                        useDirect = 1;
                                        break check;
                                    }
                                    first = Quaternion.entityAt(0, child);
                                    if (first == null) {
                                        useDirect = 1;
                                        break check;
                                    }
                                }
                                short kind = entity.kind;
                                if (kind != 249) {
                                    if (kind != 203) {
                                        if (kind != 206) {
                                            useDirect = 0;
                                        } else {
                                            Entity probe = first;
                                            // As the parentheses stand, each of these tests also
                                            // needs sameKind to accept kind 65 for probe.
                                            if ((first instanceof Entity && Quaternion.sameKind(((Entity) first).kind, (short) 249)
                                                    || probe instanceof Entity && Quaternion.sameKind(((Entity) probe).kind, (short) 116)
                                                    || probe instanceof Entity)
                                                    && Quaternion.sameKind(((Entity) probe).kind, (short) 65)) {
                                                useDirect = 1;
                                            } else {
                                                useDirect = 0;
                                            }
                                        }
                                    } else {
                                        Entity probe = first;
                                        if ((first instanceof Entity && Quaternion.sameKind(((Entity) first).kind, (short) 206)
                                                || probe instanceof Entity && Quaternion.sameKind(((Entity) probe).kind, (short) 249)
                                                || probe instanceof Entity && Quaternion.sameKind(((Entity) probe).kind, (short) 116)
                                                || probe instanceof Entity)
                                                && Quaternion.sameKind(((Entity) probe).kind, (short) 65)) {
                                            useDirect = 1;
                                        } else {
                                            useDirect = 0;
                                        }
                                    }
                                } else {
                                    Entity probe = first;
                                    if ((first instanceof Entity && Quaternion.sameKind(((Entity) first).kind, (short) 116)
                                            || probe instanceof Entity)
                                            && Quaternion.sameKind(((Entity) probe).kind, (short) 65)) {
                                        useDirect = 1;
                                    } else {
                                        useDirect = 0;
                                    }
                                }
                            }
                        }

                        if (useDirect != 0) {
                            node = childNode;
                            // visible is set to 1 on both paths.
                            entity.visible = 1;
                        } else {
                            Group wrapper = new Group();
                            node = wrapper;
                            wrapper.addChild(childNode);
                            entity.visible = 1;
                        }
                    }
                }

                if (node != null) {
                    ((Vector) entity.slots[0]).addElement(node);
                }

                GameScreen.markDirty(false, entity);
                return node;
        }
    }

    /**
     * Variants 0 to 15 index the table in slot 7, 17 picks slot 5 and 18 clears slot 6. A variant
     * of 16 or above 18 leaves slot 6 unchanged, and a negative variant throws.
     */
    public static void selectVariant(int variant, Entity entity) {
        if (variant < 16) {
            entity.slots[6] = ((Entity[]) entity.slots[7])[variant];
        } else if (variant == 17) {
            entity.slots[6] = (Entity) entity.slots[5];
        } else if (variant == 18) {
            entity.slots[6] = null;
        }
    }

    public static boolean isHudVisible() {
        return ((Entity) ((Entity) Blitter.world().slots[9]).slots[13]).mode != 0;
    }

    public static void adjustMotion(Blitter motion) {
        int active;
        // The mask 30 covers bits 2, 4, 8 and 16; when none of them is set, the motion is left
        // untouched.
        if ((motion.flags & 30) != 0) {
            active = 1;
        } else {
            active = 0;
        }

        if (active == 0) {
            return;
        }
        int dx = motion.offsetX;
        int dy = motion.offsetY;
        // Each limit is its extent scaled by 2327/65536, so an extent of 65536 gives a limit of
        // 2327.
        int limitY = (int) (((long) motion.extentY * 2327) >> 16);
        int limitX = (int) (((long) motion.extentX * 2327) >> 16);

        // Squared lengths are compared, so no square root is needed. Each square is taken in long
        // and shifted back by 16, so a component of 65536 adds 65536.
        if ((int) (((long) dx * dx) >> 16) + (int) (((long) dy * dy) >> 16) >= (int) (((long) limitY * limitY) >> 16) + (int) (((long) limitX * limitX) >> 16)) {
            // The flags are overwritten, not ORed, so here and in the branches below every other
            // bit is cleared.
            motion.flags = 8;
            int magnitude;
            if (dx < 0) {
                magnitude = -dx;
            } else {
                magnitude = dx;
            }

            if (limitX < 0) {
                limitX = -limitX;
            }

            if (magnitude < limitX) {
                // Only an axis whose offset is still inside its limit gets a new extent. The X
                // extent takes the negated offset and the Y extent keeps the offset's sign, as in
                // the sliding branch. An offset of 65536 gives an extent of 1846084.
                motion.extentX = (int) (((long) -dx * 1846084) >> 16);
            }

            if (dy < 0) {
                magnitude = -dy;
            } else {
                magnitude = dy;
            }

            int limit;
            if (limitY < 0) {
                limit = -limitY;
            } else {
                limit = limitY;
            }

            if (magnitude < limit) {
                motion.extentY = (int) (((long) dy * 1846084) >> 16);
            }
        } else if (motion.sliding == 0) {
            motion.flags = 16;
        } else {
            motion.flags = 8;
            motion.extentX = -(int) (((long) dx * 1846084) >> 16);
            motion.extentY = (int) (((long) dy * 1846084) >> 16);
        }
    }

    public static ActorMotion buildStatusText(Entity entity) {
        int mode = Quaternion.modeOf((Entity) entity.slots[14]);
        int status = statusCode((Entity) entity.slots[14]);
        Entity target = (Entity) ((Entity) entity.slots[14]).slots[3];
        ActorMotion text = new ActorMotion();
        // Modes 2 and 3 omit the leading target label, and mode 2 then shows only entry 25.
        if (mode != 2 && mode != 3) {
            Blitter.append(ActorMotion.labelFor(indexOf(target), entity).bytes, text);
            Blitter.append((((ActorMotion[]) entity.slots[16])[23]).bytes, text);
        }

        if (mode == 2) {
            Blitter.append((((ActorMotion[]) entity.slots[16])[25]).bytes, text);
        } else {
            int labelIndex;
            if (status != 0 && status != 1) {
                if (status == 2) {
                    Blitter.append((((ActorMotion[]) entity.slots[16])[4]).bytes, text);
                    Blitter.append(Quaternion.text(" ").bytes, text);
                    Blitter.append(new ActorMotion(((Entity) ((Entity) entity.slots[14]).slots[6]).values[8]).bytes, text);
                } else {
                    ((Entity) entity.slots[19]).flags[1] = 1;
                    // Statuses 4 to 15 map to entries 37 to 48, which is status plus 33. Any other
                    // status appends nothing but still sets the flag in slot 19.
                    switch (status) {
                        case 4:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[37]).bytes, text);
                            break;
                        case 5:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[38]).bytes, text);
                            break;
                        case 6:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[39]).bytes, text);
                            break;
                        case 7:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[40]).bytes, text);
                            break;
                        case 8:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[41]).bytes, text);
                            break;
                        case 9:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[42]).bytes, text);
                            break;
                        case 10:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[43]).bytes, text);
                            break;
                        case 11:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[44]).bytes, text);
                            break;
                        case 12:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[45]).bytes, text);
                            break;
                        case 13:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[46]).bytes, text);
                            break;
                        case 14:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[47]).bytes, text);
                            break;
                        case 15:
                            Blitter.append((((ActorMotion[]) entity.slots[16])[48]).bytes, text);
                    }
                }
            } else {
                // For status 0 or 1 the label depends on target.values[0] and a settings value: 0
                // gives entry 3 or 35, 1 gives 2 or 34, and anything else gives 1.
                if (target.values[0] == 0) {
                    if (((Entity) Quaternion.settings().slots[2]).values[5] == 0) {
                        labelIndex = 3;
                    } else {
                        labelIndex = 35;
                    }
                } else if (target.values[0] == 1) {
                    if (((Entity) Quaternion.settings().slots[2]).values[5] == 0) {
                        labelIndex = 2;
                    } else {
                        labelIndex = 34;
                    }
                } else {
                    labelIndex = 1;
                }

                Blitter.append((((ActorMotion[]) entity.slots[16])[labelIndex]).bytes, text);
            }
        }

        return text;
    }

    /**
     * Kinds 54 and 143 are unwrapped through slot 10 or slot 3 until another kind is reached, and
     * that entity receives the target. A null link throws.
     */
    public static void forwardTarget(Entity source, Entity target) {
        switch (target.kind) {
            case 54:
                forwardTarget(source, (Entity) target.slots[10]);
                break;
            case 143:
                forwardTarget(source, (Entity) target.slots[3]);
                break;
            default:
                Blitter.applyTarget(source, GameScreen.resolveTarget(target), target);
        }
    }

    /**
     * first and second go to values[5] and values[6]; every other field is reset to its starting
     * value.
     */
    public static void initEntity(int first, int second, Entity entity) {
        entity.enabled = 1;
        entity.slots[1] = new Quaternion(Blitter.identityRotation());
        entity.slots[12] = new Entity(Quaternion.origin(), 132);
        entity.slots[11] = new Entity(0, 132);
        entity.slots[14] = new Entity(0, 132);
        entity.values[5] = first;
        entity.values[6] = second;
        entity.values[7] = 32;
        entity.slots[18] = new Entity(0, 132);
        entity.values[2] = 0;
        entity.slots[20] = new Entity(0, 132);
        entity.slots[3] = new Entity(0, 132);
        entity.slots[5] = new Entity(0, 132);
        entity.slots[4] = new Entity(0, 132);
        entity.slots[8] = new Entity(Quaternion.origin(), 132);
        entity.slots[19] = new Entity(Quaternion.origin(), 132);
        entity.visible = 0;
        entity.values[1] = 7;
        entity.mode = 1;
        entity.values[8] = 0;
        entity.values[10] = 0;
        entity.values[9] = 7;
        entity.values[4] = 0;
        entity.values[3] = 0;
        entity.values[0] = 0;
        entity.slots[13] = new Entity(132);
        entity.slots[2] = new Quaternion();
        new Entity(132);
        entity.slots[6] = new Entity(132);
        entity.slots[7] = new Entity(132);
        entity.slots[16] = new Entity(132);
        entity.slots[15] = new Entity(132);
        entity.slots[17] = new Entity(132);
        entity.slots[10] = new Entity(132);
        entity.slots[9] = new Entity(132);
        new Entity(132);
        new Quaternion();
    }

    /**
     * Unwraps kinds 54 and 143 the same way forwardTarget does.
     */
    public static void forwardRotation(Quaternion rotation, Entity target) {
        switch (target.kind) {
            case 54:
                forwardRotation(rotation, (Entity) target.slots[10]);
                break;
            case 143:
                forwardRotation(rotation, (Entity) target.slots[3]);
                break;
            default:
                Blitter.applyRotation(ActorMotion.targetOf(target), rotation, target);
        }
    }

    // Fixed-point arc cosine; shift is the number of fraction bits of value and result.
    public static int fixedAcos(int shift, int value) {
        // acos(-x) equals pi minus acos(x), so negative input reuses the positive case, and the
        // return is pi - mirrored written as -(mirrored - pi).
        if (value < 0) {
            int mirrored = fixedAcos(shift, -value);
            int pi;
            // Every constant here is stored with 16 fraction bits and shifted to match shift.
            // Below 16 the low bits are lost, and above 29 pi no longer fits in an int.
            if (shift == 16) {
                pi = 205887;
            } else if (shift < 16) {
                pi = 205887 >> 16 - shift;
            } else {
                pi = 205887 << shift - 16;
            }
            return -(mirrored - pi);
        }
        // Input of 1.0 or more returns 0, so values past the domain are clamped rather than
        // rejected.
        if (value >= 1 << shift) {
            return 0;
        }
        // The result is sqrt(1 - value) times a cubic in value. The next steps evaluate that cubic
        // in Horner form, and each product is widened to long before the shift.
        int root = GameScreen.fixedSqrt(shift, (1 << shift) - value);
        int cubic;
        if (shift == 16) {
            cubic = -1228;
        } else if (shift < 16) {
            cubic = -1228 >> 16 - shift;
        } else {
            cubic = -1228 << shift - 16;
        }
        int term = (int) ((long) value * cubic >> shift);
        int quadratic;
        if (shift == 16) {
            quadratic = 4866;
        } else if (shift < 16) {
            quadratic = 4866 >> 16 - shift;
        } else {
            quadratic = 4866 << shift - 16;
        }
        term = (int) ((long) (term + quadratic) * value >> shift);
        int linear;
        if (shift == 16) {
            linear = 13901;
        } else if (shift < 16) {
            linear = 13901 >> 16 - shift;
        } else {
            linear = 13901 << shift - 16;
        }
        term = (int) ((long) (term - linear) * value >> shift);
        int constant;
        if (shift == 16) {
            constant = 102939;
        } else if (shift < 16) {
            constant = 102939 >> 16 - shift;
        } else {
            constant = 102939 << shift - 16;
        }
        // With value 0 the cubic reduces to its constant term, so the result is that constant
        // scaled by root.
        return (int) ((long) (term + constant) * root >> shift);
    }

    /**
     * Scans a zero-terminated byte string up to its first 0. Searching for 0 therefore always
     * returns false, and a string without a terminator runs past its end and throws.
     */
    public static boolean containsByte(byte value, Entity entity) {
        for (int index = 0; ((ActorMotion) entity.slots[0]).bytes[index] != 0; ++index)
            if (((ActorMotion) entity.slots[0]).bytes[index] == value)
                return true;

        return false;
    }

    /**
     * matrix.values holds a 3x4 row-major matrix. Products are widened to long and shifted one by
     * one, and the translations in values 3, 7 and 11 are added unshifted.
     */
    public static void transformPoint(Entity out, int x, int y, int z, int shift, Entity matrix) {
        out.values[0] = (int) (((long) matrix.values[0] * x) >> shift) + (int) (((long) matrix.values[1] * y) >> shift) + (int) (((long) matrix.values[2] * z) >> shift) + matrix.values[3];
        out.values[1] = (int) (((long) matrix.values[4] * x) >> shift) + (int) (((long) matrix.values[5] * y) >> shift) + (int) (((long) matrix.values[6] * z) >> shift) + matrix.values[7];
        out.values[2] = (int) (((long) matrix.values[8] * x) >> shift) + (int) (((long) matrix.values[9] * y) >> shift) + (int) (((long) matrix.values[10] * z) >> shift) + matrix.values[11];
    }

    public static void updateHeading(Entity source, Entity target) {
        int angle = Blitter.multiply(Blitter.toFixed(Blitter.unitValue(16)), ActorMotion.sample(16, source));
        Quaternion rotation = (Quaternion) target.slots[2];
        setAxisAngle(GameScreen.unitAxis(16), angle, 16, rotation);
        target.status = 1;
    }

    public static void resetEntity(Entity entity) {
        switch (entity.kind) {
            case 54:
                entity.flags[0] = 1;
                entity.flags[2] = 0;
                entity.slots[14] = null;
                // A Background with both clears disabled leaves the color and depth buffers
                // untouched.
                entity.slots[11] = new Background();
                ((Background) entity.slots[11]).setDepthClearEnable(false);
                ((Background) entity.slots[11]).setColorClearEnable(false);
                entity.slots[12] = null;
                entity.flags[3] = 0;
                // After slot 6 is cleared, the rotation becomes the identity, with only w set at 1
                // << 28, and all three scale values become 65536.
                entity.slots[6] = null;
                ((Quaternion) entity.slots[3]).w = 268435456;
                ((Quaternion) entity.slots[3]).x = 0;
                ((Quaternion) entity.slots[3]).y = 0;
                ((Quaternion) entity.slots[3]).z = 0;
                ((Entity) entity.slots[5]).values[0] = 65536;
                ((Entity) entity.slots[5]).values[1] = 65536;
                ((Entity) entity.slots[5]).values[2] = 65536;
                entity.flags[4] = 0;
                entity.flags[7] = 0;
                entity.flags[6] = 0;
                entity.flags[5] = 0;
                break;
            case 233:
                Entity reader = new Entity(230);
                reader.slots[1] = (Entity) entity.slots[0];

                // The first two ints are read and discarded; the short after them is the entry
                // count.
                GameScreen.readInt(reader);
                GameScreen.readInt(reader);
                short count = Quaternion.readShort(reader);
                // One extra slot is allocated, and it stays 0 after the loop.
                entity.slots[2] = new int[count + 1];

                for (int index = 0; index < count; ++index) {
                    int value = GameScreen.readInt(reader);
                    ((int[]) entity.slots[2])[index] = value;
                }
                break;
            default:
                // Adds six children tagged 165, with indexes 0 to 5.
                for (int index = 0; index < 6; ++index) {
                    GameScreen.appendChild(new Entity(index, 165), (Entity) entity.slots[0]);
                }
                entity.slots[2] = (Entity) entity.slots[1];
        }
    }

    public static void setRedraw(boolean dirty, Entity entity) {
        // Kind 176 forwards to slot 0, and refresh runs only when dirty is true.
        switch (entity.kind) {
            case 176:
                setRedraw(dirty, (Entity) entity.slots[0]);
                break;
            default:
                GameScreen.renderState().status = (short) (dirty ? 1 : 0);
                if (dirty) {
                    Quaternion.refresh(GameScreen.renderState());
                }
        }
    }

    public static void clearSlots(Entity entity) {
        Quaternion.clear((Entity) entity.slots[0]);
        Entity inner = (Entity) entity.slots[0];

        // Slot 4 of the inner entity must hold at least four entries.
        for (int index = 0; index < 4; ++index) {
            ((Entity[]) inner.slots[4])[index] = null;
        }
    }

    /**
     * values[0] holds the array size, values[2] the data end and values[3] the size. Status 1
     * means the buffer is usable and 0 means it is not.
     */
    public static void openBuffer(ActorMotion name, byte mode, int capacity, boolean flag, Entity buffer) {
        buffer.slots[1] = new byte[4];
        buffer.mode = mode;
        buffer.values[3] = -1;
        buffer.slots[2] = new ActorMotion(name);
        // Modes other than 0, 1 and 2 leave status unset.
        switch ((byte) buffer.mode) {
            case 0:
                // values[3] was just set to -1, so this probe always runs in mode 0.
                if (buffer.values[3] < 0) {
                    ActorMotion storeName = (ActorMotion) buffer.slots[2];
                    int recordSize = 0;
                    RecordStore store = null;
                    try {
                        // Passing true creates the store if it is absent. The size read is that of
                        // the record with the highest id handed out so far. Any failure leaves
                        // recordSize at 0, which counts as no data.
                        store = RecordStore.openRecordStore(ActorMotion.nameOf(storeName), true);
                        recordSize = store.getRecordSize(store.getNextRecordID() - 1);
                    } catch (Throwable ignored) {
                    }

                    // Closing is a separate step so that the store is still closed after a failed
                    // read.
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Throwable ignored) {
                    }

                    if (recordSize > 0) {
                        buffer.values[3] = recordSize;
                    }
                }

                buffer.values[0] = buffer.values[3];
                if (buffer.values[0] > 0) {
                    buffer.slots[0] = new byte[buffer.values[0]];
                }

                if ((byte[]) buffer.slots[0] != null) {
                    buffer.slots[0] = ActorMotion.loadRecord((ActorMotion) buffer.slots[2], null, 0, false);
                    int length;
                    if ((byte[]) buffer.slots[0] == null) {
                        length = -1;
                    } else {
                        length = (buffer.values[0] = ((byte[]) buffer.slots[0]).length);
                        buffer.values[3] = length;
                        buffer.values[2] = length;
                        buffer.values[1] = ActorMotion.headerSize();
                    }

                    if (length != -1) {
                        boolean valid;
                        if (buffer.values[3] > ActorMotion.headerSize()) {
                            // The checksum covers everything after the header and must equal the
                            // int stored at offset 0. values[1] is moved to 0 for that read and
                            // then put back past the header. Data no longer than the header counts
                            // as invalid.
                            int computed = (int) GameScreen.checksum((byte[]) buffer.slots[0], ActorMotion.headerSize(), buffer.values[2] - ActorMotion.headerSize());
                            buffer.values[1] = 0;
                            int stored = GameScreen.readInt(buffer);
                            buffer.values[1] = ActorMotion.headerSize();
                            if (computed == stored) {
                                valid = true;
                            } else {
                                valid = false;
                            }
                        } else {
                            valid = false;
                        }

                        buffer.status = (short) (valid ? 1 : 0);
                        return;
                    }
                }

                buffer.status = 0;
                return;
            case 1:
            case 2:
                // Write modes start empty. A capacity of 100 gives an array of 100 plus the header
                // size, with position, end and size all at the header size.
                int header = ActorMotion.headerSize();
                buffer.values[0] = capacity + header;
                buffer.slots[0] = new byte[buffer.values[0]];
                buffer.values[3] = header;
                buffer.values[1] = header;
                buffer.values[2] = header;
                buffer.status = 1;
                break;
        }

    }

    /**
     * Returns the offset just past the copied bytes, so successive writes can be chained.
     */
    public static int writeBytes(Entity target, int count, byte[] data, int offset) {
        GameScreen.copyBytes(data, offset, count, (Entity) target.slots[1]);
        return offset + count;
    }

    public static void releaseEntity(Entity entity) {
        Entity pool;
        if ((Entity) entity.slots[7] != null) {
            GameScreen.dispose((Entity) entity.slots[7]);
        }

        if ((Entity) entity.slots[14] != null) {
            GameScreen.dispose((Entity) entity.slots[14]);
        }

        // Slots 11 and 12 go back to the world's pool and are nulled, so a second release skips
        // them.
        if ((Entity) entity.slots[12] != null) {
            pool = (Entity) ((Entity) Blitter.world().slots[9]).slots[7];
            returnToPool((Entity) entity.slots[12], pool);
            entity.slots[12] = null;
        }

        if ((Entity) entity.slots[11] != null) {
            pool = (Entity) ((Entity) Blitter.world().slots[9]).slots[7];
            returnToPool((Entity) entity.slots[11], pool);
            entity.slots[11] = null;
        }

        if ((Entity) entity.slots[9] != null) {
            Quaternion.release(null, (Entity) entity.slots[9]);
            entity.slots[9] = null;
        }

        if ((Entity) entity.slots[8] != null) {
            Quaternion.release(null, (Entity) entity.slots[8]);
            entity.slots[8] = null;
        }

        // Slots 15 and 16 are recycled only while active, but both are cleared below either way.
        if ((Entity) entity.slots[15] != null && Blitter.isActive((Entity) entity.slots[15])) {
            pool = (Entity) entity.slots[15];
            detach(pool);
            ActorMotion.recycle(pool);
        }

        if ((Entity) entity.slots[16] != null && Blitter.isActive((Entity) entity.slots[16])) {
            ((Entity) entity.slots[16]).values[2] = entity.values[6];
            // Before slot 16 is recycled, it receives values[6] and its position is reset to 0, 0.
            GameScreen.setPosition(0, 0, (Entity) entity.slots[16]);
            pool = (Entity) entity.slots[16];
            detach(pool);
            ActorMotion.recycle(pool);
        }

        entity.slots[15] = null;
        entity.slots[16] = null;
        // Unregistering and finishing run last, after every owned part has been released.
        GameScreen.unregister(entity);
        Quaternion.finish(entity);
    }

    public static void changePose(byte pose, Entity position, Quaternion rotation, Entity actor) {
        if (actor.resetPending != 0) {
            actor.values[14] = -1;
            actor.resetPending = 0;
        }

        // When pose equals flags[0] nothing changes, apart from the pending reset of values[14] to
        // -1 above.
        if (pose != (byte) actor.flags[0]) {
            // Poses from 20 upward read the per-pose tables in slots 39 to 41 at pose, but the
            // tables in slots 35 and 38 at pose - 20. Slots 39 to 41 therefore need more than pose
            // entries.
            if (pose >= 20) {
                GameScreen.setFrameRate(((int[]) actor.slots[40])[pose], actor);
                ActorMotion.setLoopMode(((int[]) actor.slots[39])[pose], actor);
                GameScreen.setStartFrame(((int[]) actor.slots[41])[pose], actor);
                Entity animation = ((Entity[]) actor.slots[35])[pose - 20];
                actor.slots[24] = ((Entity[]) actor.slots[38])[pose - 20];
                actor.slots[21] = animation;
                // A null position means the origin, and a null rotation means the identity.
                if (position != null) {
                    Quaternion.copyVector(position, (Entity) actor.slots[13]);
                } else {
                    Quaternion.copyVector(Quaternion.origin(), (Entity) actor.slots[13]);
                }

                // Components are copied so the actor keeps its own quaternion, and later changes
                // to rotation do not reach it.
                if (rotation != null) {
                    ((Quaternion) actor.slots[2]).w = rotation.w;
                    ((Quaternion) actor.slots[2]).x = rotation.x;
                    ((Quaternion) actor.slots[2]).y = rotation.y;
                    ((Quaternion) actor.slots[2]).z = rotation.z;
                } else {
                    Quaternion identity = Blitter.identityRotation();
                    ((Quaternion) actor.slots[2]).w = identity.w;
                    ((Quaternion) actor.slots[2]).x = identity.x;
                    ((Quaternion) actor.slots[2]).y = identity.y;
                    ((Quaternion) actor.slots[2]).z = identity.z;
                }

                Blitter.setAnimState((byte) 2, actor);
            } else {
                Entity basePosition = (Entity) actor.slots[29];
                Quaternion baseRotation = (Quaternion) actor.slots[25];
                ActorMotion.loadPose(pose, basePosition, baseRotation, actor);
                int startFrame = ((int[]) actor.slots[41])[pose];
                int frameRate = ((int[]) actor.slots[40])[pose];
                int loopMode = ((int[]) actor.slots[39])[pose];
                applyPosition(basePosition, actor);
                Blitter.setRotation(baseRotation, actor);
                GameScreen.setStartFrame(startFrame, actor);
                GameScreen.setFrameRate(frameRate, actor);
                ActorMotion.setLoopMode(loopMode, actor);
                Blitter.setAnimState((byte) 0, actor);
            }

            ActorMotion.setPose(pose, actor);
        }

    }

}
