// Helpers for value decoding, row layout, cell placement, queue insertion and item creation.
public final class Blitter {

    public int posX;
    public int posY;
    public int posZ;
    public int heading;
    public Blitter parent;
    public int frame;
    public Blitter target;
    public boolean visible;
    public int state;
    public int speed;
    public int timer;
    public Quaternion rotation;
    public int layer;
    public int flags;

    // Decodes a tagged value: 0 = read inline from the stream, 1 = null,
    // anything else is an index into the tables loaded before.
    public static Object readValue(byte type, boolean readType, boolean isList,
                                   Entity loader) {
        short vt = Quaternion.getFlags(loader);
        Object decoded;
        if (vt == 0) {
            // The value type is either passed in or read from the stream.
            if (readType) {
                type = GameScreen.readByte(loader);
            }
            // The slot is claimed before the switch, so any inline value read while decoding this
            // one takes a later slot.
            int decodeFields = loader.values[4];
            loader.values[4]++;
            Object[] params = (Object[]) loader.refs[4];
            switch (type) {
                case -4:
                    decoded = new Short(Quaternion.getFlags(loader));
                    break;
                case -3:
                    decoded = new Byte(GameScreen.readByte(loader));
                    break;
                case -2:
                    decoded = new Boolean(Quaternion.isFlagged2(loader));
                    break;
                case 1:
                    Entity dgColor = new Entity(95);
                    decoded = dgColor;
                    Quaternion.readRecord(loader, (Entity) dgColor);
                    break;
                case 2:
                    Entity nullEntity = new Entity(21);
                    decoded = nullEntity;
                    Quaternion.readRecord(loader, (Entity) nullEntity);
                    break;
                case 3:
                    Object shortValues =
                        GameScreen.readShortArray(Quaternion.getFlags(loader) << 3, loader);
                    decoded = shortValues;
                    break;
                case 4:
                    Entity lsBService = new Entity(207);
                    decoded = lsBService;
                    Quaternion.readRecord(loader, (Entity) lsBService);
                    break;
                case 5:
                    decoded = GameScreen.readTrack(loader, new Entity(187));
                    break;
                case 6:
                    Entity lsA = new Entity(19);
                    decoded = lsA;
                    Quaternion.readRecord(loader,
                        (Entity) lsA);
                    break;
                case 7:
                    Entity esServiceList = new Entity(192);
                    decoded = esServiceList;
                    Quaternion.readRecord(loader, (Entity) esServiceList);
                    break;
                case 8:
                    Entity rsRating = new Entity(137);
                    decoded = rsRating;
                    Quaternion.readRecord(loader, (Entity) rsRating);
                    break;
                case 9:
                    Entity statusTab = new Entity(156);
                    decoded = statusTab;
                    Quaternion.readRecord(loader, (Entity) statusTab);
                    break;
                case 10:
                    decoded = GameScreen.readShortArray(Quaternion.getFlags(loader), loader);
                    break;
                case 11:
                    // Byte buffer holder: short length followed by that many bytes.
                    Object buffer = new ActorMotion();
                    Object buffer2 = buffer;
                    ActorMotion holder = (ActorMotion) buffer;
                    int bufLen = Quaternion.getFlags(loader);
                    holder.buffer = null;
                    holder.buffer = readBytes(bufLen, loader);
                    decoded = buffer2;
                    break;
                case 12:
                    Entity rtMPlayer = new Entity(202);
                    decoded = rtMPlayer;
                    Quaternion.readRecord(loader, (Entity) rtMPlayer);
                    break;
                case 13:
                    Entity bgLoadUI = new Entity(60);
                    decoded = bgLoadUI;
                    Quaternion.readRecord(loader, (Entity) bgLoadUI);
                    break;
                case 14:
                    Entity repeat = new Entity(169);
                    decoded = repeat;
                    Quaternion.readRecord(loader, (Entity) repeat);
                    break;
                case 15:
                    decoded = GameScreen.readTrack(loader, new Entity(69));
                    break;
                case 16:
                    Entity esTool = new Entity(117);
                    decoded = esTool;
                    Quaternion.readRecord(loader, (Entity) esTool);
                    break;
                case 17:
                    Object fields = new Integer(GameScreen.readInt(loader));
                    decoded = fields;
                    break;
                case 18:
                    Entity rplayerLoop = new Entity(36);
                    decoded = rplayerLoop;
                    Quaternion.readRecord(loader, (Entity) rplayerLoop);
                    break;
                case 19:
                    Entity selectTabTile = new Entity(48);
                    decoded = selectTabTile;
                    Quaternion.readRecord(loader, (Entity) selectTabTile);
                    break;
                case 20:
                    Entity bucketedList = new Entity(201);
                    decoded = bucketedList;
                    Quaternion.readRecord(loader, (Entity) bucketedList);
                    break;
                case 21:
                    Entity lisDS = new Entity(45);
                    decoded = lisDS;
                    Quaternion.readRecord(loader, (Entity) lisDS);
                    break;
                case 22:
                    Entity lsaaService = new Entity(65);
                    decoded = lsaaService;
                    Quaternion.readRecord(loader, (Entity) lsaaService);
                    break;
                case 23:
                    Entity rMsgString = new Entity(200);
                    decoded = rMsgString;
                    Quaternion.readRecord(loader, (Entity) rMsgString);
                    break;
                case 24:
                    Entity rtRating = new Entity(140);
                    decoded = rtRating;
                    Quaternion.readRecord(loader, (Entity) rtRating);
                    break;
                case 25:
                    Entity loopMError = new Entity(203);
                    decoded = loopMError;
                    Quaternion.readRecord(loader, (Entity) loopMError);
                    break;
                case 26:
                    Entity returnRatingVar = new Entity(206);
                    decoded = returnRatingVar;
                    Quaternion.readRecord(loader, (Entity) returnRatingVar);
                    break;
                case 27:
                    Entity rpMMessage = new Entity(115);
                    decoded = rpMMessage;
                    Quaternion.readRecord(loader,
                        (Entity) rpMMessage);
                    break;
                case 28:
                    short[] headerFields = new short[3];
                    thesimspool.readHeader(loader, (short[]) headerFields);
                    decoded = headerFields;
                    break;
                case 29:
                    Entity esSecondary = new Entity(116);
                    decoded = esSecondary;
                    Quaternion.readRecord(loader,
                        (Entity) esSecondary);
                    break;
                case 30:
                    Entity actionData = new Entity(9);
                    decoded = actionData;
                    Quaternion.readRecord(loader, (Entity) actionData);
                    break;
                case 31:
                    Entity bucketedListData = new Entity(86);
                    decoded = bucketedListData;
                    Quaternion.readRecord(loader, (Entity) bucketedListData);
                    break;
                case 32:
                    Entity basis = new Entity(242);
                    decoded = basis;
                    Quaternion.readRecord(loader, (Entity) basis);
                    break;
                case 33:
                    Entity gsArrows = new Entity(211);
                    decoded = gsArrows;
                    Quaternion.readRecord(loader, (Entity) gsArrows);
                    break;
                case 34:
                    Entity rcRating = new Entity(26);
                    decoded = rcRating;
                    Quaternion.readRecord(loader, (Entity) rcRating);
                    break;
                case 35:
                    Entity loopMBigWord = new Entity(155);
                    decoded = loopMBigWord;
                    Quaternion.readRecord(loader, (Entity) loopMBigWord);
                    break;
                case 36:
                    Entity customLResult = new Entity(224);
                    decoded = customLResult;
                    Quaternion.readRecord(loader, (Entity) customLResult);
                    break;
                case 37:
                    Entity overspoon = new Entity(162);
                    decoded = overspoon;
                    Quaternion.readRecord(loader, (Entity) overspoon);
                    break;
                case 38:
                    Entity rROverspoon = new Entity(124);
                    decoded = rROverspoon;
                    Quaternion.readRecord(loader, (Entity) rROverspoon);
                    break;
                case 39:
                    Entity customMenuVisible = new Entity(54);
                    decoded = customMenuVisible;
                    Quaternion.readRecord(loader, (Entity) customMenuVisible);
                    break;
                case 40:
                    Entity paginator = new Entity(172);
                    decoded = paginator;
                    Quaternion.readRecord(loader, (Entity) paginator);
                    break;
                case 41:
                    Entity rpMWithParent = new Entity(249);
                    decoded = rpMWithParent;
                    Quaternion.readRecord(loader, (Entity) rpMWithParent);
                    break;
                case 42:
                    Entity rSubList = new Entity(138);
                    decoded = rSubList;
                    Quaternion.readRecord(loader, (Entity) rSubList);
                    break;
                // An unknown type still uses up its slot and stores null there.
                default:
                    decoded = null;
                    break;
            }
            params[decodeFields] = decoded;
        } else if (vt == 1) {
            decoded = null;
        } else {
            // Index values start at 2 because 0 and 1 mean inline and null.
            short storeIdx = (short) (vt - 2);
            int fieldCount1 = loader.values[7];
            int i = 0;
            // Look the index up in the linked tables first, then in this one.
            while (i < fieldCount1) {
                Entity fields1 = ((Entity[]) loader.refs[2])[i];
                if (fields1 != null) {
                    // Each linked table covers the next values[5] indices, and null tables cover
                    // none. Example: tables of sizes 10 and 5 with vt 14 give index 12, which is
                    // entry 2 of the second table.
                    if (storeIdx < fields1.values[5]) {
                        return ((Object[]) fields1.refs[3])[storeIdx];
                    }
                    storeIdx -= fields1.values[5];
                }
                i++;
            }
            // An index past all tables decodes to null.
            if (storeIdx < loader.values[6]) {
                decoded = ((Object[]) loader.refs[4])[storeIdx];
            } else {
                decoded = null;
            }
        }
        return decoded;
    }

