import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ActorMotion {
    public byte[] buffer;

    /**
     * The order of writes in each mode is the stream format, and reader and writer must match it
     * exactly. Mode 53 first moves the state in values[9] forward and then recurses into its
     * children. Every other unlisted mode recurses into refs[0].
     */
    public static void writeState(Entity ctx, Entity node) { if (node.mode == 235) { thesimspool.writeInt(node.values[1], ctx); for (int i = 0; i < 16; i++) { Blitter lc = ((Blitter[]) node.refs[0])[i]; thesimspool.writeInt(lc.flagBits, ctx); thesimspool.writeInt(lc.posX, ctx); thesimspool.writeInt(lc.timer, ctx); thesimspool.writeInt(lc.posY, ctx); thesimspool.writeInt(lc.owner.w, ctx); thesimspool.writeInt(lc.owner.x, ctx); thesimspool.writeInt(lc.owner.y, ctx); thesimspool.writeInt(lc.owner.z, ctx); thesimspool.writeInt(lc.dirY, ctx); } thesimspool.writeInt(node.values[0], ctx); } else if (node.mode == 134) { thesimspool.forwardEvent(node.values[3], ctx); thesimspool.setFlag2(node.level != 0, ctx); thesimspool.setFlag2(node.flag != 0, ctx); Quaternion[] quats = { (Quaternion) node.refs[1], (Quaternion) node.refs[2], (Quaternion) node.refs[0] }; for (int i = 0; i < 3; i++) { thesimspool.writeInt(quats[i].w, ctx); thesimspool.writeInt(quats[i].x, ctx); thesimspool.writeInt(quats[i].y, ctx); thesimspool.writeInt(quats[i].z, ctx); } Entity vec = (Entity) node.refs[3]; thesimspool.forwardEvent(vec.values[0], ctx); thesimspool.forwardEvent(vec.values[1], ctx); thesimspool.forwardEvent(vec.values[2], ctx); thesimspool.forwardEvent(node.values[4], ctx); thesimspool.forwardEvent(node.values[5], ctx); thesimspool.forwardEvent(node.values[2], ctx); thesimspool.forwardEvent(node.values[1], ctx); } else if (node.mode == 89) { Blitter.writeByte((byte) node.values[9], ctx); Blitter.writeByte((byte) node.values[10], ctx); thesimspool.writeInt(node.values[3], ctx); thesimspool.setFlag2(node.enabled != 0, ctx); thesimspool.setFlag2(node.level != 0, ctx); thesimspool.writeInt(node.values[6], ctx); thesimspool.setFlag2(node.slot != 0, ctx); Blitter.writeByte((byte) node.values[8], ctx); thesimspool.writeInt(node.values[7], ctx); } else if (node.mode == 53) { if (node.values[9] == 4) { if (Quaternion.isKind78((Entity) node.refs[3])) node.values[9] = 2; else if (GameScreen.isValid((Entity) node.refs[3])) node.values[9] = 3; else node.values[9] = 5; } else if (node.values[9] >= 10 && node.values[9] <= 12) { Entity sub = (Entity) ((Entity) node.refs[2]).refs[11]; while (((Entity) node.refs[2]).dirty == 0) { GameScreen.waitFor(500, (Entity) node.refs[2]); sub.values[2] = sub.values[1]; } Quaternion.setReady(sub); Entity target = (Entity) node.refs[6]; if ((syncRecords(target) & 0xc) != 0) thesimspool.setFlag(true, node); Quaternion.updateStats(node); thesimspool.setCounter(target.values[5], node); Blitter.animateChildren(0, (Entity) node.refs[2]); node.values[9] = 13; } else if (node.values[9] == 13) { Blitter.animateChildren(0, (Entity) node.refs[2]); } thesimspool.writeInt(node.values[6], ctx); thesimspool.writeInt(node.values[9], ctx); thesimspool.setFlag2(node.flag != 0, ctx); thesimspool.writeInt(thesimspool.getValue((Entity) node.refs[3]), ctx); for (int i = 0; i < node.values[7]; i++) writeState(ctx, ((Entity[]) node.refs[4])[i]); writeState(ctx, (Entity) node.refs[5]); writeState(ctx, (Entity) node.refs[6]); } else { Blitter.writeByte((byte) node.values[0], ctx); thesimspool.setFlag2(node.dirty != 0, ctx); writeState(ctx, (Entity) node.refs[0]); } }

    public static void refreshSide(Entity ctx) { thesimspool.finalizeNode(ctx); Quaternion.updateSlot(Quaternion.getSide(ctx).values[0], ctx); GameScreen.registerNode((Entity) ctx.refs[5]); if ((Entity) ctx.refs[19] != null) GameScreen.setVisible(false, (Entity) ctx.refs[19]); }

    public static void loadPlayer(Entity ctx) {
        GameScreen.acquireLock();
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) ctx.refs[0]), (String) ctx.refs[1]);
            // The player is stored before realize(), so a failed realize leaves an unrealized
            // player in refs[2]. A failed createPlayer leaves refs[2] as it was.
            ctx.refs[2] = player;
            ((Player) ctx.refs[2]).realize();
        } catch (Throwable ex) {
            // sound is optional; the player simply stays unrealized
        }
        // The release sits after the try. Every Throwable is caught, so each path reaches it.
        thesimspool.releaseLock();
    }

    /**
     * A step never exceeds values[7] ticks. With 25 ticks and a limit of 10 the steps are 10, 10
     * and 5, and 20 ticks give 10 and 10.
     */
    public static void advance(int ticks, Entity ctx) { if ((byte) ctx.layer == 0) return; while (ticks > ctx.values[7]) { Quaternion.updateSteering(ctx.values[7], ctx); ticks -= ctx.values[7]; } Quaternion.updateSteering(ticks, ctx); }

    public static void setReady(Entity d) { d.dirty = 1; }

    // Fixed-point arctangent with the given number of fraction bits; large arguments use atan(x) = +-pi/2 - atan(1/x).
    public static int fixedAtan(int bits, int value) {
        int magnitude;
        if (value < 0) magnitude = -value; else magnitude = value;
        if (magnitude > 1 << bits) {
            int pi;
            // Pi at 16 fraction bits, shifted to the requested precision. Only half of it is used,
            // as the limit that atan approaches.
            if (bits == 16) pi = 205887; else if (bits < 16) pi = 205887 >> 16 - bits; else pi = 205887 << bits - 16;
            // For |x| greater than one, (2^62 / value) >> (62 - 2*bits) is 1/x at the same scale.
            // At 16 bits, value 131072 (2.0) gives 2^45 >> 30 = 32768 (0.5). The result is below
            // one, so the recursion stops after one level. bits must not exceed 31 or the shift
            // count goes negative.
            if (value >= 0) return (pi >> 1) - fixedAtan(bits, (int) ((1L << 62) / value >> 62 - 2 * bits));
            return -(pi >> 1) - fixedAtan(bits, (int) ((1L << 62) / value >> 62 - 2 * bits));
        }
        // x squared at the same fixed-point scale. The polynomial below is evaluated in powers of
        // x squared, Horner style, and then multiplied by x once at the end.
        int fp = (int) ((long) value * value >> bits);
        int coeff;
        // The coefficients are defined at 16 fraction bits and shifted to the caller's precision.
        // With few bits the small ones lose most of their digits, so accuracy drops sharply below
        // 16.
        if (bits == 16) coeff = 1365; else if (bits < 16) coeff = 1365 >> 16 - bits; else coeff = 1365 << bits - 16;
        int result = (int) ((long) coeff * fp >> bits);
        if (bits == 16) coeff = 5579; else if (bits < 16) coeff = 5579 >> 16 - bits; else coeff = 5579 << bits - 16;
        result = (int) ((long) (result - coeff) * fp >> bits);
        if (bits == 16) coeff = 11805; else if (bits < 16) coeff = 11805 >> 16 - bits; else coeff = 11805 << bits - 16;
        result = (int) ((long) (result + coeff) * fp >> bits);
        if (bits == 16) coeff = 21646; else if (bits < 16) coeff = 21646 >> 16 - bits; else coeff = 21646 << bits - 16;
        result = (int) ((long) (result - coeff) * fp >> bits);
        if (bits == 16) coeff = 65527; else if (bits < 16) coeff = 65527 >> 16 - bits; else coeff = 65527 << bits - 16;
        return (int) ((long) (result + coeff) * value >> bits);
    }

    /**
     * The sequence is released only while slot idx still refers to this node. A slot already taken
     * over by another node is left alone.
     */
    public static void releaseSequence(Entity node, Entity ctx) { int idx = node.values[0]; Entity seq = findById(idx, ctx); if (GameScreen.isReachable(seq) && node == ((Entity[]) ctx.refs[5])[idx]) { GameScreen.releaseObject(seq); ((Entity[]) ctx.refs[5])[idx] = null; } }

    public static boolean applyStep(Entity dragCtx, Entity baseRef, Entity curNode) {
        // Mode 143 is a wrapper and mode 54 refreshes its view first. Both then delegate to a
        // child node, so the frame work runs only on the innermost node.
        if (curNode.mode == 143) return applyStep(dragCtx, baseRef, (Entity) curNode.refs[3]);
        if (curNode.mode == 54) { thesimspool.updateView(Blitter.getViewX(curNode), Quaternion.getViewY(curNode), GameScreen.getFlagsShort(curNode), thesimspool.getViewZ(curNode), curNode); return applyStep(dragCtx, baseRef, (Entity) curNode.refs[10]); }
        // The frame from refs[25] is built once per node. Setting dirty to 1 caches it, so later
        // calls reuse refs[4] as it stands.
        if (curNode.dirty == 0) {
            Entity cfg = (Entity) curNode.refs[25], bm = (Entity) curNode.refs[4], ss = (Entity) curNode.refs[7], s2 = (Entity) curNode.refs[8], rm = (Entity) curNode.refs[26];
            Quaternion oq = (Quaternion) curNode.refs[9];
            thesimspool.copyInverseRotation(oq, (Quaternion) cfg.refs[0]);
            Entity evt = Blitter.createAt(Blitter.negatedCopy((Entity) cfg.refs[1]).values[0], Blitter.negatedCopy((Entity) cfg.refs[1]).values[1], Blitter.negatedCopy((Entity) cfg.refs[1]).values[2], (byte) cfg.dirty, oq);
            byte b = (byte) cfg.dirty;
            Quaternion.copyState(evt, (Entity) rm.refs[1]);
            Quaternion lf = ((Quaternion) rm.refs[0]); lf.w = oq.w; lf.x = oq.x; lf.y = oq.y; lf.z = oq.z;
            rm.dirty = b;
            Quaternion.composeFrame(bm, ss, s2, rm);
            curNode.dirty = 1;
        }
        Entity gizmo = (Entity) curNode.refs[6];
        Entity localG = new Entity(Blitter.cloneAt(Blitter.cloneAt(dragCtx, 16, (Entity) curNode.refs[4]), 16, gizmo), 132);
        boolean behind = false;
        // A zero depth cannot be projected. baseRef is then left untouched and the method returns
        // false.
        if (localG.values[2] != 0) {
            // Perspective factor in 16.16: the negated plane distance from refs[10] divided by the
            // local depth. A distance of 100 and a depth of -50 give 131072, which is 2.0, so a
            // local x of 30 lands 60 units from the centre in refs[12].
            int scale = -(int) (((long) ((Entity) curNode.refs[10]).values[0] << 16) / localG.values[2]);
            baseRef.values[0] = (int) ((long) scale * localG.values[0] >> 16) + ((Entity) curNode.refs[12]).values[0];
            // The vertical offset is also multiplied by values[2] as a 16.16 factor before the
            // centre is added.
            baseRef.values[1] = (int) ((long) (int) ((long) scale * localG.values[1] >> 16) * curNode.values[2] >> 16) + ((Entity) curNode.refs[12]).values[1];
            behind = localG.values[2] < 0;
        }
        return behind;
    }

    /**
     * The value is kept in values[7] before the reference is dropped.
     */
    public static void releaseResources(Entity ctx) { if ((Entity) ctx.refs[18] != null) { ctx.values[7] = ((Entity) ctx.refs[18]).values[2]; ctx.refs[18] = null; } thesimspool.releaseResources2(ctx); }

    // Length of a zero-terminated byte string.
    public static int cStringLength(byte[] bytes) { int i; for (i = 0; bytes[i] != 0; i++) {} return i; }

    // Splits the quaternion into a unit axis (stored in d) and its rotation angle.
    public static int toAxisAngle(Entity d, int bits, Quaternion q) { int shift = 28 - bits; int cx = q.x >> shift, cy = q.y >> shift, cz = q.z >> shift; int angleResult; if (q.w >= 0) { int half = thesimspool.fixedSine(28, q.w); angleResult = half << 1; int c = GameScreen.fixedCos(28, half) >> shift; if (c <= 10) { d.values[0] = 0; d.values[1] = 0; d.values[2] = 0; return 0; } d.values[0] = (int)(((long)cx << bits) / c); d.values[1] = (int)(((long)cy << bits) / c); d.values[2] = (int)(((long)cz << bits) / c); } else { int half = thesimspool.fixedSine(28, -q.w); angleResult = half << 1; int c = GameScreen.fixedCos(28, half) >> shift; if (c <= 10) { d.values[0] = 0; d.values[1] = 0; d.values[2] = 0; return 0; } d.values[0] = (int)(((long)cx << bits) / -c); d.values[1] = (int)(((long)cy << bits) / -c); d.values[2] = (int)(((long)cz << bits) / -c); } return angleResult >> shift; }

    /**
     * Bytes 33-36 hold a big-endian length of pixelData.length - 4, so 52 bytes give 00 00 00 30.
     * All of pixelData is copied from offset 41. Since the whole headerBuf is decoded, its length
     * must be exactly 41 + pixelData.length.
     */
    public static void buildImage(byte[] headerBuf, byte[] pixelData, Entity ctx) { int imgLen = pixelData.length - 4; headerBuf[33] = 0; headerBuf[34] = 0; headerBuf[35] = (byte)(imgLen >>> 8); headerBuf[36] = (byte)(imgLen & 0xff); Quaternion.writeString("\u504c\u5445", headerBuf, 37); System.arraycopy(pixelData, 0, headerBuf, 41, pixelData.length); Image img = Image.createImage(headerBuf, 0, headerBuf.length); ctx.level = (short)img.getWidth(); ctx.flag = (short)img.getHeight(); ctx.refs[3] = img; }

    // Breaks the text into lines that fit the box width and stores line starts and widths.
    public static void layoutText(Entity ctx) {
        short width = GameScreen.getFlagsShort(ctx);
        Entity font = (Entity) ctx.refs[2];
        if (width != 0 && font != null) {
            // With slot 0 only the line count is set to 1. The index and width arrays are not
            // rebuilt.
            if (ctx.slot == 0) {
                ctx.weights[0] = 1;
                return;
            }
            // Scratch table of int pairs per line: the start index at i*2 and the width at i*2+1.
            // Entry lineIdx is written ahead, so n lines leave n+1 starts, the last one being the
            // end of the text.
            Entity canvas = new Entity(128, 128, 60);
            ActorMotion text = (ActorMotion) ctx.refs[3];
            Entity fontRef = (Entity) ctx.refs[2];
            short lineIdx = 1;
            short altBreak = -1;
            int altBreakWidth = 0;
            short breakPos = -1;
            int lineWidth = 0;
            int breakWidth = 0;
            ensureCapacity(canvas, 2);
            Quaternion.setIntAt(canvas, 0, 0);
            short pos = 0;
            byte next = text.buffer[0];
            int nextClass = GameScreen.charClass(next);
            while (next != 0) {
                byte cur = next;
                int curClass = nextClass;
                byte following = text.buffer[pos + 1];
                next = following;
                nextClass = GameScreen.charClass(following);
                // In a CR LF pair the CR is skipped, so the LF alone decides the break.
                if (cur != 13 || following != 10) {
                    boolean isSpace = false;
                    if ((curClass & 8) != 0) isSpace = true;
                    else if ((curClass & 4) != 0) isSpace = (nextClass & 2) != 0 && following != 0;
                    // Remember the last break opportunity and the width before it. A class-4
                    // character counts only when a class-2 character follows and the text has not
                    // ended.
                    if (isSpace) { breakPos = pos; breakWidth = lineWidth; }
                    if ((curClass & 0x20) != 0) { altBreak = pos; altBreakWidth = lineWidth; }
                    boolean canBreak = false;
                    // Class bit 0x10 forces a break regardless of the remaining width.
                    if ((curClass & 0x10) != 0) canBreak = true;
                    else {
                        boolean withNext = isSpace || (nextClass & 2) == 0;
                        int fitW = lineWidth + Quaternion.computeSample(cur, lineWidth == 0, !withNext, fontRef);
                        if (withNext) fitW += Quaternion.computeSample(following, false, true, fontRef);
                        if (fitW > width) canBreak = true;
                        else if (fitW == width) canBreak = (nextClass & 8) == 0;
                    }
                    if (!canBreak) {
                        lineWidth += Quaternion.computeSample(cur, lineWidth == 0, (nextClass & 0x10) != 0, fontRef);
                    } else {
                        if (breakPos != -1) {
                            byte breakChar = text.buffer[breakPos];
                            // A break character that is not class 8 stays on the closing line, so
                            // its width is added.
                            if ((GameScreen.charClass(breakChar) & 8) == 0) breakWidth += Quaternion.computeSample(breakChar, false, false, fontRef);
                        }
                        byte lastChar = 0;
                        if (breakPos == -1 && altBreak != -1) { breakPos = altBreak; breakWidth = altBreakWidth; }
                        // With no break point at all the line is cut before the current character.
                        if (breakPos == -1) {
                            breakPos = (short) (pos - 1);
                            breakWidth = lineWidth;
                            lastChar = text.buffer[breakPos];
                        } else if (breakPos > 0) {
                            byte breakChar = text.buffer[breakPos];
                            if ((GameScreen.charClass(breakChar) & 8) != 0) lastChar = text.buffer[breakPos - 1];
                            else lastChar = breakChar;
                        }
                        altBreak = -1;
                        altBreakWidth = 0;
                        // The last character is re-measured in its closing form. Only the
                        // difference is added to the stored width.
                        int openWidth = Quaternion.computeSample(lastChar, breakWidth == 0, false, fontRef);
                        breakWidth += Quaternion.computeSample(lastChar, breakWidth == 0, true, fontRef) - openWidth;
                        ensureCapacity(canvas, lineIdx + 1);
                        setPairValue(canvas, lineIdx - 1, breakWidth);
                        Quaternion.setIntAt(canvas, lineIdx, breakPos + 1);
                        lineIdx++;
                        // Rewind to the break point. The pos++ at the bottom then resumes at the
                        // first character of the new line.
                        pos = breakPos;
                        next = text.buffer[breakPos + 1];
                        nextClass = GameScreen.charClass(next);
                        breakPos = -1;
                        lineWidth = 0;
                    }
                }
                pos++;
            }
            // The same closing-form correction is applied to the final line.
            if (pos > 0) {
                byte last = text.buffer[pos - 1];
                int closedWidth = Quaternion.computeSample(last, lineWidth == 0, true, fontRef);
                lineWidth += closedWidth - Quaternion.computeSample(last, lineWidth == 0, false, fontRef);
            }
            ensureCapacity(canvas, lineIdx + 1);
            setPairValue(canvas, lineIdx - 1, lineWidth);
            Quaternion.setIntAt(canvas, lineIdx, pos);
            short lineCnt = lineIdx;
            short[] indices = new short[lineIdx + 1];
            for (int i = 0; i <= lineCnt; i++) indices[i] = (short) ((int[]) canvas.refs[0])[i * 2 + 0];
            short[] widths = new short[lineCnt];
            for (int i = 0; i < lineCnt; i++) widths[i] = (short) ((int[]) canvas.refs[0])[i * 2 + 1];
            ctx.refs[4] = indices;
            ctx.refs[5] = widths;
            ctx.weights[2] = width;
            ctx.weights[0] = (short) lineCnt;
            short glyphH = (short) Quaternion.readFirstByte(font);
            short gap = (short) thesimspool.getByteValue(font);
            // The total height leaves out the gap after the last line. Three lines with a glyph
            // height of 12 and a gap of 2 give 3*14-2 = 40.
            Quaternion.setSize(width, (short) ((glyphH + gap) * ctx.weights[0] - gap), ctx);
        }
    }

    /**
     * Linear scan that returns the first match, or null when no element has the id.
     */
    public static Entity findById(int id, Entity ctx) {
        int count = thesimspool.getCount((Entity) ctx.refs[0]);
        for (int i = 0; i < count; i++) {
            Entity e = GameScreen.getElementAt(i, (Entity) ctx.refs[0]);
            if (thesimspool.getValue(e) == id) return e;
        }
        return null;
    }

    public static boolean handleMenuAction(int action, Entity ctx) {
        // Mode 193 skips the menu actions and goes straight to the default handler.
        if (ctx.mode != 193) {
            boolean handled = true;
            Entity current = Blitter.getCurrent();
            Entity owner = (Entity) ((Entity) current.refs[9]).refs[8];
            Entity state = Quaternion.getState(owner);
            Entity inventory = (Entity) ((Entity) current.refs[9]).refs[4];
            Entity panel = (Entity) ((Entity) current.refs[9]).refs[19];
            Entity list = (Entity) ((Entity) current.refs[9]).refs[21];
            switch (action) {
                case -112: {
                    int next = 127;
                    // The next screen stays 127 unless bit 0x8000000 of inventory entry 2 is set.
                    if ((entryAt(2, inventory).values[1] & 0x8000000) != 0) {
                        if (!thesimspool.isAssigned(state)) {
                            GameScreen.assign(entryAt(2, inventory), owner);
                        }
                        if (Quaternion.isComplete(state)) {
                            next = -101;
                        } else {
                            thesimspool.beginAction(owner);
                        }
                    }
                    gotoScreen(next, ctx);
                    break;
                }
                case -65: {
                    Quaternion.setReady(panel);
                    Quaternion.setReady((Entity) ((Entity) current.refs[9]).refs[9]);
                    Quaternion.setReady(list);
                    gotoScreen(-100, ctx);
                    break;
                }
                case -49: {
                    int next;
                    if (Quaternion.getMode(state) == 3) {
                        next = 27;
                    } else {
                        next = -99;
                    }
                    gotoScreen(next, ctx);
                    break;
                }
                case -48: {
                    Entity selection = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
                    // With neither a selected nor a highlighted index the empty-selection screen
                    // -45 is shown.
                    if (-1 == Blitter.selectedIndex(selection) && -1 == GameScreen.highlightedIndex(selection)) {
                        gotoScreen(-45, ctx);
                        break;
                    }
                    gotoScreen(-46, ctx);
                    break;
                }
                case -41: {
                    thesimspool.setStage(1, state);
                    gotoScreen(127, ctx);
                    break;
                }
                case -40: {
                    thesimspool.setStage(0, state);
                    gotoScreen(-112, ctx);
                    break;
                }
                case -30: {
                    gotoScreen(-103, ctx);
                    break;
                }
                case 1: {
                    thesimspool.setStage(2, state);
                    gotoScreen(127, ctx);
                    break;
                }
                case 2: {
                    thesimspool.setStage(3, state);
                    gotoScreen(-53, ctx);
                    break;
                }
                case 3: {
                    selectOption(0, state);
                    gotoScreen(23, ctx);
                    break;
                }
                case 4: {
                    selectOption(1, state);
                    gotoScreen(23, ctx);
                    break;
                }
                case 5: {
                    selectOption(2, state);
                    gotoScreen(23, ctx);
                    break;
                }
                // Actions 6 to 17 select options 4 to 15, which is the action minus 2. All of them
                // go to screen 2.
                case 6: {
                    selectOption(4, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 7: {
                    selectOption(5, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 8: {
                    selectOption(6, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 9: {
                    selectOption(7, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 10: {
                    selectOption(8, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 11: {
                    selectOption(9, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 12: {
                    selectOption(10, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 13: {
                    selectOption(11, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 14: {
                    selectOption(12, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 15: {
                    selectOption(13, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 16: {
                    selectOption(14, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 17: {
                    selectOption(15, state);
                    gotoScreen(2, ctx);
                    break;
                }
                case 21:
                    Blitter.openDialog(3, Quaternion.getRoot((Entity) ctx.refs[0]));
                    break;
                case 22:
                    Blitter.openDialog(12, Quaternion.getRoot((Entity) ctx.refs[0]));
                    break;
                case 23: {
                    // Mode 0 goes to -54. Mode 1 first seeds list entries 0 and 1 and then joins
                    // the other modes at -53.
                    if (Quaternion.getMode(state) != 0) {
                        if (1 == Quaternion.getMode(state)) {
                            Blitter.setEntry(((Entity[]) list.refs[4])[0], 6, list);
                            Blitter.setEntry(((Entity[]) list.refs[4])[1], ((Entity[]) list.refs[4])[0].values[0], list);
                        }
                        gotoScreen(-53, ctx);
                        break;
                    }
                    gotoScreen(-54, ctx);
                    break;
                }
                case 25: {
                    thesimspool.setStage(0, state);
                    selectOption(0, state);
                    gotoScreen(26, ctx);
                    break;
                }
                case 26: {
                    Blitter.setEntry((Entity) list.refs[3], ((Entity) list.refs[2]).values[0], list);
                    gotoScreen(-78, ctx);
                    break;
                }
                case 27: {
                    thesimspool.confirm(owner);
                    gotoScreen(-104, ctx);
                    break;
                }
                default:
                    handled = false;
                    break;
            }
            // Any action not listed falls back to the default handler.
            if (!handled) {
                handled = handleDefaultAction(action, ctx);
            }
            return handled;
        }
        return handleDefaultAction(action, ctx);
    }
}
