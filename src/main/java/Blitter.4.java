/**
 * Per-child state for animateChildren. posX moves toward dirY at zOrder per step, and count2,
 * weight and mask, scaled into entity, form the rotation vector for owner. Flag 512 marks a child
 * as active and 1024 marks it finished.
 */
public final class Blitter {

    public int dirY;

    public int mask;

    public int depth;

    public int level;

    public int state;

    public int index;

    public Blitter parent;

    public int type;

    public boolean dirty;

    public int count2;

    public int posX;

    public int flags;

    public Blitter next;

    public int startTime;

    public int duration;

    public Quaternion owner;

    public int weight;

    public Entity entity;

    public int zOrder;

    // --- Static helpers ---

    public static void updatePhysics(int scale, Entity entity) {
        // refs[19] divided by values[6] gives refs[4] in 16.16 as (f << 16) / d, which is then
        // scaled by scale >> 16 into refs[5]. A zero values[6] throws ArithmeticException.
        int divisor = entity.values[6];

        ((Entity) entity.refs[4]).values[0] =
                (int) (((long) ((Entity) entity.refs[19]).values[0] << 16) / divisor);
        ((Entity) entity.refs[4]).values[1] =
                (int) (((long) ((Entity) entity.refs[19]).values[1] << 16) / divisor);
        ((Entity) entity.refs[4]).values[2] =
                (int) (((long) ((Entity) entity.refs[19]).values[2] << 16) / divisor);

        ((Entity) entity.refs[5]).values[0] +=
                (int) ((long) ((Entity) entity.refs[4]).values[0] * scale >> 16);
        ((Entity) entity.refs[5]).values[1] +=
                (int) ((long) ((Entity) entity.refs[4]).values[1] * scale >> 16);
        ((Entity) entity.refs[5]).values[2] +=
                (int) ((long) ((Entity) entity.refs[4]).values[2] * scale >> 16);

        // The angular rest check applies only to layer 1 entities with level bit 8, and then only
        // if level bit 2 is set or the entity is visible. The threshold 655 is about 0.01 in 16.16
        // (655 / 65536).
        if ((byte) entity.layer == 1 && (((byte) entity.level & 8) != 0)) {
            boolean isTracking = (((byte) entity.level & 2) != 0);
            if ((isTracking || GameScreen.isVisible(entity)) && Math.abs(ActorMotion.lengthSquared(16, (Entity) entity.refs[5])) < 655) {
                Quaternion.clearTransforms(entity);
            }
        }

        // Integrate the angular velocity into the orientation quaternion.
        Entity entity1 = new Entity(GameScreen.scaleCopy(scale, 16, (Entity) entity.refs[5]), 132);
        Quaternion quat = (Quaternion) entity.refs[1];

        int computeLength = thesimspool.computeLength(entity1);
        // The defaults form the identity quaternion, with w = 1 << 28 (1.0 in 4.28). A rotation
        // vector shorter than 10 (about 0.00015 in 16.16) leaves the step at identity. This also
        // keeps the per-axis division by computeLength away from zero.
        int i = 268435456, i2 = 0, i3 = 0, i4 = 0;
        if (computeLength >= 10) {
            int i5 = computeLength >> 1;
            int fixedCos = GameScreen.fixedCos(16, i5);
            i = GameScreen.fixedSin(16, i5) << 12;
            int i6 = entity1.values[0];
            int i7 = entity1.values[1];
            // Each axis component is divided by the length to get a unit axis in 16.16, then
            // multiplied by the trig value. The left shift by 12 moves it from 16 to 28 fractional
            // bits, so 65536 (1.0) becomes 268435456.
            i2 = (int) ((((long) ((int) (((long) i6 << 16) / computeLength)) * fixedCos) >> 16) << 12);
            i3 = (int) ((((long) ((int) (((long) i7 << 16) / computeLength)) * fixedCos) >> 16) << 12);
            i4 = (int) ((((long) ((int) (((long) entity1.values[2] << 16) / computeLength)) * fixedCos) >> 16) << 12);
        }

        // This is the quaternion product of the current orientation with the step rotation. Each
        // term is shifted right by 28 so the result stays in 4.28.
        int i8 = (int) (((long) quat.w * i) >> 28) - (((int) (((long) quat.x * i2) >> 28)) + ((int) (((long) quat.y * i3) >> 28)) + ((int) (((long) quat.z * i4) >> 28)));
        int i9 = ((((int) (((long) quat.x * i) >> 28)) + ((int) (((long) quat.w * i2) >> 28))) + ((int) (((long) quat.z * i3) >> 28))) - ((int) (((long) quat.y * i4) >> 28));
        int i10 = ((((int) (((long) quat.y * i) >> 28)) + ((int) (((long) quat.w * i3) >> 28))) - ((int) (((long) quat.z * i2) >> 28))) + ((int) (((long) quat.x * i4) >> 28));
        int i11 = ((((int) (((long) quat.z * i) >> 28)) + ((int) (((long) quat.w * i4) >> 28))) + ((int) (((long) quat.y * i2) >> 28))) - ((int) (((long) quat.x * i3) >> 28));

        // The components are written only after all four are computed, because each formula above
        // reads the old w, x, y and z.
        quat.w = i8;
        quat.x = i9;
        quat.y = i10;
        quat.z = i11;
        // Renormalize the quaternion (4.28 fixed point).
        int i12 = (int) (4611686018427387904L / GameScreen.integerSqrt(28, ((((int) (((long) i9 * i9) >> 28)) + ((int) (((long) i10 * i10) >> 28))) + ((int) (((long) i11 * i11) >> 28))) + ((int) (((long) i8 * i8) >> 28))) >> 6);
        // The scale is 2^62 divided by the root, then shifted right by 6, since the shift binds
        // after the division. A root of 1 << 28 gives 2^34 >> 6 = 1 << 28, so a quaternion of unit
        // length is left unchanged. A zero root throws ArithmeticException.
        quat.w = (int) (((long) quat.w * i12) >> 28);
        quat.x = (int) (((long) quat.x * i12) >> 28);
        quat.y = (int) (((long) quat.y * i12) >> 28);
        quat.z = (int) (((long) quat.z * i12) >> 28);

        // Visible entities take their position from the owner of refs[0] plus the new orientation
        // applied at the current offset length. They then return here, so the linear integration
        // below never runs for them.
        if (GameScreen.isVisible(entity)) {
            Entity entity2 = GameScreen.getOwner((Entity) entity.refs[0]);
            Entity entity3 = new Entity(GameScreen.subtract((Entity) entity.refs[12], entity2), 132);
            Entity entity4 = new Entity(132);
            Quaternion quat2 = (Quaternion) entity.refs[1];
            GameScreen.transformPoint(-quat2.z, quat2.y, -quat2.x, quat2.w, entity4, 16, quat2);
            Entity entity5 = (Entity) entity.refs[12];
            Entity entity6 = GameScreen.getOwner((Entity) entity.refs[0]);
            Quaternion.copyState(thesimspool.addNodes(GameScreen.scaleCopy(ActorMotion.lengthSquared(16, entity3), 16, entity4), entity6), entity5);
            return;
        }

        // values[5] is divided by only inside an enabled axis, so it may be zero when none of bits
        // 1, 2 or 4 is set.
        int i13 = entity.values[5];
        // Bits 1, 2 and 4 of values[9] enable the x, y and z axes. A disabled axis keeps its
        // refs[3], refs[20] and refs[12] component untouched.
        if ((entity.values[9] & 1) != 0) {
            ((Entity) entity.refs[3]).values[0] =
                    (int) (((long) ((Entity) entity.refs[8]).values[0] << 16) / i13);
        }
        if ((entity.values[9] & 2) != 0) {
            ((Entity) entity.refs[3]).values[1] =
                    (int) (((long) ((Entity) entity.refs[8]).values[1] << 16) / i13);
        }
        if ((entity.values[9] & 4) != 0) {
            ((Entity) entity.refs[3]).values[2] =
                    (int) (((long) ((Entity) entity.refs[8]).values[2] << 16) / i13);
        }

        if ((entity.values[9] & 1) != 0) {
            ((Entity) entity.refs[20]).values[0] +=
                    (int) ((long) ((Entity) entity.refs[3]).values[0] * scale >> 16);
        }
        if ((entity.values[9] & 2) != 0) {
            ((Entity) entity.refs[20]).values[1] +=
                    (int) ((long) ((Entity) entity.refs[3]).values[1] * scale >> 16);
        }
        if ((entity.values[9] & 4) != 0) {
            ((Entity) entity.refs[20]).values[2] +=
                    (int) ((long) ((Entity) entity.refs[3]).values[2] * scale >> 16);
        }

        // This rest check sits between the velocity and position updates, so the position step
        // uses whatever velocity it leaves. It applies the same 655 threshold to refs[20].
        if ((byte) entity.layer == 1 && (((byte) entity.level & 8) != 0)) {
            if (ActorMotion.isOdd(entity)
                    && Math.abs(ActorMotion.lengthSquared(16, (Entity) entity.refs[20])) < 655) {
                Quaternion.clearTransforms(entity);
            }
        }

        // Position integrates the velocity updated in this call, not the one from the previous
        // call.
        if ((entity.values[9] & 1) != 0) {
            ((Entity) entity.refs[12]).values[0] +=
                    (int) ((long) ((Entity) entity.refs[20]).values[0] * scale >> 16);
        }
        if ((entity.values[9] & 2) != 0) {
            ((Entity) entity.refs[12]).values[1] +=
                    (int) ((long) ((Entity) entity.refs[20]).values[1] * scale >> 16);
        }
        if ((entity.values[9] & 4) != 0) {
            ((Entity) entity.refs[12]).values[2] +=
                    (int) ((long) ((Entity) entity.refs[20]).values[2] * scale >> 16);
        }
    }