    /**
     * Fixed point with fracBits fraction bits. fracBits must be at least 1, and the pi constant
     * below fits an int only up to fracBits 29. The first four terms are those of the arcsine
     * series, so the result approximates arccos(value): pi/2 - asin(value) below one half,
     * asin(sqrt(1 - value^2)) from one half on. Example: fracBits 16 and value 0 give 205887 >> 1
     * = 102943, about 1.5708.
     */
    public static int fixedSineSeries(int fracBits, int value) {
        // Switching at one half keeps the series argument at most about 0.87, the square root of
        // 3/4, and away from 1, where the series converges slowest.
        boolean belowHalf = value < (1 << (fracBits - 1));
        if (!belowHalf) {
            // From one half upwards the series runs on sqrt(1 - value^2) instead.
            value = GameScreen.integerSqrt(fracBits, (1 << fracBits) - (int) ((long) value * value >> fracBits));
        }
        // Taylor-series term ladder: value, value^3/6, value^5*3/40,
        // value^7*15/336, value^9*105/3024.
        int ePow3 = (int) ((long) (int) ((long) value * value >> fracBits) * value >> fracBits);
        int ePow5 = (int) ((long) (int) ((long) ePow3 * value >> fracBits) * value >> fracBits);
        int p1 = ePow3 / 6;
        int p2 = ePow5 * 3 / 40;
        int p3 = (int) ((long) (int) ((long) ePow5 * value >> fracBits) * value >> fracBits);
        int p4 = p3 * 15 / 336;
        int p5 = (int) ((long) (int) ((long) p3 * value >> fracBits) * value >> fracBits) * 105 / 3024;
        int result;
        if (belowHalf) {
            int sum = value + p1 + p2 + p4 + p5;
            // 205887 is pi in 16.16 fixed point, rescaled to fracBits.
            int pi;
            if (fracBits == 16) {
                pi = 205887;
            } else if (fracBits < 16) {
                pi = 205887 >> 16 - fracBits;
            } else {
                pi = 205887 << fracBits - 16;
            }
            result = (pi >> 1) - sum;
        } else {
            result = value + p1 + p2 + p4 + p5;
        }
        return result;
    }

