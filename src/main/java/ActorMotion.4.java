import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class ActorMotion {
    public byte[] buffer;

    /**
     * Draws every queued bucket from index 0 through values[2] inclusive, then marks the queue
     * empty. A negative values[2] means nothing is queued, and the method returns without touching
     * the camera.
     */
    public static void renderScene(Entity entity) {
        int head = entity.values[2];
        if (head < 0) {
            return;
        }
        if ((Entity) entity.refs[2] != null) {
            Entity camera = (Entity) entity.refs[2];
            if (camera.mode == 22) {
                Entity r25 = (Entity) camera.refs[25];
                int type = (byte) r25.dirty;
                Entity pivot = new Entity(type, 74);
                Blitter.attachLayer((Entity) r25.refs[1], (byte) r25.dirty, pivot);
                Quaternion q = (Quaternion) r25.refs[0];
                byte b1 = (byte) r25.dirty;
                // Pops a pooled Entity when the pool is non-empty; otherwise it allocates a new
                // one.
                Entity quad = thesimspool.entityPoolTop >= 0 ? thesimspool.entityPool[thesimspool.entityPoolTop--] : new Entity(74);
                Quaternion.setRotationMatrix(quad, b1, q);
                byte b2 = (byte) r25.dirty;
                Entity pair = thesimspool.obtain(b2);
                applyState(pair, quad, b2, pivot);
                // The 4x4 result is in 16.16 fixed point, so dividing by 65536 turns each entry
                // into the float M3G expects.
                double n1 = (double) pair.values[0] / 65536;
                double n2 = (double) pair.values[1] / 65536;
                double n3 = (double) pair.values[2] / 65536;
                double n4 = (double) pair.values[3] / 65536;
                double n5 = (double) pair.values[4] / 65536;
                double n6 = (double) pair.values[5] / 65536;
                double n7 = (double) pair.values[6] / 65536;
                double n8 = (double) pair.values[7] / 65536;
                double n9 = (double) pair.values[8] / 65536;
                double n10 = (double) pair.values[9] / 65536;
                double n11 = (double) pair.values[10] / 65536;
                double n12 = (double) pair.values[11] / 65536;
                double n13 = (double) pair.values[12] / 65536;
                double n14 = (double) pair.values[13] / 65536;
                double n15 = (double) pair.values[14] / 65536;
                float[] arr = new float[16];
                arr[0] = (float) n1;
                arr[1] = (float) n2;
                arr[2] = (float) n3;
                arr[3] = (float) n4;
                arr[4] = (float) n5;
                arr[5] = (float) n6;
                arr[6] = (float) n7;
                arr[7] = (float) n8;
                arr[8] = (float) n9;
                arr[9] = (float) n10;
                arr[10] = (float) n11;
                arr[11] = (float) n12;
                arr[12] = (float) n13;
                arr[13] = (float) n14;
                arr[14] = (float) n15;
                arr[15] = (float) (((double) pair.values[15]) / ((double) 65536L));
                Transform transform = new Transform();
                transform.set(arr);
                // A nonzero slot stores the transform on a camera node. Otherwise it is passed to
                // Graphics3D together with the camera in refs[35].
                if (camera.slot != 0) {
                    ((Camera) camera.refs[36]).setTransform(transform);
                } else {
                    ((Graphics3D) camera.refs[37]).setCamera((Camera) camera.refs[35], transform);
                }
            }
            camera = (Entity) entity.refs[2];
            if (camera.mode == 22) {
                updateCamera(camera);
            }
        }
        Entity[] buckets = (Entity[]) entity.refs[0];
        for (int i = 0; i <= head; i++) {
            Entity bucket = buckets[i];
            for (int cnt = thesimspool.elementCount(bucket), j = 0; j < cnt; j++) {
                Entity element = GameScreen.getElementAt(j, bucket);
                Entity camera = (Entity) entity.refs[2];
                if (camera.mode == 22) {
                    if (camera.slot != 0) {
                        World world = (World) ((Node) element.refs[5]);
                        int layer = camera.layer;
                        if (layer == 1) {
                            if ((Light) camera.refs[38] != null) {
                                // A node can have only one parent, and addChild rejects a node
                                // that already has one. Each light is therefore detached from its
                                // current group before it is added to this world.
                                Group parent = (Group) ((Light) camera.refs[38]).getParent();
                                if (parent != null) {
                                    parent.removeChild((Light) camera.refs[38]);
                                }
                                ((Group) world).addChild((Light) camera.refs[38]);
                            }
                            if ((Light) camera.refs[39] != null) {
                                Group parent = (Group) ((Light) camera.refs[39]).getParent();
                                if (parent != null) {
                                    parent.removeChild((Light) camera.refs[39]);
                                }
                                ((Group) world).addChild((Light) camera.refs[39]);
                            }
                            // Clearing layer means the lights are moved only once, not on every
                            // element of every bucket.
                            camera.layer = 0;
                        }
                        ((Graphics3D) camera.refs[37]).render(world);
                    } else {
                        // Copies the element's 16.16 matrix into the shared float buffer. For
                        // example, 65536 becomes 1.0 and 98304 becomes 1.5. The buffer and
                        // cameraTransform are reused for every element, so their contents are
                        // valid only until the next element.
                        thesimspool.ambientColor[0] = (float) ((Entity) element.refs[1]).values[0] / 65536;
                        thesimspool.ambientColor[1] = (float) ((Entity) element.refs[1]).values[1] / 65536;
                        thesimspool.ambientColor[2] = (float) ((Entity) element.refs[1]).values[2] / 65536;
                        thesimspool.ambientColor[3] = (float) ((Entity) element.refs[1]).values[3] / 65536;
                        thesimspool.ambientColor[4] = (float) ((Entity) element.refs[1]).values[4] / 65536;
                        thesimspool.ambientColor[5] = (float) ((Entity) element.refs[1]).values[5] / 65536;
                        thesimspool.ambientColor[6] = (float) ((Entity) element.refs[1]).values[6] / 65536;
                        thesimspool.ambientColor[7] = (float) ((Entity) element.refs[1]).values[7] / 65536;
                        thesimspool.ambientColor[8] = (float) ((Entity) element.refs[1]).values[8] / 65536;
                        thesimspool.ambientColor[9] = (float) ((Entity) element.refs[1]).values[9] / 65536;
                        thesimspool.ambientColor[10] = (float) ((Entity) element.refs[1]).values[10] / 65536;
                        thesimspool.ambientColor[11] = (float) ((Entity) element.refs[1]).values[11] / 65536;
                        thesimspool.ambientColor[12] = (float) ((Entity) element.refs[1]).values[12] / 65536;
                        thesimspool.ambientColor[13] = (float) ((Entity) element.refs[1]).values[13] / 65536;
                        thesimspool.ambientColor[14] = (float) ((Entity) element.refs[1]).values[14] / 65536;
                        thesimspool.ambientColor[15] = (float) ((Entity) element.refs[1]).values[15] / 65536;
                        thesimspool.cameraTransform.set(thesimspool.ambientColor);
                        if ((Node) element.refs[5] != null) {
                            ((Graphics3D) camera.refs[37]).render((Node) element.refs[5], thesimspool.cameraTransform);
                        } else {
                            Graphics3D g3d = (Graphics3D) camera.refs[37];
                            VertexBuffer vb = (VertexBuffer) ((Entity) element.refs[4]).refs[0];
                            TriangleStripArray tsa = (TriangleStripArray) ((Entity) element.refs[3]).refs[0];
                            Appearance appearance = Quaternion.getAppearance((Entity) element.refs[0]);
                            Transform transform = thesimspool.cameraTransform;
                            // n is the scope mask passed to render. It is 1 by default and 2 when
                            // the element is marked dirty.
                            int n = 1;
                            if (element.dirty != 0) {
                                n = 2;
                            }
                            g3d.render(vb, tsa, appearance, transform, n);
                        }
                    }
                }
                // Each element is cleared right after it is drawn, and the bucket after all of its
                // elements. This leaves the queue empty for the next frame.
                GameScreen.clearContents(element);
            }
            GameScreen.clearContents(bucket);
        }
        // -1 is the empty-queue marker checked at the top.
        entity.values[2] = -1;
    }

    public static void updateCamera(Entity camera) {
        int scale;
        // The projection is built only while level is 0. Setting level to 1 caches it, so later
        // calls only refresh the viewport.
        if (camera.level == 0) {
            scale = -camera.values[1];
   
            // The view-plane bounds come from refs[2] and are scaled by the near distance, with
            // the product kept in 16.16 by the >> 16. scale and near hold the same value.
            int xMaxFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[1]).values[0]) >> 16);
            int xMinFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[0]).values[0]) >> 16);
            
            int ymaxFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[0]).values[1]) >> 16);
          
            int yminFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[1]).values[1]) >> 16);
           
            
            Entity c = (Entity) camera.refs[31];

            int near = -camera.values[1];
            int far  = -camera.values[0];

            Entity orthographic_matrix = thesimspool.obtain(16);

            int n2 = near;

            // Frustum projection matrix in 16.16 fixed point
            orthographic_matrix.values[0] = (int) ((((long) (n2 << 1)) << 16) / (xMinFP - xMaxFP));
            orthographic_matrix.values[5] = (int) ((((long) (n2 << 1)) << 16) / (ymaxFP - yminFP));
            // Entries 10 and 11 hold -(f+n)/(f-n) and -2fn/(f-n). For near 1.0 (65536) and far
            // 100.0 (6553600) they come to -66859 and -132395, with long division truncating
            // toward zero. far must differ from near, and each axis needs distinct bounds, or the
            // long division throws ArithmeticException.
            orthographic_matrix.values[10] = -(int) ((((long) (far + near)) << 16) / (far - near));
            orthographic_matrix.values[11] = -(int) ((((long) ((int) (((long) far * (long) (n2 << 1)) >> 16))) << 16) / (far - near));
            orthographic_matrix.values[2] = (int) ((((long) (xMaxFP + xMinFP)) << 16) / (xMinFP - xMaxFP));
            orthographic_matrix.values[6] = (int) ((((long) (ymaxFP + yminFP)) << 16) / (ymaxFP - yminFP));
            // Row 3 becomes (0, 0, -1, 0), so the clip w is -z. Transform.set reads the 16 floats
            // in row-major order.
            orthographic_matrix.values[14] = -65536;
            orthographic_matrix.values[15] = 0;
            
            Quaternion.copyState(orthographic_matrix, c);

            camera.level = 1;

            c = (Entity) camera.refs[31];

            thesimspool.ambientColor[0]  = (float) c.values[0]  / 65536;
            thesimspool.ambientColor[1]  = (float) c.values[1]  / 65536;
            thesimspool.ambientColor[2]  = (float) c.values[2]  / 65536;
            thesimspool.ambientColor[3]  = (float) c.values[3]  / 65536;
            thesimspool.ambientColor[4]  = (float) c.values[4]  / 65536;
            thesimspool.ambientColor[5]  = (float) c.values[5]  / 65536;
            thesimspool.ambientColor[6]  = (float) c.values[6]  / 65536;
            thesimspool.ambientColor[7]  = (float) c.values[7]  / 65536;
            thesimspool.ambientColor[8]  = (float) c.values[8]  / 65536;
            thesimspool.ambientColor[9]  = (float) c.values[9]  / 65536;
            thesimspool.ambientColor[10] = (float) c.values[10] / 65536;
            thesimspool.ambientColor[11] = (float) c.values[11] / 65536;
            thesimspool.ambientColor[12] = (float) c.values[12] / 65536;
            thesimspool.ambientColor[13] = (float) c.values[13] / 65536;
            thesimspool.ambientColor[14] = (float) c.values[14] / 65536;
            thesimspool.ambientColor[15] = (float) c.values[15] / 65536;

            Transform t = new Transform();
            t.set(thesimspool.ambientColor);
            if (camera.slot != 0) {
			    ((Camera) camera.refs[36]).setGeneric(t);
		    } else {
			    ((Camera) camera.refs[35]).setGeneric(t);
		    }
        }

        // The viewport is set only when refs[3] is present. The >> 16 keeps only the integer pixel
        // part of each 16.16 corner and size.
        if ((Entity) camera.refs[3] != null) {
            int x = ((Entity) ((Entity) camera.refs[1]).refs[1]).values[0] >> 16;
            int y = ((Entity) ((Entity) camera.refs[1]).refs[1]).values[1] >> 16;

            Entity m1 = (Entity) camera.refs[1];
            int w = GameScreen.subtract((Entity) m1.refs[1], (Entity) m1.refs[0]).values[0] >> 16;
            m1 = (Entity) camera.refs[1];
            int h = GameScreen.subtract((Entity) m1.refs[1], (Entity) m1.refs[0]).values[1] >> 16;

           ((Graphics3D) camera.refs[37]).setViewport(x, y, w, h);
        }
    }

    /**
     * bestDepth stays Integer.MAX_VALUE unless the dot-product test below is negative, and that
     * value means no depth was found.
     */
    public static void updateBounds(Blitter src1, Blitter src2, Entity dst) {
        int bestDepth = Integer.MAX_VALUE;
    
        int cuv = src2.zOrder;
        int caw = src2.anchor; 
    
        int ringInnerFP = toFixedPoint(src1);
        int cameraAngle = thesimspool.cameraAngle(src1);
    
        if ((int) (((long) cuv * (long) ringInnerFP) >> 16) + (int) (((long) caw * (long) cameraAngle) >> 16) < 0) {
            int ringOuterFP = src2.bottom;
            int negInner = -ringInnerFP;
            int negAngle = -cameraAngle;
    
            int distance = projectDistance(ringOuterFP + (int) (((long) negInner * 2327) >> 16),
                    src2.pending + (int) (((long) negAngle * 2327) >> 16), true, src1);
    
            int len = GameScreen.integerSqrt(16, (int) (((long) cuv * (long) cuv) >> 16) + (int) (((long) caw * (long) caw) >> 16));
    
            int offset_xy;
            if (!(len == 0)) {
                // PI/2 in 16.16 fixed point minus the angle term
                int theta_fp = (205887 >> 1) - decodeInt((int) (((long) (int) (((long) cuv << 16) / len) * negInner) >> 16)
                        + (int) (((long) negAngle * (int) (((long) caw << 16) / len)) >> 16));
                // A zero angle skips the cosine division and uses the distance as it is.
                if (theta_fp == 0) {
                    offset_xy = distance;
                } else {
                    offset_xy = (int) (((long) distance << 16) / GameScreen.fixedCos(16, theta_fp));
                }
            } else {
                offset_xy = distance;
            }
    
            // A negative offset clamps the depth to 0. A zero length leaves bestDepth at
            // Integer.MAX_VALUE.
            if (offset_xy < 0) {
            	
                bestDepth = 0;
            
            } else {
                       
            	int len2 = GameScreen.integerSqrt(16, (int) (((long) cuv * (long) cuv) >> 16) + (int) (((long) caw * (long) caw) >> 16));

                if (!(len2 == 0)) {
                	
                	bestDepth = (int) (((long) offset_xy << 16) / len2);
                    
                }
            }
        }
    
        int z;
        // The order matters. A depth below dst.values[1] inserts a pair and gives z 0. Flag 16
        // then forces values[2] + values[1]. A found depth adds to values[2] only if flag 4 is
        // clear or count reaches that depth. Anything else gives z Integer.MAX_VALUE.
        if (bestDepth < dst.values[1]) {
            Blitter.insertPair(bestDepth, src1, src2, ringInnerFP, 0, cameraAngle, (Entity) dst.refs[1]);
            z = 0;
        } else if ((src2.flagBits & 16) != 0) {
            z = dst.values[2] + dst.values[1];
        } else if (!(bestDepth == Integer.MAX_VALUE) && (((src2.flagBits & 4) == 0) || (src2.count >= bestDepth))) {
            z = dst.values[2] + bestDepth;
        } else {
            z = Integer.MAX_VALUE;
        }
    
        Quaternion.setSpanState(src2.flags, src1.flags, z, dst);
    }

    public static void initByKind(Entity target) {
        switch (target.mode) {
            case 7:
            case 127:
                {
                    GameScreen.setupScene(target);
                }
                break;
    
            case 28:
                {
                    GameScreen.releaseResources2(target);
                    GameScreen.ensureChild((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1]);
                }
                break;
    
            case 56:
                {
                    target.weights[1] = 1;
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    Entity modelNode = thesimspool.buildChildTree(colorForIndex(target.values[1]), pool);
                    target.refs[4] = modelNode;
                }
                break;
    
            case 165:
                {
                    if (!Quaternion.isEnabled(target)) {
                        target.weights[1] = 1;
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity modelNode = thesimspool.buildChildTree(colorForIndex(target.values[1]), pool);
                        target.refs[4] = modelNode;
                    }
    
                    if (!thesimspool.isReady(target)) {
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity modelNode = thesimspool.buildChildTree(Blitter.colorForIndex(target.values[1]), pool);
                        target.refs[12] = modelNode;
                    }
    
                    // weights[1] ends at 1 whichever branches above ran.
                    target.weights[1] = 1;
                }
                break;
    
            case 49:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                   
                    Entity modelNode = thesimspool.buildChildTree(688149, pool);
                    target.refs[1] = modelNode;
                }
                break;
    
            case 43:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity modelNode = thesimspool.buildChildTree(0, pool);
                    target.refs[1] = modelNode;
                }
                break;
    
            case 71:
                {
                    int current = ((Entity) Quaternion.getActiveRoot().refs[2]).values[0];
                    int side = Quaternion.getSide(target).values[0];
                    // When the side already matches the active slot, it moves to the first of
                    // slots 0 to 5 that differs. For example, current 0 picks 1, and any other
                    // current picks 0.
                    if (side == current) {
                        // switch to the first slot other than the current one
                        for (int i = 0; i < 6; i++) {
                            if (!(i == current)) {
                                Quaternion.resetSide(Quaternion.getSide(target));
                                Quaternion.selectSlot(i, true, Quaternion.getSide(target));
                                break;
                            }
                        }
                    } else {
                        Quaternion.resetSide(Quaternion.getSide(target));
                        Quaternion.selectSlot(side, true, Quaternion.getSide(target));
                    }
                    GameScreen.setupScene(target);
                }
                break;
    
            case 75:
                {
                    GameScreen.setupScene(target);
                    GameScreen.ensureChild((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1]);
                }
                break;
    
            case 173:
                {
                    GameScreen.releaseResources2(target);
    
                    Entity r13 = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                    Entity r1 = (Entity) r13.refs[1];
    
                    // The shared child is built only once, when it is missing. The per-target
                    // child in refs[11] is rebuilt on every call.
                    if (((Entity) r1.refs[0]) == null) {
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity left = thesimspool.buildChildTree(229383, pool);
                        r1.refs[0] = left;
                    }
    
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity right = thesimspool.buildChildTree(360459, pool);
                    target.refs[11] = right;
                    
                    // The loop bound is re-read from refs[14] on each pass.
                    for (int i = 0; i < ((Entity) target.refs[14]).values[7]; i++) {
                    	Entity root = Quaternion.getActiveRoot();
                    	Quaternion.swapSlot(getElement(i, target), root);
                    }
                }
                break;
    
            case 76:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity modelNode = thesimspool.buildChildTree(65538, pool);
                    target.refs[0] = modelNode;
                }
                break;
    
            case 90:
            case 244:
            case 247:
                {
                    GameScreen.releaseResources2(target);
                }
                break;
    
            case 123:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity modelNode = thesimspool.buildChildTree(32769, pool);
                    target.refs[0] = modelNode;
                }
                break;
    
            case 208:
            case 250:
                {
                    Blitter.initPanel(target);
                    GameScreen.ensureChild((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1]);
                }
                break;
    
            case 42:
            case 188:
            case 232:
                {
                    Entity r1 = (Entity) target.refs[1];
                    // refs[1] is built only when it is missing, so an existing child is kept.
                    if (r1 == null) {
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity modelNode = thesimspool.buildChildTree(target.values[0], pool);
                        target.refs[1] = modelNode;
                    }
                }
                break;
    
            case 196:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                   
                    Entity modelNode = thesimspool.buildChildTree(1114146, pool);
                    target.refs[3] = modelNode;
                }
                break;
    
            case 112:
                {
                    Entity src = (Entity) Quaternion.getSide(target).refs[2];
    
                    for (int i = 0; i < 3; i++) {
                        ((int[]) ((Entity[]) target.refs[26])[Quaternion.getSide(target).values[0]].refs[0])[i] = ((int[]) src.refs[0])[i];
                    }
    
                    GameScreen.setupScene(target);
                }
                break;
    
            case 253:
                {
                    Blitter.initPanel(target);
                    int idx = Quaternion.getSide(target).values[0];
                    Quaternion.updateSlot(idx, target);
                }
                break;
    
            default:
                {
                    Blitter.initPanel(target);
                }
                break;
        }
    }
    /**
     * Only a mode-212 entity stores the index in values[1]. Any other target hands the index to
     * refs[8] of the current holder's refs[9] and recurses.
     */
    private static void setSpoolIndex(int index, Entity target) {
        if (target.mode != 212) {
            Entity r9 = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
            setSpoolIndex(index, r9);
            return;
        }
        target.values[1] = index;
    }

    /**
     * Computes out = b * a (Hamilton product) in 4.28 fixed point, where 1.0 is 1 << 28, then
     * rescales out to unit length. The components of a are copied to locals first, so out may be
     * the same object as a. Fields of b are still read after out.w is written, so out must not be
     * b.
     */
    public static void multiply(Quaternion out, Quaternion a, Quaternion b) {
        int aw = a.w;
        int ax = a.x;
        int ay = a.y;
        int az = a.z;

        out.w = (int) (((long) b.w * (long) aw) >> 28) - (((int) (((long) b.x * (long) ax) >> 28)) + ((int) (((long) b.y * (long) ay) >> 28)) + ((int) (((long) b.z * (long) az) >> 28)));
        out.x = (int) (((long) b.w * (long) ax) >> 28) + ((int) (((long) b.x * (long) aw) >> 28)) + ((int) (((long) b.y * (long) az) >> 28)) - ((int) (((long) b.z * (long) ay) >> 28));
        out.y = (int) (((long) b.w * (long) ay) >> 28) + ((int) (((long) b.y * (long) aw) >> 28)) - ((int) (((long) b.x * (long) az) >> 28)) + ((int) (((long) b.z * (long) ax) >> 28));
        out.z = (int) (((long) b.w * (long) az) >> 28) + ((int) (((long) b.z * (long) aw) >> 28)) + ((int) (((long) b.x * (long) ay) >> 28)) - ((int) (((long) b.y * (long) ax) >> 28));
        int ox = out.x;
        int oy = out.y;
        int oz = out.z;
        int ow = out.w;
        // normalize in 4.28 fixed point
        int inv = (int) (4611686018427387904L / GameScreen.integerSqrt(28, ((int) (((long) ox * (long) ox) >> 28)) + ((int) (((long) oy * (long) oy) >> 28)) + ((int) (((long) oz * (long) oz) >> 28)) + ((int) (((long) ow * (long) ow) >> 28))) >> 6);
        out.w = (int) (((long) out.w * (long) inv) >> 28);
        out.x = (int) (((long) out.x * (long) inv) >> 28);
        out.y = (int) (((long) out.y * (long) inv) >> 28);
        out.z = (int) (((long) out.z * (long) inv) >> 28);
    }

    public static boolean isReady2(Entity e) {
        // The null check on refs[2] comes before isReachable, so a missing reference returns false
        // without being passed on.
        if (!(thesimspool.canCollect(e) && ((Entity) e.refs[2]) != null && GameScreen.isReachable((Entity) e.refs[2]))) {
            return false;
        }

        Entity root = Quaternion.getActiveRoot();
        int slot = Quaternion.getSide(e).values[0];
        Entity node = findById(slot, root);
        return GameScreen.isReachable(node);
    }

    public static boolean needsUpdate(Entity entity) {
        // Mode 73 compares the gap values[1] - values[2] against 250. Every other mode checks
        // whether values[0] is at least 17.
        if (entity.mode != 73) {
            if (entity.values[0] >= 17) {
                return true;
            } else {
                return false;
            }
        } else if (entity.values[1] - entity.values[2] >= 250) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Stores a new array of length n holding the first n entries of p. p must hold at least n
     * entries, and a negative n throws NegativeArraySizeException. Later changes to p do not reach
     * the entity.
     */
    public static void initVertexData(int n0, int[] p, int n, int n2, Entity entity) {
    	
    	entity.values[1] = n0;
    	entity.refs[0]   = new int[n];
    	entity.values[0] = n;
    	entity.values[2] = n2;
    
    	for (int i = 0; i < n; i++) {
    		((int[]) entity.refs[0])[i] = p[i];
    	}
    }
}
