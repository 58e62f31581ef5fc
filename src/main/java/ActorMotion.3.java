public final class ActorMotion {

    public byte[] buffer;

    /**
     * Precondition: slot must be a valid index into refs[2], because values[2] is read before any
     * range check. The stored index must lie in [0, refs[3][slot]).
     */
    public static boolean isSlotValid(int slot, Entity entity) {
        int index = ((Entity[])entity.refs[2])[slot].values[2];
        if (index >= 0 && index < ((int[])entity.refs[3])[slot] && Blitter.isUsable(((Entity[])entity.refs[2])[slot])) {
            return true;
        }
        return false;
    }

    public static short levelOf(Entity entity) {
        return entity.level;
    }

    // Tests the box against the six planes: -1 when hidden or outside a plane, 1 when fully inside, 0 when crossing.
    public static byte classifyBox(Entity entity, Entity box) {
        byte result;

        if (box.layer == 0) return -1;

        Entity owner = (Entity)entity.refs[3];
        int x = entity.values[0];
        int y = entity.values[1];
        int z = entity.values[2];
        Quaternion quat = (Quaternion)entity.refs[0];
        Entity lookup = (Entity)entity.refs[2];
        Entity cached = (Entity)((Entity)GameScreen.nodeOf((Entity)owner.refs[0]).refs[1]).refs[1];

        // Position, rotation and shape are each copied into the owner's cached node only when they
        // differ. owner.enabled is set only on a real change and only when owner.mode is 22.
        if (cached.values[0] != x || cached.values[1] != y || cached.values[2] != z) {
            cached.values[0] = x;
            cached.values[1] = y;
            cached.values[2] = z;
            if (owner.mode == 22) owner.enabled = 1;
        }

        Quaternion ownerQuat = (Quaternion)((Entity)GameScreen.nodeOf((Entity)owner.refs[0]).refs[1]).refs[0];
        if (!(
            ownerQuat.w == quat.w
         && ownerQuat.x == quat.x
         && ownerQuat.y == quat.y
         && ownerQuat.z == quat.z
        )) {
            Quaternion target = (Quaternion)((Entity)GameScreen.nodeOf((Entity)owner.refs[0]).refs[1]).refs[0];
            target.w = quat.w;
            target.x = quat.x;
            target.y = quat.y;
            target.z = quat.z;
            if (owner.mode == 22) owner.enabled = 1;
        }

        // This runs after the position and rotation sync, so all three cached parts match the
        // entity before buildTransform reads them.
        if (!Blitter.sameShape(lookup, (Entity)GameScreen.nodeOf((Entity)owner.refs[0]).refs[0])) {
            Quaternion.copyState(lookup, (Entity)GameScreen.nodeOf((Entity)owner.refs[0]).refs[0]);
            if (owner.mode == 22) owner.enabled = 1;
        }

        Bounds bounds = GameScreen.buildTransform(entity);
        int maxScale;

    classify:
        if (box.level == 0) {
            Entity tmp;
            Entity center = (Entity)entity.refs[4];

            if (box.mode != 65) tmp = (Entity)box.refs[5];
            else {
                Blitter.setScale(((Entity)box.refs[5]).values[0], (Entity)box.refs[9]);
                Entity owned = Blitter.getOwner((Entity)box.refs[5]);
                Entity scratch = new Entity(GameScreen.subtract((Entity)box.refs[7], owned), 132);
                Entity link = Quaternion.linkOf((Entity)box.refs[8]);

                // instanceof is also false for a null link, so a missing link skips the add
                // without throwing.
                if (link instanceof Entity) {
                    if (Quaternion.isAncestor(((Entity)link).mode, (short)203)) {
                        Blitter.addVectors(GameScreen.getOwner(Quaternion.linkOf((Entity)box.refs[8])), scratch);
                    }
                }
                Quaternion.copyState(scratch, (Entity)((Entity)box.refs[9]).refs[0]);
                tmp = (Entity)box.refs[9];
            }

            Quaternion.copyState(tmp, center);

            Entity origin = (Entity)entity.refs[1];
            tmp = Blitter.getOwner(center);

            Entity pos = (Entity)entity.refs[2];
            // The largest of the three scale components scales the radius, so a non-uniform scale
            // can only make the sphere larger, never smaller.
            maxScale = thesimspool.max(thesimspool.max(pos.values[0], pos.values[1]), pos.values[2]);

            // 16.16 fixed point, widened to long before the multiply so the product cannot
            // overflow int. Example: maxScale 0x20000 (2.0) and radius 100 give 100 * 0x20000 >>
            // 16 = 200.
            Blitter.setScale((int)((long)maxScale * (long)center.values[0] >> 16), center);
            Quaternion.copyState(GameScreen.scaleCopy(maxScale, 16, Blitter.getOwner(center)), (Entity)center.refs[0]);
            Quaternion.rotateVector(origin, tmp.values[0], tmp.values[1], tmp.values[2], 16, (Quaternion)entity.refs[0]);

            origin.values[0] += entity.values[0];
            origin.values[1] += entity.values[1];
            origin.values[2] += entity.values[2];

            Quaternion.copyState(origin, (Entity)center.refs[0]);

            byte mask = 0;
            int bit = 1;

            for (int plane = 0; plane < 6; plane++) {
                byte value;

                if ((0x3F & bit) != 0) {
                    BufferHolder holder = bounds.planes[plane];
                    Entity tmp2 = Blitter.getOwner(center);
                    int dot = Blitter.dotProductShift(holder.buffer, 16, tmp2) - holder.offset;

                    // The signed distance is compared with the scaled radius. Beyond +radius the
                    // sphere is wholly outside, at or below -radius it is wholly inside, and in
                    // between it crosses, which sets that plane's bit.
                    if (dot > center.values[0]) value = -1;
                    else if (dot <= -center.values[0]) value = 1;
                    else value = 0;

                    if (value != 0) {
                        if (value == -1) {
                            // 0x40 cannot occur as a mask, because only bits 0x01 to 0x20 are ever
                            // set, so it works as an "outside" marker.
                            result = 0x40;
                            break classify;
                        }
                    }
                    else mask |= bit;
                }
                bit <<= 1;
            }
            result = mask;
        }
        else {
            Entity corners = new Entity((Entity)box.refs[2], 182);
            Entity point = new Entity(entity.values[0], entity.values[1], entity.values[2], 132);

            Blitter.addVectors(point, (Entity)corners.refs[1]);
            Blitter.addVectors(point, (Entity)corners.refs[0]);

            byte mask = 0;
            int bit = 1;

            for (int plane = 0; plane < 6; plane++) {
                byte value;

                if ((0x3F & bit) != 0) {
                    BufferHolder holder = bounds.planes[plane];
                    boolean positiveX;
                    boolean positiveY;
                    boolean positiveZ;

                    if (holder.buffer.values[0] >= 0) positiveX = true;
                    else positiveX = false;

                    if (holder.buffer.values[1] >= 0) positiveY = true;
                    else positiveY = false;

                    if (holder.buffer.values[2] >= 0) positiveZ = true;
                    else positiveZ = false;

                    // For each axis, the sign of the plane normal chooses corners.refs[1]
                    // (non-negative) or refs[0]. If this corner fails isWithinLimit, the box is
                    // outside this plane.
                    int x2 = positiveX ? ((Entity)corners.refs[1]).values[0] : ((Entity)corners.refs[0]).values[0];
                    int y2 = positiveY ? ((Entity)corners.refs[1]).values[1] : ((Entity)corners.refs[0]).values[1];
                    int z2 = positiveZ ? ((Entity)corners.refs[1]).values[2] : ((Entity)corners.refs[0]).values[2];

                    boolean positiveX2;
                    boolean p2 = isWithinLimit(new Entity(x2, y2, z2, 132), holder);
                    if (p2) {
                        if (holder.buffer.values[0] >= 0) positiveX2 = true;
                        else positiveX2 = false;

                        boolean positiveY2;
                        if (holder.buffer.values[1] >= 0) positiveY2 = true;
                        else positiveY2 = false;

                        boolean positiveZ2;
                        if (holder.buffer.values[2] >= 0) positiveZ2 = true;
                        else positiveZ2 = false;

                        // This is the opposite corner on every axis. If it also passes, the whole
                        // box is on the inside of the plane; otherwise the box crosses it.
                        int x3 = positiveX2 ? ((Entity)corners.refs[0]).values[0] : ((Entity)corners.refs[1]).values[0];
                        int y3 = positiveY2 ? ((Entity)corners.refs[0]).values[1] : ((Entity)corners.refs[1]).values[1];
                        int z3 = positiveZ2 ? ((Entity)corners.refs[0]).values[2] : ((Entity)corners.refs[1]).values[2];
                        p2 = isWithinLimit(new Entity(x3, y3, z3, 132), holder);
                        if (p2) value = 1;
                        else value = 0;
                    }
                    else value = -1;

                    if (value != 0) {
                        if (value == -1) {
                            result = 0x40;
                            break classify;
                        }
                    }
                    else mask |= bit;
                }
                bit <<= 1;
            }
            result = mask;
        }

        if (result == 0x40) {
            return -1;
        }
        // A mask of 0 means no plane was crossed.
        if (result == 0) return 1;
        else return 0;
    }

    /**
     * The counter is incremented at the index returned by findLastTrue, then the flag at that same
     * index is cleared.
     */
    public static void refreshSlotState(Entity entity) {
        int last = Quaternion.findLastTrue(entity);
        Blitter.setIntAt(last, ((int[])entity.refs[4])[last] + 1, entity);
        ((boolean[])entity.refs[0])[last] = false;
    }

    public static void updateTargetActive(boolean active, Entity entity) {
        // Values 5 to 8 map to slots 1 to 4. Every other value falls through to slot 6. A null
        // target is skipped.
        int slot = 6;
        switch (thesimspool.getValue(entity)) {
            case 5: slot = 1; break;
            case 6: slot = 2; break;
            case 7: slot = 3; break;
            case 8: slot = 4; break;
            default: slot = 6; break;
        }
        Entity target = ((Entity[])((Entity)Blitter.getCurrent().refs[9]).refs[14])[slot];
        if (target != null) {
            thesimspool.setActive(active, target);
        }
    }

    public static int computeFlags(Entity entity) {
        Entity current = Blitter.getCurrent();
        Entity root = Quaternion.getParent((Entity)((Entity)current.refs[9]).refs[8]);
        int depth = thesimspool.getDepth((Entity)entity.refs[2]);
        Entity sibling = ((Entity[])((Entity)Blitter.getCurrent().refs[9]).refs[3])[1];

        // A dirty sibling takes precedence over every depth branch. Its flags are cleared here, so
        // this branch applies only once per dirty state.
        if (sibling.dirty != 0) {
            short flag = sibling.flag;

            if (Quaternion.getValue(Quaternion.getParent((Entity)(((Entity)Blitter.getCurrent().refs[9]).refs[8]))) == 3) {
                entity.values[5] |= (flag == 0 ? 0x20000 : 0x10000);
            } else {
                entity.values[5] |= (flag == 0 ? 512 : 256);
            }

            entity.values[3] |= (flag == 0 ? 8 : 4);
            Quaternion.clearFlags(sibling);
        }
        else if (Quaternion.getValue(root) == 2) {
            if (((boolean[])entity.refs[0])[0]) {
                Entity rootParent = Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]);
                int rootDepth = thesimspool.getDepth(rootParent);
                if (entity.values[9] == 2 || rootDepth == 1) entity.values[3] |= 0x200;
                else entity.values[3] |= 0x100;
            }

            Entity child = (Entity)((Entity)entity.refs[2]).refs[5];
            boolean hasUnshot = true;
            // Index 0 is skipped. Any child in 1 to values[6]-1 with a low five bits value set
            // prevents bits 0xC from being set.
            int i = 1;
            while (i < entity.values[6]) {
                if ((((Blitter[])child.refs[0])[i].flagBits & 0x1F) != 0) {
                    hasUnshot = false;
                    break;
                }
                i++;
            }
            if (hasUnshot) entity.values[3] |= 0xC;
        }
        else if (depth == 0) {
            int value = ((Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3]).values[0];

            if (entity.values[1] == 0 && entity.values[4] == 18) {
                entity.values[5] |= 0x20;
                if (entity.values[9] == 2) entity.values[3] |= 0x200;
                else entity.values[3] |= 0x100;
            }

            if (((boolean[])entity.refs[0])[0]) {
                if (entity.values[9] == 2) {
                    entity.values[5] |= 1;
                    entity.values[3] |= 0x200;
                } else {
                    entity.values[5] |= 0x10;
                    entity.values[3] |= 0x100;
                }
            }

            if (entity.values[9] == 2) {
                if (((boolean[])entity.refs[0])[8]) {
                    entity.values[5] |= 2;
                    entity.values[3] |= 0x400;
                }

                if (entity.values[0] > 0 && !((boolean[])entity.refs[0])[0]) {
                    if (entity.values[2] > 0 && !((boolean[])entity.refs[0])[8]) entity.values[3] |= 1;
                    else entity.values[3] |= 2;
                } else {
                    entity.values[3] |= 2;
                    entity.values[3] |= 0x200;
                }
            }
            else if (((boolean[])entity.refs[0])[8] && Quaternion.getValue(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8])) != 2) {
                boolean eligible = entity.layer != 0 && entity.level != 0 && !((boolean[])entity.refs[0])[0];
                entity.values[3] |= (eligible ? 4 : 8);
                entity.values[5] |= (eligible ? 256 : 512);
            }
            else {
                entity.values[3] |= (entity.layer != 0 && entity.enabled != 0 && !((boolean[])entity.refs[0])[0] ? 1 : 2);
                if (value == -1) value = Blitter.transparencyOf(entity);
                if (value == 0) entity.values[3] |= 0x20;
                else if (value == 1) entity.values[3] |= 0x10;
                else entity.values[3] |= 0x40;
                if (entity.layer == 0) entity.values[3] |= 0x100;
            }
        }
        else if (depth == 1) {
            int value = ((Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3]).values[0];

            if (entity.values[1] == 0 && entity.values[4] == 18) {
                entity.values[5] |= 0x20;
                entity.values[3] |= 0x200;
            }

            if (((boolean[])entity.refs[0])[0]) {
                if (entity.values[9] == 2) entity.values[5] |= 1;
                else entity.values[5] |= 0x10;
                entity.values[3] |= 0x200;
            }

            if (entity.values[9] == 2) {
                if (((boolean[])entity.refs[0])[8]) {
                    entity.values[5] |= 2;
                    entity.values[3] |= 0x400;
                }

                if (entity.values[0] > 0 && !((boolean[])entity.refs[0])[0]) {
                    if (entity.values[2] > 0 && !((boolean[])entity.refs[0])[8]) entity.values[3] |= 1;
                    else entity.values[3] |= 2;
                } else {
                    entity.values[3] |= 2;
                    entity.values[3] |= 0x200;
                }
            }
            else if (((boolean[])entity.refs[0])[8] && Quaternion.getValue(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8])) != 2) {
                boolean eligible = entity.layer != 0 && entity.level != 0 && !((boolean[])entity.refs[0])[0];
                entity.values[3] |= (eligible ? 4 : 8);
                entity.values[5] |= (eligible ? 256 : 512);
            }
            else {
                boolean eligible;
                if (entity.slot == 0 && (entity.layer == 0 || entity.enabled == 0 || ((boolean[])entity.refs[0])[0])) eligible = false;
                else eligible = true;

                entity.values[3] |= (eligible ? 1 : 2);
                if (value == -1) value = Blitter.transparencyOf(entity);
                if (value == 0) entity.values[3] |= 0x20;
                else if (value == 1) entity.values[3] |= 0x10;
                else entity.values[3] |= 0x40;
                if (entity.layer == 0) entity.values[3] |= 0x200;
            }

            // Slot is rewritten on every depth-1 pass. It becomes 1 only when 0x200 is set, slot
            // was 0 and level is 0, so two qualifying passes in a row give 1 then 0.
            entity.slot = (short)((entity.values[3] & 0x200) != 0 && entity.slot == 0 && entity.level == 0 ? 1 : 0);
        }
        else if (depth == 2) {
            if (((boolean[])entity.refs[0])[0]) entity.values[5] |= 0x10;

            if (((boolean[])entity.refs[0])[9]) {
                if (entity.layer != 0 && !((boolean[])entity.refs[0])[0]) {
                    entity.values[3] |= 0x4;
                    entity.values[5] |= 0x100;
                } else {
                    entity.values[3] |= 0x902;
                    entity.values[5] |= 0x400;
                }
            }
            else if (entity.layer != 0 && !((boolean[])entity.refs[0])[0]) {
                entity.values[3] |= (entity.enabled != 0 ? 1 : 2);
            } else {
                entity.values[3] |= 0x102;
                if (entity.values[1] == 0 && entity.values[4] == 18) entity.values[5] |= 0x20;
            }

            // With layer 0, the tracker is set to getSlotBits + 1 and the result is checked
            // against 3. Any other layer stores 0.
            Entity tracker = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3];
            if (entity.layer == 0) {
                GameScreen.setSlot(tracker, getSlotBits(tracker, entity) + 1, entity);
                if (getSlotBits(tracker, entity) >= 3) {
                    entity.values[3] |= 8;
                    entity.values[5] |= 0x200;
                }
            } else {
                GameScreen.setSlot(tracker, 0, entity);
            }
        }
        else {
            Entity target = (Entity)entity.refs[3];
            boolean valid;

            // Mode 0xF0 additionally requires values[2] >= 2 and values[1] == 2.
            if (target.mode != 0xF0) {
                valid = target.dirty != 0 && target.values[0] == Quaternion.getKindCategory(target);
            } else {
                valid = target.dirty != 0 && target.values[0] == Quaternion.getKindCategory(target) && target.values[2] >= 2 && target.values[1] == 2;
            }

            if (valid) {
                entity.values[3] |= 4;
                entity.values[5] |= 0x10000;
            } else {
                entity.values[3] |= 8;
                entity.values[5] |= 0x20000;
            }
        }

        if (entity.values[5] != 0) {
            if (Quaternion.isMarked((Entity)root.refs[3])) entity.values[5] |= 0x40000;
        }

        // 0x8000 records the flag before the block below may clear it.
        if (entity.flag != 0) entity.values[5] |= 0x8000;

        // This block runs only when neither bit 4 nor bit 8 was set. Clearing flag makes the row
        // rewrite below happen once.
        if ((entity.values[3] & 0xC) == 0) {
            if (entity.flag != 0) {
                entity.flag = 0;
                boolean flip = false;
                boolean value = true;

                if ((entity.values[3] & 0x10) != 0) {
                    flip = true;
                    value = false;
                }

                // Java's % keeps the sign, so a negative value gives -1 and no slot matches the
                // parity. Every entry then gets the non-parity value.
                int rowParity = thesimspool.getValue((Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3]) % 2;
                Entity row = Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]);
                int slot = 0;

                // Entries alternate between the parity value and the other value. Example:
                // rowParity 1 with bit 0x10 set fills four entries with 0,1,0,1; without 0x10 they
                // get 1,0,1,0.
                for (int i = 0; i < row.values[7]; i++) {
                    ((Entity[])row.refs[4])[i].values[0] = (slot == rowParity ? (flip ? 1 : 0) : (value ? 1 : 0));
                    slot = (slot == 0) ? 1 : 0;
                }
            }

            // 0x100 takes precedence over 0x200. If neither bit is set, values[10] becomes 3.
            if ((entity.values[3] & 0x100) != 0) {
                entity.values[10] = 1;
            }
            else if ((entity.values[3] & 0x200) != 0) {
                entity.values[10] = 0;
            }
            else {
                entity.values[10] = 3;
            }
        }

        return entity.values[3];
    }

    public static void attachFromTable(Entity entity) {
        // attach receives a new ActorMotion built from the table entry chosen by
        // refs[18].values[2], not the table entry itself.
        attach(new ActorMotion(((ActorMotion[])entity.refs[19])[((Entity)entity.refs[18]).values[2]]), null, (Entity)entity.refs[14]);
    }

    // Fixed-point product of two affine 4x4 matrices with q fraction bits.
    public static void multiplyMatrix(Entity result, Entity a, int q, Entity b) {
        // Each term is multiplied in long and shifted on its own, so rounding happens per term.
        // Example, q 16: 0x10000 * 0x10000 >> 16 = 0x10000, which is 1.0 * 1.0.
        result.values[0] = (int)((long)b.values[0] * (long)a.values[0] >> q) + (int)((long)b.values[1] * (long)a.values[4] >> q) + (int)((long)b.values[2] * (long)a.values[8] >> q);
        result.values[4] = (int)((long)b.values[4] * (long)a.values[0] >> q) + (int)((long)b.values[5] * (long)a.values[4] >> q) + (int)((long)b.values[6] * (long)a.values[8] >> q);
        result.values[8] = (int)((long)b.values[8] * (long)a.values[0] >> q) + (int)((long)b.values[9] * (long)a.values[4] >> q) + (int)((long)b.values[10] * (long)a.values[8] >> q);
        result.values[1] = (int)((long)b.values[0] * (long)a.values[1] >> q) + (int)((long)b.values[1] * (long)a.values[5] >> q) + (int)((long)b.values[2] * (long)a.values[9] >> q);
        result.values[5] = (int)((long)b.values[4] * (long)a.values[1] >> q) + (int)((long)b.values[5] * (long)a.values[5] >> q) + (int)((long)b.values[6] * (long)a.values[9] >> q);
        result.values[9] = (int)((long)b.values[8] * (long)a.values[1] >> q) + (int)((long)b.values[9] * (long)a.values[5] >> q) + (int)((long)b.values[10] * (long)a.values[9] >> q);
        result.values[2] = (int)((long)b.values[0] * (long)a.values[2] >> q) + (int)((long)b.values[1] * (long)a.values[6] >> q) + (int)((long)b.values[2] * (long)a.values[10] >> q);
        result.values[6] = (int)((long)b.values[4] * (long)a.values[2] >> q) + (int)((long)b.values[5] * (long)a.values[6] >> q) + (int)((long)b.values[6] * (long)a.values[10] >> q);
        result.values[10] = (int)((long)b.values[8] * (long)a.values[2] >> q) + (int)((long)b.values[9] * (long)a.values[6] >> q) + (int)((long)b.values[10] * (long)a.values[10] >> q);
        // b's translation is added without a shift, since it is already in q format.
        result.values[3] = (int)((long)b.values[0] * (long)a.values[3] >> q) + (int)((long)b.values[1] * (long)a.values[7] >> q) + (int)((long)b.values[2] * (long)a.values[11] >> q) + b.values[3];
        result.values[7] = (int)((long)b.values[4] * (long)a.values[3] >> q) + (int)((long)b.values[5] * (long)a.values[7] >> q) + (int)((long)b.values[6] * (long)a.values[11] >> q) + b.values[7];
        result.values[11] = (int)((long)b.values[8] * (long)a.values[3] >> q) + (int)((long)b.values[9] * (long)a.values[7] >> q) + (int)((long)b.values[10] * (long)a.values[11] >> q) + b.values[11];
        result.values[12] = 0;
        result.values[13] = 0;
        result.values[14] = 0;
        // The bottom row is written as 0,0,0,1.0 in q format.
        result.values[15] = 1 << q;
    }

    public ActorMotion(ActorMotion source) {
        thesimspool.copyBytes(source.buffer, 0, nullTermLength(source.buffer), this);
    }

    public ActorMotion(ActorMotion source, int offset, int length) {
        thesimspool.copyBytes(source.buffer, offset, length, this);
    }

    public ActorMotion(byte b) {
        byte[] buffer = new byte[16];
        int n = Quaternion.encodeByte(buffer, b);
        // Copies buffer[n..15], that is the 16 - n bytes from the returned index to the end.
        // Example: n = 13 copies 3 bytes.
        thesimspool.copyBytes(buffer, n, 16 - n, this);
    }

    public ActorMotion(short s) {
        byte[] buffer = new byte[16];
        int n = Quaternion.encodeShort(buffer, s);
        thesimspool.copyBytes(buffer, n, 16 - n, this);
    }
}