    /**
     * Builds one row per item, plus an optional leading header row, in views. Links each row to
     * its parent and a queue, and returns the largest row height, or -1 when no rows are built.
     */
    public static int layoutRows(boolean layout, boolean hasHeader,
                                 Entity items, Entity views) {
        GameScreen.clearCache(views);
        int maxRowCount = -1;
        int rowCount = 0;
        int rowBackCount = -1;
        int sectionCount = hasHeader ? 1 : 0;
        // Without items there are no item rows and the reference index is -1, so only a header
        // row, if any, is built.
        if (items != null) {
            rowCount = items.values[1];
            rowBackCount = items.values[2];
        }
        for (int r = 0; r < rowCount + sectionCount; r++) {
            int nameId;
            Entity rowEntity = (Entity) getCurrent().refs[9];
            Entity row = thesimspool.getChildBuild(131076, (Entity) rowEntity.refs[7]);
            rowEntity = (Entity) row.refs[0];
            Entity control = (Entity) getCurrent().refs[9];
            thesimspool.updateTimers(row, (Entity) control.refs[7]);
            // Build the row descriptor used by the list layout pass.
            int nameIndex = rowBackCount - r;
            int delta = nameIndex < 0 ? -nameIndex : nameIndex;
            int yOffset = delta * 50;
            if (layout) {
                if (delta % 2 == 0) {
                    nameId = 22;
                } else {
                    nameId = 21;
                }
            } else if (delta % 2 == 0) {
                nameId = 24;
            } else {
                nameId = 23;
            }
            Entity rowDef = (Entity) nextOrAt(nameId, rowEntity);
            // The definition table holds the control count at 0, base height at 1, a link value at
            // 2, an anchored flag at 3, then one (value, x offset) pair per control from index 4.
            // Three controls read indices 4 to 9.
            short controlNum = (short) ((int[]) rowDef.refs[0])[0];
            short heightFlag = (short) ((int[]) rowDef.refs[0])[2];
            boolean anchored = ((int[]) rowDef.refs[0])[3] != 0;
            ((short[][]) views.refs[17])[r] = Quaternion.newShortBuffer(
                    controlNum, (byte) 2, (byte) 0, (byte) 2);
            ((short[][]) views.refs[17])[r][5] = 1;
            ((short[][]) views.refs[17])[r][6] = 0;
            int tableIndex = 4;
            for (int i = 0; i < controlNum; i++) {
                int[] values = new int[2];
                values[0] = ((int[]) rowDef.refs[0])[tableIndex];
                values[1] = 0;
                int xOffset = ((int[]) rowDef.refs[0])[tableIndex + 1];
                if (i != 0) {
                    xOffset += yOffset;
                }
                ActorMotion.shiftAndStore(i, (short) xOffset, values, ((short[][]) views.refs[17])[r]);
                tableIndex += 2;
            }
            // Row height grows with the farthest distance from the selected row.
            int dist1 = rowBackCount - 0;
            if (dist1 < 0) {
                dist1 = -dist1;
            }
            int dist2 = rowBackCount - (rowCount - 1);
            if (dist2 < 0) {
                dist2 = -dist2;
            }
            if (dist1 > dist2) {
                dist2 = dist1;
            }
            // The height uses the larger distance from the reference index to the first and last
            // item, so it varies by row only through the definition. Example: 5 items with
            // reference 1 give max(1, 3) = 3, so the height is base + 200.
            int rowHeight = ((int[]) rowDef.refs[0])[1] + (dist2 + 1) * 50;
            ((Entity[]) views.refs[10])[r] = new Entity(156);
            Entity rowRec = ((Entity[]) views.refs[10])[r];
            thesimspool.linkChild((Entity) rowRec.refs[0], heightFlag, (Entity) rowRec);
            // With a header, row 0 links under views.refs[13] and row r under item r - 1; without
            // one, row r links under item r.
            if (r != 0 || !hasHeader) {
                Entity row2 = ((Entity[]) views.refs[10])[r];
                Entity prev = Quaternion.getChildAt(r - sectionCount, items);
                thesimspool.linkChild(prev, row2.values[0], row2);
            } else {
                Entity row2 = ((Entity[]) views.refs[10])[r];
                Entity prev = (Entity) views.refs[13];
                thesimspool.linkChild(prev, row2.values[0], row2);
            }
            Entity row2 = ((Entity[]) views.refs[10])[r];
            GameScreen.updateFlagState(anchored, row2);
            Entity row3 = ((Entity[]) views.refs[10])[r];
            setSecondaryBuffer(((short[][]) views.refs[17])[r], row3);
            // layout also picks the queue: refs[15] when set, refs[16] otherwise.
            if (layout) {
                GameScreen.enqueueUnique(((Entity[]) views.refs[10])[r],
                        (Entity) views.refs[15]);
            } else {
                GameScreen.enqueueUnique(((Entity[]) views.refs[10])[r],
                        (Entity) views.refs[16]);
            }
            if (rowHeight > maxRowCount) {
                maxRowCount = rowHeight;
            }
        }
        return maxRowCount;
    }

