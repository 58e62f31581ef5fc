import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Texture2D;

public final class Blitter {
    public int dirY;
    public int count;
    public int pending;
    public int id;
    public int gridZ;
    public Blitter child;
    public int counter;
    public Blitter parent;
    public int count2;
    public int posX;
    public int flagBits;
    public byte depth2;
    public Blitter childA;
    public Blitter childB;
    public int posY;
    public int gridX;
    public int depth;
    public int colorKey;

    public static int colorForIndex(int index) {
        // Any index outside 0..5 gets the same colour as index 0.
        int color = 1179684;
        switch (index) {
            case 0:
                color = 1179684;
                break;
            case 1:
                color = 1245222;
                break;
            case 2:
                color = 1310760;
                break;
            case 3:
                color = 1376298;
                break;
            case 4:
                color = 1441836;
                break;
            case 5:
                color = 1507374;
                break;
            default:
                break;
        }
        return color;
    }

    public static int blendModeIndex(Entity entity) {
        // Maps the M3G blending constants ALPHA..REPLACE (64..68) to indexes; REPLACE gives 0 and
        // an unknown mode gives -1.
        switch (((CompositingMode) entity.refs[0]).getBlending()) {
            case 64:
                return 1;
            case 65:
                return 2;
            case 66:
                return 3;
            case 67:
                return 4;
            case 68:
                return 0;
            default:
                return -1;
        }
    }

    public static void setOrigin(short x, short y, Entity entity) {
        GameScreen.releaseNode(entity);
        entity.level = x;
        entity.layer = y;
        dispatchUpdate(entity);
        GameScreen.releaseNode(entity);
    }

    public static void notifyPool(int count) {
        if (hasFlag(thesimspool.getCachedNode())) {
            ActorMotion.handleVibrate(count, thesimspool.getCachedNode());
        }
    }

    public static byte sanitizeChar(byte value, Entity holder) {
        // Masking with 255 is needed because byte is signed; without it 160 and 255 would never
        // match.
        int ch = value & 255;
        // These control codes and 255 become 0; 160 and 30 become a space; other bytes pass
        // through unchanged.
        if (ch == 10 || ch == 13 || ch == 31 || ch == 29 || ch == 255) {
            value = 0;
        } else if (ch == 160 || ch == 30) {
            value = 32;
        }

        return value;
    }

    public static short getLastIndex(Entity entity) {
        // The last index of a run of enabled entries from level, e.g. level 4 and enabled 3 give
        // 6.
        return (short) (entity.level + entity.enabled - 1);
    }

    public static boolean isUsable(ActorMotion motion) {
        // A buffer is usable only when it is not empty and its name does not match "NULL".
        return ActorMotion.nullTermLength(motion.buffer) > 0 && !matchesName(Quaternion.fromString("NULL"), motion);
    }

