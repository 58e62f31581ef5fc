import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.SkinnedMesh;

/**
 * A game canvas whose static helpers draw the scene graph and release objects by their mode code.
 */
public final class GameScreen extends GameCanvas
{
    public Entity root;
    public boolean paused;
    public Graphics graphics;
    public int frame;
    public short pendingMode;
    public short originX;

    /**
     * Walks the scene graph depth first, with mesh as the running state: refs[0] is the rotation,
     * values[0..2] the position, refs[2] the scale, refs[1] a scratch vector, and dirty the scale
     * mode. Each transform case saves this state, recurses into node.refs[1], then restores it so
     * that siblings see the parent's state. Returning before the restore would leak the change to
     * later nodes.
     */
    public static void renderNode(Entity mesh, Entity node) {
        switch (node.mode) {
            case 249: // scale node
                {
                    // A nonzero layer skips this transform and goes straight to the child. The
                    // rotation and translation nodes follow the same rule.
                    if (node.layer != 0) {
                        renderNode(mesh, (Entity) node.refs[1]);
                        return;
                    }
                    // pool keeps the inherited scale, which is copied back after the subtree.
                    Entity pool = new Entity((Entity) mesh.refs[2], 132);
                    short mode = mesh.dirty;
                    Entity bounds = new Entity(132);
                    // With dirty 0, the node scale is multiplied by the inherited scale per axis
                    // in 16.16. For example, 1.5 (98304) times 2.0 (131072) >> 16 = 196608, which
                    // is 3.0. Otherwise the node scale replaces the inherited one.
                    if (mode == 0) {
                        Entity ep = new Entity(
                            (int) ((long) ((Entity) node.refs[2]).values[0] * pool.values[0] >> 16),
                            (int) ((long) ((Entity) node.refs[2]).values[1] * pool.values[1] >> 16),
                            (int) ((long) ((Entity) node.refs[2]).values[2] * pool.values[2] >> 16),
                            132
                        );
                        Quaternion.copyState(ep, bounds);
                    } else {
                        Quaternion.copyState((Entity) node.refs[2], bounds);
                    }
                    // dirty is cleared while the subtree renders, so nested scale and translation
                    // nodes compose with this scale. The caller's mode is restored afterwards.
                    mesh.dirty = 0;
                    Quaternion.copyState(bounds, (Entity) mesh.refs[2]);
                    renderNode(mesh, (Entity) node.refs[1]);
                    Quaternion.copyState(pool, (Entity) mesh.refs[2]);
                    mesh.dirty = (short) mode;
                    return;
                }
            case 116: // attaches the node's appearance to a render slot
                {
                    if (ActorMotion.classifyPair(mesh, node) == -1) {
                        return;
                    }
                    Entity meshC = (Entity) mesh.refs[3];
                    Entity frag = (Entity) node.refs[1];
                    Entity scroll = (Entity) meshC.refs[3];
                    // M3G appearance layers lie in -63..63, so the byte cast keeps the value,
                    // which selects the slot.
                    byte layer = (byte) ((Appearance) frag.refs[5]).getLayer();
                    Entity texture = Quaternion.acquireSlot(layer, scroll);
                    // The transform is flushed before meshC.refs[30] is copied into the slot.
                    thesimspool.flushTransform(meshC);
                    texture.refs[0] = frag;
                    Entity dataBbox = (Entity) meshC.refs[30];
                    Entity dataProj = (Entity) texture.refs[1];
                    Quaternion.copyState(dataBbox, dataProj);
                    texture.refs[4] = (Entity) node.refs[6];
                    texture.refs[3] = (Entity) node.refs[4];
                    Entity statePool = (Entity) texture.refs[2];
                    Entity blitSrc = Blitter.getOwner(node);
                    Quaternion.copyState(blitSrc, statePool);
                    texture.refs[5] = null;
                    texture.dirty = (short) node.flag;
                    return;
                }

            case 206: // rotation node
                {
                    if (node.layer != 0) {
                        renderNode(mesh, (Entity) node.refs[1]);
                        return;
                    }
                    Quaternion qBlend = (Quaternion) mesh.refs[0];
                    // These saved components restore the inherited rotation once the subtree is
                    // done. In 4.28, 1.0 is 1 << 28.
                    int bw = qBlend.w, bx = qBlend.x, by = qBlend.y, bz = qBlend.z;
                    Quaternion objB = (Quaternion) node.refs[2];
                    int obw = objB.w, obx = objB.x, oby = objB.y, obz = objB.z;

                    // quaternion product in 4.28 fixed point
                    int rw = (int) ((long) qBlend.w * obw >> 28) - ((int) ((long) qBlend.x * obx >> 28)
                                + (int) ((long) qBlend.y * oby >> 28) + (int) ((long) qBlend.z * obz >> 28));
                    int rx = (int) ((long) qBlend.w * obx >> 28) + (int) ((long) qBlend.x * obw >> 28)
                                + (int) ((long) qBlend.y * obz >> 28) - (int) ((long) qBlend.z * oby >> 28);
                    int ry = (int) ((long) qBlend.w * oby >> 28) + (int) ((long) qBlend.y * obw >> 28)
                                - (int) ((long) qBlend.x * obz >> 28) + (int) ((long) qBlend.z * obx >> 28);
                    int rz = (int) ((long) qBlend.w * obz >> 28) + (int) ((long) qBlend.z * obw >> 28)
                                + (int) ((long) qBlend.x * oby >> 28) - (int) ((long) qBlend.y * obx >> 28);

                    qBlend.w = rw; qBlend.x = rx; qBlend.y = ry; qBlend.z = rz;

                    // These squares feed the renormalisation below, which keeps fixed-point
                    // rounding in the product from building up through nested rotation nodes.
                    int xSq = (int) ((long) qBlend.x * qBlend.x >> 28);
                    int ySq = (int) ((long) qBlend.y * qBlend.y >> 28);
                    int zSq = (int) ((long) qBlend.z * qBlend.z >> 28);
                    int wSq = (int) ((long) qBlend.w * qBlend.w >> 28);

                    // Division binds tighter than the shift, so this is (2^62 / root) >> 6. When
                    // the root is 2^28 (1.0 in 4.28), that gives 2^34 >> 6 = 2^28, so invMag is
                    // 1.0. A smaller root gives a larger invMag, which scales the quaternion back
                    // to unit length.
                    int invMag = (int) (4611686018427387904L / integerSqrt(28, xSq + ySq + zSq + wSq) >> 6);

                    qBlend.w = (int) ((long) qBlend.w * invMag >> 28);
                    qBlend.x = (int) ((long) qBlend.x * invMag >> 28);
                    qBlend.y = (int) ((long) qBlend.y * invMag >> 28);
                    qBlend.z = (int) ((long) qBlend.z * invMag >> 28);

                    renderNode(mesh, (Entity) node.refs[1]);

                    qBlend.w = bw; qBlend.x = bx; qBlend.y = by; qBlend.z = bz;
                    return;
                }

            case 203: // translation node
                {
                    if (node.layer != 0) {
                        renderNode(mesh, (Entity) node.refs[1]);
                        return;
                    }
                    int sx = mesh.values[0], sy = mesh.values[1], sz = mesh.values[2];
                    Entity shader = (Entity) mesh.refs[1];
                    Entity uniforms = (Entity) node.refs[2];

                    // The offset is scaled by the inherited scale under the same dirty rule, then
                    // rotated by the current rotation into the scratch vector mesh.refs[1].
                    if (mesh.dirty == 0) {
                        Entity entityViewBase = (Entity) mesh.refs[2];
                        Quaternion.rotateVector(shader, (int) (((long) uniforms.values[0] * entityViewBase.values[0]) >> 16), (int) (((long) uniforms.values[1] * entityViewBase.values[1]) >> 16), (int) (((long) uniforms.values[2] * entityViewBase.values[2]) >> 16), 16, (Quaternion) mesh.refs[0]);
                    } else {
                        Quaternion.rotateVector(shader, uniforms.values[0], uniforms.values[1], uniforms.values[2], 16, (Quaternion) mesh.refs[0]);
                    }
                    // The sums are taken before recursing because the subtree reuses mesh.refs[1]
                    // as scratch; the orientation node writes it.
                    mesh.values[0] = sx + shader.values[0];
                    mesh.values[1] = sy + shader.values[1];
                    mesh.values[2] = sz + shader.values[2];

                    renderNode(mesh, (Entity) node.refs[1]);

                    mesh.values[0] = sx;
                    mesh.values[1] = sy;
                    mesh.values[2] = sz;
                    return;
                }

            case 172: // orients the subtree about the node's axis
                {
                    Quaternion mq = (Quaternion) mesh.refs[0];
                    int ow = mq.w, ox = mq.x, oy = mq.y, oz = mq.z;

                    Entity sp1 = (Entity) node.refs[2];
                    // If the axis matches a new zero transform, the subtree is drawn with
                    // getControl's rotation instead of the inherited one, and position is left
                    // unchanged.
                    if (Blitter.sameShape(Quaternion.newZeroTransform(), sp1)) {
                        Quaternion tmpQuat = getControl(mesh);
                        mq.w = tmpQuat.w; mq.x = tmpQuat.x; mq.y = tmpQuat.y; mq.z = tmpQuat.z;

                        renderNode(mesh, (Entity) node.refs[1]);

                        mq.w = ow; mq.x = ox; mq.y = oy; mq.z = oz;
                        return;
                    }

                    Quaternion tmpRot = new Quaternion(Blitter.newRenderState());
                    Entity sp2 = new Entity(mesh.values[0], mesh.values[1], mesh.values[2], 132);
                    Entity sp3 = (Entity) mesh.refs[1];

                    // The -Z unit vector (-65536 is -1.0 in 16.16) is rotated by tmpRot into the
                    // shared scratch vector mesh.refs[1].
                    Quaternion.rotateVector(sp3, 0, 0, -65536, 16, tmpRot);

                    Entity sp4 = new Entity(ActorMotion.obtainCopy(16, subtract(ActorMotion.findRoot(mesh), sp2)), 132);

                    Entity sp5 = subtract((Entity) node.refs[2], sp4);

                    // This is the squared length in 16.16. The threshold 10 is about 0.00015, so
                    // the angle is only computed when the axis and sp4 differ noticeably;
                    // otherwise tmpRot is used as first built.
                    if ((int) ((long) sp5.values[0] * sp5.values[0] >> 16) + (int) ((long) sp5.values[1] * sp5.values[1] >> 16) + (int) ((long) sp5.values[2] * sp5.values[2] >> 16) > 10) {
                        int dot1 = Blitter.dotProductShift(sp3, 16, (Entity) node.refs[2]);

                        // sp6 is sp3 scaled by its dot product with the axis, minus sp3.
                        Entity sp6 = scaleCopy(dot1, 16, (Entity) node.refs[2]);
                        sp6 = subtract(sp6, sp3);
                        Entity sp7 = new Entity(sp6, 132);

                        // refAxis is sp4 x axis and activeAxis is axis x refAxis. proj and view
                        // are sp7's coordinates along these two axes.
                        Entity refAxis = new Entity(ActorMotion.obtainCopy(16, Blitter.crossProduct(sp4, 16, (Entity) node.refs[2])), 132);

                        Entity activeAxis = new Entity(ActorMotion.obtainCopy(16, Blitter.crossProduct((Entity) node.refs[2], 16, refAxis)), 132);

                        int proj = Blitter.dotProductShift(sp7, 16, activeAxis);
                        int view = -Blitter.dotProductShift(sp7, 16, refAxis);

                        // 205887 is pi in 16.16 fixed point
                        int angle = 205887 >> 1;
                        // This follows atan2(view, proj). When proj is under 10 (about 0.00015),
                        // the angle is pi/2 (102943), -pi/2 when view is negative, or 0 when view
                        // is also near zero.
                        if (proj < 0 ? -proj < 10 : proj < 10) {
                            if (view < 0 ? -view < 10 : view < 10) {
                                angle = 0;
                            } else if (view < 0) {
                                angle = -(205887 >> 1);
                            }
                        } else {
                            // view/proj in 16.16. For a negative proj the angle is mirrored to pi
                            // minus atan of the absolute ratio and takes the sign of view. For
                            // example, view equal to a positive proj gives div 65536, which is
                            // atan of 1.0.
                            int div = (int) (((long) view << 16) / proj);
                            if (proj < 0) {
                                angle = 205887 - ActorMotion.arcTan(16, div < 0 ? -div : div);
                                if (view < 0) angle = -angle;
                            } else {
                                angle = ActorMotion.arcTan(16, div);
                            }
                        }

                        Quaternion angleQ = new Quaternion((Entity) node.refs[2], angle, 16);
                        tmpRot.w = angleQ.w; tmpRot.x = angleQ.x; tmpRot.y = angleQ.y; tmpRot.z = angleQ.z;
                    }

                    int sx = mesh.values[0], sy = mesh.values[1], sz = mesh.values[2];
                    mesh.values[0] = sp2.values[0]; mesh.values[1] = sp2.values[1]; mesh.values[2] = sp2.values[2];
                    // The subtree's rotation is replaced by tmpRot rather than composed with the
                    // inherited one. Rotation and position are both put back after the recursion.
                    mq.w = tmpRot.w; mq.x = tmpRot.x; mq.y = tmpRot.y; mq.z = tmpRot.z;

                    renderNode(mesh, (Entity) node.refs[1]);

                    mq.w = ow; mq.x = ox; mq.y = oy; mq.z = oz;
                    mesh.values[0] = sx; mesh.values[1] = sy; mesh.values[2] = sz;
                    return;
                }

            case 65: // skinned mesh
                {
                    // The mesh is skipped only when classifyPair gives -1 and the node is
                    // disabled. Unlike the transform nodes, layer 0 here skips the mesh.
                    if (ActorMotion.classifyPair(mesh, node) == -1 && node.enabled == 0) return;
                    if (node.layer == 0) return;
                    // Slot 2 means the group was already traversed. Slot 1 traverses once and then
                    // becomes 2, and any other value traverses on every visit.
                    if ((byte) node.slot != 2) {
                        Entity poolD = Quaternion.firstChildOf((Entity) node.refs[8]);
                        ActorMotion.traverseGroup(poolD, 0, mesh, node);
                        if ((byte) node.slot == 1) {
                            node.slot = 2;
                        }
                    }
                    // Skinning is applied on every visit, whatever the slot.
                    Quaternion.applySkin((SkinnedMesh) node.refs[11], mesh);
                    return;
                }

            case 14: // level of detail: renders the first child whose range exceeds the squared distance
                {
                    if (!isEmptyTile((Entity) node.refs[1])) {
                        // A flag of 0 switches this level-of-detail node off.
                        if (node.flag == 0) {
                            return;
                        }
                        Entity rootNode = ActorMotion.findRoot(mesh);
                        int dx = mesh.values[0] - rootNode.values[0];
                        int dy = mesh.values[1] - rootNode.values[1];
                        int dz = mesh.values[2] - rootNode.values[2];
                        // Each term keeps 16.16: a distance of 2.0 (131072) squares to 262144,
                        // which is 4.0. The int cast wraps once the sum passes about 32767,
                        // roughly 181 units away.
                        int distSq = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16)
                                + (int) ((long) dz * dz >> 16);
                        // Ranges are tested in list order and the first with values[0] above
                        // distSq is drawn, so entries must ascend. Beyond the last range nothing
                        // is drawn.
                        for (int i = 0; i < thesimspool.getCount((Entity) node.refs[1]); i++) {
                            if (getElementAt(i, (Entity) node.refs[1]).values[0] > distSq) {
                                renderNode(mesh, (Entity) getElementAt(i, (Entity) node.refs[1]).refs[0]);
                                return;
                            }
                        }
                    }
                    return;
                }

            default:
                // Level 0 hides a group and everything under it. Case 173 of releaseObject sets
                // this.
                if (node.level == 0) return;
                for (int i = 0; i < thesimspool.getCount((Entity) node.refs[1]); i++) {
                    renderNode(mesh, getElementAt(i, (Entity) node.refs[1]));
                }
                return;
        }
    }

    public static void setFogFor(Entity mesh, Entity uniform) {
        // The mesh is stored before it is read back, so a null mesh clears the fog on the
        // Appearance.
        uniform.refs[1] = mesh;
        Appearance appearance = (Appearance) uniform.refs[5];

        Fog fogVal;
        if ((Entity) uniform.refs[1] == null) {
            fogVal = null;
        } else {
            fogVal = (Fog) ((Entity) uniform.refs[1]).refs[0];
        }

        appearance.setFog(fogVal);
    }

    /**
     * Tears an object down according to its mode. Several cases hand a reference to updateTimers
     * together with the active scene's refs[7] before nulling it.
     */
    public static void releaseObject(Entity idS) {
        switch (idS.mode) {
            case 3:
                thesimspool.releaseResources(idS);
                return;

            case 7:
            case 71:
                Quaternion.shutdown(idS);
                return;

            case 12:
                idS.refs[5] = null;
                return;

            case 24:
                {
                    setDepthTest(true, idS);
                    Entity scenegraph = (Entity) idS.refs[36];
                    Entity scene = (Entity) scenegraph.refs[6];
                    // This always takes index 0 and detaches it, so detachNode must lower the
                    // count or the loop never ends.
                    while (thesimspool.getCount((Entity) scene.refs[1]) != 0) {
                        Entity obj = Quaternion.getNodeAt(0, scene);
                        Quaternion.countItems(obj, (Entity) idS.refs[32]);
                        thesimspool.detachNode(obj, scene);
                    }
                    // The link in refs[37] is only cleared when its target child is idS itself.
                    if (Quaternion.getTargetChild((Entity) idS.refs[37]) == idS) {
                        ActorMotion.setParent(null, (Entity) idS.refs[37]);
                        Quaternion.setParentLink(null, (Entity) idS.refs[37]);
                    }
                    idS.refs[37] = null;
                    idS.refs[37] = null;
                    thesimspool.releaseResources(idS);
                    return;
                }

            case 28:
            case 90:
            case 244:
                Quaternion.releaseResources(idS);
                return;

            case 37:
            case 129:
            case 133:
            case 228:
                idS.refs[18] = null;
                thesimspool.releaseResources2(idS);
                return;

            case 40:
                thesimspool.releaseResources2(idS);
                return;

            case 42:
            case 188:
            case 232:
                ActorMotion.resetState((Entity) idS.refs[0]);
                if ((Entity) idS.refs[1] != null) {
                    // The parent link is reset only when the reference is reachable.
                    if (isReachable((Entity) idS.refs[1])) {
                        Quaternion.setParentLink(null, Quaternion.getTargetChild(idS));
                    }
                    Entity scene = (Entity) Blitter.getCurrent().refs[9];
                    Entity locb = (Entity) scene.refs[7];
                    thesimspool.updateTimers((Entity) idS.refs[1], locb);
                    idS.refs[1] = null;
                }
                return;

            case 56:
                Quaternion.detach(idS);
                return;

            case 64:
                // refs[19] must hold at least 14 entries.
                for (int i = 0; i < 14; i++) {
                    ((ActorMotion[]) idS.refs[19])[i] = null;
                }
                ActorMotion.resetCounter(idS);
                return;

            case 75:
                {
                    idS.values[10] = -1;
                    idS.values[11] = -1;
                    if ((Entity) idS.refs[26] != null) {
                        Quaternion.release2((Entity) idS.refs[26]);
                        idS.refs[26] = null;
                        // refs[32] is dropped together with refs[26].
                        idS.refs[32] = null;
                    }
                    if ((Entity) idS.refs[27] != null) {
                        Quaternion.release2((Entity) idS.refs[27]);
                        idS.refs[27] = null;
                    }
                    if ((Entity) idS.refs[25] != null) {
                        Quaternion.release2((Entity) idS.refs[25]);
                        idS.refs[25] = null;
                    }
                    for (int i = 0; i < 5; i++) {
                        // refs[29] must hold at least 5 entries.
                        if (((Entity[]) idS.refs[29])[i] != null) {
                            Quaternion.release2(((Entity[]) idS.refs[29])[i]);
                            ((Entity[]) idS.refs[29])[i] = null;
                        }
                    }
                    if ((Entity) idS.refs[28] != null) {
                        Quaternion.release2((Entity) idS.refs[28]);
                        idS.refs[28] = null;
                    }
                    // The queue is flushed unless values[13] is 1.
                    if (idS.values[13] != 1) {
                        Entity ref = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                        flushQueue(ref);
                    }
                    Quaternion.shutdown(idS);
                    return;
                }

            case 97:
                if ((Entity) idS.refs[20] != null) {
                    Quaternion.release2((Entity) idS.refs[20]);
                    idS.refs[20] = null;
                }
                if ((Entity) idS.refs[19] != null) {
                    Quaternion.release2((Entity) idS.refs[19]);
                    idS.refs[19] = null;
                }
                if ((Entity) idS.refs[21] != null) {
                    Quaternion.release2((Entity) idS.refs[21]);
                    idS.refs[21] = null;
                }
                thesimspool.releaseResources2(idS);
                return;

            case 101:
                {
                    if ((Entity) idS.refs[33] != null) {
                        Entity scene = (Entity) Blitter.getCurrent().refs[9];
                        Entity locb = (Entity) scene.refs[7];
                        thesimspool.updateTimers((Entity) idS.refs[33], locb);
                        idS.refs[33] = null;
                    }
                    idS.weights[0] = -1;
                    idS.refs[0] = null;
                    idS.values[11] = 0;
                    idS.slot = 0;
                    idS.values[14] = 0;
                    idS.enabled = 1;
                    idS.index = 0;
                    for (int i = 0; i < 5; i++) {
                        ((Entity[]) idS.refs[38])[i] = null;
                        ((Entity[]) idS.refs[35])[i] = null;
                    }
                    Quaternion.resetEntity(idS);
                    return;
                }

            case 105:
                thesimspool.resetState(idS);
                if ((Entity) idS.refs[9] != null) {
                    Quaternion.setParentLink(null, (Entity) idS.refs[9]);
                    idS.refs[9] = null;
                }
                if ((Entity) idS.refs[8] != null) {
                    ActorMotion nulllist = new ActorMotion();
                    ActorMotion.attach(nulllist, null, idS);
                    idS.refs[8] = null;
                }
                if ((Entity) idS.refs[6] != null) {
                    Entity poolmod = (Entity) Blitter.getCurrent().refs[9];
                    Entity ref = (Entity) poolmod.refs[7];
                    thesimspool.updateTimers((Entity) idS.refs[6], ref);
                    idS.refs[6] = null;
                }
                idS.refs[5] = null;
                return;

            case 108:
                if ((Entity[]) idS.refs[19] != null) {
                    // The bound is values[10], not the array length, and the count is zeroed
                    // afterwards.
                    for (int i = 0; i < idS.values[10]; i++) {
                        ((Entity[]) idS.refs[19])[i] = null;
                    }
                }
                idS.refs[19] = null;
                idS.values[10] = 0;
                ActorMotion.resetCounter(idS);
                return;

            case 112:
                {
                    Quaternion.setParentLink(null, getNodeAt(Quaternion.getActiveRoot()));
                    Entity activescene = (Entity) Blitter.getCurrent().refs[9];
                    Entity locb = (Entity) activescene.refs[7];
                    Entity trig = Quaternion.getSide(idS);
                    int col = Blitter.colorForIndex(trig.values[0]);
                    if (Blitter.isSetAt(col, locb)) {
                        Entity activescene2 = (Entity) Blitter.getCurrent().refs[9];
                        Entity locb2 = (Entity) activescene2.refs[7];
                        Quaternion.removeRecursive(col, locb2);
                    }
                    Quaternion.shutdown(idS);
                    return;
                }

            case 123:
                if ((Entity) idS.refs[0] != null) {
                    if (isReachable((Entity) idS.refs[0])) {
                        setVisible(false, idS);
                        Quaternion.setParentLink(null, idS);
                    }
                    ActorMotion.resetState((Entity) idS.refs[1]);
                    idS.flag = 0;
                    Entity scene = (Entity) Blitter.getCurrent().refs[9];
                    Entity locb = (Entity) scene.refs[7];
                    thesimspool.updateTimers((Entity) idS.refs[0], locb);
                    idS.refs[0] = null;
                }
                return;

            case 127:
                idS.refs[25] = null;
                Quaternion.shutdown(idS);
                return;

            case 154:
                {
                    Object ioptr = null;
                    if (idS.flag != 0) {
                        ActorMotion.levelToValue(idS.flag);
                    }
                    ActorMotion.resetCounter(idS);
                    return;
                }

            case 165:
                {
                    idS.refs[14] = null;
                    idS.refs[15] = null;
                    idS.refs[13] = null;
                    switchBuffer(false, idS);
                    if ((Entity) idS.refs[12] != null) {
                        Entity scene = (Entity) Blitter.getCurrent().refs[9];
                        Entity locb = (Entity) scene.refs[7];
                        thesimspool.updateTimers((Entity) idS.refs[12], locb);
                        idS.refs[12] = null;
                    }
                    if ((Entity) idS.refs[9] != null) {
                        idS.refs[9] = null;
                    }
                    idS.refs[6] = null;
                    idS.refs[8] = null;
                    for (int i = 0; i < ((Entity[]) idS.refs[10]).length; i++) {
                        ((Entity[]) idS.refs[10])[i] = null;
                    }
                    for (int i = 0; i < ((Entity[]) idS.refs[11]).length; i++) {
                        ((Entity[]) idS.refs[11])[i] = null;
                    }
                    for (int i = 0; i < ((short[][]) idS.refs[16]).length; i++) {
                        ((short[][]) idS.refs[16])[i] = null;
                    }
                    Quaternion.detach(idS);
                    return;
                }

            case 173:
                {
                    // Level 0 makes renderNode's default branch skip this object's children.
                    idS.level = 0;
                    Entity ref = (Entity) idS.refs[7];
                    // refs[7], [13], [12] and [19] are released without a null check, and
                    // releaseObject reads mode straight away, so they must be set. Only refs[9]
                    // may be null.
                    releaseObject(ref);
                    for (int i = 0; i < ((Entity) idS.refs[14]).values[7]; i++) {
                        Entity child = ((Entity[]) ((Entity) idS.refs[14]).refs[4])[i];
                        if (Quaternion.isKind78(child)) {
                            if ((Entity) child.refs[7] != null) {
                                Entity scene = (Entity) Blitter.getCurrent().refs[9];
                                Entity locb = (Entity) scene.refs[7];
                                thesimspool.updateTimers((Entity) child.refs[7], locb);
                                child.refs[7] = null;
                            }
                            child.refs[8] = null;
                        }
                    }
                    Entity ref3 = (Entity) idS.refs[13];
                    releaseObject(ref3);
                    Entity pool2 = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5];
                    ActorMotion.drainQueue(pool2);
                    idS.values[6] = -1;
                    idS.dirty = 0;
                    idS.values[8] = 0;
                    Entity ref4 = (Entity) idS.refs[12];
                    releaseObject(ref4);
                    for (int i = 0; i < 20; i++) {
                        if (((Entity[]) idS.refs[15])[i] != null) {
                            ((Entity[]) idS.refs[15])[i] = null;
                            // values[9] counts the occupied entries of refs[15] and drops by one
                            // for each one cleared.
                            idS.values[9] = idS.values[9] - 1;
                        }
                    }
                    Entity ref5 = (Entity) idS.refs[9];
                    if (ref5 != null) {
                        Entity ref6 = (Entity) idS.refs[9];
                        releaseObject(ref6);
                        idS.refs[9] = null;
                    }
                    Entity activescene = (Entity) Blitter.getCurrent().refs[9];
                    Entity locb = (Entity) activescene.refs[7];
                    Entity poolb = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    // The first 11 slots of the pool are cleared and emptied.
                    for (int i = 0; i < 11; i++) {
                        ActorMotion.clearSlot(i, poolb);
                        ((Entity[]) poolb.refs[2])[i] = null;
                    }
                    if ((Entity) idS.refs[11] != null) {
                        thesimspool.updateTimers((Entity) idS.refs[11], locb);
                        idS.refs[11] = null;
                    }
                    Entity queue = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                    // The queue is flushed before releaseTarget2 and before its head is read.
                    flushQueue(queue);
                    Blitter.releaseTarget2(queue);
                    Entity queueHead = (Entity) queue.refs[1];
                    if ((Entity) queueHead.refs[0] != null) {
                        Entity scene = (Entity) Blitter.getCurrent().refs[9];
                        Entity locb2 = (Entity) scene.refs[7];
                        thesimspool.updateTimers((Entity) queueHead.refs[0], locb2);
                        queueHead.refs[0] = null;
                    }
                    thesimspool.resetState(thesimspool.getCachedNode());
                    Entity ref7 = (Entity) idS.refs[19];
                    releaseObject(ref7);
                    if ((Entity) idS.refs[14] != null) {
                        if (Quaternion.canTarget((Entity) idS.refs[14])) {
                            Entity queuepool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
                            Quaternion.flushEntry(queuepool);
                        }
                    }
                    Quaternion.releaseResources(idS);
                    return;
                }

            case 177:
                {
                    if ((Entity) idS.refs[3] != null) {
                        Entity ioptr = (Entity) idS.refs[3];
                        // The entity is ticked with zeros before its state is reset.
                        tickEntity(0, 0, ioptr);
                        Entity ioptr2 = (Entity) idS.refs[3];
                        ActorMotion.resetState(ioptr2);
                        idS.refs[3] = null;
                    }
                    ActorMotion.resetState(idS);
                    idS.refs[4] = null;
                    idS.refs[5] = null;
                    return;
                }

            case 208:
            case 245:
                ActorMotion.resetCounter(idS);
                return;

            case 226:
                idS.refs[0] = null;
                idS.refs[3] = null;
                idS.refs[4] = null;
                return;

            case 230:
                // It is removed from the camera node's Vector only while active.
                if (isActive(idS)) {
                    ((Vector) thesimspool.cameraNode.refs[3]).removeElement(idS);
                }
                idS.refs[3] = null;
                idS.flag = 0;
                return;

            case 246:
                Quaternion.resetEntity(idS);
                return;

            case 247:
                Quaternion.releaseResources(idS);
                return;

            case 250:
                {
                    if ((Entity) idS.refs[18] != null) {
                        Entity idSB = (Entity) idS.refs[18];
                        setVisible(false, idSB);
                        idS.refs[18] = null;
                    }
                    thesimspool.releaseResources2(idS);
                    return;
                }

            case 253:
                Blitter.resetState(idS);
                return;

            case 264:
                idS.refs[4] = null;
                idS.refs[0] = null;
                idS.values[0] = -2;
                for (int i = 0; i < ((Entity[]) idS.refs[2]).length; i++) {
                    ((Entity[]) idS.refs[2])[i] = null;
                }
                for (int i = 0; i < ((Entity[]) idS.refs[1]).length; i++) {
                    ((Entity[]) idS.refs[1])[i] = null;
                }
                return;

            default:
                ActorMotion.resetCounter(idS);
                return;
        }

    }
}