    /**
     * Moves the cell in slot to (x, y) clamped to the board. With searchFree set, it then walks
     * outward until GameScreen.isPositionFree accepts the slot.
     */
    public static void placeCell(int slot, int x, int y, boolean toTop,
                                 boolean searchFree, Entity board) {
        Blitter child = ((Blitter[]) board.refs[0])[slot];
        // Clamp the requested position to the board bounds.
        int nx = x;
        int ny = y;
        // x is kept between values[5] and values[3], and y between this lower limit and values[4];
        // toTop uses a fixed lower limit instead of values[6]. The upper bound is tested first.
        int limitY = toTop ? 124846 : board.values[6];
        if (x > board.values[3]) {
            nx = board.values[3];
        } else if (x < board.values[5]) {
            nx = board.values[5];
        }
        if (y > board.values[4]) {
            ny = board.values[4];
        } else if (y < limitY) {
            ny = limitY;
        }
        ActorMotion.reset(nx, ny, (Blitter) child);
        if (searchFree) {
            // While the slot is blocked, try points on growing rings around
            // the requested position.
            int angle = 0;
            int scale = 1;
            // The first test is of the clamped position, but ring points centre on the requested x
            // and y. The loop has no attempt limit and ends only when the slot is free.
            while (!GameScreen.isPositionFree(slot, board)) {
                Entity ring = new Entity(Quaternion.newZeroTransform(), 132);
                ring.values[0] = GameScreen.fixedCos(16, angle);
                ring.values[2] = GameScreen.fixedSin(16, angle);
                int z = 2327;
                // The radius is 4653 * scale, with cos and sin in 16.16 units: the first ring lies
                // 4653 from the centre, the second 9306.
                GameScreen.setBounds(x + (int) ((long) ring.values[0] * (4653 * scale) >> 16), z,
                        y + (int) ((long) ring.values[2] * (4653 * scale) >> 16),
                        ((Blitter[]) board.refs[0])[slot]);
                // 205887 is pi in 16.16: step by pi/4, a full turn widens the ring.
                if ((angle += 205887 << 1 >> 3) >= 205887 << 1) {
                    // 205887 << 1 >> 3 rounds down to 51471, so eight steps reach 411768, just
                    // short of 411774. Each ring therefore tries nine points, the last almost on
                    // the first, before the radius grows.
                    angle = 0;
                    scale++;
                }
            }
        }
        // This runs whether or not a search took place.
        ActorMotion.setEnabled(true, (Entity) board.refs[3]);
    }

