import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    public Graphics graphics;
    public Entity entity;
    public boolean active;
    public int counter;
    public short state;

    /**
     * Only these five codes map to a level; every other code, including zero and positive values,
     * falls through to level 1.
     */
    public static short codeToLevel(int i) {
        switch (i) {
            case -114:
                return 4;
            case -115:
                return 6;
            case -116:
                return 5;
            case -117:
                return 8;
            case -118:
                return 9;
        }
        return 1;
    }

    public static void initChildren(Entity entity) {
        // The label is attached to the entity and stored in slot 5. The label child is then
        // created under that stored label. Slots 3 and 4 are not set here.
        Entity label = new Entity(entity, 235);
        entity.refs[5] = label;
        Entity labelParent = (Entity) entity.refs[5];
        Entity labelChild = new Entity(labelParent, 248);
        entity.refs[1] = labelChild;
        Entity panel = new Entity(entity, 89);
        entity.refs[6] = panel;
        Entity canvas1 = new Entity(entity, 110);
        entity.refs[2] = canvas1;
        // Unlike the other children, the screen is created without a parent.
        Entity screen = new Entity(236);
        entity.refs[0] = screen;
    }

    public static void animateBoard(Entity entity) {
        // Mode 198 only clears state. Every other mode recurses before laying out this board, so
        // the recursion ends only when that entity reaches mode 198.
        if (entity.mode == 198) {
            thesimspool.clearState(entity);
        } else {
            animateBoard((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9]);
            Entity board = (Entity) entity.refs[5];
            int type = thesimspool.getDepth(entity);
            // values[1] is the cell count from the sort key table and is set before layoutAndDraw
            // runs. The triangular loop places values[1] - 1 cells.
            board.values[0] = 0;
            board.values[1] = thesimspool.sortKeys[type];
            layoutAndDraw(0, 1, false, board);
            if (type == 0 || type == 1) {
                // cell orders for the triangular layout, one of them is picked at random
                int[][] gen_pat = new int[][]{
                        {1, 10, 9, 3, 8, 2, 13, 6, 11, 12, 14, 4, 7, 15, 5},
                        {3, 9, 10, 1, 8, 6, 11, 2, 13, 14, 12, 5, 7, 15, 4},
                        {5, 15, 9, 7, 8, 4, 14, 6, 12, 11, 13, 2, 3, 10, 1},
                        {2, 11, 12, 5, 8, 4, 15, 7, 10, 9, 14, 1, 6, 13, 3},
                        {4, 10, 14, 2, 8, 3, 12, 1, 15, 13, 9, 6, 7, 11, 5},
                        {6, 12, 11, 4, 8, 1, 9, 2, 13, 10, 15, 3, 7, 14, 5}};
                // The index must stay within 0..5, one entry per pattern row.
                int[] pat = gen_pat[randomShort((short) 0, (short) 5)];
                int row_x = board.values[8] >> 1;
                int rise_up = 1;
                int fr = 0;
                int row_step = scaleValue(16, 246);
                int var_x = board.values[8] >> 1;
                int var_y = board.values[2] >> 2;
                Quaternion tmp_quat = new Quaternion();
                // Each pattern has 15 entries, so values[1] must not exceed 16. Entries run 1..15,
                // so the cell array needs at least 16 slots; slot 0 is never placed by this loop.
                int vec_i = board.values[1] - 1;
                int cell_i = 0;
                while (vec_i > 0) {
                    ++fr;
                    ActorMotion.reset(var_x, var_y, ((Blitter[]) board.refs[0])[pat[cell_i]]);
                    randomizeRotation(tmp_quat, board);
                    Blitter.copyRenderState(tmp_quat, ((Blitter[]) board.refs[0])[pat[cell_i]]);
                    if (fr == rise_up) {
                        // each row holds one more cell and starts half a cell further right
                        ++rise_up;
                        fr = 0;
                        var_y -= row_step;
                        var_x = row_x += 2327;
                    } else {
                        // 4653 is about twice 2327, so each cell sits one full cell left of the
                        // previous one. For example, a row starting at row_x + 2327 puts its next
                        // cell at row_x - 2326, which keeps the rows centred.
                        var_x -= 4653;
                    }
                    vec_i--;
                    cell_i++;
                }
            } else if (type == 2) {
                // cell orders for the diamond layout, one of them is picked at random
                int[][] gen_pat = new int[][]{
                        {1, 3, 2, 6, 9, 5, 4, 8, 7},
                        {1, 8, 6, 7, 9, 4, 2, 3, 5},
                        {1, 6, 8, 3, 9, 7, 5, 2, 4},
                        {1, 4, 7, 8, 9, 2, 3, 6, 5},
                        {1, 2, 5, 6, 9, 3, 7, 4, 8},
                        {1, 5, 4, 2, 9, 7, 6, 3, 8},
                        {1, 4, 3, 7, 9, 6, 5, 2, 8}};
                // The index must stay within 0..6, one entry per pattern row. Every pattern starts
                // with cell 1 and puts cell 9 at position 4, the middle of the three-cell row.
                int[] pat = gen_pat[randomShort((short) 0, (short) 6)];
                // number of cells in each row of the diamond
                int[] restart = new int[]{1, 2, 3, 2, 1, 0};
                int xof;
                int var_x = xof = board.values[8] >> 1;
                int var_y = board.values[2] >> 2;
                int row_step = scaleValue(16, 246);
                int row_i = 0;
                int fr = 0;
                Quaternion tmp_quat = new Quaternion();
                for (int cell_i = 0; cell_i < 9; cell_i++) {
                    ++fr;
                    ActorMotion.reset(var_x, var_y, ((Blitter[]) board.refs[0])[pat[cell_i]]);
                    randomizeRotation(tmp_quat, board);
                    Blitter.copyRenderState(tmp_quat, ((Blitter[]) board.refs[0])[pat[cell_i]]);
                    if (fr == restart[row_i]) {
                        // Rows shift half a cell right while the next row is longer and half a
                        // cell left once rows shrink.
                        if (restart[row_i] < restart[row_i + 1]) xof += 2327;
                        else xof -= 2327;
                        var_y -= row_step;
                        var_x = xof;
                        ++row_i;
                        fr = 0;
                    } else {
                        var_x -= 4653;
                    }
                }
            } else {
                // Any other type uses a fixed layout picked by the mode of this nested entity.
                Entity var_node = (Entity) ((Entity) board.refs[3]).refs[6];
                switch (((Entity) var_node.refs[3]).mode) {
                case 77: {
                    int var_y = board.values[2];
                    int var_x = board.values[8] - 2327;
                    Blitter.placeCell(0, board.values[8] >> 1, (var_y * 7) >> 3, false, true, board);
                    Blitter.placeCell(1, var_x, (var_y >> 1) + 9306, false, true, board);
                    // (205887 * 3) >> 1 is 308830. All four samples use this same value.
                    ActorMotion.addOffsetSample(3, 1, (205887 * 3) >> 1, 0, false, true, board);
                    ActorMotion.addOffsetSample(2, 3, (205887 * 3) >> 1, 0, false, true, board);
                    ActorMotion.addOffsetSample(5, 2, (205887 * 3) >> 1, 0, false, true, board);
                    ActorMotion.addOffsetSample(6, 5, (205887 * 3) >> 1, 0, false, true, board);
                    Blitter.placeCell(4, var_x, (var_y >> 1) - 2327, false, true, board);
                    break;
                }
                case 38: {
                    int var_y = board.values[2] >> 2;
                    int var_x = board.values[8];
                    // fixed-point positions scaled by 83230 / 65536
                    Blitter.placeCell(0, (int) (((long) 31458 * 83230) >> 16), (int) (((long) 98304 * 83230) >> 16),
                            false, true, board);
                    Blitter.placeCell(1, var_x >> 1, var_y, false, true, board);
                    Blitter.placeCell(2, 4653, 4653, false, true, board);
                    break;
                }
                case 31: {
                    int var_y = (board.values[2] * 5) >> 3;
                    int var_x = board.values[8] >> 1;
                    // The first two cells are laid out and drawn before cells 3 and 4 are placed
                    // beside them.
                    layoutAndDraw(0, 1, true, board);
                    Blitter.placeCell(3, var_x - 6489, var_y, false, true, board);
                    Blitter.placeCell(4, var_x + 6489, var_y, false, true, board);
                    // Integer division truncates: 205887 * 152 / 180 gives 173860. Each product
                    // stays below int range.
                    ActorMotion.addOffsetSample(1, 3, 205887 * 152 / 180, 0, false, false, board);
                    ActorMotion.addOffsetSample(2, 4, 205887 * 208 / 180, 0, false, false, board);
                    ActorMotion.addOffsetSample(5, 1, 205887 * 199 / 180, 0, false, false, board);
                    ActorMotion.addOffsetSample(6, 2, 205887 * 161 / 180, 0, false, false, board);
                    break;
                }
                case 186: {
                    int x0 = (int) (((long) 43247 * 83230) >> 16);
                    int y0 = (int) (((long) 125140 * 83230) >> 16);
                    int x1 = (int) (((long) 62180 * 83230) >> 16);
                    int y1 = (int) (((long) 126405 * 83230) >> 16);
                    int x2 = (int) (((long) 63484 * 83230) >> 16);
                    int y2 = (int) (((long) 66931 * 83230) >> 16);
                    Blitter.placeCell(0, x0, y0, false, true, board);
                    Blitter.placeCell(1, x1, y1, false, true, board);
                    Blitter.placeCell(2, x2, y2, false, true, board);
                    break;
                }
                case 147: {
                    // Unlike the neighbouring cases, these positions are used unscaled.
                    int x0 = 27525;
                    int y0 = 125140;
                    int x1 = 35979;
                    int y1 = 8244;
                    Blitter.placeCell(0, x0, y0, false, true, board);
                    Blitter.placeCell(1, x1, y1, false, true, board);
                    break;
                }
                case 109: {
                    int var_x = board.values[8] >> 1;
                    int var_y = board.values[2];
                    Blitter.placeCell(0, var_x + 2327, (var_y * 7) >> 3, false, true, board);
                    Blitter.placeCell(1, var_x, (var_y * 11) >> 4, false, true, board);
                    Blitter.placeCell(2, (int) (((long) 35182 * 83230) >> 16), (int) (((long) 85273 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(3, (int) (((long) 33529 * 83230) >> 16), (int) (((long) 80733 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(4, (int) (((long) 35125 * 83230) >> 16), (int) (((long) 76348 * 83230) >> 16), false, true, board);
                    break;
                }
                case 98:
                    Blitter.placeCell(0, 13332, (int) (((long) 97628 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(1, (int) (((long) 33357 * 83230) >> 16), (int) (((long) 97320 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(2, (int) (((long) 36634 * 83230) >> 16), (int) (((long) 94437 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(3, (int) (((long) 63484 * 83230) >> 16), 2595, false, true, board);
                    break;
                case 240:
                    Blitter.placeCell(0, 20807, (int) (((long) 98959 * 83230) >> 16), false, true, board);
                    Blitter.placeCell(1, 25205, (int) (((long) 96347 * 83230) >> 16), false, true, board);
                    break;
                case 238: {
                    int base_x = (int) (((long) 63484L * 83230) >> 16);
                    int top_y = (int) (((long) 97628L * 83230) >> 16);
                    // Cells 1 to 4 share one row, stepping 4653 left from base_x. Only the first
                    // of them is placed with the last flag set to true.
                    Blitter.placeCell(0, base_x - 16289, top_y, false, true, board);
                    Blitter.placeCell(1, base_x, (int) (((long) 65490L * 83230) >> 16), false, true, board);
                    Blitter.placeCell(2, base_x - 4653, (int) (((long) 65490L * 83230) >> 16), false, false, board);
                    Blitter.placeCell(3, base_x - 9306, (int) (((long) 65490L * 83230) >> 16), false, false, board);
                    Blitter.placeCell(4, base_x - 13959, (int) (((long) 65490L * 83230) >> 16), false, false, board);
                    Blitter.placeCell(5, (int) (((long) 60543L * 83230) >> 16), (int) (((long) 126735L * 83230) >> 16), false, true, board);
                    break;
                }
                case 11: {
                    int var_y = board.values[2] >> 1;
                    int var_x = board.values[8] - 2327;
                    // Cell 0 is laid out first, then cells 1 and 2 go at the left and right edges,
                    // each 2327 in from the side.
                    layoutAndDraw(0, 0, true, board);
                    Blitter.placeCell(1, 2327, var_y, false, true, board);
                    Blitter.placeCell(2, var_x, var_y, false, true, board);
                    break;
                }
                case 15: {
                    int var_x = board.values[8];
                    int var_y = board.values[2];
                    int half_y = board.values[2] >> 1;
                    Blitter.placeCell(0, (var_x * 3) >> 2, (var_y * 9) >> 4, false, true, board);
                    Blitter.placeCell(1, var_x - 4653, 4653, false, true, board);
                    Blitter.placeCell(2, var_x - 4653, half_y - 2327, false, true, board);
                    Blitter.placeCell(3, 10497, 8834, false, true, board);
                    break;
                }
                default:
                    Blitter.placeCell(0, 13120, 96973, false, true, board);
                    Blitter.placeCell(1, 32702, 96665, false, true, board);
                    Blitter.placeCell(2, 36634, 93782, false, true, board);
                }
            }
            Entity panel = (Entity) entity.refs[6];
            // The panel gets 3 only when the value read from refs[2] is exactly 3; every other
            // value gives 2.
            if (Quaternion.getValue((Entity) panel.refs[2]) == 3) panel.values[9] = 3;
            else panel.values[9] = 2;
            Entity current = (Entity) Blitter.getCurrent().refs[9];
            Entity slot = (Entity) Quaternion.getParent((Entity) current.refs[8]).refs[5];
            panel.values[6] = slot.values[1];
            // Once layout is finished, the entity's flag, slot 0 and values[3] are reset and the
            // entity is marked dirty.
            entity.flag = 0;
            entity.dirty = 1;
            Blitter.setSlotValue(0, entity);
            entity.values[3] = 0;
        }
    }

    public static short getCursor(Entity arm) {
        return arm.level;
    }

    public static void prepareBoard(Entity board, Entity source_entity) {
        // The reference and the int are stored into source_entity before drawEntity runs, so the
        // draw sees both new values.
        source_entity.refs[0] = (Entity) Blitter.readValue((byte) -1, true, false, board);
        source_entity.values[0] = readInt(board);
        drawEntity(Quaternion.isFlagged2(board), source_entity);
    }

}
