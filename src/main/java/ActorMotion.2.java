public final class ActorMotion {

    public byte[] buffer;

    public static void advance(final int budget, final Entity ctx) {
        var startMs = (int) System.currentTimeMillis();
        var queue = (Entity) ctx.refs[11];
        var startCount = queue.values[1] - queue.values[2];
        // Example: a budget of 640 allows 640 / 32 + 1 = 21 new queue entries before the loop may
        // stop early.
        var countLimit = budget / 32 + 1;

        // One pass of this loop consumes either the whole remaining step or the time up to the
        // next queued contact, and repeats while ctx.dirty is 0 and the queue in refs[11] needs no
        // update.
        while (0 == ctx.dirty && !needsUpdate((Entity) ctx.refs[11])) {
            queue = (Entity) ctx.refs[11];
            var count = queue.values[1] - queue.values[2];
            // Stop once at least 10 entries are queued and either 25 ms have passed or countLimit
            // entries were added during this call. Subtracting the truncated int millisecond
            // values still gives the right small difference when the low 32 bits wrap.
            if (10 <= count
                && (25 <= (int) System.currentTimeMillis() - startMs
                    || countLimit <= count - startCount)) {
                break;
            }

            // dirty goes back to 0 only at the end of a part's step that is not skipped by the
            // first check in the loop, so if every part is skipped it stays 1 and the outer loop
            // ends after this pass.
            ctx.dirty = 1;
            // values[1] is the time left in the current step (16.16). Once it is at most 66 a
            // fresh step of 2097 (about 0.032) begins.
            if (66 >= ctx.values[1]) {
                ctx.values[1] = 2097;
            }

            var spriteList = (Entity) ((Entity) ctx.refs[10]).refs[5];
            for (var i = spriteList.values[1] - 1; 0 <= i; i--) {
                var part = ((Blitter[]) spriteList.refs[0])[i];

                // Only parts with a step pending and at least one of the bits 2, 4, 8, 16, 64 or
                // 256 set are integrated here.
                if (false == part.pendingStep || 0 == (part.flags & 350)) {
                    continue;
                }

                // Bits 1 to 16 take precedence over 64, and 64 over 256, when several are set.
                if (0 != (part.flags & 31)) {
                    Quaternion.stepBody(ctx.values[1], part);
                } else if (0 != (part.flags & 64)) {
                    var world = (Entity) ctx.refs[10];
                    var slot = part.index;

                    // The layer for a slot is chosen only once, while the slot still holds -1;
                    // later steps keep it.
                    if (-1 == ((int[]) world.refs[12])[slot]) {
                        var pz = part.velX;
                        if (0 > pz) {
                            pz = -pz;
                        }

                        var px = part.velZ;
                        if (0 > px) {
                            px = -px;
                        }

                        // Thresholds in 16.16: 43690 is about 0.667 and 87381 about 1.333, so both
                        // absolute horizontal velocities up to 0.667 give layer 0, up to 1.333
                        // give layer 1, and anything larger gives layer 2.
                        var layer = 0;
                        if (87381 >= pz && 87381 >= px) {
                            if (43690 >= pz && 43690 >= px) {
                                layer = 0;
                            } else {
                                layer = 1;
                            }
                        } else {
                            layer = 2;
                        }

                        ((int[]) world.refs[12])[slot] = layer;
                    }

                    var dt = ctx.values[1];
                    var nz = part.velX;
                    var ny = part.velY;
                    var nx = part.velZ;
                    var ox = part.nextX;
                    var oy = part.nextY;
                    var oz = part.nextZ;
                    var flip = part.anchor;
                    if (-11632 > oy) {
                        // Fell below the floor: aim back from the anchor towards a fixed point.
                        oy = -11632;
                        part.spinX = 0;
                        part.spinY = 0;
                        part.spinZ = 0;

                        ox = flip.nextX;
                        oz = flip.nextZ;
                        var ddx = 41615 - ox;
                        var ddz = 83230 - oz;
                        // 2^62 / root >> 30 equals 2^32 / root, the 16.16 reciprocal; a root of
                        // 131072 (2.0) gives 32768 (0.5), so rx and rz form a unit direction in
                        // the horizontal plane.
                        var invLen =
                            (int) (4611686018427387904L
                                   / GameScreen.integerSqrt(
                                       16,
                                       (int) ((ddx * (long) ddx) >> 16)
                                           + (int) ((ddz * (long) ddz) >> 16))
                                   >> 30);
                        var rx = (int) ((ddx * (long) invLen) >> 16);
                        var ry = (int) ((0L * invLen) >> 16);
                        var rz = (int) ((ddz * (long) invLen) >> 16);

                        // 13107 is 0.2 in 16.16, so the new velocity has a fifth of unit length
                        // along that direction with no vertical component.
                        nz = (int) ((rx * 13107L) >> 16);
                        ny = (int) ((ry * 13107L) >> 16);
                        nx = (int) ((rz * 13107L) >> 16);
                        // From the next step on, this part takes the flag 256 branch instead of
                        // the airborne one.
                        part.flags = 256;
                    } else {
                        // Gravity step in 16.16: with dt = 2097, -642908 * 2097 >> 16 is about
                        // -20572 added to velY.
                        ny += (int) ((-642908L * dt) >> 16);
                    }

                    part.velX = nz;
                    part.velY = ny;
                    part.velZ = nx;
                    // The next position uses the velocity just computed, so the gravity change for
                    // this step already applies to it.
                    part.nextX = (int) ((nz * (long) dt) >> 16) + ox;
                    part.nextY = (int) ((ny * (long) dt) >> 16) + oy;
                    part.nextZ = (int) ((nx * (long) dt) >> 16) + oz;

                    part.spinStep.values[0] = (int) ((part.spinX * (long) dt) >> 16);
                    part.spinStep.values[1] = (int) ((part.spinY * (long) dt) >> 16);
                    part.spinStep.values[2] = (int) ((part.spinZ * (long) dt) >> 16);

                    // Integrate the spin step into the orientation quaternion.
                    var rot = part.orientation;
                    var warp = part.spinStep;
                    var elen = thesimspool.computeLength(warp);

                    var dw = 268435456;
                    var dx = 0;
                    var dy = 0;
                    var dz = 0;
                    // Below a length of 10 the step quaternion stays the identity (w = 1 << 28),
                    // which also keeps the divisions by elen on the next lines from running with a
                    // zero or tiny divisor.
                    if (10 > elen) {
                        dw = 268435456;
                        dx = 0;
                        dy = 0;
                        dz = 0;
                    } else {
                        var ha = elen >> 1;
                        var hc = GameScreen.fixedCos(16, ha);
                        var hs = GameScreen.fixedSin(16, ha);

                        // Shifting left by 12 turns the 16.16 results of fixedSin and fixedCos
                        // into the 4.28 format the orientation uses.
                        dw = hs << 12;
                        dx = (int) (((int) (((long) warp.values[0] << 16) / elen) * (long) hc) >> 16) << 12;
                        dy = (int) (((int) (((long) warp.values[1] << 16) / elen) * (long) hc) >> 16) << 12;
                        dz = (int) (((int) (((long) warp.values[2] << 16) / elen) * (long) hc) >> 16) << 12;
                    }

                    // Quaternion product with the step on the left and the current orientation on
                    // the right, all in 4.28 fixed point (1.0 = 1 << 28, so each product is
                    // shifted right by 28).
                    var rw = (int) ((rot.w * (long) dw) >> 28)
                        - ((int) ((rot.x * (long) dx) >> 28)
                           + (int) ((rot.y * (long) dy) >> 28)
                           + (int) ((rot.z * (long) dz) >> 28));
                    var rx
                        = (int) ((rot.x * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dx) >> 28)
                        + (int) ((rot.z * (long) dy) >> 28)
                        - (int) ((rot.y * (long) dz) >> 28);
                    var ry
                        = (int) ((rot.y * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dy) >> 28)
                        - (int) ((rot.z * (long) dx) >> 28)
                        + (int) ((rot.x * (long) dz) >> 28);
                    var rz
                        = (int) ((rot.z * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dz) >> 28)
                        + (int) ((rot.y * (long) dx) >> 28)
                        - (int) ((rot.x * (long) dy) >> 28);

                    rot.w = rw;
                    rot.x = rx;
                    rot.y = ry;
                    rot.z = rz;
                    {
                        var qx = rot.x;
                        var qy = rot.y;
                        var qz = rot.z;
                        var qw = rot.w;
                        var mag2 = (int) ((qx * (long) qx) >> 28)
                            + (int) ((qy * (long) qy) >> 28)
                            + (int) ((qz * (long) qz) >> 28)
                            + (int) ((qw * (long) qw) >> 28);

                        // 2^62 / root >> 6 equals 2^56 / root, the 4.28 reciprocal of the root; if
                        // integerSqrt returns 1 << 28 for a unit quaternion, invMag is 1 << 28 and
                        // the orientation is left unchanged.
                        var invMag = (int) (4611686018427387904L
                                            / GameScreen.integerSqrt(28, mag2)
                                            >> 6);
                        rot.w = (int) ((rot.w * (long) invMag) >> 28);
                        rot.x = (int) ((rot.x * (long) invMag) >> 28);
                        rot.y = (int) ((rot.y * (long) invMag) >> 28);
                        rot.z = (int) ((rot.z * (long) invMag) >> 28);
                    }

                    // Cleared so this part is integrated only once until line 1242 re-arms it at
                    // the start of the next step.
                    part.pendingStep = false;
                    // This reads the flags after line 98 may have set them to 256, so a part that
                    // fell below the floor skips the bounds and stack updates below and is only
                    // counted as airborne on steps where it stayed in the 64 state.
                    var fire = 0 != (part.flags & 64);

                    if (false == fire) {
                        var room = (Entity) ctx.refs[10];
                        var deadline = ctx.values[2];

                        if (null != room.refs[6]) {
                            GameScreen.setBounds(part, (Entity) room.refs[6]);
                        }

                        ((int[]) room.refs[13])[part.index] = deadline;
                        GameScreen.pushStackEntry(2, part.index, 16, room);
                    }
                } else if (0 != (part.flags & 256)) {
                    var dt = ctx.values[1];
                    part.nextX += (int) ((part.velX * (long) dt) >> 16);
                    part.nextZ += (int) ((part.velZ * (long) dt) >> 16);
                    // Spin is tied directly to horizontal velocity by a factor of about 28.17
                    // (1846084 / 65536): Z spin follows -velX and X spin follows velZ.
                    part.spinZ = (int) ((-part.velX * 1846084L) >> 16);
                    part.spinX = (int) ((part.velZ * 1846084L) >> 16);

                    part.spinStep.values[0] = (int) ((part.spinX * (long) dt) >> 16);
                    part.spinStep.values[1] = (int) ((part.spinY * (long) dt) >> 16);
                    part.spinStep.values[2] = (int) ((part.spinZ * (long) dt) >> 16);

                    var rot = part.orientation;
                    var warp = part.spinStep;
                    var mag = thesimspool.computeLength(warp);

                    var dw = 268435456;
                    var dx = 0;
                    var dy = 0;
                    var dz = 0;
                    if (10 > mag) {
                        dw = 268435456;
                        dx = 0;
                        dy = 0;
                        dz = 0;
                    } else {
                        var ha = mag >> 1;
                        var hc = GameScreen.fixedCos(16, ha);
                        var hs = GameScreen.fixedSin(16, ha);

                        dw = hs << 12;
                        dx = (int) (((int) (((long) warp.values[0] << 16) / mag) * (long) hc) >> 16) << 12;
                        dy = (int) (((int) (((long) warp.values[1] << 16) / mag) * (long) hc) >> 16) << 12;
                        dz = (int) (((int) (((long) warp.values[2] << 16) / mag) * (long) hc) >> 16) << 12;
                    }

                    var rw = (int) ((rot.w * (long) dw) >> 28)
                        - ((int) ((rot.x * (long) dx) >> 28)
                           + (int) ((rot.y * (long) dy) >> 28)
                           + (int) ((rot.z * (long) dz) >> 28));
                    var rx
                        = (int) ((rot.x * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dx) >> 28)
                        + (int) ((rot.z * (long) dy) >> 28)
                        - (int) ((rot.y * (long) dz) >> 28);
                    var ry
                        = (int) ((rot.y * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dy) >> 28)
                        - (int) ((rot.z * (long) dx) >> 28)
                        + (int) ((rot.x * (long) dz) >> 28);
                    var rz
                        = (int) ((rot.z * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dz) >> 28)
                        + (int) ((rot.y * (long) dx) >> 28)
                        - (int) ((rot.x * (long) dy) >> 28);

                    rot.w = rw;
                    rot.x = rx;
                    rot.y = ry;
                    rot.z = rz;
                    {
                        var qx = rot.x;
                        var qy = rot.y;
                        var qz = rot.z;
                        var qw = rot.w;
                        var mag2 = (int) ((qx * (long) qx) >> 28)
                            + (int) ((qy * (long) qy) >> 28)
                            + (int) ((qz * (long) qz) >> 28)
                            + (int) ((qw * (long) qw) >> 28);

                        var invMag = (int) (4611686018427387904L
                                            / GameScreen.integerSqrt(28, mag2)
                                            >> 6);
                        rot.w = (int) ((rot.w * (long) invMag) >> 28);
                        rot.x = (int) ((rot.x * (long) invMag) >> 28);
                        rot.y = (int) ((rot.y * (long) invMag) >> 28);
                        rot.z = (int) ((rot.z * (long) invMag) >> 28);
                    }

                    // Only a part that has moved outside the 7657 limit around its anchor reaches
                    // the blocked and spawn decisions.
                    if (false
                        == thesimspool.isWithinLimit(
                            part.nextX, part.nextZ, 7657, part.anchor)) {
                        var blocked = false;
                        if (2 == Quaternion.getStage((Entity) ctx.refs[10])) {
                            blocked = true;
                        } else if ((0 == thesimspool.getDepth((Entity) ctx.refs[10])
                                    || 1 == thesimspool.getDepth((Entity) ctx.refs[10]))
                            && 8 == part.index
                            && thesimspool.hasOtherFlags(8, ctx)) {
                            blocked = false;
                        } else if (2 == thesimspool.getDepth((Entity) ctx.refs[10])
                                   && 9 == part.index
                                   && thesimspool.hasOtherFlags(9, ctx)) {
                            blocked = false;
                        } else {
                            blocked = true;
                        }

                        if (blocked) {
                            var spawn = false;
                            // Index 0 is never respawned; when blocked it ends up with flags 2048.
                            if (0 == part.index) {
                                spawn = false;
                            } else if (2 == Quaternion.getStage((Entity) ctx.refs[10])) {
                                spawn = true;
                            } else if (2 == thesimspool.getDepth((Entity) ctx.refs[10])
                                && 9 == part.index) {
                                var entry = (Entity) ((Entity) ctx.refs[10]).refs[6];
                                spawn = 0 != entry.layer && !((boolean[]) entry.refs[0])[0];
                            } else if ((0 == thesimspool.getDepth((Entity) ctx.refs[10])
                                        || 1 == thesimspool.getDepth((Entity) ctx.refs[10]))
                                && 8 == part.index
                                && 2 == ((Entity) ((Entity) ctx.refs[10]).refs[6]).values[9]) {
                                spawn = false;
                            } else {
                                spawn = true;
                            }

                            if (spawn) {
                                // count is read before the increment below, so the first respawn
                                // uses count as it stood before this part was added.
                                var count = spriteList.values[0];
                                var alive = 0;
                                var cap = ((Entity) ((Entity) spriteList.refs[3]).refs[6]).values[6];
                                for (var k = 0; cap > k; k++) {
                                    if (0 != (((Blitter[]) spriteList.refs[0])[k].flags & 512)) {
                                        alive += 1;
                                    }
                                }

                                var randX = GameScreen.randomShort((short) 0, (short) 4653);
                                // Each respawn goes further out: with alive = 0 the position is
                                // -(randX + 4653), with alive = 2 it is -(randX + 23265).
                                var spawnX = -(randX + 4653 * (alive * 2 + 1));

                                spriteList.values[0] += 1;
                                part.nextX = spawnX;
                                part.nextY = -13959;
                                part.nextZ = 0;
                                part.velX = 6554;
                                part.velY = 0;
                                part.velZ = 0;
                                part.spinX = 0;
                                part.spinY = 0;
                                part.spinZ = (int) ((-part.velX * 1846084L) >> 16);
                                // plane steps down by 4653 for each earlier respawn: count 0 gives
                                // 150671, count 1 gives 146018.
                                part.plane = 150671 - 4653 * count;
                                part.flags = 512;
                            } else {
                                part.flags = 2048;
                            }
                        } else {
                            part.flags = 2048;
                        }
                    }
                }

                ctx.dirty = 0;
            }

            // End time of the current step: elapsed time plus time left.
            var deadline = ctx.values[2] + ctx.values[1];
            var list = (Entity) ((Entity) ctx.refs[10]).refs[5];
            for (var i = 0; list.values[1] > i; i++) {
                var part = ((Blitter[]) list.refs[0])[i];
                var pi = part.index;
                var fa = part.awake;
                if (fa && 0 != (part.flags & 94)) {
                    if (null != part.anchor) {
                        Blitter.steerNode(part, ctx);
                    } else {
                        // Check against the four walls.
                        for (var j = 3; 0 <= j; j--) {
                            var q = ((Blitter[]) list.refs[1])[j];
                            if (GameScreen.isBelowLimit(pi, q.index, deadline, ctx)) {
                                var best = Integer.MAX_VALUE;

                                var pad = 2327;
                                var ax = part.posX;
                                var ay = part.posZ;
                                var roll = part.velX;
                                var pitch = part.velZ;
                                var pid = toFixedPoint(q);
                                var exr = thesimspool.getExtent(q);
                                var qk = q.side;
                                // Time to reach the wall is taken only when the velocity points
                                // towards that side; otherwise best stays Integer.MAX_VALUE.
                                // Example: a gap of -65536 at a velocity of -131072 gives 32768,
                                // which is 0.5 in 16.16.
                                if (2 == qk && 0 > pitch) {
                                    best = (int) (((long) (q.plane - (ay - pad)) << 16) / pitch);
                                } else if (3 == qk && 0 < pitch) {
                                    best = (int) (((long) (q.plane - (ay + pad)) << 16) / pitch);
                                } else if (0 == qk && 0 > roll) {
                                    best = (int) (((long) (q.plane - (ax - pad)) << 16) / roll);
                                } else if (1 == qk && 0 < roll) {
                                    best = (int) (((long) (q.plane - (ax + pad)) << 16) / roll);
                                }

                                // The wall is reached within the time left in this step.
                                if (best < ctx.values[1]) {
                                    var world = (Entity) ((Entity) ctx.refs[10]).refs[5];
                                    var side = q.side;
                                    var px = part.posX;
                                    var py = part.posZ;
                                    var ox = part.nextX;
                                    var oz = part.nextZ;
                                    var cx = px - (int) ((toFixedPoint(q) * (long) pad) >> 16);
                                    var cy = py - (int) ((thesimspool.getExtent(q) * (long) pad) >> 16);
                                    var dx = ox - px;
                                    int cellX;
                                    int cellZ;
                                    int hitZ;
                                    // With no X movement the crossing is at the part's next X and
                                    // the wall plane, offset by pad towards the part.
                                    if (0 == dx) {
                                        cellZ = q.plane;
                                        cellX = ox;
                                        if (2 == side) {
                                            hitZ = cellZ - pad;
                                        } else {
                                            hitZ = cellZ + pad;
                                        }
                                    } else {
                                        // mx is the slope of the path in 16.16; the crossing with
                                        // the wall line is solved on that line shifted by pad
                                        // along the wall's direction.
                                        var mx = (int) (((long) (oz - py) << 16) / dx);
                                        var bx = py - (int) ((mx * (long) px) >> 16);
                                        var by = cy - (int) ((mx * (long) cx) >> 16);
                                        if (0 != side && 1 != side) {
                                            cellZ = q.plane;
                                            var cross = (int) (((long) (cellZ - by) << 16) / mx);
                                            cellX = cross;
                                            ox = cross;
                                            hitZ = (int) ((mx * (long) cross) >> 16) + bx;
                                        } else {
                                            cellX = q.plane;
                                            var cross = (int) ((cellX * (long) mx) >> 16) + by;
                                            cellZ = cross;
                                            hitZ = cross;
                                            // A zero slope cannot be divided by, so the crossing X
                                            // is placed pad from the wall instead.
                                            if (0 == mx) {
                                                if (0 == side) {
                                                    ox = cellX + pad;
                                                } else {
                                                    ox = cellX - pad;
                                                }
                                            } else {
                                                ox = (int) (((long) (cross - bx) << 16) / mx);
                                            }
                                        }
                                    }

                                    var cellIndex = Quaternion.findCell(cellX, cellZ, world);
                                    Blitter iz;
                                    // findCell returns 7 when the crossing is not inside any cell.
                                    if (7 == cellIndex) {
                                        iz = null;
                                    } else {
                                        iz = ((Blitter[]) world.refs[2])[cellIndex];
                                    }

                                    // The part is handed to the cell only if the crossing is at
                                    // least pad away from both of the cell's corners; otherwise a
                                    // wall contact is queued.
                                    var skipCollide = null != iz
                                        && distanceTo(ox, hitZ, true, iz.cornerA) >= pad
                                        && distanceTo(ox, hitZ, true, iz.cornerB) >= pad;

                                    if (skipCollide) {
                                        part.anchor = iz;
                                    }

                                    if (skipCollide) {
                                        Blitter.steerNode(part, ctx);
                                    } else {
                                        Blitter.insertPair(
                                            best,
                                            q,
                                            part,
                                            pid,
                                            0,
                                            exr,
                                            (Entity) ctx.refs[1]);
                                        Quaternion.scheduleContact(
                                            part.index, q.index, 0, ctx);
                                    }
                                } else {
                                    // Flag 16 parts are rechecked at the end of the step; others
                                    // at elapsed + best only if best is finite and either flag 4
                                    // is clear or reach covers best; otherwise never.
                                    var rel = Integer.MAX_VALUE;
                                    if (0 != (part.flags & 16)) {
                                        rel = ctx.values[2] + ctx.values[1];
                                    } else if (Integer.MAX_VALUE != best
                                               && (0 == (part.flags & 4) || part.reach >= best)) {
                                        rel = ctx.values[2] + best;
                                    } else {
                                        rel = Integer.MAX_VALUE;
                                    }

                                    Quaternion.scheduleContact(
                                        part.index, q.index, rel, ctx);
                                }
                            }
                        }
                    }
                }

                // Parts with any of the bits 64, 256, 512, 1024 or 2048 take no part in pair
                // tests.
                if (0 == (part.flags & 3904)) {
                    pairs:
                    for (var j = list.values[1] - 1; j > i; j--) {
                        var o = ((Blitter[]) list.refs[0])[j];
                        var oi = o.index;
                        // Each pair is tested once (j > i) and skipped only when both parts are
                        // asleep.
                        if (0 == (o.flags & 3904)
                            && (fa || o.awake)
                            && GameScreen.isBelowLimit(pi, oi, deadline, ctx)) {
                            // Two parts that both carry flag 1 never collide with each other.
                            if (0 != (part.flags & 1) && 0 != (o.flags & 1)) {
                                continue;
                            }

                            var ax = part.posX;
                            var ay = part.posZ;
                            var bx = o.posX;
                            var by = o.posZ;
                            var minx = 0;
                            var miny = 0;
                            if (bx > ax) {
                                minx = bx - ax;
                            } else {
                                minx = ax - bx;
                            }

                            if (by > ay) {
                                miny = by - ay;
                            } else {
                                miny = ay - by;
                            }

                            // Squared distance in 16.16; 743 is the threshold between the coarse
                            // and the exact test.
                            var dist =
                                (int) ((minx * (long) minx) >> 16)
                                + (int) ((miny * (long) miny) >> 16);
                            if (743 < dist) {
                                // Far apart: estimate when they could meet at all.
                                var spdAx = 0 > part.velX ? -part.velX : part.velX;
                                var spdAz = 0 > part.velZ ? -part.velZ : part.velZ;
                                var spdBx = 0 > o.velX ? -o.velX : o.velX;
                                var spdBz = 0 > o.velZ ? -o.velZ : o.velZ;
                                // Flag 16 parts may move faster than their velocity shows, so
                                // their spin times 2327 raises the speed bound on the crossed
                                // axis.
                                if (0 != (part.flags & 16)) {
                                    var alx = 0 > part.spinX ? -part.spinX : part.spinX;
                                    var proj = (int) ((alx * 2327L) >> 16);
                                    if (proj > spdAz) {
                                        spdAz = proj;
                                    }

                                    var alz = 0 > part.spinZ ? -part.spinZ : part.spinZ;
                                    proj = (int) ((alz * 2327L) >> 16);
                                    if (proj > spdAx) {
                                        spdAx = proj;
                                    }
                                }

                                var sumX = spdAx + spdBx;
                                var sumZ = spdAz + spdBz;
                                var speed2 = (int) ((sumX * (long) sumX) >> 16)
                                    + (int) ((sumZ * (long) sumZ) >> 16);
                                // At a combined speed of 50 or less the larger component is used
                                // instead, so a tiny squared speed does not blow up the ratio.
                                if (50 >= speed2) {
                                    speed2 = thesimspool.max(sumX, sumZ);
                                }

                                // diff is the largest axis gap beyond 4653; ratio is diff squared
                                // over speed squared in 16.16.
                                var diff = thesimspool.max(minx, miny) - 4653;
                                var ratio = (int) (((long) (int) ((diff * (long) diff) >> 16) << 16) / speed2);
                                // At 65536 (1.0) or more the pair cannot meet soon, so it is
                                // rechecked one whole time unit later.
                                if (65536 <= ratio) {
                                    Quaternion.scheduleContact(
                                        part.index,
                                        o.index,
                                        ctx.values[2] + 65536,
                                        ctx);
                                    continue;
                                }

                                // cap is compared as a time; if it lies beyond the time left in
                                // the step, the pair is rechecked at elapsed + cap.
                                var cap = lookupScale(ratio, ctx);
                                if (cap > ctx.values[1]) {
                                    Quaternion.scheduleContact(
                                        part.index, o.index, ctx.values[2] + cap, ctx);
                                    continue;
                                }
                            }

                            var vax = part.velX;
                            var vay = part.velZ;
                            var vbx = o.velX;
                            var vby = o.velZ;
                            // Relative velocity along the axis from the first part towards the
                            // second: positive means they draw apart on that axis.
                            var sax = bx > ax ? vbx - vax : vax - vbx;
                            var say = by > ay ? vby - vay : vay - vby;

                            // Not approaching on an axis where they are already clear of each other.
                            var separating = 0 <= sax && 0 <= say
                                || 0 <= sax && 0 > say && 4653 < minx
                                || 0 > sax && 0 <= say && 4653 < miny;

                            if (!separating) {
                                // Below 330 they already overlap; with a negative dot of push and
                                // relative velocity they are still closing and get a contact at
                                // time 0 whose normal points from the first towards the second.
                                if (330 > dist) {
                                    var nzv = (int) ((miny * 923042L) >> 16);
                                    var pushZ = nzv;
                                    var pushX = (int) ((minx * 923042L) >> 16);
                                    // The push is the gap scaled by 923042 (about 14.08), with
                                    // signs flipped on each axis where the first part lies beyond
                                    // the second.
                                    if ((int) ((pushX * (long) sax) >> 16)
                                        + (int) ((say * (long) nzv) >> 16) < 0) {
                                        if (ax > bx) {
                                            pushX = (int) (((bx - ax) * 923042L) >> 16);
                                        }

                                        if (ay > by) {
                                            pushZ = (int) (((by - ay) * 923042L) >> 16);
                                        }

                                        Blitter.insertPair(0, part, o, pushX, 0, pushZ, (Entity) ctx.refs[1]);
                                        continue;
                                    }

                                    Quaternion.scheduleContact(
                                        part.index, o.index, ctx.values[2] + ctx.values[1], ctx);
                                    continue;
                                }

                                // Axis time of impact: the gap beyond 4653 divided by the closing
                                // speed, in 16.16.
                                var limit = ctx.values[1];
                                int hit;
                                if (0 > sax && 0 <= say) {
                                    hit = (int) (((long) (minx - 4653) << 16) / -sax);
                                } else if (0 > say && 0 <= sax) {
                                    hit = (int) (((long) (miny - 4653) << 16) / -say);
                                } else {
                                    hit = pickHitTime(
                                        (int) (((long) (minx - 4653) << 16) / -sax),
                                        (int) (((long) (miny - 4653) << 16) / -say));
                                }

                                // A hit within 132 of the step end is clamped to the end; later
                                // than that, the pair is rechecked at the step end.
                                if (hit > limit) {
                                    if (hit > limit + 132) {
                                        Quaternion.scheduleContact(
                                            part.index, o.index, ctx.values[2] + limit, ctx);
                                        continue;
                                    }

                                    hit = limit;
                                }

                                // Probing starts no earlier than 66, the step size of the search
                                // below.
                                if (66 > hit) {
                                    hit = 66;
                                }

                                // Step the contact time until the pair just touches.
                                var state = 0;
                                // State 0 is the first probe, 1 walks forward and -1 walks
                                // backward, 66 at a time. The forward walk stops at the step end
                                // and the backward walk at 0, so the loop always ends.
                                var stepa = 66;
                                var prevAx = ax;
                                var prevAy = ay;
                                var prevBx = bx;
                                var prevBy = by;
                                while (true) {
                                    var posax = ax + (int) ((vax * (long) hit) >> 16);
                                    var posay = ay + (int) ((vay * (long) hit) >> 16);
                                    var posbx = bx + (int) ((vbx * (long) hit) >> 16);
                                    var posby = by + (int) ((vby * (long) hit) >> 16);
                                    var pdx = posbx - posax;
                                    var pdy = posby - posay;
                                    var pdist = (int) ((pdx * (long) pdx) >> 16)
                                        + (int) ((pdy * (long) pdy) >> 16);

                                    if (0 == state) {
                                        if (329 > pdist) {
                                            state = -1;
                                            hit -= stepa;
                                            if (0 > hit) {
                                                hit = 0;
                                            }
                                        } else {
                                            // Exactly 329 counts as touching at this time;
                                            // anything larger starts the forward walk.
                                            if (329 >= pdist) {
                                                var ddx = posbx - posax;
                                                var ddy = posby - posay;
                                                // If lookupScale returns the length for a squared
                                                // distance, 2^62 / length >> 30 is its 16.16
                                                // reciprocal and the queued normal has unit length.
                                                var inv = (int) (4611686018427387904L
                                                                 / lookupScale(
                                                                     (int) ((ddx * (long) ddx) >> 16)
                                                                         + (int) ((ddy * (long) ddy) >> 16),
                                                                     ctx)
                                                                 >> 30);
                                                Blitter.insertPair(
                                                    hit,
                                                    part,
                                                    o,
                                                    (int) ((inv * (long) ddx) >> 16),
                                                    0,
                                                    (int) ((inv * (long) ddy) >> 16),
                                                    (Entity) ctx.refs[1]);
                                                continue pairs;
                                            }

                                            state = 1;
                                            hit += stepa;
                                            if (hit > limit) {
                                                hit = limit;
                                            }
                                        }
                                    } else if (1 == state) {
                                        // Overlap found while walking forward: the contact is
                                        // queued one step earlier, with the normal from the
                                        // positions of that earlier probe.
                                        if (329 >= pdist) {
                                            var ddx = prevBx - prevAx;
                                            var ddy = prevBy - prevAy;
                                            var inv = (int) (4611686018427387904L
                                                             / lookupScale(
                                                                 (int) ((ddx * (long) ddx) >> 16)
                                                                     + (int) ((ddy * (long) ddy) >> 16),
                                                                 ctx)
                                                             >> 30);
                                            Blitter.insertPair(
                                                hit - stepa,
                                                part,
                                                o,
                                                (int) ((inv * (long) ddx) >> 16),
                                                0,
                                                (int) ((inv * (long) ddy) >> 16),
                                                (Entity) ctx.refs[1]);
                                            continue pairs;
                                        }

                                        if (hit >= limit) {
                                            Quaternion.scheduleContact(
                                                part.index,
                                                o.index,
                                                ctx.values[2] + ctx.values[1],
                                                ctx);
                                            continue pairs;
                                        }

                                        hit += stepa;
                                        if (hit > limit) {
                                            hit = limit;
                                        }
                                    } else {
                                        // Walking backward ends at the first probe that is no
                                        // longer overlapping, or at time 0.
                                        if (329 <= pdist || 0 == hit) {
                                            var ddx = posbx - posax;
                                            var ddy = posby - posay;
                                            var inv = (int) (4611686018427387904L
                                                             / lookupScale(
                                                                 (int) ((ddx * (long) ddx) >> 16)
                                                                     + (int) ((ddy * (long) ddy) >> 16),
                                                                 ctx)
                                                             >> 30);
                                            Blitter.insertPair(
                                                hit,
                                                part,
                                                o,
                                                (int) ((inv * (long) ddx) >> 16),
                                                0,
                                                (int) ((inv * (long) ddy) >> 16),
                                                (Entity) ctx.refs[1]);
                                            continue pairs;
                                        }

                                        hit -= stepa;
                                        if (0 > hit) {
                                            hit = 0;
                                        }
                                    }

                                    prevAx = posax;
                                    prevAy = posay;
                                    prevBx = posbx;
                                    prevBy = posby;
                                }
                            }

                            // Pairs where a flag 4 part meets a flag 4 or flag 1 part are never
                            // rechecked; all others are rechecked at the step end.
                            var resting = 0 != (part.flags & 4)
                                    && (0 != (o.flags & 4) || 0 != (o.flags & 1))
                                || 0 != (o.flags & 4) && 0 != (part.flags & 1);
                            if (!resting) {
                                Quaternion.scheduleContact(
                                    part.index, o.index, ctx.values[2] + ctx.values[1], ctx);
                                continue;
                            }

                            Quaternion.scheduleContact(part.index, o.index, Integer.MAX_VALUE, ctx);
                        }
                    }

                    // A part goes to sleep after its pairs are tested; line 1243 wakes it at the
                    // next step.
                    part.awake = false;
                }
            }

            // A non-empty queue means the earliest contact comes first; its time dt is how far the
            // parts move before it is handled.
            if (!GameScreen.isEmptyTile((Entity) ctx.refs[1])) {
                var dt = ((Entity[]) ((Entity) ctx.refs[1]).refs[1])[0].values[0];
                if (0 < dt) {
                    for (var i = 0; ((Entity) ((Entity) ctx.refs[10]).refs[5]).values[1] > i; i++) {
                        var part = ((Blitter[]) ((Entity) ((Entity) ctx.refs[10]).refs[5]).refs[0])[i];
                        if (0 != (part.flags & 350)) {
                            part.posX = (int) ((part.velX * (long) dt) >> 16) + part.posX;
                            part.posY += (int) ((part.velY * (long) dt) >> 16);
                            part.posZ += (int) ((part.velZ * (long) dt) >> 16);
                        }
                    }
                }

                // Gather the contacts that happen at nearly the same time as the first one.
                var path = (Entity) ctx.refs[1];
                // Only the leading run of entries within 66 of the first is gathered; the scan
                // stops at the first entry 66 or more away, so chain[i] always matches index i.
                var chain = (Entity[]) ctx.refs[0];
                var firstTime = ((Entity[]) path.refs[1])[0].values[0];
                var chainLen = 1;
                chain[0] = ((Entity[]) path.refs[1])[0];
                for (var i = 1; path.values[0] > i; i++) {
                    var delta = ((Entity[]) path.refs[1])[i].values[0] - firstTime;
                    if (0 > delta) {
                        delta = -delta;
                    }

                    if (66 <= delta) {
                        break;
                    }

                    chain[i] = ((Entity[]) path.refs[1])[i];
                    chainLen++;
                }

                // Resolve approaching contacts until none is left.
                var moved = 1;
                // After each impulse the pass restarts from the first contact, because the impulse
                // changes velocities seen by the others; it ends when no contact in the chain is
                // still approaching.
                while (0 != moved) {
                    moved = 0;

                    for (var ri = 0; chainLen > ri; ri++) {
                        var link = ((Entity[]) ctx.refs[0])[ri];
                        var s = (Blitter) link.refs[2];
                        var e = (Blitter) link.refs[1];
                        var dot =
                            (int) (((e.velX - s.velX) * (long) ((Entity) link.refs[0]).values[0]) >> 16)
                            + (int) (((e.velY - s.velY) * (long) ((Entity) link.refs[0]).values[1]) >> 16)
                            + (int) (((e.velZ - s.velZ) * (long) ((Entity) link.refs[0]).values[2]) >> 16);
                        // A non-negative dot means the pair is separating or at rest along the
                        // normal and needs no impulse.
                        if (0 <= dot) {
                            continue;
                        }

                        var o = ((Entity[]) ctx.refs[0])[ri];
                        var nx = ((Entity) o.refs[0]).values[0];
                        var ny = ((Entity) o.refs[0]).values[1];
                        var nz = ((Entity) o.refs[0]).values[2];
                        var sp = (Blitter) o.refs[2];
                        // Only a start part that passes isCompleted receives an impulse; otherwise
                        // alpha and alpha2 stay 0 and it acts as fixed.
                        var sport = GameScreen.isCompleted(sp) ? sp : null;
                        var ep = (Blitter) o.refs[1];
                        var bsp = null != sport;
                        thesimspool.setMaskBits(16, (Entity) ctx.refs[2]);

                        var stx = sp.posX;
                        var sty = sp.posY;
                        var stz = sp.posZ;
                        var etx = ep.posX;
                        var ety = ep.posY;
                        var etz = ep.posZ;
                        var snx = (int) ((nx * 2327L) >> 16);
                        var sny = (int) ((ny * 2327L) >> 16);
                        var snz = (int) ((nz * 2327L) >> 16);

                        // The contact point lies 2327 along the normal from the start part, or
                        // 2327 back from the end part when the start part is fixed.
                        var ox = stx;
                        var oy = sty;
                        var oz = stz;
                        if (bsp) {
                            ox = stx + snx;
                            oy = sty + sny;
                            oz = stz + snz;
                        } else {
                            ox = etx - snx;
                            oy = ety - sny;
                            oz = etz - snz;
                        }

                        var cdx = ox - stx;
                        var cdy = oy - sty;
                        var cdz = oz - stz;
                        var edx = ox - etx;
                        var edy = oy - ety;
                        var edz = oz - etz;
                        ((Entity) ctx.refs[2]).values[8] = ((Entity) o.refs[0]).values[0];
                        ((Entity) ctx.refs[2]).values[9] = ((Entity) o.refs[0]).values[1];
                        ((Entity) ctx.refs[2]).values[10] = ((Entity) o.refs[0]).values[2];

                        // Relative velocity at the contact point, split into normal and tangent parts.
                        var relX = sp.velX
                            + ((int) ((sp.spinY * (long) cdz) >> 16) - (int) ((sp.spinZ * (long) cdy) >> 16))
                            - (ep.velX
                               + ((int) ((ep.spinY * (long) edz) >> 16) - (int) ((ep.spinZ * (long) edy) >> 16)));
                        // normalVel uses linear velocities only, and is positive for an
                        // approaching pair because it is the negated dot from line 800.
                        var normalVel = (int) (((sp.velX - ep.velX) * (long) nx) >> 16)
                            + (int) (((sp.velY - ep.velY) * (long) ny) >> 16)
                            + (int) (((sp.velZ - ep.velZ) * (long) nz) >> 16);
                        var tanX = relX - (int) ((nx * (long) normalVel) >> 16);
                        var tanY = sp.velY
                            + ((int) ((sp.spinZ * (long) cdx) >> 16) - (int) ((sp.spinX * (long) cdz) >> 16))
                            - (ep.velY
                               + ((int) ((ep.spinZ * (long) edx) >> 16) - (int) ((ep.spinX * (long) edz) >> 16)))
                            - (int) ((ny * (long) normalVel) >> 16);
                        var tanZ = sp.velZ
                            + ((int) ((sp.spinX * (long) cdy) >> 16) - (int) ((sp.spinY * (long) cdx) >> 16))
                            - (ep.velZ
                               + ((int) ((ep.spinX * (long) edy) >> 16) - (int) ((ep.spinY * (long) edx) >> 16)))
                            - (int) ((nz * (long) normalVel) >> 16);
                        var mag = GameScreen.integerSqrt(
                            16,
                            (int) ((tanX * (long) tanX) >> 16)
                                + (int) ((tanY * (long) tanY) >> 16)
                                + (int) ((tanZ * (long) tanZ) >> 16));
                        // With a tangential speed below 10 there is no usable direction, so the
                        // tangent comes from normalizeVector applied to the normal.
                        if (10 > mag) {
                            var xv = new Entity(132);
                            xv.values[0] = nx;
                            xv.values[1] = ny;
                            xv.values[2] = nz;
                            normalizeVector((Entity) ctx.refs[9], 16, xv);

                            ((Entity) ctx.refs[2]).values[0] = ((Entity) ctx.refs[9]).values[0];
                            ((Entity) ctx.refs[2]).values[1] = ((Entity) ctx.refs[9]).values[1];
                            ((Entity) ctx.refs[2]).values[2] = ((Entity) ctx.refs[9]).values[2];
                        } else {
                            ((Entity) ctx.refs[2]).values[0] = (int) (((long) tanX << 16) / mag);
                            ((Entity) ctx.refs[2]).values[1] = (int) (((long) tanY << 16) / mag);
                            ((Entity) ctx.refs[2]).values[2] = (int) (((long) tanZ << 16) / mag);
                        }

                        ((Entity) ctx.refs[2]).values[4]
                            = (int) ((((Entity) ctx.refs[2]).values[2] * (long) ny) >> 16)
                            - (int) ((((Entity) ctx.refs[2]).values[1] * (long) nz) >> 16);
                        ((Entity) ctx.refs[2]).values[5]
                            = (int) ((((Entity) ctx.refs[2]).values[0] * (long) nz) >> 16)
                            - (int) ((((Entity) ctx.refs[2]).values[2] * (long) nx) >> 16);
                        ((Entity) ctx.refs[2]).values[6]
                            = (int) ((((Entity) ctx.refs[2]).values[1] * (long) nx) >> 16)
                            - (int) ((((Entity) ctx.refs[2]).values[0] * (long) ny) >> 16);

                        thesimspool.transformPoint(
                            (Entity) ctx.refs[4],
                            cdx,
                            cdy,
                            cdz,
                            16,
                            (Entity) ctx.refs[2]);
                        thesimspool.transformPoint(
                            (Entity) ctx.refs[5],
                            edx,
                            edy,
                            edz,
                            16,
                            (Entity) ctx.refs[2]);

                        // Target outgoing normal speed is scale times the incoming one: 52429 is
                        // 0.8, 64225 about 0.98 and 55706 0.85 in 16.16.
                        var scale = 52429;
                        if (GameScreen.isCompleted((Blitter) o.refs[2])) {
                            scale = 64225;
                        } else if (0 != (e.flags & 64)) {
                            scale = 55706;
                        }

                        var bias = 13107;
                        if (GameScreen.isCompleted((Blitter) o.refs[2])) {
                            bias = 655;
                        }

                        var alpha = 0;
                        if (null != sport) {
                            alpha = 385286;
                        }

                        var alpha2 = 0;
                        if (null != sport) {
                            alpha2 = 764304768;
                        }

                        var a0 = ((Entity) ctx.refs[4]).values[0];
                        var a1 = ((Entity) ctx.refs[4]).values[1];
                        var a1sq = (int) ((a1 * (long) a1) >> 16);
                        var b0 = ((Entity) ctx.refs[5]).values[0];
                        var b1 = ((Entity) ctx.refs[5]).values[1];
                        var b1sq = (int) ((b1 * (long) b1) >> 16);
                        // Each of dnum and dden is at least 385286 because the squared terms are
                        // non-negative, so the divisions below cannot be by zero while the
                        // products stay in range.
                        var dnum = (int) ((((int) ((a0 * (long) a0) >> 16) + a1sq) * (long) alpha2) >> 16)
                            + (alpha + 385286)
                            + (int) ((((int) ((b0 * (long) b0) >> 16) + b1sq) * 764304768L) >> 16);
                        var a2 = ((Entity) ctx.refs[4]).values[2];
                        var b2 = ((Entity) ctx.refs[5]).values[2];
                        var dden = alpha + 385286
                            + (int) (((a1sq + (int) ((a2 * (long) a2) >> 16)) * (long) alpha2) >> 16)
                            + (int) (((b1sq + (int) ((b2 * (long) b2) >> 16)) * 764304768L) >> 16);

                        // The outgoing normal speed is at least 1966 (about 0.03), so even a very
                        // slow approach bounces apart.
                        var qv = (int) ((-scale * (long) normalVel) >> 16);
                        if (-1966 < qv) {
                            qv = -1966;
                        }

                        var lambda = (int) (((long) (qv - normalVel) << 16) / dnum);
                        var mu = (int) ((lambda * (long) bias) >> 16);
                        // mu starts as bias times lambda but is never more negative than -mag /
                        // dden, the amount that would stop the tangential slip.
                        var otherDepth = (int) (((long) -mag << 16) / dden);
                        if (mu < otherDepth) {
                            mu = otherDepth;
                        }

                        var cb2 = -mu;
                        var ca2 = -lambda;

                        {
                            // refs[2] holds the basis as rows at offsets 0, 4 and 8 (tangent,
                            // normal × tangent, normal); refs[3] gets its transpose, so local (mu,
                            // 0, lambda) maps to mu × tangent + lambda × normal.
                            var xv = (Entity) ctx.refs[2];
                            var xr = (Entity) ctx.refs[3];
                            xr.values[0] = xv.values[0];
                            xr.values[1] = xv.values[4];
                            xr.values[2] = xv.values[8];
                            xr.values[4] = xv.values[1];
                            xr.values[5] = xv.values[5];
                            xr.values[6] = xv.values[9];
                            xr.values[8] = xv.values[2];
                            xr.values[9] = xv.values[6];
                            xr.values[10] = xv.values[10];
                        }
                        thesimspool.transformPoint(
                            (Entity) ctx.refs[8],
                            mu,
                            0,
                            lambda,
                            16,
                            (Entity) ctx.refs[3]);
                        // The start part gets the world impulse scaled by alpha and a torque from
                        // its lever arm crossed with (mu, 0, lambda).
                        if (null != sport) {
                            ((Entity) ctx.refs[7]).values[0]
                                = (int) ((((Entity) ctx.refs[8]).values[0] * (long) alpha) >> 16);
                            ((Entity) ctx.refs[7]).values[1]
                                = (int) ((((Entity) ctx.refs[8]).values[1] * (long) alpha) >> 16);
                            ((Entity) ctx.refs[7]).values[2]
                                = (int) ((((Entity) ctx.refs[8]).values[2] * (long) alpha) >> 16);
                            thesimspool.transformPoint(
                                (Entity) ctx.refs[6],
                                (int) ((((int) ((((Entity) ctx.refs[4]).values[1] * (long) lambda) >> 16)
                                         - (int) ((((Entity) ctx.refs[4]).values[2] * 0L) >> 16))
                                        * (long) alpha2) >> 16),
                                (int) ((((int) ((((Entity) ctx.refs[4]).values[2] * (long) mu) >> 16)
                                         - (int) ((((Entity) ctx.refs[4]).values[0] * (long) lambda) >> 16))
                                        * (long) alpha2) >> 16),
                                (int) ((((int) ((((Entity) ctx.refs[4]).values[0] * 0L) >> 16)
                                         - (int) ((((Entity) ctx.refs[4]).values[1] * (long) mu) >> 16))
                                        * (long) alpha2) >> 16),
                                16,
                                (Entity) ctx.refs[3]);
                            thesimspool.applyImpulse(sport, ctx);
                        }

                        ((Entity) ctx.refs[7]).values[0]
                            = (int) ((-((Entity) ctx.refs[8]).values[0] * 385286L) >> 16);
                        ((Entity) ctx.refs[7]).values[1]
                            = (int) ((-((Entity) ctx.refs[8]).values[1] * 385286L) >> 16);
                        ((Entity) ctx.refs[7]).values[2]
                            = (int) ((-((Entity) ctx.refs[8]).values[2] * 385286L) >> 16);

                        // The end part gets the opposite: ca2 and cb2 are the negated impulse
                        // parts, and its linear change uses -385286.
                        thesimspool.transformPoint(
                            (Entity) ctx.refs[6],
                            (int) ((((int) ((((Entity) ctx.refs[5]).values[1] * (long) ca2) >> 16)
                                     - (int) ((((Entity) ctx.refs[5]).values[2] * 0L) >> 16))
                                    * 764304768L) >> 16),
                            (int) ((((int) ((((Entity) ctx.refs[5]).values[2] * (long) cb2) >> 16)
                                     - (int) ((((Entity) ctx.refs[5]).values[0] * (long) ca2) >> 16))
                                    * 764304768L) >> 16),
                            (int) ((((int) ((((Entity) ctx.refs[5]).values[0] * 0L) >> 16)
                                     - (int) ((((Entity) ctx.refs[5]).values[1] * (long) cb2) >> 16))
                                    * 764304768L) >> 16),
                            16,
                            (Entity) ctx.refs[3]);
                        thesimspool.applyImpulse(ep, ctx);
                        moved = 1;
                        // Only one impulse per pass; the outer loop runs again.
                        break;
                    }
                }

                // Rotate the handled contacts to the end of the queue.
                var ring = (Entity) ctx.refs[1];
                // Moves the chainLen handled entries from the front to the back; with [A, B, C, D]
                // and chainLen 2 the queue becomes [C, D, A, B].
                for (var ri = 0; chainLen > ri; ri++) {
                    var f = ((Entity[]) ring.refs[1])[0];
                    ring.values[0] -= 1;
                    for (var mi = 0; ring.values[0] > mi; mi++) {
                        ((Entity[]) ring.refs[1])[mi] = ((Entity[]) ring.refs[1])[mi + 1];
                    }

                    ((Entity[]) ring.refs[1])[ring.values[0]] = f;
                }

                // Time advances to the contact, and every queued time, including the rotated ones,
                // is made relative to the new elapsed time.
                if (0 < dt) {
                    ctx.values[2] += dt;
                    ctx.values[1] -= dt;
                    var pending = (Entity) ctx.refs[1];
                    for (var ri = 0; pending.values[0] > ri; ri++) {
                        var e = ((Entity[]) pending.refs[1])[ri];
                        e.values[0] -= dt;
                    }
                }

                for (var ri = 0; chainLen > ri; ri++) {
                    var elem = ((Entity[]) ctx.refs[0])[ri];
                    var lc = (Blitter) elem.refs[2];
                    var loc = (Blitter) elem.refs[1];
                    // The end part's next position is reset to where it is now, so the commit at
                    // line 1239 does not move it past the contact.
                    loc.nextX = loc.posX;
                    loc.nextY = loc.posY;
                    loc.nextZ = loc.posZ;

                    if (GameScreen.isCompleted(lc)) {
                        lc.nextX = lc.posX;
                        lc.nextY = lc.posY;
                        lc.nextZ = lc.posZ;

                        var elapsed = ctx.values[2];
                        var fb = loc.nextZ >= 124846;
                        var world = (Entity) ctx.refs[10];
                        var si = lc.index;
                        var ei = loc.index;

                        if (null != world.refs[6]) {
                            var ghost = (Entity) world.refs[6];
                            var net = (Entity) ghost.refs[1];
                            // net.values[0] is the index of the last written slot (pre-increment).
                            // The first record must start with index 0 and an end that isTypeMatch
                            // accepts; later contacts extend it only when one side equals the last
                            // index.
                            if (0 == net.dirty) {
                                if (GameScreen.isEmptyTile(net)) {
                                    if (0 == si
                                        && thesimspool.isTypeMatch(ei, (Entity) net.refs[0])) {
                                        ((int[]) net.refs[1])[++net.values[0]] = si;
                                        ((int[]) net.refs[1])[++net.values[0]] = ei;
                                    } else {
                                        net.dirty = 1;
                                    }
                                } else if (false == needsUpdate(net)) {
                                    if (((int[]) net.refs[1])[net.values[0]] == si) {
                                        ((int[]) net.refs[1])[++net.values[0]] = ei;
                                    } else if (((int[]) net.refs[1])[net.values[0]] == ei) {
                                        ((int[]) net.refs[1])[++net.values[0]] = si;
                                    }
                                } else {
                                    net.dirty = 1;
                                }
                            }

                            // values[0] counts contacts; on the first one values[4] records the
                            // index that is not 0.
                            ghost.values[0] += 1;
                            if (1 == ghost.values[0]) {
                                if (0 == si) {
                                    ghost.values[4] = ei;
                                } else {
                                    ghost.values[4] = si;
                                }

                                ghost.layer = (short) (Blitter.qualifies(ghost) ? 1 : 0);
                            }

                            // The layer is cleared when depth is 0 to 2, values[9] and dirty are 0
                            // and the end part is at Z 124846 or more.
                            if (0 != ghost.layer) {
                                var fl = true;
                                var depth = thesimspool.getDepth((Entity) ghost.refs[2]);
                                if ((0 == depth || 1 == depth || 2 == depth)
                                    && 0 == ghost.values[9] && 0 == ghost.dirty
                                    && fb) {
                                    fl = false;
                                }

                                ghost.layer = (short) (fl ? 1 : 0);
                            }

                            if (null != ghost.refs[3]) {
                                var comp = (Entity) ghost.refs[3];
                                var ci = comp.mode;
                                if (11 == ci) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && (false == Quaternion.inRange(si, 1, 2)
                                                              || false == Quaternion.inRange(ei, 1, 2))
                                                          ? 1
                                                          : 0);
                                } else if (77 == ci) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && (0 == si || 0 == ei)
                                                          && (4 == si || 4 == ei)
                                                          ? 1
                                                          : 0);
                                } else if (15 == ci) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && (0 == si || 0 == ei)
                                                          ? 1
                                                          : 0);
                                } else if (240 == ci) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && Quaternion.inRange(si, 0, 1)
                                                          && Quaternion.inRange(ei, 0, 1)
                                                          ? 1
                                                          : 0);
                                    comp.values[1] += 1;
                                }
                            }
                        }

                        // A cue is logged only when the log is empty or more than 1311 has passed
                        // since its last entry; -1 on both parts means there is no cue.
                        if (0 == world.values[0]
                            || elapsed - ((int[]) world.refs[9])[world.values[0] - 1] > 1311) {
                            var fc = lc.cue;
                            var fd = loc.cue;
                            var fe = fc > fd ? fc : fd;
                            if (-1 != fe) {
                                ((int[]) world.refs[9])[world.values[0]] = elapsed;
                                ((int[]) world.refs[8])[world.values[0]] = fe;
                                world.values[0] += 1;
                            }
                        }

                        GameScreen.pushStackEntry(0, si, ei, world);
                        if (false == Quaternion.isIdle((Entity) world.refs[3])) {
                            var map = (Entity) world.refs[7];
                            map.values[5] |= 1;
                            if (null == map.refs[0]) {
                                map.refs[0] = loc;
                                map.values[3] = loc.posX;
                                map.values[4] = loc.posZ;
                            }
                        }

                        var glow = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
                        glow.dirty = 1;
                        Quaternion.notifyContact(lc);
                        Quaternion.notifyContact(loc);
                        clearMatrixRow(lc.index, ctx);
                    } else {
                        var fb = loc.nextZ >= 124846;
                        var world = (Entity) ctx.refs[10];
                        var ei = loc.index;

                        if (null != world.refs[6]) {
                            var risk = (Entity) world.refs[6];
                            // Below Z 124846 a contact on index 0 marks the record dirty.
                            if (!fb && 0 == ei) {
                                risk.dirty = 1;
                            }

                            if (null != risk.refs[3]) {
                                var comp = (Entity) risk.refs[3];
                                if (240 == comp.mode && 0 == ei) {
                                    comp.values[2] += 1;
                                }
                            }

                            risk.values[1] += 1;
                        }

                        if (false == Quaternion.isIdle((Entity) world.refs[3])) {
                            var pair = (Entity) world.refs[7];
                            var comp = (Entity) world.refs[5];
                            var done = hasFlag(2, pair);
                            if (false == done) {
                                pair.values[5] |= 2;

                                // Bit 4 is set only when no part is held in refs[0], or when the
                                // held part is this end part, has a bit from 31 set and
                                // isNearAnyPoint is false.
                                done = null == pair.refs[0]
                                    || ((Blitter) pair.refs[0]).index == ei
                                        && 0 != (((Blitter) pair.refs[0]).flags & 31)
                                        && !GameScreen.isNearAnyPoint(
                                            (Blitter) pair.refs[0],
                                            pair.values[1],
                                            comp);
                                if (done) {
                                    pair.values[5] |= 4;
                                }
                            }
                        }

                        Quaternion.notifyContact(loc);
                    }

                    clearMatrixRow(loc.index, ctx);
                }
            } else {
                // No contact ahead: the whole time left in the step is used up.
                ctx.values[2] += ctx.values[1];
                ctx.values[1] = 0;
            }

            // A step is over only when at most 66 is left; then next positions become current
            // ones, except for flag 1 parts, and all of those are re-armed for integration.
            if (66 >= ctx.values[1]) {
                list = (Entity) ((Entity) ctx.refs[10]).refs[5];
                for (var i = 0; list.values[1] > i; i++) {
                    var part = ((Blitter[]) list.refs[0])[i];
                    if (0 == (part.flags & 1)) {
                        part.posX = part.nextX;
                        part.posY = part.nextY;
                        part.posZ = part.nextZ;
                        part.pendingStep = true;
                        part.awake = true;
                    }
                }

                packSpriteTable((Entity) ctx.refs[11]);
            }
        }
    }
}