    /**
     * Resumable loader driven by loader.flag: 1 seeks to this level's offset and reads one flag, 3
     * reads the table header, 4 reads entries in budgeted chunks, 6 is finished. In any other
     * state the call only rebinds and then clears the stream reference.
     */
    public static void loadStream(Entity loader) {
        Entity owner = (Entity) loader.refs[0];
        ensureCreated(owner);
        Entity in = (Entity) owner.refs[0];
        if (((byte) loader.flag) == 1) {
            seekTo(((int[]) owner.refs[2])[loader.level], in);
        }
        loader.refs[1] = in;
        if (((byte) loader.flag) == 1) {
            // A set flag moves to state 2, which this method takes no further; a clear one moves
            // on to the table header.
            int nextState = !Quaternion.isFlagged2(loader) ? 3 : 2;
            loader.flag = (short) nextState;
        }
        if (((byte) loader.flag) == 3) {
            int count = GameScreen.readInt(loader);
            // The values read here are discarded; the loop only advances the stream past them.
            for (int i = 0; i < count; i++)
                Quaternion.getFlags(loader);
            loader.values[5] = GameScreen.readInt(loader);
            // refs[3] holds the decoded entries; refs[4], sized by values[6], holds every inline
            // value so later entries can refer back to it by index.
            loader.refs[3] = new Object[loader.values[5]];
            loader.values[6] = GameScreen.readInt(loader);
            loader.refs[4] = new Object[loader.values[6]];
            // values[4] is the next inline slot readValue fills; values[2] is the next entry to
            // read.
            loader.values[4] = 0;
            loader.values[2] = 0;
            // Resume point: values[2] + values[0] * values[3] of the stream record, saved again at
            // each chunk break.
            loader.values[0] = ((Entity) loader.refs[1]).values[2]
                    + ((Entity) loader.refs[1]).values[0] * ((Entity) loader.refs[1]).values[3];
            loader.flag = 4;
        }
        chunk: {
            if (((byte) loader.flag) == 4) {
                int count = loader.values[5];
                // Seeking back to the saved point on every call keeps resuming correct even if the
                // shared stream moved between calls.
                seekTo(loader.values[0], (Entity) loader.refs[1]);
                while (loader.values[2] < count) {
                    ((Object[]) loader.refs[3])[loader.values[2]] = readValue(
                            (byte) 0, true, true, loader);
                    if (loader.dirty == 0) {
                        // values[1] caps how far one call may read past the saved point. -1 means
                        // no cap, and a nonzero dirty skips the check. The last entry is never
                        // split off, so the call that reaches it always finishes the table.
                        if ((loader.values[2] < count - 1) &&
                                (loader.values[1] != -1) &&
                                (((Entity) loader.refs[1]).values[2]
                                                + ((Entity) loader.refs[1]).values[0] * ((Entity) loader.refs[1]).values[3]
                                                - loader.values[0] > loader.values[1])) {
                            loader.values[0] = ((Entity) loader.refs[1]).values[2]
                                    + ((Entity) loader.refs[1]).values[0] * ((Entity) loader.refs[1]).values[3];
                            // The entry just read counts as done before breaking. Leaving the
                            // labelled block skips the reset below, so refs[1] stays bound.
                            loader.values[2]++;
                            // Chunk budget used up; the next call resumes here.
                            break chunk;
                        }
                    }
                    loader.values[2]++;
                }
                // Once every entry is read, the inline-value table in refs[4] is released.
                loader.values[3] = 0;
                loader.refs[4] = null;
                loader.flag = 6;
            }
            // Reached when loading finishes or the state is not 4; a chunk break jumps past it.
            loader.refs[1] = null;
        }
        if (thesimspool.paused) {
            Runtime.getRuntime().gc();
        }
    }