    public static Entity createTransformed(int x, int y, int z, int w, Quaternion quat) {
        Entity entity = obtainPooled();
        Quaternion.rotateVector(entity, x, y, z, w, quat);
        return entity;
    }

    /**
     * Intersects the source rectangle with the area at (clipLeft, clipTop) of size enabled by
     * flag, and rebuilds the mapping in refs[10]. It returns false for an empty intersection
     * without writing the cache, so the next call recomputes. While the cached rectangle matches
     * and weights[3] is nonzero, it returns true with no work.
     */
    public static boolean clipToRect(short left, short top, short width, short height,
            short clipLeft, short clipTop, Entity entity) {
        // Only recompute when the cached source rectangle has changed.
        if (entity.weights[3] == 0
                || entity.weights[5] != left || entity.weights[6] != top
                || entity.weights[7] != width || entity.weights[4] != height) {
            short enabled = entity.enabled;
            short flag = entity.flag;
            short clipRight = clipLeft;
            short clipBottom = clipTop;
            int visRight = left + width;
            int clippedRight = clipLeft + enabled;
            int visBottom = top + height;
            int clippedBottom = clipTop + flag;
            if (left > clipLeft) {
                clipRight = left;
            }
            if (top > clipTop) {
                clipBottom = top;
            }
            if (visRight < clippedRight) {
                clippedRight = visRight;
            }
            if (visBottom < clippedBottom) {
                clippedBottom = visBottom;
            }
            // The differences are narrowed to short before the test, so extents wrap the same way
            // as the short fields.
            if ((short) (clippedRight - clipRight) <= 0 || (short) (clippedBottom - clipBottom) <= 0) {
                return false;
            }

            Entity entity2 = (Entity) entity.refs[10];
            Quaternion.applyRect(makeShortQuad(clipLeft, clipTop, enabled, flag), entity2);
            ActorMotion.setRootIndex(-entity.values[0], (Entity) entity.refs[10]);
            GameScreen.setStatus(-entity.values[1], (Entity) entity.refs[10]);

            // A nonzero values[2] fixes the vertical half-extent and derives the horizontal one
            // from the aspect ratio. Otherwise values[3] fixes the horizontal half-extent and the
            // vertical one is derived. Both rectangles are centred on refs[4].
            if (!(entity.values[2] == 0)) {
                int i2 = ((Entity) entity.refs[4]).values[0];
                // This is the aspect ratio enabled / flag in 16.16; for example, 320 by 240 gives
                // 87381 (about 1.333). flag must be nonzero.
                int i3 = (int) (((long) (enabled << 16) << 16) / (flag << 16));
                int i4 = ((Entity) entity.refs[4]).values[1] + entity.values[2];
                int i5 = (((int) ((((long) i3) * entity.values[2]) >> 16))) + ((Entity) entity.refs[4]).values[0];
                int i6 = i2 - (((int) ((((long) i3) * entity.values[2]) >> 16)));

                Entity entity3 = new Entity(i6, ((Entity) entity.refs[4]).values[1] - entity.values[2], 55);
                Entity entity4 = new Entity(i5, i4, 55);
                Quaternion.propagateToNext(new Entity(entity3, entity4, 210), (Entity) entity.refs[10]);
            } else {
                int i7 = ((Entity) entity.refs[4]).values[1];
                // This is the inverse ratio flag / enabled in 16.16, so enabled must be nonzero.
                int i8 = (int) (((long) (flag << 16) << 16) / (enabled << 16));
                int i9 = ((Entity) entity.refs[4]).values[0] + entity.values[3];
                int i10 = (((int) ((((long) i8) * entity.values[3]) >> 16))) + ((Entity) entity.refs[4]).values[1];
                int i11 = i7 - (((int) ((((long) i8) * entity.values[3]) >> 16)));

                Entity entity5 = new Entity(((Entity) entity.refs[4]).values[0] - entity.values[3], i11, 55);
                Entity entity6 = new Entity(i9, i10, 55);
                Quaternion.propagateToNext(new Entity(entity5, entity6, 210), (Entity) entity.refs[10]);
            }

            Entity entity7 = (Entity) ((Entity) entity.refs[10]).refs[3];
            short[] makeShortQuad2 = makeShortQuad(left, top, width, height);
            // The second intersection uses the short rectangle that thesimspool holds for
            // activeEntity. The resulting corners become 16.16 through << 16.
            short[] shortArray2Stack = thesimspool.getShortArray2(thesimspool.activeEntity);
            short clippedLeft2 = shortArray2Stack[0];
            short clippedTop2 = shortArray2Stack[1];
            int clipRight2 = shortArray2Stack[0] + shortArray2Stack[2];
            int clipBottom2 = shortArray2Stack[1] + shortArray2Stack[3];
            short visLeft = makeShortQuad2[0];
            short visTop = makeShortQuad2[1];
            int visRight2 = makeShortQuad2[0] + makeShortQuad2[2];
            int visBottom2 = makeShortQuad2[1] + makeShortQuad2[3];
            if (visLeft > shortArray2Stack[0]) {
                clippedLeft2 = visLeft;
            }
            if (visTop > shortArray2Stack[1]) {
                clippedTop2 = visTop;
            }
            if (clipRight2 < visRight2) {
                visRight2 = clipRight2;
            }
            if (clipBottom2 < visBottom2) {
                visBottom2 = clipBottom2;
            }
            Entity entity8 = new Entity((int) clippedLeft2 << 16, (int) clippedTop2 << 16, 55);
            Entity entity9 = new Entity((int) clippedLeft2 + (short) (visRight2 - clippedLeft2) << 16,
                    (int) clippedTop2 + (short) (visBottom2 - clippedTop2) << 16, 55);

            Entity entity10 = new Entity(entity8, entity9, 210);
            Entity entity11 = new Entity((Entity) entity7.refs[1], 210);
            // A copy of the rectangle in entity7 is clamped to entity10, raising refs[1] and
            // lowering refs[0] per axis.
            if (((Entity) entity11.refs[1]).values[0] < ((Entity) entity10.refs[1]).values[0]) {
                ((Entity) entity11.refs[1]).values[0] = ((Entity) entity10.refs[1]).values[0];
            }
            if (((Entity) entity11.refs[1]).values[1] < ((Entity) entity10.refs[1]).values[1]) {
                ((Entity) entity11.refs[1]).values[1] = ((Entity) entity10.refs[1]).values[1];
            }
            if (((Entity) entity11.refs[0]).values[0] > ((Entity) entity10.refs[0]).values[0]) {
                ((Entity) entity11.refs[0]).values[0] = ((Entity) entity10.refs[0]).values[0];
            }
            if (((Entity) entity11.refs[0]).values[1] > ((Entity) entity10.refs[0]).values[1]) {
                ((Entity) entity11.refs[0]).values[1] = ((Entity) entity10.refs[0]).values[1];
            }

            // Shrink the mapped rectangle proportionally to the clipped bounds.
            if (!sameShape((Entity) entity7.refs[1], entity11)) {
                // This runs only when the clamp changed the rectangle. i12 and i13 are the y and x
                // ratios of the refs[2] extent to the refs[1] extent, in 16.16. Each refs[2]
                // corner moves by the clamped distance times that ratio, so both rectangles shrink
                // by the same fraction. For example, a refs[1] width of 100 and a refs[2] width of
                // 50 give a ratio of 32768, so clamping 20 off one side moves the matching corner
                // by 10. A refs[1] with zero extent throws ArithmeticException.
                int i12 = (int) (((long) (((Entity) ((Entity) entity7.refs[2]).refs[0]).values[1] - ((Entity) ((Entity) entity7.refs[2]).refs[1]).values[1]) << 16)
                        / (((Entity) ((Entity) entity7.refs[1]).refs[0]).values[1] - ((Entity) ((Entity) entity7.refs[1]).refs[1]).values[1]));
                int i13 = (int) (((long) (((Entity) ((Entity) entity7.refs[2]).refs[0]).values[0] - ((Entity) ((Entity) entity7.refs[2]).refs[1]).values[0]) << 16)
                        / (((Entity) ((Entity) entity7.refs[1]).refs[0]).values[0] - ((Entity) ((Entity) entity7.refs[1]).refs[1]).values[0]));
                int i14 = (int) ((long) i13 * (((Entity) entity11.refs[1]).values[0] - ((Entity) ((Entity) entity7.refs[1]).refs[1]).values[0]) >> 16)
                        + ((Entity) ((Entity) entity7.refs[2]).refs[1]).values[0];
                ((Entity) ((Entity) entity7.refs[2]).refs[1]).values[0] = i14;
                int i15 = (int) ((long) i13 * (((Entity) ((Entity) entity7.refs[1]).refs[0]).values[0] - ((Entity) entity11.refs[0]).values[0]) >> 16);
                ((Entity) ((Entity) entity7.refs[2]).refs[0]).values[0] = ((Entity) ((Entity) entity7.refs[2]).refs[0]).values[0] - i15;
                int i16 = (int) ((long) i12 * (((Entity) entity11.refs[1]).values[1] - ((Entity) ((Entity) entity7.refs[1]).refs[1]).values[1]) >> 16);
                ((Entity) ((Entity) entity7.refs[2]).refs[0]).values[1] = ((Entity) ((Entity) entity7.refs[2]).refs[0]).values[1] - i16;
                int i17 = (int) ((long) i12 * (((Entity) ((Entity) entity7.refs[1]).refs[0]).values[1] - ((Entity) entity11.refs[0]).values[1]) >> 16)
                        + ((Entity) ((Entity) entity7.refs[2]).refs[1]).values[1];
                ((Entity) ((Entity) entity7.refs[2]).refs[1]).values[1] = i17;
                Quaternion.copyState(entity11, (Entity) entity7.refs[1]);
            }

            entity.weights[5] = left;
            entity.weights[6] = top;
            entity.weights[7] = width;
            entity.weights[4] = height;
            Entity entity12 = (Entity) ((Entity) entity.refs[10]).refs[3];
            if (entity12.mode != 22) {
                thesimspool.updateBoneTransforms(entity12);
            } else {
                entity12.level = 0;
                entity12.flag = 0;
                thesimspool.updateBoneTransforms(entity12);
                // This is rechecked after updateBoneTransforms, so updateCamera runs only if the
                // mode is still 22.
                if (entity12.mode == 22) {
                    ActorMotion.updateCamera(entity12);
                }
            }
            // The cache becomes valid only here, after a non-empty result.
            entity.weights[3] = 1;
        }
        return true;
    }