    public static int packRgb(short[] rgb) {
        // Components are not masked, so each must lie in 0..255 or it spills into the next
        // channel.
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    public static void applyBlendColor(short[] rgb, Entity entity) {
        if (rgb != null) {
            ((Texture2D) entity.refs[1]).setBlendColor(packRgb(rgb));
        }
    }

    public static int[] zeroedArray(int size) {
        int[] array = new int[size];

        for (int i = 0; i < size; i++) {
            array[i] = 0;
        }

        return array;
    }

    public static short[] copyRgb(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        return target;
    }

    public static Entity obtainPooled() {
        // poolTop is -1 when the pool is empty, and then a new Entity(132) is allocated; otherwise
        // the top entry is taken and poolTop drops by one.
        return thesimspool.poolTop >= 0 ? thesimspool.actors[thesimspool.poolTop--] : new Entity(132);
    }

    public static void setFlagByte(byte value, Entity entity) {
        entity.weights[4] = value;
    }

    public static void setSecondaryBuffer(short[] buffer, Entity entity) {
        entity.refs[2] = buffer;
    }

    public static void setIntAt(int index, int value, Entity entity) {
        ((int[]) entity.refs[4])[index] = value;
    }

    public static void setWrapFlag(boolean wrap, Entity entity) {
        ActorMotion.setStateFlag((short) 28, wrap, entity);
    }

    public static int maskShift(int value, int mask, int shift) {
        // The shift is unsigned, so a mask that includes the sign bit still gives a non-negative
        // result; e.g. value 0x1234, mask 0xF0, shift 4 give 3.
        return (value & mask) >>> shift;
    }

    public Blitter(int x, int y, int z, int directionX, int directionZ, int layer) {
        depth2 = (byte) layer;
        Quaternion.initState(x, y, 0, z, this);
        counter = 0;
        dirY = 0;
        // fixed-point reciprocal of the direction length, used to normalize it
        int invLength = (int) ((1L << 62) / GameScreen.integerSqrt(16,
                (int) ((long) directionX * directionX >> 16) + (int) ((long) directionZ * directionZ >> 16)) >> 30);
        // After construction, counter and dirY hold the unit direction in 16.16, not the zeros set
        // above.
        counter = (int) ((long) invLength * directionX >> 16);
        dirY = (int) ((long) invLength * directionZ >> 16);
    }

    public static Entity getCurrent() {
        return (Entity) thesimspool.cameraNode.refs[0];
    }

    public static boolean hasPending(Entity entity) {
        return entity.dirty != 0;
    }

    public static void allocateTransform(Entity entity) {
        entity.refs[1] = new int[12];
    }

    public static short getLeft(Entity entity) {
        return entity.level;
    }

    public static short getTop(Entity entity) {
        return entity.slot;
    }

    public static void resetRange(int start, int end, Entity entity) {
        Quaternion.setFlag(start, end, false, entity);
    }

    // Builds the movement path from the first node, clipping it against the room walls
    // and the obstacles in it, and adds deflected segments where something is hit.
    public static void solveSegment(Entity state, boolean startFirst, Entity entry) {
        Blitter start = ((Blitter[]) ((Entity) entry.refs[5]).refs[0])[0];
        ((boolean[]) entry.refs[0])[1] = true;
        ((boolean[]) entry.refs[0])[2] = false;
        ((boolean[]) entry.refs[0])[0] = true;
        if (!startFirst) {
            int dirX = state.values[0];
            int dirZ = state.values[2];
            // Same normalization as the constructor, but the segment gets a fixed length of 4653
            // and the room and obstacle tests are skipped.
            int invLength = (int) ((1L << 62)
                    / GameScreen.integerSqrt(16, (int) ((long) dirX * dirX >> 16) + 0 + (int) ((long) dirZ * dirZ >> 16)) >> 30);
            int unitX = (int) ((long) invLength * dirX >> 16);
            ((int[][]) entry.refs[6])[0][0] = start.posX;
            ((int[][]) entry.refs[6])[0][1] = start.posY;
            ((int[][]) entry.refs[6])[0][2] = start.posX + (int) ((long) unitX * 4653 >> 16);
            int endZ = (int) ((long) (int) ((long) invLength * dirZ >> 16) * 4653 >> 16) + start.posY;
            ((int[][]) entry.refs[6])[0][3] = endZ;
            entry.values[0] = 1;
            entry.dirty = 0;
            relaxSegments(entry);
            return;
        }
        int[] path = ((int[][]) entry.refs[6])[0];
        path[0] = start.posX;
        path[1] = start.posY;
        // Scales the direction by 249692/65536, about 3.81, so a unit direction reaches that far
        // before clipping.
        path[2] = start.posX + (int) ((long) state.values[0] * 249692 >> 16);
        path[3] = start.posY + (int) ((long) state.values[2] * 249692 >> 16);
        entry.values[0] = 0;
        Entity hit = (Entity) entry.refs[3];
        Entity room = (Entity) entry.refs[5];
        int fromX = ((int[][]) entry.refs[6])[0][0];
        // 65536 is 1.0 in 16.16, meaning the whole segment; only a wall hit closer than the end
        // replaces it.
        int nearest = 65536;
        Blitter hitWall = null;
        int centerX = ((Blitter[]) room.refs[1])[0].dirY + (((Blitter[]) room.refs[1])[1].dirY >> 1);
        int centerZ = (((Blitter[]) room.refs[1])[3].dirY >> 1) + ((Blitter[]) room.refs[1])[2].dirY;
        // The walls are tested 2327 inside the room bounds on each side.
        int halfX = centerX - 2327;
        int halfZ = centerZ - 2327;
        int relFromX = fromX - centerX;
        int relFromZ = ((int[][]) entry.refs[6])[0][1] - centerZ;
        int relToX = ((int[][]) entry.refs[6])[0][2] - centerX;
        int relToZ = ((int[][]) entry.refs[6])[0][3] - centerZ;
        int fraction = Integer.MAX_VALUE;
        Blitter candidate = null;
        int parallelX;
        // A segment with no change in x can't cross an x wall, which also avoids a zero divisor in
        // computeSlope.
        if (relFromX == relToX) {
            parallelX = 1;
        } else {
            parallelX = 0;
        }
        if (parallelX == 0) {
            if (relToX > halfX) {
                fraction = GameScreen.computeSlope(relFromX, relToX, -halfX);
                candidate = ((Blitter[]) room.refs[1])[1];
            } else if (relToX < -halfX) {
                fraction = GameScreen.computeSlope(relFromX, relToX, halfX);
                candidate = ((Blitter[]) room.refs[1])[0];
            }
        }
        if (fraction < 65536) {
            nearest = fraction;
            hitWall = candidate;
        }
        int parallelZ;
        if (relFromZ == relToZ) {
            parallelZ = 1;
        } else {
            parallelZ = 0;
        }
        if (parallelZ == 0) {
            if (relToZ > halfZ) {
                fraction = GameScreen.computeSlope(relFromZ, relToZ, -halfZ);
                candidate = ((Blitter[]) room.refs[1])[3];
            } else if (relToZ < -halfZ) {
                fraction = GameScreen.computeSlope(relFromZ, relToZ, halfZ);
                candidate = ((Blitter[]) room.refs[1])[2];
            }
        }
        // If the z test found nothing, fraction still holds the x result, which equals nearest and
        // so changes nothing.
        if (fraction < nearest) {
            nearest = fraction;
            hitWall = candidate;
        }
        // Linear interpolation by the 16.16 fraction, e.g. nearest 32768 puts the end halfway
        // along the segment.
        hit.values[0] = relFromX + (int) ((long) (relToX - relFromX) * nearest >> 16) + centerX;
        hit.values[1] = 0;
        hit.values[2] = relFromZ + (int) ((long) (relToZ - relFromZ) * nearest >> 16) + centerZ;
        entry.values[0] = 1;
        ((int[][]) entry.refs[6])[0][2] = hit.values[0];
        ((int[][]) entry.refs[6])[0][3] = hit.values[2];
        Blitter wall = hitWall;
        int deltaX;
        int deltaZ;
        int length = Quaternion.acquireSlot(deltaX = path[0] - path[2], deltaZ = path[1] - path[3], entry);
        entry.values[1] = length;
        entry.dirty = 1;
        // Segments shorter than 4653 collapse to their start point and count as having no length.
        if (entry.values[1] < 4653) {
            entry.dirty = 0;
            path[2] = path[0];
            path[3] = path[1];
            deltaX = 0;
            deltaZ = 0;
            entry.values[1] = 0;
        }
        Entity nodes = (Entity) entry.refs[5];
        int blocked = 0;
        // check the path against every obstacle node except the first
        for (int index = nodes.values[1] - 1; index > 0; index--) {
            Blitter node = ((Blitter[]) nodes.refs[0])[index];
            if ((node.flagBits & 0x1f) != 0) {
                int[] segment = ((int[][]) entry.refs[6])[0];
                int nodeX = node.posX;
                int nodeZ = node.posY;
                int offsetX = segment[0] - nodeX;
                int offsetZ = segment[1] - nodeZ;
                int spanX = segment[2] - nodeX - offsetX;
                int spanZ = segment[3] - nodeZ - offsetZ;
                // Each product is shifted back by 16 on its own so it fits in an int before the
                // terms are added.
                int dot = (int) ((long) offsetX * spanX >> 16) + (int) ((long) offsetZ * spanZ >> 16);
                int spanSq = (int) ((long) spanX * spanX >> 16) + (int) ((long) spanZ * spanZ >> 16);
                // This is a ray-circle test: a negative discriminant means the line misses the
                // circle.
                int discriminant = (int) ((long) dot * dot >> 16) - (int) ((long) ((int) ((long) offsetX * offsetX >> 16)
                        + (int) ((long) offsetZ * offsetZ >> 16) - 330) * spanSq >> 16);
                int missed;
                if (discriminant < 0) {
                    missed = 1;
                } else {
                    missed = 0;
                }
                int intersects;
                // dot < 0 keeps only obstacles ahead of the segment start.
                if (missed == 0 && dot < 0 && discriminant >= 2) {
                    int negDot = (int) ((long) -offsetX * spanX >> 16) + (int) ((long) -offsetZ * spanZ >> 16);
                    int root = GameScreen.integerSqrt(16, discriminant);
                    int nearT = (int) (((long) (negDot - root) << 16) / spanSq);
                    int farT = (int) (((long) (negDot + root) << 16) / spanSq);
                    // The circle must be entered before the end (nearT <= 1.0) and left after the
                    // start (farT >= 0).
                    if (nearT <= 65536 && farT >= 0) {
                        // Shortening the segment end here means later obstacles are tested against
                        // the shorter segment, so the nearest hit wins.
                        segment[2] = offsetX + (int) ((long) spanX * nearT >> 16) + nodeX;
                        segment[3] = offsetZ + (int) ((long) spanZ * nearT >> 16) + nodeZ;
                        intersects = 1;
                    } else {
                        intersects = 0;
                    }
                } else {
                    intersects = 0;
                }
                if (intersects != 0) {
                    int[] first = ((int[][]) entry.refs[6])[0];
                    int[] second = ((int[][]) entry.refs[6])[1];
                    int[] third = ((int[][]) entry.refs[6])[2];
                    int reach = Quaternion.acquireSlot(first[0] - first[2], first[1] - first[3], entry);
                    if (reach < entry.values[1]) {
                        // Two hits within 655 of each other keep the earlier obstacle in the third
                        // segment and make three segments.
                        if (blocked != 0 && entry.values[1] <= reach + 655) {
                            third[0] = second[0];
                            third[1] = second[1];
                            third[2] = 0;
                            third[3] = 0;
                            entry.values[0] = 3;
                        } else {
                            entry.values[0] = 2;
                        }
                        blocked = 1;
                        second[0] = node.posX;
                        second[1] = node.posY;
                        second[2] = 0;
                        second[3] = 0;
                        entry.values[1] = reach;
                    }
                }
            }
        }
        // Places the moving node at the clipped end point.
        GameScreen.placeAt(path[2], 2327, path[3], (Blitter) entry.refs[4]);
        if (blocked != 0) {
            int radius = collisionRadius(entry);
            int bounce = Quaternion.bounceDistance(entry);
            ((boolean[]) entry.refs[0])[1] = false;
            int[] second = ((int[][]) entry.refs[6])[1];
            int[] third = ((int[][]) entry.refs[6])[2];
            int awayX = path[2] - second[0];
            int awayZ = path[3] - second[1];
            int awayLength = Quaternion.acquireSlot(awayX, awayZ, entry);
            int normalX = (int) (((long) awayX << 16) / awayLength);
            int normalZ = (int) (((long) awayZ << 16) / awayLength);
            int backX = path[0] - path[2];
            int backZ = path[1] - path[3];
            int backLength = Quaternion.acquireSlot(backX, backZ, entry);
            Quaternion.rotateVector(backX, backZ, normalX, normalZ, (Entity) entry.refs[1], (Entity) entry.refs[2], entry);
            int slideX = ((Entity) entry.refs[1]).values[0] + 0;
            int pushX = slideX;
            int slideZ = ((Entity) entry.refs[1]).values[2] + 0;
            int pushZ = slideZ;
            int slideLength = Quaternion.acquireSlot(slideX, slideZ, entry);
            int pushLength = slideLength;
            int slideDot = (int) ((long) slideX * backX >> 16) + (int) ((long) slideZ * backZ >> 16);
            int zeroSlide;
            if (slideLength == 0) {
                zeroSlide = 1;
            } else {
                zeroSlide = 0;
            }
            int cosine;
            if (zeroSlide == 0 && backLength != 0) {
                cosine = (int) (((long) (int) (((long) slideDot << 16) / slideLength) << 16) / backLength);
            } else {
                cosine = 0;
            }
            if (cosine < 0) {
                cosine = -cosine;
            }
            int shallow;
            // 11380/65536 is about 0.174; a slide almost at right angles to the way back is
            // treated as unusable.
            if (cosine < 11380) {
                shallow = 1;
            } else {
                shallow = 0;
            }
            // fall back to the plain normal unless the slide direction is usable
            useNormal: {
                if (shallow == 0) {
                    int forward;
                    if (slideDot > 2) {
                        forward = 1;
                    } else {
                        forward = 0;
                    }
                    if (forward != 0) {
                        break useNormal;
                    }
                }
                pushX = normalX;
                pushZ = normalZ;
                pushLength = GameScreen.integerSqrt(16, (int) ((long) normalX * normalX >> 16) + (int) ((long) normalZ * normalZ >> 16));
            }
            int cornerX = second[0];
            int cornerZ = second[1];
            // Pulls the point back from the obstacle centre by radius along the push direction;
            // dividing by pushLength makes the push a unit vector.
            second[2] = cornerX - (int) (((long) (int) ((long) pushX * radius >> 16) << 16) / pushLength);
            second[3] = cornerZ - (int) (((long) (int) ((long) pushZ * radius >> 16) << 16) / pushLength);
            if (entry.values[0] == 2) {
                ((boolean[]) entry.refs[0])[2] = true;
                int turnX = 0 + ((Entity) entry.refs[2]).values[0];
                int turnZ = 0 + ((Entity) entry.refs[2]).values[2];
                int turnLength = Quaternion.acquireSlot(turnX, turnZ, entry);
                int turnDot = (int) ((long) turnX * backX >> 16) + (int) ((long) turnZ * backZ >> 16);
                if (turnLength > 0 && turnDot >= 2) {
                    int zeroTurn;
                    if (turnLength == 0) {
                        zeroTurn = 1;
                    } else {
                        zeroTurn = 0;
                    }
                    int turnCosine;
                    if (zeroTurn == 0 && backLength != 0) {
                        int signedCosine = (int) (((long) (int) (((long) turnDot << 16) / turnLength) << 16) / backLength);
                        if (signedCosine < 0) {
                            turnCosine = -signedCosine;
                        } else {
                            turnCosine = signedCosine;
                        }
                    } else {
                        turnCosine = 0;
                    }
                    int clampedCosine = turnCosine;
                    // Only a turn between the 11380 threshold and 1.0 adds a third bounce segment
                    // of length bounce.
                    if (turnCosine > 11380) {
                        int tooSteep;
                        if (clampedCosine > 65536) {
                            tooSteep = 1;
                        } else {
                            tooSteep = 0;
                        }
                        if (tooSteep == 0) {
                            int hitX = path[2];
                            int hitZ = path[3];
                            third[0] = hitX;
                            third[1] = hitZ;
                            third[2] = hitX - (int) (((long) (int) ((long) turnX * bounce >> 16) << 16) / turnLength);
                            third[3] = hitZ - (int) (((long) (int) ((long) turnZ * bounce >> 16) << 16) / turnLength);
                            entry.values[0] = 3;
                        }
                    }
                }
            } else {
                int[] last = ((int[][]) entry.refs[6])[2];
                int offX = path[2] - last[0];
                int offZ = path[3] - last[1];
                int offLength = Quaternion.acquireSlot(offX, offZ, entry);
                int offUnitX = (int) (((long) offX << 16) / offLength);
                int offUnitZ = (int) (((long) offZ << 16) / offLength);
                int unitLength = GameScreen.integerSqrt(16, (int) ((long) offUnitX * offUnitX >> 16) + (int) ((long) offUnitZ * offUnitZ >> 16));
                int lastZ = last[1];
                // Moves the third segment's end radius away from its obstacle, away from the hit
                // point.
                last[2] = last[0] - (int) (((long) (int) ((long) collisionRadius(entry) * offUnitX >> 16) << 16) / unitLength);
                last[3] = lastZ - (int) (((long) (int) ((long) collisionRadius(entry) * offUnitZ >> 16) << 16) / unitLength);
            }
        } else {
            int side = wall.counter;
            Entity grid = (Entity) entry.refs[5];
            int baseX = ((Blitter) entry.refs[4]).gridX;
            int probeX = baseX;
            int baseZ = ((Blitter) entry.refs[4]).gridZ;
            int probeZ = baseZ;
            // Probes the neighbouring cell 2327 past the wall on the side the hit wall faces.
            if (side == 0) {
                probeX = baseX - 2327;
            } else if (side == 1) {
                probeX = baseX + 2327;
            } else if (side == 2) {
                probeZ = baseZ - 2327;
            } else if (side == 3) {
                probeZ = baseZ + 2327;
            }
            int cell = Quaternion.findCell(probeX, probeZ, grid);
            int open = 0;
            // Cell 7 skips the door lookup, so open stays 0 and the path reflects off the wall.
            if (cell != 7) {
                Blitter door = ((Blitter[]) grid.refs[2])[cell];
                int hitX = ((Blitter) entry.refs[4]).posX;
                int hitZ = ((Blitter) entry.refs[4]).posY;
                // The wall counts as open only when the hit point is within limit 82 of neither
                // door.childB nor door.parent.
                if (!thesimspool.isWithinLimit(hitX, hitZ, 82, door.childB) && !thesimspool.isWithinLimit(hitX, hitZ, 82, door.parent)) {
                    open = 1;
                } else {
                    open = 0;
                }
            }
            if (open == 0) {
                int moveX = deltaX;
                int moveZ = deltaZ;
                int radius = collisionRadius(entry);
                Blitter origin = ((Blitter[]) ((Entity) entry.refs[5]).refs[0])[0];
                entry.values[0] = 2;
                // With no length left, the move vector is taken from the start position pushed
                // 2327 along the direction.
                if (entry.values[1] <= 0) {
                    int distance = Quaternion.acquireSlot(moveX = path[0] - (origin.posX + (int) ((long) state.values[0] * 2327 >> 16)),
                            moveZ = path[1] - (origin.posY + (int) ((long) state.values[2] * 2327 >> 16)), entry);
                    entry.values[1] = distance;
                }
                Quaternion.rotateVector((int) (((long) moveX << 16) / entry.values[1]), (int) (((long) moveZ << 16) / entry.values[1]),
                        ActorMotion.wallNormalX(wall), -thesimspool.wallNormalZ(wall), (Entity) entry.refs[1], (Entity) entry.refs[2], entry);
                // The shift by 8 cancels when the result is divided by reflectLength, so it only
                // keeps more precision.
                int reflectX = -((Entity) entry.refs[1]).values[0] + ((Entity) entry.refs[2]).values[0] << 3;
                int reflectZ = -((Entity) entry.refs[1]).values[2] + ((Entity) entry.refs[2]).values[2] << 3;
                int reflectLength = Quaternion.acquireSlot(reflectX, reflectZ, entry);
                int endZ = path[3];
                // values[0] is 2 here, so this writes the second segment.
                int[] next = ((int[][]) entry.refs[6])[entry.values[0] - 1];
                int endX = path[2];
                next[0] = endX;
                next[1] = endZ;
                next[2] = endX - (int) (((long) (int) ((long) reflectX * radius >> 16) << 16) / reflectLength);
                next[3] = endZ - (int) (((long) (int) ((long) reflectZ * radius >> 16) << 16) / reflectLength);
            }
        }
        // Both branches finish by relaxing the segments.
        relaxSegments(entry);
    }

    public static boolean isSpecialKind(Entity entity) {
        int kind = ActorMotion.getLength(entity);
        // Only kinds 2, 3, 5, 6 and 7 count; 0, 1, 4 and any others do not.
        return kind == 3 || kind == 5 || kind == 6 || kind == 7 || kind == 2;
    }
}