    public static void insertPair(int rank, Blitter source, Blitter target,
                                  int deliveryId, int items, int priority,
                                  Entity queue) {
        // Ranks below 0x42 (66) all become 0 and sort ahead of every higher rank.
        if (rank < 0x42) {
            rank = 0;
        }
        // The new entry is written into the slot just past the count, so every array in the queue
        // needs room for values[0] + 1 entries. If no existing entry outranks it, it never enters
        // the rebuild and simply stays in this slot.
        Entity batch = ((Entity[]) queue.refs[1])[queue.values[0]];
        batch.values[0] = rank;
        batch.refs[2] = source;
        batch.refs[1] = target;
        ((Entity) batch.refs[0]).values[0] = deliveryId;
        ((Entity) batch.refs[0]).values[1] = items;
        ((Entity) batch.refs[0]).values[2] = priority;
        // An empty queue takes the entry without any checks.
        if (queue.values[0] == 0) {
            queue.values[0]++;
            return;
        }
        int keep2 = 0;
        int insert = 0;
        boolean handled = false;
        // Example: unrelated ranks 70 and 90 plus a new rank 80 give 70, 80, 90 and a count of 3.
        int i = 0;
        // Copy entries around a rebuilt queue, then publish the result.
        while (i < queue.values[0]) {
            Entity current = (Entity) ((Entity[]) queue.refs[1])[i];
            // An entry with the same source and target already queued leaves the queue unchanged.
            if (((Blitter) current.refs[2]) == source &&
                    ((Blitter) current.refs[1]) == target) {
                return;
            }
            // Entries count as related when they share the target, or share the source once the
            // source is completed.
            boolean pref = false;
            if (GameScreen.isCompleted(source) &&
                    (((Blitter) current.refs[2]) == source ||
                            ((Blitter) current.refs[1]) == source)) {
                pref = true;
            } else if (((Blitter) current.refs[2]) == target ||
                    ((Blitter) current.refs[1]) == target) {
                pref = true;
            }
            if (pref) {
                // A related entry with a lower rank blocks the insertion entirely; with an equal
                // rank the new entry goes right after it.
                if (current.values[0] < rank) {
                    return;
                }
                // Related entries of higher rank are set aside and end up outside the live range;
                // the new entry takes the place of the first of them.
                if (current.values[0] > rank) {
                    ((Entity[]) queue.refs[2])[insert] = current;
                    insert++;
                    if (!handled) {
                        ((Entity[]) queue.refs[0])[keep2] = batch;
                        handled = true;
                        keep2++;
                    }
                } else if (current.values[0] == rank) {
                    ((Entity[]) queue.refs[0])[keep2] = current;
                    keep2++;
                    if (!handled) {
                        ((Entity[]) queue.refs[0])[keep2] = batch;
                        handled = true;
                        keep2++;
                    }
                }
            } else {
                // Unrelated entries keep their rank order, and the new entry goes before the first
                // one whose rank is equal or higher.
                if (current.values[0] >= rank) {
                    if (!handled) {
                        ((Entity[]) queue.refs[0])[keep2] = batch;
                        handled = true;
                        keep2++;
                    }
                    ((Entity[]) queue.refs[0])[keep2] = current;
                    keep2++;
                } else {
                    ((Entity[]) queue.refs[0])[keep2] = current;
                    keep2++;
                }
            }
            i++;
        }
        i = 0;
        while (i < keep2) {
            ((Entity[]) queue.refs[1])[i] = (Entity) ((Entity[]) queue.refs[0])[i];
            ((Entity[]) queue.refs[0])[i] = null;
            i++;
        }
        for (i = 0; i < insert; i++) {
            ((Entity[]) queue.refs[1])[keep2 + i] = (Entity) ((Entity[]) queue.refs[2])[i];
            ((Entity[]) queue.refs[2])[i] = null;
        }
        // When the new entry was placed, this equals keep2, so entries moved to queue.refs[2] land
        // just past the count and drop out of the live range. When it was never placed, insert is
        // 0 and the count grows by one to cover the entry still sitting in the spare slot.
        queue.values[0] = queue.values[0] + 1 - insert;
    }