    public static int interpolate(int v, int halfExtents, int segmentIndex, int segmentCount) {
        return GameScreen.setBits(v,
                maskShift(v, segmentIndex, segmentCount) + halfExtents,
                segmentIndex, segmentCount);
    }

    /**
     * Walks the array at entity.refs[10].refs[5] from values[1] - 1 down to 1, so index 0 is never
     * visited. Returns true while any visited child flagged 512 has not finished.
     */
    public static boolean animateChildren(int deltaTime, Entity entity) {
        boolean hasActiveChild = false;
        Entity entity2 = (Entity) ((Entity) entity.refs[10]).refs[5];
        for (int i = entity2.values[1] - 1; i > 0; i--) {
            Blitter blitter = ((Blitter[]) entity2.refs[0])[i];

            if ((blitter.flags & 512) != 0) {

                int dt = deltaTime * 1000;

                // A zero step snaps posX to its target, which finishes the child.
                if (dt == 0) {
                    blitter.posX = blitter.dirY;
                }

                if (blitter.posX == blitter.dirY) {
                    // Assigning 1024 replaces all flags, including 512, so a finished child is
                    // skipped on later calls.
                    blitter.flags = 1024;
                } else {
                    blitter.posX += (int) ((long) blitter.zOrder * dt >> 16);
                    // Only an overshoot above dirY is clamped.
                    if (blitter.posX > blitter.dirY) {
                        blitter.posX = blitter.dirY;
                    }
                    // These three form the x, y and z rotation vector that is integrated into
                    // owner with the same steps as updatePhysics.
                    blitter.entity.values[0] = (int) ((long) blitter.count2 * dt >> 16);
                    blitter.entity.values[1] = (int) ((long) blitter.weight * dt >> 16);
                    blitter.entity.values[2] = (int) ((long) blitter.mask * dt >> 16);
                    Quaternion quat = blitter.owner;
                    Entity entity3 = blitter.entity;

                    int computeLength = thesimspool.computeLength(entity3);
                    int i2 = 268435456, i3 = 0, i4 = 0, i5 = 0;
                    if (computeLength >= 10) {
                        int i6 = computeLength >> 1;
                        int fixedCos = GameScreen.fixedCos(16, i6);
                        i2 = GameScreen.fixedSin(16, i6) << 12;
                        int i7 = entity3.values[0];
                        int i8 = entity3.values[1];
                        i3 = (int) ((((long) ((int) (((long) i7 << 16) / computeLength)) * fixedCos) >> 16) << 12);
                        i4 = (int) ((((long) ((int) (((long) i8 << 16) / computeLength)) * fixedCos) >> 16) << 12);
                        i5 = (int) ((((long) ((int) (((long) entity3.values[2] << 16) / computeLength)) * fixedCos) >> 16) << 12);
                    }

                    int i9 = (int) (((long) quat.w * i2) >> 28) - (((int) (((long) quat.x * i3) >> 28)) + ((int) (((long) quat.y * i4) >> 28)) + ((int) (((long) quat.z * i5) >> 28)));
                    int i10 = ((((int) (((long) quat.x * i2) >> 28)) + ((int) (((long) quat.w * i3) >> 28))) + ((int) (((long) quat.z * i4) >> 28))) - ((int) (((long) quat.y * i5) >> 28));
                    int i11 = ((((int) (((long) quat.y * i2) >> 28)) + ((int) (((long) quat.w * i4) >> 28))) - ((int) (((long) quat.z * i3) >> 28))) + ((int) (((long) quat.x * i5) >> 28));
                    int i12 = ((((int) (((long) quat.z * i2) >> 28)) + ((int) (((long) quat.w * i5) >> 28))) + ((int) (((long) quat.y * i3) >> 28))) - ((int) (((long) quat.x * i4) >> 28));

                    quat.w = i9;
                    quat.x = i10;
                    quat.y = i11;
                    quat.z = i12;
                    int i13 = (int) (4611686018427387904L / GameScreen.integerSqrt(28, ((((int) (((long) i10 * i10) >> 28)) + ((int) (((long) i11 * i11) >> 28))) + ((int) (((long) i12 * i12) >> 28))) + ((int) (((long) i9 * i9) >> 28))) >> 6);
                    quat.w = (int) (((long) quat.w * i13) >> 28);
                    quat.x = (int) (((long) quat.x * i13) >> 28);
                    quat.y = (int) (((long) quat.y * i13) >> 28);
                    quat.z = (int) (((long) quat.z * i13) >> 28);
                }

                // A child clamped onto dirY in this call is marked done only on the next call, so
                // it still counts as active now.
                boolean isDone = (blitter.flags == 1024);
                if (!isDone) {
                    hasActiveChild = true;
                }

                // This runs for every active child, including one that finished in this call.
                ActorMotion.setEnabled(true, (Entity) entity.refs[10]);
            }
        }
        return hasActiveChild;
    }

