import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable {
    public static GameScreen renderer;
    public String label;
    public static float[] ambientColor;
    public static float[] scratch;
    public static Transform cameraTransform;
    public static short activeSlot;
    public volatile boolean running;
    public static int counter;
    public boolean loaded;
    public boolean paused2;
    public static short[] edgeIndices;
    public boolean paused3;
    public static int frameCount;
    public boolean dirty2;
    public static short[] indexBuffer;

    /**
     * Fills refs[5] and refs[4] of ent from refs[2], refs[3], refs[6], refs[7], refs[12] and the
     * scaler in refs[0].values[6]. All values are 16.16 fixed point.
     */
    public static void scaleToFrustum(Entity ent) {
        Entity bounds = new Entity(Math.abs(((Entity) ent.refs[6]).values[0]), Math.abs(((Entity) ent.refs[6]).values[1]), Math.abs(((Entity) ent.refs[6]).values[2]), 132);
        // For each axis, bounds keeps the larger magnitude of refs[6] and refs[7], so the result
        // covers both whatever their signs.
        if (bounds.values[0] < Math.abs(((Entity) ent.refs[7]).values[0])) {
            bounds.values[0] = Math.abs(((Entity) ent.refs[7]).values[0]);
        }
        if (bounds.values[1] < Math.abs(((Entity) ent.refs[7]).values[1])) {
            bounds.values[1] = Math.abs(((Entity) ent.refs[7]).values[1]);
        }
        if (bounds.values[2] < Math.abs(((Entity) ent.refs[7]).values[2])) {
            bounds.values[2] = Math.abs(((Entity) ent.refs[7]).values[2]);
        }
        int scaler = ((Entity) ent.refs[0]).values[6];
        // Each ratio divides the bound by the 16.16 product of refs[2] and scaler, and a zero
        // product throws ArithmeticException. Example: bound 2.0 (131072) over extent 1.0 and
        // scaler 1.0 gives 131072, which is 2.0.
        int ratioX = (int) (((long) bounds.values[0] << 16) / (int) ((long) ((Entity) ent.refs[2]).values[0] * scaler >> 16));
        int ratioY = (int) (((long) bounds.values[1] << 16) / (int) ((long) ((Entity) ent.refs[2]).values[1] * scaler >> 16));
        int ratioZ = (int) (((long) bounds.values[2] << 16) / (int) ((long) ((Entity) ent.refs[2]).values[2] * scaler >> 16));
        int scaledX = GameScreen.integerSqrt(16, ratioX);
        int scaledY = GameScreen.integerSqrt(16, ratioY);
        // refs[5] gets the bound over refs[2] without the scaler. refs[4] gets twice the
        // integerSqrt result times refs[12] and the scaler, minus refs[3].
        int scaledZ = GameScreen.integerSqrt(16, ratioZ);
        ((Entity) ent.refs[5]).values[0] = (int) (((long) bounds.values[0] << 16) / ((Entity) ent.refs[2]).values[0]);
        ((Entity) ent.refs[5]).values[1] = (int) (((long) bounds.values[1] << 16) / ((Entity) ent.refs[2]).values[1]);
        ((Entity) ent.refs[5]).values[2] = (int) (((long) bounds.values[2] << 16) / ((Entity) ent.refs[2]).values[2]);
        ((Entity) ent.refs[4]).values[0] = (int) ((long) ((int) ((long) scaledX * ((Entity) ent.refs[12]).values[0] >> 16) << 1) * scaler >> 16) - ((Entity) ent.refs[3]).values[0];
        ((Entity) ent.refs[4]).values[1] = (int) ((long) ((int) ((long) scaledY * ((Entity) ent.refs[12]).values[1] >> 16) << 1) * scaler >> 16) - ((Entity) ent.refs[3]).values[1];
        ((Entity) ent.refs[4]).values[2] = (int) ((long) ((int) ((long) scaledZ * ((Entity) ent.refs[12]).values[2] >> 16) << 1) * scaler >> 16) - ((Entity) ent.refs[3]).values[2];
    }

    /**
     * Follows the same steps as scaleToFrustum, but reads the scaler from refs[0].values[5] and
     * the multiplier from refs[8] instead of refs[12]. Arithmetic changes must be made in both
     * methods.
     */
    public static void scaleToFrustumAlt(Entity ent) {
        Entity bounds = new Entity(Math.abs(((Entity) ent.refs[6]).values[0]), Math.abs(((Entity) ent.refs[6]).values[1]), Math.abs(((Entity) ent.refs[6]).values[2]), 132);
        if (bounds.values[0] < Math.abs(((Entity) ent.refs[7]).values[0])) {
            bounds.values[0] = Math.abs(((Entity) ent.refs[7]).values[0]);
        }
        if (bounds.values[1] < Math.abs(((Entity) ent.refs[7]).values[1])) {
            bounds.values[1] = Math.abs(((Entity) ent.refs[7]).values[1]);
        }
        if (bounds.values[2] < Math.abs(((Entity) ent.refs[7]).values[2])) {
            bounds.values[2] = Math.abs(((Entity) ent.refs[7]).values[2]);
        }
        int scaler = ((Entity) ent.refs[0]).values[5];
        int ratioX = (int) (((long) bounds.values[0] << 16) / (int) ((long) ((Entity) ent.refs[2]).values[0] * scaler >> 16));
        int ratioY = (int) (((long) bounds.values[1] << 16) / (int) ((long) ((Entity) ent.refs[2]).values[1] * scaler >> 16));
        int ratioZ = (int) (((long) bounds.values[2] << 16) / (int) ((long) ((Entity) ent.refs[2]).values[2] * scaler >> 16));
        int scaledX = GameScreen.integerSqrt(16, ratioX);
        int scaledY = GameScreen.integerSqrt(16, ratioY);
        int scaledZ = GameScreen.integerSqrt(16, ratioZ);
        ((Entity) ent.refs[5]).values[0] = (int) (((long) bounds.values[0] << 16) / ((Entity) ent.refs[2]).values[0]);
        ((Entity) ent.refs[5]).values[1] = (int) (((long) bounds.values[1] << 16) / ((Entity) ent.refs[2]).values[1]);
        ((Entity) ent.refs[5]).values[2] = (int) (((long) bounds.values[2] << 16) / ((Entity) ent.refs[2]).values[2]);
        ((Entity) ent.refs[4]).values[0] = (int) ((long) ((int) ((long) scaledX * ((Entity) ent.refs[8]).values[0] >> 16) << 1) * scaler >> 16) - ((Entity) ent.refs[3]).values[0];
        ((Entity) ent.refs[4]).values[1] = (int) ((long) ((int) ((long) scaledY * ((Entity) ent.refs[8]).values[1] >> 16) << 1) * scaler >> 16) - ((Entity) ent.refs[3]).values[1];
        ((Entity) ent.refs[4]).values[2] = (int) ((long) ((int) ((long) scaledZ * ((Entity) ent.refs[8]).values[2] >> 16) << 1) * scaler >> 16) - ((Entity) ent.refs[3]).values[2];
    }

    public static void attachToParent(Entity entity, Entity parent) {
        // Attaching the entity already linked does nothing. Attaching null stores the null and
        // skips layout and release.
        if (((Entity) parent.refs[2]) != entity) {
            parent.refs[2] = entity;
            if (entity == null) {
                return;
            }
            ActorMotion.layoutText(parent);
            // buildShortTable runs only for slot 0, and always before releaseNode.
            if (parent.slot == 0) {
                GameScreen.buildShortTable(true, parent);
            }
            GameScreen.releaseNode(parent);
        }
    }

    public static void drawTexturedQuad(Entity target, Entity blit, Entity context) {
        // context.dirty is narrowed to a byte. context.refs[0] is the Quaternion handed to
        // transformPoint, and context.refs[1] is added to its result.
        Entity pitchOut = Blitter.transformPoint(blit.values[0], blit.values[1], blit.values[2], (byte) context.dirty, (Quaternion) context.refs[0]);
        Entity merged = addNodes((Entity) context.refs[1], pitchOut);
        Quaternion.copyState(merged, target);
    }

    public static void applyColorTint(Entity tint, Entity material) {
        // Materials with mode 56 are left untouched.
        if (material.mode != 56) {
            // && binds tighter than ||. Mode 0 always rebuilds, and mode 1 rebuilds only when the
            // tint differs from the one recorded in refs[7]. Any other value skips the rebuild.
            if (material.values[2] == 0 || material.values[2] == 1 && !Blitter.sameColors(tint, (Entity) material.refs[7])) {
                short[] redRamp = Quaternion.channelRamp(0, ((int[]) tint.refs[0])[0], material);
                short[] greenRamp = Quaternion.channelRamp(1, ((int[]) tint.refs[0])[1], material);
                short[] blueRamp = Quaternion.channelRamp(2, ((int[]) tint.refs[0])[2], material);
                Entity scratchImage = new Entity(207);
                // The scratch image is sized to the base image in refs[8] and reused for every
                // layer and mask, so it is cleared or filled before each use.
                setupImage(3072, scratchImage);
                Quaternion.allocateImage(ActorMotion.getWidth((Entity) material.refs[8]), ((Entity) material.refs[8]).flag, scratchImage);
                short[][] ramps = new short[3][];
                for (int i = 0; i < 3; i++) {
                    ramps[i] = new short[3];
                }
                GameScreen.copyShorts(redRamp, ramps[0]);
                GameScreen.copyShorts(greenRamp, ramps[1]);
                GameScreen.copyShorts(blueRamp, ramps[2]);

                // copy the base image into the output texture
                Entity baseImage = (Entity) material.refs[8];
                Entity outputImage = (Entity) material.refs[9];
                Entity baseBlit = new Entity(82);
                baseBlit.refs[0] = (int[]) outputImage.refs[1];
                baseBlit.slot = outputImage.level;
                short[] baseRect = (short[]) baseBlit.refs[3];
                ActorMotion.writeRect(Blitter.makeRect((short) 0, (short) 0, Blitter.widthOf(outputImage), Quaternion.heightOf(outputImage)), baseRect);
                short[] baseOrigin = (short[]) baseBlit.refs[5];
                Blitter.writePoint(Quaternion.makePoint((short) 0, (short) 0), baseOrigin);
                int[] basePixels = Quaternion.decodePixels((byte[]) baseImage.refs[0], ((byte[]) baseImage.refs[0]).length / Blitter.bytesPerPixel(pixelFormat(baseImage)), pixelFormat(baseImage));
                baseBlit.refs[1] = basePixels;
                baseBlit.linkLevel = baseImage.level;
                Quaternion.setAlpha((short) 255, baseBlit);
                // The base image is drawn first, so the layers and masks that follow are drawn
                // over it.
                Blitter.blitFormat(pixelFormat(baseImage), baseBlit);

                // tint each layer and its mask, then draw both onto the output texture
                for (int i = 0; i < 3; i++) {
                    short[] ramp = ramps[i];
                    Entity layerImage = ((Entity[]) material.refs[10])[i];
                    Entity maskImage = ((Entity[]) material.refs[11])[i];
                    Quaternion.applyPalette(ramp, layerImage);
                    int[] clearPixels = (int[]) scratchImage.refs[1];
                    int length = ((int[]) scratchImage.refs[1]).length;
                    // Zeroing scratch keeps pixels from the previous layer out of this one.
                    for (int k = 0; k < length; k++) {
                        clearPixels[k] = 0;
                    }
                    Entity layerBlit = new Entity(82);
                    layerBlit.refs[0] = (int[]) scratchImage.refs[1];
                    layerBlit.slot = scratchImage.level;
                    short[] layerRect = (short[]) layerBlit.refs[3];
                    ActorMotion.writeRect(Blitter.makeRect((short) 0, (short) 0, Blitter.widthOf(scratchImage), Quaternion.heightOf(scratchImage)), layerRect);
                    short[] layerOrigin = (short[]) layerBlit.refs[5];
                    Blitter.writePoint(Quaternion.makePoint((short) 0, (short) 0), layerOrigin);
                    layerBlit.refs[1] = (int[]) layerImage.refs[1];
                    layerBlit.linkLevel = layerImage.level;
                    Quaternion.setAlpha((short) 255, layerBlit);
                    Blitter.blitFormat(pixelFormat(layerImage), layerBlit);

                    Entity layerTarget = (Entity) material.refs[9];
                    Entity layerOutBlit = new Entity(82);
                    layerOutBlit.refs[0] = (int[]) layerTarget.refs[1];
                    layerOutBlit.slot = layerTarget.level;
                    short[] layerOutRect = (short[]) layerOutBlit.refs[3];
                    ActorMotion.writeRect(Blitter.makeRect((short) 0, (short) 0, Blitter.widthOf(layerTarget), Quaternion.heightOf(layerTarget)), layerOutRect);
                    short[] layerOutOrigin = (short[]) layerOutBlit.refs[5];
                    Blitter.writePoint(Quaternion.makePoint((short) 0, (short) 0), layerOutOrigin);
                    layerOutBlit.refs[1] = (int[]) scratchImage.refs[1];
                    layerOutBlit.linkLevel = scratchImage.level;
                    Quaternion.setAlpha((short) 255, layerOutBlit);
                    layerOutBlit.layer = 1;
                    Blitter.blitFormat(pixelFormat(scratchImage), layerOutBlit);

                    Quaternion.applyPalette(ramp, maskImage);
                    int[] fillPixels = (int[]) scratchImage.refs[1];
                    int fillLength = ((int[]) scratchImage.refs[1]).length;
                    // The mask pass starts from all bits set (0xFFFFFFFF) instead of zero.
                    for (int k = 0; k < fillLength; k++) {
                        fillPixels[k] = -1;
                    }
                    // layerBlit is reused for the mask with only its source and target changed.
                    // Its rect, origin and alpha carry over from the layer pass.
                    layerBlit.refs[0] = (int[]) scratchImage.refs[1];
                    layerBlit.slot = scratchImage.level;
                    layerBlit.refs[1] = (int[]) maskImage.refs[1];
                    layerBlit.linkLevel = maskImage.level;
                    Blitter.blitFormat(pixelFormat(maskImage), layerBlit);

                    Entity maskTarget = (Entity) material.refs[9];
                    Entity maskOutBlit = new Entity(82);
                    maskOutBlit.refs[0] = (int[]) maskTarget.refs[1];
                    maskOutBlit.slot = maskTarget.level;
                    short[] maskOutRect = (short[]) maskOutBlit.refs[3];
                    ActorMotion.writeRect(Blitter.makeRect((short) 0, (short) 0, Blitter.widthOf(maskTarget), Quaternion.heightOf(maskTarget)), maskOutRect);
                    short[] maskOutOrigin = (short[]) maskOutBlit.refs[5];
                    Blitter.writePoint(Quaternion.makePoint((short) 0, (short) 0), maskOutOrigin);
                    maskOutBlit.refs[1] = (int[]) scratchImage.refs[1];
                    maskOutBlit.linkLevel = scratchImage.level;
                    Quaternion.setAlpha((short) 255, maskOutBlit);
                    maskOutBlit.level = 1;
                    Blitter.blitFormat(pixelFormat(scratchImage), maskOutBlit);
                }

                Entity textureImage = (Entity) material.refs[9];
                short width = ActorMotion.getWidth((Entity) material.refs[9]);
                short height = ((Entity) material.refs[9]).flag;
                int[] pixels = (int[]) ((Entity) material.refs[9]).refs[1];
                byte[] bytes = null;
                if (pixelFormat(textureImage) == 3072) {
                    // three bytes per pixel: red, green, blue
                    int size = width * height * 3;
                    bytes = new byte[size];
                    int out = 0;
                    int px = 0;
                    // This reads width*height pixels, so the pixel array of refs[9] must hold at
                    // least that many.
                    while (out < size) {
                        bytes[out++] = (byte) ((pixels[px] & 0xff0000) >> 16);
                        bytes[out++] = (byte) ((pixels[px] & 0xff00) >> 8);
                        bytes[out++] = (byte) (pixels[px] & 0xff);
                        px++;
                    }
                } else if (pixelFormat(textureImage) == 36928) {
                    // four bytes per pixel: red, green, blue, alpha
                    int size = width * height * 4;
                    bytes = new byte[size];
                    int out = 0;
                    int px = 0;
                    while (out < size) {
                        bytes[out++] = (byte) ((pixels[px] & 0xff0000) >> 16);
                        bytes[out++] = (byte) ((pixels[px] & 0xff00) >> 8);
                        bytes[out++] = (byte) (pixels[px] & 0xff);
                        // Pixels are ARGB ints, so alpha moves from the top byte to the last. The
                        // byte cast keeps only the low 8 bits, so the sign-extending shift has no
                        // effect on the result. Example: 0x80FF4020 becomes FF 40 20 80.
                        bytes[out++] = (byte) ((pixels[px] & ~0xffffff) >> 24);
                        px++;
                    }
                }
                GameScreen.setImageData(width, height, bytes, textureImage);
                GameScreen.bindTexture(0, (Entity) material.refs[9], (Entity) material.refs[6]);
                GameScreen.markUpdated(true, material);
                // The tint is recorded last, so the next mode 1 check compares against the tint
                // actually uploaded.
                Entity appliedTint = (Entity) material.refs[7];
                for (int i = 0; i < 3; i++) {
                    ((int[]) appliedTint.refs[0])[i] = ((int[]) tint.refs[0])[i];
                }
            }
            return;
        }
    }

    public static void relinkChildren(Entity newParent, Entity entity) {
        Entity resolved = Blitter.resolveRedirect(newParent);
        Entity oldParent = (Entity) entity.refs[4];
        entity.refs[4] = resolved;
        int durationNew = 0;
        // Both do-while counts include their start node, so each is at least 1. mergeRange gets
        // the difference in chain length, for example 3 - 1 = 2.
        Entity cursor = resolved;
        do {
            durationNew++;
            cursor = Quaternion.getTargetChild(cursor);
        } while (cursor != null);

        int durationOld = 0;
        cursor = oldParent;
        do {
            durationOld++;
            cursor = Quaternion.getTargetChild(cursor);
        } while (cursor != null);

        GameScreen.mergeRange(oldParent, resolved, durationNew - durationOld);
    }

    public static void dispatchAction(Entity entity, Entity ent) {
        short mode = ent.mode;

        // 143 and the default case recurse into refs[3] and refs[10]. Only 220 and 22 end the
        // walk, so a chain that reaches neither recurses until the stack overflows.
        switch (mode) {
            case 143:
                dispatchAction(entity, (Entity) ent.refs[3]);
                return;
            case 220:
                Quaternion.copyState(entity, (Entity) ent.refs[13]);
                return;
            case 22:
                Quaternion.copyState(entity, (Entity) ent.refs[13]);
                Quaternion.ensureLight(ent);
                Entity shifted = Blitter.shiftedVector(16);
                Entity negated = Blitter.negatedCopy(shifted);
                Quaternion tempQuat = obtainRect();
                Entity scaledFrom = new Entity(Quaternion.scaleVector(12, negated), 132);
                Entity scaledEntity = new Entity(Quaternion.scaleVector(12, entity), 132);
                GameScreen.scaleVector(28, scaledFrom);
                GameScreen.scaleVector(28, scaledEntity);
                int dot = Blitter.dotProductShift(scaledEntity, 28, scaledFrom);
                int q;
                if (dot > 268435456) {
                    q = 268435456;
                } else if (dot < -268435456) {
                    q = 0;
                } else {
                    // The clamps keep dot within ±2^28 (±1.0 with 28 fraction bits), so dot + 2^28
                    // cannot overflow. This computes (1 + dot) / 2, and the square root that
                    // follows gives q. Example: perpendicular vectors give dot 0, which becomes
                    // 2^27 (0.5) before the root.
                    q = (int) ((long) (dot + 268435456) * 134217728 >> 28);
                    q = GameScreen.integerSqrt(28, q);
                }
                // With near-opposite vectors, q is tiny and the cross product is near zero, so
                // dividing by 2q would blow up. A half turn about an axis taken from the negated
                // vector is used instead.
                if (q < 10) {
                    // 205887 is pi in 16.16 fixed point
                    Entity fallbackAxis = Blitter.obtainPooled();
                    ActorMotion.normalizeVector(fallbackAxis, 16, negated);
                    fillMatrixFromVertex(fallbackAxis, 205887, 16, tempQuat);
                } else {
                    tempQuat.w = q;
                    tempQuat.x = (int) ((long) scaledFrom.values[1] * scaledEntity.values[2] >> 28) - (int) ((long) scaledFrom.values[2] * scaledEntity.values[1] >> 28);
                    tempQuat.y = (int) ((long) scaledFrom.values[2] * scaledEntity.values[0] >> 28) - (int) ((long) scaledFrom.values[0] * scaledEntity.values[2] >> 28);
                    tempQuat.z = (int) ((long) scaledFrom.values[0] * scaledEntity.values[1] >> 28) - (int) ((long) scaledFrom.values[1] * scaledEntity.values[0] >> 28);
                    // The cross product divided by 2q gives the x, y and z parts. q is at least 10
                    // here, so the divisor is never zero.
                    tempQuat.x = (int) (((long) tempQuat.x << 28) / (q << 1));
                    tempQuat.y = (int) (((long) tempQuat.y << 28) / (q << 1));
                    tempQuat.z = (int) (((long) tempQuat.z << 28) / (q << 1));
                }
                Quaternion quat = new Quaternion(tempQuat);
                Entity rotationAxis = new Entity(132);
                int angle = ActorMotion.computeScaled(rotationAxis, 16, quat);
                Transform transform = new Transform();
                // Transform.postRotate takes float angle and axis values, so the 16.16 results are
                // divided by 65536.
                transform.postRotate((float) GameScreen.fixedScale(16, angle) / 65536,
                        (float) rotationAxis.values[0] / 65536,
                        (float) rotationAxis.values[1] / 65536,
                        (float) rotationAxis.values[2] / 65536);
                ((Light) ent.refs[39]).setTransform(transform);
                GameScreen.applyLights(ent);
                return;
            default:
                dispatchAction(entity, (Entity) ent.refs[10]);
                return;
        }
    }

    /**
     * Tests whether the circle centered at (x2, y2) touches the segment from (x0, y0) to (x1, y1).
     * Coordinates are 16.16, and radiusSq is the squared radius in the same format. Example: ends
     * (0,0) and (4,0), center (2,1) and radius 1.5 give squared distances 5, 5 and 16, projection
     * 2 and a perpendicular square of 1. That is within 2.25, so it is a hit.
     */
    public static boolean circleHitsSegment(int x0, int y0, int x1, int y1, int x2, int y2, int radiusSq, Entity context) {
        int dx12 = x1 - x2;
        int dy12 = y1 - y2;
        int dist12 = (int) ((long) dx12 * dx12 >> 16) + (int) ((long) dy12 * dy12 >> 16);
        int dx20 = x2 - x0;
        int dy20 = y2 - y0;
        int dist20 = (int) ((long) dx20 * dx20 >> 16) + (int) ((long) dy20 * dy20 >> 16);
        boolean hit;
        // Either end inside the circle is a hit at once.
        if (dist12 >= radiusSq && dist20 >= radiusSq) {
            int dx10 = x1 - x0;
            int dy10 = y1 - y0;
            int dist10 = (int) ((long) dx10 * dx10 >> 16) + (int) ((long) dy10 * dy10 >> 16);
            // With both ends outside, a segment shorter than the radius counts as a miss.
            if (dist10 < radiusSq) {
                hit = false;
            } else {
                int dotAtFirst = (int) ((long) (x0 - x1) * (x2 - x1) >> 16) + (int) ((long) (y2 - y1) * (y0 - y1) >> 16);
                boolean forwardA = (int) ((long) dx20 * dx10 >> 16) + (int) ((long) dy20 * dy10 >> 16) >= 0;
                boolean forwardB = dotAtFirst >= 0;
                // The two dot products disagree when the center's foot falls beyond one end. Both
                // ends are already outside, so that is a miss.
                if (forwardA != forwardB) {
                    hit = false;
                } else {
                    // projection length along the segment, then compare the perpendicular distance
                    int projection = (int) (((long) (dist20 + dist10 - dist12) << 16) / (GameScreen.integerSqrt(16, dist10) << 1));
                    hit = dist20 - (int) ((long) projection * projection >> 16) <= radiusSq;
                }
            }
        } else {
            hit = true;
        }
        return hit;
    }

    public static void initAvatar(Entity avatar) {
        avatar.values[1] = 81;
        avatar.values[4] = 0;
        avatar.values[0] = 0;
        avatar.values[3] = 0;
        avatar.refs[4] = new Entity(113);
        avatar.refs[3] = new Entity(113);
    }

    public static void setSoundEnabled(boolean enabled) {
        // Every link in this chain from Blitter.getCurrent() must be non-null.
        GameScreen.setVisible(enabled, (Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5]).refs[3]);
    }

    public static void updateBoneTransforms(Entity ent) {
        Entity range = (Entity) ent.refs[2];
        Entity rangeMin = (Entity) range.refs[0];
        // 32768 is 0.5 in 16.16, so delta is half of the subtract result and center is half the
        // sum of the two ends.
        Entity delta = new Entity(GameScreen.scaleCopy(32768, 16, GameScreen.subtract((Entity) range.refs[1], rangeMin)), 55);
        Entity center = new Entity(GameScreen.scaleCopy(32768, 16, addNodes((Entity) ((Entity) ent.refs[2]).refs[0], (Entity) ((Entity) ent.refs[2]).refs[1])), 55);
        // Components within 10 units (about 0.00015) of zero snap to zero.
        if (Math.abs(center.values[0]) < 10) {
            center.values[0] = 0;
        }
        if (Math.abs(center.values[1]) < 10) {
            center.values[1] = 0;
        }
        Entity orientation = new Entity(16, 74);
        int centerX = center.values[0];
        int centerY = center.values[1];
        setIdentity(16, orientation);
        orientation.values[2] = centerX;
        orientation.values[6] = centerY;
        Entity scaledMatrix = new Entity(16, 74);
        // 2^62 / v >> 30 is the 16.16 fixed-point reciprocal of v
        int invX = (int) (4611686018427387904L / delta.values[0] >> 30);
        // Example: a delta of 2.0 (131072) gives 32768, which is 0.5. A zero delta throws
        // ArithmeticException.
        int invY = (int) (4611686018427387904L / delta.values[1] >> 30);
        Quaternion.setScaleMatrix(new Entity(invX, invY, 65536, 132), 16, scaledMatrix);
        // Scales within 10 units of 1.0 snap to exactly 65536, so rounding in the reciprocal
        // cannot leave a near-identity scale.
        if (Math.abs(scaledMatrix.values[0] - 65536) < 10) {
            scaledMatrix.values[0] = 65536;
        }
        if (Math.abs(scaledMatrix.values[5] - 65536) < 10) {
            scaledMatrix.values[5] = 65536;
        }
        ActorMotion.applyMatrixTransform((Entity) ent.refs[6], orientation, 16, scaledMatrix);
        Entity span = (Entity) ent.refs[1];
        Entity spanMin = (Entity) span.refs[0];
        Entity axisDiff = new Entity(GameScreen.subtract((Entity) span.refs[1], spanMin), 55);
        Entity midTarget = (Entity) ent.refs[12];
        Entity spanMax = (Entity) ((Entity) ent.refs[1]).refs[1];
        Quaternion.copyState(addNodes(GameScreen.scaleCopy(32768, 16, axisDiff), spanMax), midTarget);
        Entity halfTarget = (Entity) ent.refs[10];
        Quaternion.copyState(GameScreen.scaleCopy(32768, 16, axisDiff), halfTarget);
        ((Entity) ent.refs[10]).values[1] = -((Entity) ent.refs[10]).values[1];
        // values[2] is the 16.16 ratio of y to x in refs[10] after y is negated. An x of zero
        // throws ArithmeticException.
        ent.values[2] = (int) (((long) ((Entity) ent.refs[10]).values[1] << 16) / ((Entity) ent.refs[10]).values[0]);
        ent.flag = 0;
    }

    public static void clearState(Entity entity) {
        entity.values[2] = 0;
        entity.dirty = 0;
        entity.enabled = 0;
        entity.values[0] = 0;
        entity.values[1] = 0;
        entity.flag = 0;
        entity.level = 0;
        entity.layer = 0;
    }

    public static void initScene(Entity scene) {
        scene.refs[4] = new Entity(16, 74);
        scene.refs[6] = new Entity(16, 74);
        scene.refs[1] = new Entity(210);
        scene.refs[11] = new Entity(55);
        scene.refs[2] = new Entity(210);
        new Entity(55);
        scene.values[1] = 0;
        scene.values[0] = 0;
        scene.refs[25] = new Entity(2);
        scene.refs[0] = new Entity(161);
        scene.refs[7] = new Entity(74);
        scene.refs[8] = new Entity(74);
        scene.refs[9] = new Quaternion();
        scene.refs[26] = new Entity(2);
        scene.refs[5] = new Entity(74);
        scene.refs[15] = new Entity(132);
        scene.refs[17] = new Entity(132);
        scene.refs[16] = new Entity(132);
        scene.refs[14] = new Entity(132);
        scene.refs[18] = new Entity(132);
        scene.refs[21] = new BufferHolder();
        scene.refs[19] = new BufferHolder();
        scene.refs[22] = new BufferHolder();
        scene.refs[23] = new BufferHolder();
        scene.refs[24] = new BufferHolder();
        scene.refs[20] = new BufferHolder();
        scene.refs[27] = new Bounds();
        scene.refs[10] = new Entity(55);
        scene.refs[12] = new Entity(55);
        scene.values[2] = 0;
        scene.refs[13] = new Entity(132);
        scene.refs[29] = new short[3];
        scene.refs[28] = new short[3];
        // These limits span ±1.0 in x and ±0.75 (49152) in y.
        Entity zeroLimitMin = new Entity(-65536, -49152, 55);
        Entity zeroLimitMax = new Entity(65536, 49152, 55);
        Entity limits = new Entity(zeroLimitMin, zeroLimitMax, 210);
        // copyState writes into the entity already held in refs[2], so the refs must be allocated
        // above before these copies.
        Quaternion.copyState(limits, (Entity) scene.refs[2]);
        // values[1] is about -0.05 and values[0] is -200.0 in 16.16. These overwrite the zeros set
        // earlier.
        scene.values[1] = -3276;
        scene.values[0] = -13107200;
        Entity zeroVec = new Entity(0, 0, 55);
        Quaternion.copyState(zeroVec, (Entity) scene.refs[11]);
        Entity physicsState = new Entity(Quaternion.newZeroTransform(), Blitter.newRenderState(), 16, 2);
        Quaternion.copyState(physicsState, (Entity) scene.refs[25]);
        // refs[1] gets limits from (0, 0) to (1.0, 1.0).
        Entity limitMin = new Entity(65536, 65536, 55);
        Entity limitMax = new Entity(zeroVec, limitMin, 210);
        Quaternion.copyState(limitMax, (Entity) scene.refs[1]);
        Entity rootNode = new Entity(66);
        Blitter.addChild(rootNode, (Entity) scene.refs[0]);
    }
}
