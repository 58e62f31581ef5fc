import java.util.Vector;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable {
    public static GameScreen gameScreen;
    public String label;
    public static float[] floatData;
    public static Entity activeEntity;
    public static Background background;
    public static float[] floatBuffer;
    public static Transform transform;
    public static short activeValue;
    public static boolean pending;
    public volatile boolean running;
    public static int counter;
    public static Transform cameraTransform;
    public boolean initialized;
    public boolean visible;
    public static short[] indexBuffer;
    public boolean drawing;
    public static int frameCount;
    public static Entity[] entities;
    public static short[] edgeIndices;
    public static boolean loaded;
    public static byte[] byteData;
    public static int elapsedTime;
    public static boolean enabled = true;
    public static Entity cameraNode;
    public boolean exiting;
    public int randomSeed = (int) System.currentTimeMillis();
    public static int animationTick;
    public static int[] scores;
    public static int[] busyCounts;
    public static short[] faceIndices;
    public static int[] intBuffer;
    public static int nextIndex;
    public static Quaternion[] cacheSlots = createRectPool(50);
    public static thesimspool instance;
    public int keyState;
    public static int selectedIndex = -1;

    /**
     * Mode 187 keeps the whole values[0] as the count when dirty is set, and falls back to 3072
     * when it is not; every other mode keeps the count in the low 16 bits only.
     */
    public static int getCount(Entity entity) {
        return entity.mode != 187 ? entity.values[0] & 0xFFFF : (entity.dirty != 0 ? entity.values[0] : 3072);
    }

    /**
     * Grows the backing store in refs[0] to hold at least capacity items, and does nothing when it
     * is already large enough. values[0] is the minimum growth step, and values[1] is how many
     * items are in use and get copied.
     */
    public static void ensureArrayCapacity(int capacity, Entity dstEntity) {
        switch (dstEntity.mode) {
            case 161:
             {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(dstEntity);
                      if (used >= capacity) {
                        break;
                      }
                      // A request smaller than the step grows by the step instead: with 10 used, a
                      // capacity of 12 and a step of 8, the new size is 18, not 12.
                      if (capacity - used < dstEntity.values[0]) {
                        newSize = used + dstEntity.values[0];
                      }

                      int length = newSize;
                      Entity[] curr = new Entity[newSize];
                      // Every slot is filled with a fresh entry first, then the first values[1]
                      // are overwritten with the old ones, so slots past the used count are never
                      // null.
                      for (int k = 0; k < length; k++) curr[k] = new Entity(66);
                      for (int k = 0; k < dstEntity.values[1]; k++) curr[k] = ((Entity[]) dstEntity.refs[0])[k];
                      dstEntity.refs[0] = curr;
                      break;
             }
            case 60:
               {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(dstEntity);
                      if (used >= capacity) {
                        break;
                      }
                      if (capacity - used < dstEntity.values[0]) {
                        newSize = used + dstEntity.values[0];
                      }

                      // The int store has no prefill; slots past the used count stay 0.
                      int[] curr = new int[newSize];
                      for (int k = 0; k < dstEntity.values[1]; k++) {
                         curr[k] = ((int[]) dstEntity.refs[0])[k];
                      }
                      dstEntity.refs[0] = curr;
                      break;
               }
            case 84:
             {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(dstEntity);
                      if (used >= capacity) {
                        break;
                      }
                      if (capacity - used < dstEntity.values[0]) {
                        newSize = used + dstEntity.values[0];
                      }

                      int length = newSize;
                      Entity[] curr = new Entity[newSize];
                      for (int k = 0; k < length; k++) curr[k] = new Entity(119);
                      for (int k = 0; k < dstEntity.values[1]; k++) curr[k] = ((Entity[]) dstEntity.refs[0])[k];
                      dstEntity.refs[0] = curr;
                      break;
             }
            case 241:
             {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(dstEntity);
                      if (used >= capacity) {
                        break;
                      }
                      if (capacity - used < dstEntity.values[0]) {
                        newSize = used + dstEntity.values[0];
                      }

                      int length = newSize;
                      Entity[] curr = new Entity[newSize];
                      for (int k = 0; k < length; k++) curr[k] = new Entity(61);
                      for (int k = 0; k < dstEntity.values[1]; k++) curr[k] = ((Entity[]) dstEntity.refs[0])[k];
                      dstEntity.refs[0] = curr;
                      break;
             }
            case 201:
            case 125:
            default:
               ((Vector) dstEntity.refs[0]).ensureCapacity(capacity);
               break;
         }
    }

    /**
     * Creates the node on first use and keeps it in cameraNode.refs[2], so later calls return the
     * same instance.
     */
    public static Entity getCachedNode() {
        if ((Entity) cameraNode.refs[2] == null) {
            Entity n = new Entity(122);
            cameraNode.refs[2] = n;
        }
        return (Entity) cameraNode.refs[2];
    }

    public static void updateLayout(Entity entity) {
        GameScreen.processPhysics(entity);
        GameScreen.setupActiveLayer(entity);
        int r = ActorMotion.getLength((Entity) entity.refs[12]);
        // Slot 17 is chosen only when r is 5, 6 or 7 and the flag is nonzero; any other case uses
        // slot 0.
        if (r != 5 && r != 6 && r != 7
                || ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]).flag == 0) {
            setActiveSlot(0, entity);
        } else {
            setActiveSlot(17, entity);
        }

        // The two halves below do the same steps: one on refs 8, 9, 19, 21 and 25, and the other
        // on refs 10, 11, 20, 22 and 30.
        GameScreen.addToCollection((Entity) entity.refs[9], (Entity) entity.refs[19]);
        GameScreen.addToCollection((Entity) entity.refs[8], (Entity) entity.refs[19]);
        GameScreen.setVisible(true, (Entity) entity.refs[21]);

        Blitter.copyNode((short[]) entity.refs[25], (Entity) entity.refs[9]);

        ((Entity) entity.refs[19]).values[2] = 600;

        // values[2] is set to 600 first, so updateState and evaluateInteractions see the new
        // value.
        Quaternion.updateState((Entity) entity.refs[19]);

        GameScreen.evaluateInteractions(0, 0, (Entity) entity.refs[19]);

        GameScreen.addToCollection((Entity) entity.refs[11], (Entity) entity.refs[20]);
        GameScreen.addToCollection((Entity) entity.refs[10], (Entity) entity.refs[20]);
        GameScreen.setVisible(true, (Entity) entity.refs[22]);

        Blitter.copyNode((short[]) entity.refs[30], (Entity) entity.refs[11]);

        ((Entity) entity.refs[20]).values[2] = 600;

        Quaternion.updateState((Entity) entity.refs[20]);

        GameScreen.evaluateInteractions(0, 0, (Entity) entity.refs[20]);
    }

    public static int getBaseLength(Entity entity) {
        // Follows refs[4] through mode 237 nodes, picking the child by dirty. The byte cast wraps
        // an index above 127 to a negative one.
        return entity.mode != 237 ? entity.values[0] : getBaseLength(((Entity[]) entity.refs[4])[(byte) entity.dirty]);
    }

    public static void updateBounds(Entity parent) {
        if (parent.mode != 224) {
            if ((Entity) parent.refs[5] != null && parent.values[1] > 0) {
                // One two-slot buffer serves both offset queries. Slot 1 is the only part read.
                short[] srcNode = new short[2];
                Blitter.computeClipOffset(srcNode, GameScreen.findMatchingChild(parent), false, (Entity) parent.refs[7]);
                ActorMotion.setEnabled2(srcNode[1] < 0, (Entity) parent.refs[6]);
                Blitter.computeClipOffset(srcNode, ActorMotion.findPlayable(parent), true, (Entity) parent.refs[7]);
                ActorMotion.setEnabled2(srcNode[1] > 0, (Entity) parent.refs[5]);
            }
        } else if ((Entity) parent.refs[5] != null) {
            if (parent.weights[3] == 0) {
                int current = parent.values[2];
                int wpLim = parent.values[1] - 1;
                int limStart = -1;
                int limEnd = -1;
                // First and last children with weights[1] set, searched from both ends at once
                for (int i = 0; i < parent.values[1]; i++) {
                    if (limEnd == -1 && ((Entity[]) parent.refs[4])[i].weights[1] != 0) {
                        limEnd = i;
                    }
                    if (limStart == -1 && ((Entity[]) parent.refs[4])[wpLim - i].weights[1] != 0) {
                        limStart = wpLim - i;
                    }
                    // Exits once both ends are found: -1 ORed with any value stays -1, so the test
                    // passes only when neither index is -1.
                    if ((limEnd | limStart) != -1) break;
                }
                // If no child is flagged, both limits stay -1, so refs[5] is disabled and refs[6]
                // is enabled for any current of 0 or more.
                ActorMotion.setEnabled2(current < limStart,(Entity) parent.refs[5]);
                ActorMotion.setEnabled2(current > limEnd,(Entity) parent.refs[6]);
            } else {
                ActorMotion.setEnabled2(true,(Entity) parent.refs[5]);
                ActorMotion.setEnabled2(true,(Entity) parent.refs[6]);
            }
        }
    }

    public static void setMaskBits(int bit, Entity entity) {
        // Read as a 4x4 grid, indices 0, 5, 10 and 15 are the diagonal. This gives a diagonal of 1
        // << bit with zeros elsewhere, so bit 16 puts 65536 on each diagonal entry.
        entity.values[0] = 1 << bit;
        entity.values[5] = 1 << bit;
        entity.values[10] = 1 << bit;
        entity.values[15] = 1 << bit;
        entity.values[4] = entity.values[8] = entity.values[12] = 0;
        entity.values[1] = entity.values[9] = entity.values[13] = 0;
        entity.values[2] = entity.values[6] = entity.values[14] = 0;
        entity.values[3] = entity.values[7] = entity.values[11] = 0;
    }

    public static void initLayer(int size, Entity entity) {
        ActorMotion.setReady(entity);
        entity.index = -1;
        // The count in values[0] starts at 0 and values[1] holds the size. The page rows must
        // exist before clearPageTable runs.
        entity.refs[5] = new short[15][];
        entity.values[1] = size;
        entity.values[0] = 0;
        clearPageTable(entity);
    }

    public static Entity createMask(int m) {
        return GameScreen.obtain(1 << m, 0, 0);
    }

    public static Entity createInstanceForType(int type, Entity entity) {
        Entity desc = null;

        // Mode 193 always goes straight to buildItem. For other modes, a type missing from the
        // switch also falls through to buildItem.
        if (entity.mode != 193) {
            switch (type) {
                case -25:
                case -68:
                  desc = new Entity(10);
                  // -68 and -25 share one layout and differ only here: -68 uses 5 and -97, and -25
                  // uses 4 and -103.
                  int rowOffset = type == -68 ? 5 : 4;
                  int tid = type == -68 ? -97 : -103;

                  desc.values[1] = 1998909;
                  desc.values[0] = 12;
                  desc.values[10] = rowOffset;
                  desc.values[9] = tid;
                  desc.refs[14] = new Entity(105);
                  Blitter.setTargetLink(new Entity(123),desc);
                  break;
                case -64:
                  desc = new Entity(62);
                  Blitter.setFrame(26, 1867833, -65, -97, 10, desc);
                    break;
                case -54:
                  desc = new Entity(71);
                  Blitter.setPosition(16, 1933371, desc);
                  Blitter.setTargetLink(new Entity(true, 123),desc);
                    break;
                case -47:
                  // The command runs on the source entity before the descriptor is built.
                  ActorMotion.executeCommand(-81, entity);
                  desc = new Entity(255);
                  Blitter.setPosition(33, 2359368, desc);
                  Blitter.setTargetLink(new Entity(123),desc);
                    break;
                case -39:
                  desc = new Entity(true, 112);
                  Blitter.setPosition(13, 1900602, desc);
                  Blitter.setTargetLink(new Entity(true, 123),desc);
                    break;
                case -38:
                  Entity head = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
                  Entity headRef = Quaternion.getParent(head);
                  // The current head's parent is reset before its descriptor is built.
                  Quaternion.resetState(headRef);
                  desc = new Entity(106);
                  Blitter.setPosition(30, 2261061, desc);
                  Blitter.setTargetLink(new Entity(123),desc);
                  desc.refs[14] = new Entity(105);
                  break;
                case -37:
                  desc = new Entity(false, 112);
                  Blitter.setPosition(14, 1900602, desc);
                  Blitter.setTargetLink(new Entity(true, 123),desc);
                    break;
                case -36:
                  desc = new Entity(127);
                  Blitter.setPosition(29, 2195523, desc);
                  Blitter.setTargetLink(new Entity(123),desc);
                    break;
                case 127:
                  desc = new Entity(251);
                  Blitter.setPosition(28, 2162754, desc);
                  Blitter.setTargetLink(new Entity(123),desc);
                  desc.refs[14] = new Entity(105);
                    break;
            }
            if (desc == null) desc = Blitter.buildItem(type, entity);
        } else {
            desc = Blitter.buildItem(type, entity);
        }
        return desc;
    }

    public static void applyEffect(short value, Entity entity) {
        Entity currentTarget = Quaternion.getNodeAt(0, (Entity)entity.refs[5]);

        // Sets the first coordinate from value and keeps the second from getFirstValue.
        // applyAttribute does the reverse.
        Blitter.setOrigin(value, getFirstValue(entity), currentTarget);

        GameScreen.moveAndClip(entity);
    }

    public static void finalizeNode(Entity entity) {
        GameScreen.refreshLayers(entity);
        boolean justBehind = entity.values[8]==1;
        // With values[8] equal to 1, children are laid out with a height taken from
        // refs[14].refs[9], or 0 when refs[14] is absent.
        if (justBehind) {
            short r = 0;
            if ((Entity) entity.refs[14]!=null) {
              r = getHeight((Entity)((Entity)entity.refs[14]).refs[9]);
            }
            layoutChildren((Entity)entity.refs[18],0,r);
        } else {
            Blitter.layoutChildren((Entity)entity.refs[18]);
        }
        if ((Entity)entity.refs[7]!=null) {
            Entity childClip = Quaternion.getChildAt(entity.values[7],(Entity)entity.refs[18]);
            Quaternion.setFlagAt(entity.values[7],false,(Entity)entity.refs[18]);
            updateBounds((Entity)entity.refs[18]);
            GameScreen.setLoopFlags(false, false, childClip);
            GameScreen.setVisible(false,(Entity)entity.refs[7]);
            Entity clip = (Entity)entity.refs[18];
            Entity currDst = (Entity)((Entity)entity.refs[7]).refs[2];
            Entity parent = (Entity)clip.refs[1];
            // Move the clip right behind currDst in the parent's list
            if (parent.refs[2] != parent.refs[3] && clip != currDst) {
                // The clip is detached first so its old neighbour no longer links to it before it
                // is spliced in after currDst.
                detachNode(clip,parent);
                Entity succ = (Entity)currDst.refs[0];
                // With no successor, the clip becomes the end of the list, so parent.refs[2] is
                // repointed to it.
                if (succ == null) {
                parent.refs[2] = clip;
                }
                clip.refs[0] = succ;
                currDst.refs[0] = clip;
            }
            GameScreen.releaseNode(clip);
        }
    }

    public static void releaseResources(Entity entity) {
        ActorMotion.resetState(entity);
        entity.refs[6] = null;
        // List removals read refs 8 to 11, so they must run before those refs are cleared below.
        // refs 19 and 20 are kept.
        Quaternion.removeFromList((Entity) entity.refs[11], (Entity)entity.refs[20]);
        Quaternion.removeFromList((Entity) entity.refs[10], (Entity)entity.refs[20]);
        ActorMotion.resetState((Entity)entity.refs[20]);
        Quaternion.removeFromList((Entity) entity.refs[9], (Entity)entity.refs[19]);
        Quaternion.removeFromList((Entity) entity.refs[8], (Entity)entity.refs[19]);
        ActorMotion.resetState((Entity)entity.refs[19]);
        entity.refs[9] = null;
        entity.refs[26] = null;
        entity.refs[25] = null;
        entity.refs[8] = null;
        entity.refs[24] = null;
        entity.refs[23] = null;
        entity.refs[11] = null;
        entity.refs[29] = null;
        entity.refs[30] = null;
        entity.refs[10] = null;
        entity.refs[27] = null;
        entity.refs[28] = null;
        entity.refs[22] = null;
        entity.refs[15] = null;
        entity.refs[18] = null;
        entity.refs[17] = null;
        entity.refs[14] = null;
        entity.refs[16] = null;
        entity.refs[21] = null;
        entity.refs[13] = null;
    }

    public static void applyAttribute(short value, Entity entity) {
        Entity currentTarget = Quaternion.getNodeAt(0, (Entity)entity.refs[5]);

        Blitter.setOrigin(ActorMotion.getPoolValue(entity), value, currentTarget);

        GameScreen.moveAndClip(entity);
    }

    public static void mergeTransform(Entity srcMesh, Entity groupNode) {
        // Bit 0x1 applies the tree and cost, and bit 0x2 or 0x4 copies the values. All bits are
        // cleared at the end and the group is marked with weights[1].
        if ((srcMesh.values[1] & 0x1) != 0) {
            applyTree(GameScreen.getOwner(srcMesh), (Entity) groupNode.refs[37]);
            updateCost(GameScreen.selectChild(srcMesh), (Entity) groupNode.refs[37]);
        }

        boolean refChanged = (srcMesh.values[1] & 0x2) != 0;

        if (refChanged || (srcMesh.values[1] & 0x4) != 0) {
            ((Entity) groupNode.refs[37]).values[2] = srcMesh.values[4];
            ((Entity) groupNode.refs[37]).values[3] = 0;
            ((Entity) groupNode.refs[37]).weights[3] = 0;
            ((Entity) groupNode.refs[37]).values[0] = srcMesh.values[0];
            ((Entity) groupNode.refs[37]).values[1] = srcMesh.values[3];
            ((Entity) groupNode.refs[37]).weights[3] = 0;
        }

        groupNode.weights[1] = 1;
        srcMesh.values[1] = 0;
    }
    public static void releaseIfCurrent(boolean srcEntity, Entity node) {
        if (!srcEntity) {
            Entity b = Blitter.getCurrent();
            if ((Entity) b.refs[4] == node) {
                relinkChildren(b, Blitter.getCurrent());
            }
        }
    }

    public static void updateShadow(Entity entity) {
        Entity parent = (Entity) ((Entity) ((Entity) entity.refs[12]).refs[3]).refs[0];
        Entity dstMesh = ((Entity[]) entity.refs[35])[28];
        Entity child = (Entity) ((Entity[]) entity.refs[35])[28].refs[1];
        int slotX = GameScreen.getOwner(((Entity[]) entity.refs[7])[0]).values[0];
        int slotY = GameScreen.getOwner(((Entity[]) entity.refs[7])[0]).values[2];

        ActorMotion.invertOffset(0, parent);

        Quaternion zr = (Quaternion) parent.refs[1];
        Quaternion part2 = (Quaternion) parent.refs[2];
        Quaternion m = obtainRect();
        // Multiplies part2 by zr into a pooled quaternion. The operand order matters for
        // rotations.
        ActorMotion.multiply(m, part2, zr);

        Blitter.copyRenderState(m, child);
        Entity rotNode = new Entity(slotX,2327,slotY,132);
        Quaternion.copyState(GameScreen.subtract(GameScreen.scaleCopy(parent.values[0]+2327, 16, (Entity) parent.refs[3]), rotNode), rotNode);

        updateRefs(rotNode, dstMesh);
        // The source entity is released only after its data has been copied into the mesh.
        GameScreen.releaseNode(entity);
    }

    // Builds a fixed-point rotation from the vertex axis and the angle, scaled to 28 fraction bits
    public static void fillMatrixFromVertex(Entity vertex, int angle, int precision, Quaternion dstQuaternion) {
        // precision is the number of fraction bits of the inputs and must be at most 28. With
        // precision 16, results are shifted left by 12.
        int radiusBits = 28 - precision;
        // The arithmetic shift drops the low bit of an odd angle, so angles 7 and 6 give the same
        // half angle.
        int halfAngle = angle >> 1;

        int scale = GameScreen.fixedCos(precision, halfAngle);

        dstQuaternion.w = GameScreen.fixedSin(precision, halfAngle) << radiusBits;

        dstQuaternion.x = vertex.values[0];
        dstQuaternion.y = vertex.values[1];
        dstQuaternion.z = vertex.values[2];

        // The product is taken in long so that a component times scale cannot overflow 32 bits
        // before the shift back.
        dstQuaternion.x = (int) ((long) dstQuaternion.x * scale >> precision);
        dstQuaternion.y = (int) ((long) dstQuaternion.y * scale >> precision);
        dstQuaternion.z = (int) ((long) dstQuaternion.z * scale >> precision);

        // With 28 fraction bits an int holds magnitudes below 8, so larger components overflow
        // here.
        dstQuaternion.x <<= radiusBits;
        dstQuaternion.y <<= radiusBits;
        dstQuaternion.z <<= radiusBits;
    }

    public static void applyTransformStep(Entity srcEntity, boolean src, Entity tmpNode) {
        short[] arr = new short[2];
        Blitter.computeClipOffset(arr, srcEntity, src, tmpNode);
        Blitter.translateBy(arr[0], arr[1], tmpNode);
    }

    public static short getSubtreeValue(Entity srcEntity) {
        if (srcEntity.mode != 23) {
            // lockPool and decrementBusy must stay paired. Mode 23 nodes are skipped through
            // refs[0] without locking.
            GameScreen.lockPool();
            short ret = srcEntity.layer;
            decrementBusy();
            return ret;
        }
        return getSubtreeValue((Entity) srcEntity.refs[0]);
    }

    public static void applyCameraOffset(Blitter node, Entity offsetParentSlot) {
        ((Entity) offsetParentSlot.refs[7]).values[1] = 0;
        Blitter.setTranslation(((Entity) offsetParentSlot.refs[7]).values[0], ((Entity) offsetParentSlot.refs[7]).values[1], ((Entity) offsetParentSlot.refs[7]).values[2], node);

        node.count2 = ((Entity) offsetParentSlot.refs[6]).values[0] + node.count2;
        node.weight += ((Entity) offsetParentSlot.refs[6]).values[1];
        node.mask += ((Entity) offsetParentSlot.refs[6]).values[2];

        GameScreen.resetFlags(node);
    }
    public static byte getByteValue(Entity entity) {
        // Follows refs[0] until a mode 69 node is reached, then returns the second byte of its
        // array.
        return entity.mode != 69 ? getByteValue((Entity) entity.refs[0]) : ((byte[]) entity.refs[0])[1];
    }
    public static void updateAnimation(boolean updateBB, Entity entity) {
        Entity newHeadRef = (Entity) (((Entity) (Blitter.getCurrent().refs[9])).refs[0]);
        Entity rootEntry = Quaternion.getActiveRoot();

        // The range and layout branches run only when slot 6 or slot 14 is active or ready. Slot
        // 14 also needs weights[0] equal to 23 and updateBB set. Every other case routes by kind.
        if (ActorMotion.isStateActive(6, newHeadRef) || isSlotReady(6, newHeadRef)) {
            Blitter.applyRange(6, entity);
            Blitter.setupLayout(ActorMotion.findById(ActorMotion.getElement(0, (Entity) entity.refs[0]).values[0], rootEntry), 7, 1, (byte) 23, entity);
        } else if (ActorMotion.isStateActive(14, newHeadRef) || isSlotReady(14, newHeadRef)) {
            if ((byte) ((Entity) ((Entity) entity.refs[0]).refs[13]).weights[0] == 23) {
                if (updateBB) {
                    Blitter.applyRange(7, entity);
                    Blitter.setupLayout(ActorMotion.findById(ActorMotion.getElement(1, (Entity) entity.refs[0]).values[0], rootEntry), 8, 2, (byte) 24, entity);
                } else {
                    Blitter.routeByKind(entity);
                }
            } else {
                Blitter.routeByKind(entity);
            }
        } else {
            Blitter.routeByKind(entity);
        }
    }

    public static void setLowWord(int bits, Entity srcEntity) {
        int mask = 0xFFFF;
        srcEntity.values[0] &= ~mask;
        // bits must fit in 16 bits, since higher bits would be ORed into the top word. With
        // 0x12345678 and 0xABCD, the result is 0x1234ABCD.
        srcEntity.values[0] |= bits;
    }
    public static void propagateChildren(Entity timerConditions, Entity linkedListFormatter, Entity screenHolder) {
        int highIdx;
        if (timerConditions instanceof Entity && Quaternion.isAncestor(((Entity) timerConditions).mode, (short)115)) {
            // highIdx carries over between dirty nodes, so each dirty node of the other list is
            // paired once, in order.
            highIdx = 0;
            for (int i = 0; i < getChildCount((Entity) timerConditions.refs[1]); i++) {
                final Entity entity = Quaternion.getNodeAt(i, timerConditions);
                if (entity.dirty != 0) {
                    // Pair with the next dirty node of the other list
                    Entity other = null;
                    // other starts as null, so at least one node is always fetched. The other list
                    // must hold at least as many dirty nodes as this one.
                    for (;other == null || other.dirty == 0; other = Quaternion.getNodeAt(highIdx++, linkedListFormatter)) {
                    }
                    propagateChildren(entity, other, screenHolder);
                }
            }
        } else if (timerConditions instanceof Entity && Quaternion.isAncestor(((Entity) timerConditions).mode, (short)151)) {
            // The three mode checks are independent, so one node can apply all three updates
            // before recursing into refs[1] of both.
            if (timerConditions instanceof Entity && Quaternion.isAncestor(((Entity) timerConditions).mode, (short)203)) {
                updateRefs(GameScreen.getOwner(timerConditions), linkedListFormatter);
            }
            if (timerConditions instanceof Entity && Quaternion.isAncestor(((Entity) timerConditions).mode, (short)206)) {
                Blitter.updateBit(GameScreen.selectChild(timerConditions), linkedListFormatter);
            }
            if (timerConditions instanceof Entity && Quaternion.isAncestor(((Entity) timerConditions).mode, (short)249)) {
                ActorMotion.setLinkedValue((Entity)timerConditions.refs[2], linkedListFormatter);
            }
            propagateChildren((Entity)timerConditions.refs[1], (Entity)linkedListFormatter.refs[1], screenHolder);
        }
    }

    public static Camera getCamera(Entity sun) {
        // Follows refs[3] through mode 143 nodes up to the one that holds the camera.
        return sun.mode != 143 ? (Camera) sun.refs[36] : getCamera((Entity) sun.refs[3]);
    }

    public static short getCurrentValue() {
        return GameScreen.getChannel((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[12]);
    }

    public static void linkParent(Entity ref6, Entity linkedListFormatter) {
        // Mode 23 wrappers record ref6 in refs[1] and pass its refs[0] down to their own refs[0].
        if (linkedListFormatter.mode != 23) {
            GameScreen.lockPool();
            if ((Entity) linkedListFormatter.refs[0] != null) {
                if (ActorMotion.isPlayerReady(linkedListFormatter) || ActorMotion.isReady(linkedListFormatter)) {
                    resetState(linkedListFormatter);
                }
                // Relinking the same source that already has a Player returns early, so no second
                // Player is created. The busy count is still released.
                if ((Entity) linkedListFormatter.refs[0] == ref6 && (Player) ((Entity) linkedListFormatter.refs[0]).refs[2] != null) {
                    decrementBusy();
                    return;
                }
                // The previous source is released unless its player state is 300.
                if (GameScreen.getPlayerState((Entity) linkedListFormatter.refs[0]) != 300) {
                    Quaternion.release((Entity) linkedListFormatter.refs[0]);
                }
            }

            linkedListFormatter.refs[0] = ref6;

            if ((Entity) linkedListFormatter.refs[0] != null) {
                // A Player is created only if the new source has none yet.
                if ((Player) ref6.refs[2] == null) {
                    ActorMotion.createPlayer((Entity) linkedListFormatter.refs[0]);
                }
                ActorMotion.setLoop(linkedListFormatter.dirty != 0, linkedListFormatter);
                Blitter.setVolume(linkedListFormatter.layer, linkedListFormatter);
            }

            decrementBusy();
            return;
        }
        linkedListFormatter.refs[1] = ref6;
        linkParent(ref6 != null ? (Entity) ref6.refs[0] : null, (Entity) linkedListFormatter.refs[0]);
    }

    public static void updateFlags(Entity parent, Entity entity) {
        if (entity.mode != 236) {
            Entity block = (Entity) parent.refs[1];
            if (ActorMotion.hasFlag(4, entity) && (Blitter) entity.refs[0] != null && parent.layer != 0) {
                // This is parsed as a || (b && c), so a set flag in parent.refs[0] alone is
                // enough.
                if (((boolean[]) parent.refs[0])[((Blitter) entity.refs[0]).flags]
                        ||  canActivate(block)
                        &&  ((int[]) block.refs[1])[1] == ((Blitter) entity.refs[0]).flags) {
                    entity.values[5] |= 32;
                }
            }
        } else {
            ((Entity[]) entity.refs[0])[1].dirty = (short) (ActorMotion.hasFlag(32, parent) ? 1:0);
        }
    }

    public static Entity getParentNode(Entity selectionFlag) {
        return selectionFlag.mode != 81 ? (Entity) selectionFlag.refs[2] : (Entity) selectionFlag.refs[0];
    }

    public static boolean isReady(Entity entity) {
        if (entity.values[2] != 1) {
            if ((Entity)entity.refs[12] == null || !GameScreen.isReachable((Entity)entity.refs[12])) {
                return false;
            }
        }
        return true;
    }
    public static short[] getShortArray(Entity entity) {
        return entity.mode != 82 ? (short[]) entity.refs[2] : (short[]) entity.refs[2];
    }

    public static Entity addNodes(Entity srcEntity, Entity tmpNode) {
        // Mode 55 yields a two-value entity built directly. Other modes take a three-value entity
        // from the pool.
        return tmpNode.mode != 55 ? GameScreen.obtain(tmpNode.values[0]+srcEntity.values[0], tmpNode.values[1]+srcEntity.values[1], tmpNode.values[2]+srcEntity.values[2]) :
              new Entity(tmpNode.values[0]+srcEntity.values[0], tmpNode.values[1] + srcEntity.values[1], 55);
    }
    public static void detachParent(Entity entity) {
        Entity localRef2 = (Entity) entity.refs[0];
        if (localRef2 != null) {
            // The old reference is released only if reachable or active, but refs[0] and values[1]
            // are always cleared, even when refs[0] was null.
            if (GameScreen.isReachable(localRef2) || GameScreen.isActive(localRef2)) {
                GameScreen.releaseObject(localRef2);
            }
            entity.refs[0] = null;
        }
        entity.values[1] = 0;
    }
    public static void updateClipRect(Entity child) {
        Entity s = thesimspool.activeEntity;
        short x_min = GameScreen.getCursor(child);
        short y_min = getWidth(child);
        short width = GameScreen.getFlagsShort(child);
        short height = getHeight(child);

        Entity i = Quaternion.getTargetChild(child);
        if (i != null) {
          Entity p = child;
          short w = 0;
          short h = 0;
          // Sum the offsets of all target children; give up if one is hidden
          for (; i != null; i = Quaternion.getTargetChild(i)) {
             // A hidden entry anywhere in the chain leaves the clip rectangle unchanged.
             if (!isVisible2(i)) {
                return;
             }
             w = (short) (w + GameScreen.getCursor(i) - i.axisSign);
             h = (short) (h + getWidth(i) - i.weights[0]);
             p = i;
          }

          // The clip is updated only when the last entry of the chain is the current node.
          if (Blitter.getCurrent() != p) {
            return;
          }

          x_min = (short) (x_min + w);
          y_min = (short) (y_min + h);

          short clipX = (short) (w + Quaternion.getTargetChild(child).axisSign);
          short clipY = (short) (h + Quaternion.getTargetChild(child).weights[0]);
          int clipRight = clipX + GameScreen.getFlagsShort(Quaternion.getTargetChild(child));
          int x_max = x_min + width;
          int clipBottom = clipY + getHeight(Quaternion.getTargetChild(child));
          int y_max = y_min + height;

          // Intersect with the first target child's rectangle
          if (clipX > x_min) x_min = clipX;
          if (clipY > y_min) y_min = clipY;
          if (clipRight < x_max) x_max = clipRight;
          if (clipBottom < y_max) y_max = clipBottom;

          Quaternion.packRect(x_min, y_min, (short) (x_max - x_min), (short) (y_max - y_min), s);
        } else if (child == Blitter.getCurrent()) {
          Quaternion.packRect(x_min, y_min, width, height, s);
        }
   }

    public static void updateTimers(Entity slotNode, Entity lev) {
        short current = GameScreen.getChannel(slotNode);
        // The low 14 bits hold the timer and bit 0x4000 holds a separate flag. Only the timer part
        // is tested for 0.
        slotNode.values[1] = Blitter.interpolate(slotNode.values[1], -1, 0x3FFF, 0);
        int interp = Blitter.maskShift(slotNode.values[1], 0x3FFF, 0);
        int slotIdx = getValue(slotNode);

        if (interp == 0 && !Blitter.isSetAt(slotIdx, lev)) {
            detachParent(slotNode);
        }
        // When the timer hits 0 on a set slot, the entry is detached only if the 0x4000 bit is set
        // and the channel no longer matches the current one.
        if (interp == 0 && Blitter.isSetAt(slotIdx, lev)) {
          boolean notStalled = (slotNode.values[1] & 0x4000) == 0;
          if (!(notStalled || current == getCurrentValue())) {
            detachParent(slotNode);
          }
        }
        // mapFormats may return at most 21 slots. The recursion assumes the slot mapping never
        // leads back to a slot already being updated.
        int[] slotIdxs = new int[21];
        int count = GameScreen.mapFormats(slotIdx, slotIdxs, lev);
        for (int i = 0; i < count; i++) {
            Entity s = getSlot(slotIdxs[i], lev);
            updateTimers(s, lev);
        }
    }
}