    /**
     * Right-multiplies refs[2] by a rotation with vector (0, angle, 0) in 16.16, then marks the
     * entity dirty. An angle with magnitude under 10 applies the identity.
     */
    public static void rotateTransform(int angle, Entity entity) {
        Entity entity2 = new Entity(132);
        entity2.values[0] = 0;
        entity2.values[1] = angle;
        entity2.values[2] = 0;

        Quaternion quat = (Quaternion) entity.refs[2];

        int computeLength = thesimspool.computeLength(entity2);
        int i = 268435456, i2 = 0, i3 = 0, i4 = 0;
        if (computeLength >= 10) {
            int i5 = computeLength >> 1;
            int fixedCos = GameScreen.fixedCos(16, i5);
            i = GameScreen.fixedSin(16, i5) << 12;
            int i6 = entity2.values[0];
            int i7 = entity2.values[1];
            i2 = (int) ((((long) ((int) (((long) i6 << 16) / computeLength)) * fixedCos) >> 16) << 12);
            i3 = (int) ((((long) ((int) (((long) i7 << 16) / computeLength)) * fixedCos) >> 16) << 12);
            i4 = (int) ((((long) ((int) (((long) entity2.values[2] << 16) / computeLength)) * fixedCos) >> 16) << 12);
        }

        int i8 = (int) (((long) quat.w * i) >> 28) - (((int) (((long) quat.x * i2) >> 28)) + ((int) (((long) quat.y * i3) >> 28)) + ((int) (((long) quat.z * i4) >> 28)));
        int i9 = ((((int) (((long) quat.x * i) >> 28)) + ((int) (((long) quat.w * i2) >> 28))) + ((int) (((long) quat.z * i3) >> 28))) - ((int) (((long) quat.y * i4) >> 28));
        int i10 = ((((int) (((long) quat.y * i) >> 28)) + ((int) (((long) quat.w * i3) >> 28))) - ((int) (((long) quat.z * i2) >> 28))) + ((int) (((long) quat.x * i4) >> 28));
        int i11 = ((((int) (((long) quat.z * i) >> 28)) + ((int) (((long) quat.w * i4) >> 28))) + ((int) (((long) quat.y * i2) >> 28))) - ((int) (((long) quat.x * i3) >> 28));

        quat.w = i8;
        quat.x = i9;
        quat.y = i10;
        quat.z = i11;
        int i12 = (int) (4611686018427387904L / GameScreen.integerSqrt(28, ((((int) (((long) i9 * i9) >> 28)) + ((int) (((long) i10 * i10) >> 28))) + ((int) (((long) i11 * i11) >> 28))) + ((int) (((long) i8 * i8) >> 28))) >> 6);
        quat.w = (int) (((long) quat.w * i12) >> 28);
        quat.x = (int) (((long) quat.x * i12) >> 28);
        quat.y = (int) (((long) quat.y * i12) >> 28);
        quat.z = (int) (((long) quat.z * i12) >> 28);

        entity.dirty = 1;
    }

    /**
     * Follows getTargetChild from entity, comparing by identity, and returns false for a null
     * entity. The loop ends only at null or at a match.
     */
    public static boolean isInChain(Entity entity, Entity entity2) {
        for (Entity entity3 = entity; entity3 != null;
                entity3 = Quaternion.getTargetChild(entity3)) {
            if (entity3 == entity2) {
                return true;
            }
        }
        return false;
    }
}