    /**
     * Each case sets one of the four locals. Tags that leave all of them null go to makeSpawned,
     * and so do -78 and -53 when the flag is clear.
     */
    public static Entity buildItem(int tag, Entity owner) {
        Entity item = null;
        Entity frameItem = null;
        Entity fieldItem = null;
        Entity listItem = null;
        Entity current = getCurrent();
        // These are read for every tag, though only -13, -8 and -7 use them.
        Entity parent = Quaternion.getParent((Entity) ((Entity) current.refs[9]).refs[8]);
        Entity capableRow = (Entity) ((Entity) current.refs[9]).refs[8];
        // Build the item for the given tag; other tags fall back to makeSpawned.
        switch (tag) {
            case -78:
            case -53:
                // When the flag is clear, command -99 runs and makeSpawned still builds the item.
                if (((Entity) ((Entity) current.refs[9]).refs[19]).enabled != 0) {
                    item = new Entity(-78 == tag, 97);
                    setPosition(8, 2129985, item);
                } else {
                    ActorMotion.executeCommand(-99, owner);
                }
                break;
            case -77:
            case -76:
            case -75:
            case -74:
            case -73:
            case -72:
                fieldItem = new Entity(133);
                // The two field values rise as tag falls: -72 gives 29 and 23, -77 gives 34 and
                // 28.
                Quaternion.setAllFields(11, 1835064, 29 + (-72 - tag), 23 + (-72 - tag),
                        0, 7, -97, 6, fieldItem);
                break;
            case -67:
                fieldItem = new Entity(133);
                Quaternion.setAllFields(15, 1835064, 18, 19, 0, 7, -97, 6, fieldItem);
                break;
            case -66:
            case -10:
                item = new Entity(-10 == tag, 245);
                setPosition(17, 1769526, item);
                attach(new Entity(123), item);
                break;
            case -52:
                item = new Entity(94);
                setPosition(34, 2293830, item);
                break;
            case -51:
                item = new Entity(228);
                setPosition(35, 2326599, item);
                break;
            case -50:
                listItem = new Entity(64);
                setPosition(32, 2228292, listItem);
                listItem.refs[14] = new Entity(105);
                break;
            case -46:
                listItem = new Entity(250);
                setPosition(31, 2031678, listItem);
                listItem.refs[14] = new Entity(105);
                break;
            case -45:
                // Tags -45 to -42 differ only in the first argument: 3, 1, 2 and 0.
                listItem = new Entity(3, 75);
                setPosition(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -44:
                listItem = new Entity(1, 75);
                setPosition(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -43:
                listItem = new Entity(2, 75);
                setPosition(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -42:
                listItem = new Entity(0, 75);
                setPosition(27, 1966140, listItem);
                listItem.refs[14] = new Entity(false, 105);
                break;
            case -26:
                item = new Entity(244);
                setPosition(2, 1638450, item);
                break;
            case -14:
                frameItem = new Entity(62);
                setFrame(25, 1867833, -28, -97, 9, frameItem);
                break;
            case -13:
                frameItem = new Entity(62);
                setFrame(24, 1867833, Quaternion.canTarget(parent) ? -29 : -96, -97, 8, frameItem);
                break;
            case -12:
                listItem = new Entity(129);
                setPosition(9, 1736757, listItem);
                break;
            case -11:
                listItem = new Entity(1, 257);
                setPosition(10, 1703988, listItem);
                attach(new Entity(123), listItem);
                break;
            case -9:
                listItem = new Entity(91);
                setPosition(19, 1802295, listItem);
                attach(new Entity(123), listItem);
                break;
            case -8:
                item = new Entity(parent, 173);
                setPosition(37, 2064447, item);
                break;
            case -7:
                // The row's node slots are cleared before the new item is built.
                thesimspool.clearNodeSlots(capableRow);
                listItem = new Entity(208);
                setPosition(7, 1671219, listItem);
                attach(new Entity(123), listItem);
                break;
            case -6:
                item = new Entity(28);
                setPosition(3, 1605681, item);
                break;
            case -5:
                frameItem = new Entity(183);
                setFrame(5, 1867833, -83, -84, 15, frameItem);
                break;
            case -4:
                listItem = new Entity(154);
                setPosition(18, 2392137, listItem);
                attach(new Entity(123), listItem);
                break;
            case -3:
                listItem = new Entity(154);
                setPosition(6, 2392137, listItem);
                attach(new Entity(123), listItem);
                break;
            default:
                break;
        }
        if (frameItem != null) {
            return frameItem;
        }
        if (fieldItem != null) {
            return fieldItem;
        }
        if (listItem != null) {
            return listItem;
        }
        if (item != null) {
            return item;
        }
        return makeSpawned(tag, owner);
    }
}
