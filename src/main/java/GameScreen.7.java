import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    public Graphics graphics;
    public short mode;
    public Node currentNode;
    public boolean active;
    public int counter;
    public short status;

    /**
     * Builds a chain of {@code count} nodes of kind 199 linked through slot 0 and returns its head.
     * When {@code circular} is set, the last node links back to the head.
     */
    public static Node createNodeChain(int count, boolean circular, Node owner) {
        Node last = new Node(199);
        Node head = last;
        // Nodes are prepended, so the first node built becomes the tail. A count of 0 or 1 still
        // yields one node, which links to itself when circular is set.
        for (int n = 1; n < count; n++) {
            Node node = new Node(199);
            node.refs[0] = head;
            head = node;
        }
        if (circular) {
            last.refs[0] = head;
        }
        return head;
    }

    public static int lookupOffset(Node table, byte slot, boolean withoutExtra, boolean first, boolean second, Node context) {
        short[] offsets = (short[]) table.refs[1];
        int index = Quaternion.indexOf(Actor.slotFor(slot, context), context);
        int result;
        // 255 means the slot has no entry; the offset is then 0 and the table is not read.
        if (index == 255) {
            result = 0;
        } else {
            // Each entry spans 8 shorts; e.g. index 3 reads offsets 26 or 30, plus 28 unless
            // withoutExtra.
            int base = index << 3;
            if (first && second) {
                result = offsets[base + 2];
            } else {
                result = offsets[base + 6];
            }
            if (!withoutExtra) {
                result += offsets[base + 4];
            }
        }
        return result;
    }

    /** Returns a pseudo-random value in [min, max] using a linear congruential generator. */
    public static short randomRange(short min, short max) {
        // A one-value range returns without advancing the seed.
        if (max == min) {
            return min;
        }
        int[] seed = thesimspool.random.seed;
        // Linear congruential step; the int product wraps modulo 2^32. The state is shared and
        // written back, so every call advances one global sequence.
        int next = thesimspool.random.seed[0] * 214013 + 2531011;
        seed[0] = next;
        // Bits 16..30 give 0..32767, reduced modulo the width; expects min <= max, and widths
        // above 32768 never reach the top of the range. E.g. min 3, max 5 yields 3 + r % 3.
        return (short) (min + (next >> 16 & 0x7fff) % (max - min + 1));
    }

    /**
     * Reentrant two-thread lock: the render thread and the other thread each own a counter,
     * and the turn flag decides who waits while both want the lock.
     */
    public static void acquireLock() {
        Thread thread = Thread.currentThread();
        int self;
        // Every thread other than the renderer uses slot 0, so the lock separates the renderer
        // from the rest, not those threads from each other.
        if (thread == thesimspool.renderer.thread) {
            self = 1;
        } else {
            self = 0;
        }
        if (thesimspool.lockCounts[self] <= 0) {
            int other;
            if (thread == thesimspool.renderer.thread) {
                other = 0;
            } else {
                other = 1;
            }
            // The own counter is raised before the turn is handed away; swapping these two steps
            // lets both threads enter at once.
            thesimspool.lockCounts[self] = 1;
            thesimspool.lockTurn = other;
            // Waits only while the other thread holds or wants the lock and the turn was handed to
            // it. Polls every 10 ms and ignores interrupts.
            while (thesimspool.lockCounts[other] > 0 && thesimspool.lockTurn != self) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {}
            }
            return;
        }
        // A thread that already holds the lock only increments its counter, so nested calls never
        // block.
        thesimspool.lockCounts[self]++;
    }

    public static void resetState(Node node) {
        short kind = node.kind;
        if (kind != 54) {
            // These kinds are left untouched and their children are not visited; other kinds
            // recurse through the child list in slot 3 and the sibling link in slot 0.
            if (kind != 180 && kind != 45 && kind != 192 && kind != 202 && kind != 95) {
                for (Node child = (Node) node.refs[3]; child != null; child = (Node) child.refs[0]) {
                    resetState(child);
                }
                return;
            }
            return;
        }
        node.params[3] = 0;
    }

    /**
     * Finds where the segment (x1, z1)-(x2, z2) meets the edge selected by the edge actor's direction
     * and moves the target there.
     */
    public static boolean intersectEdge(int x1, int z1, int x2, int z2, Actor edge, Actor target, Node context) {
        Node bounds = (Node) Quaternion.current((Node) ((Node) Actor.root().refs[9]).refs[8]).refs[5];
        int side = edge.direction;
        int edgePos;
        int dist1;
        int dist2;
        int span;
        // Sides 0 and 1 are edges at a fixed x, sides 2 and 3 edges at a fixed z; the span is then
        // measured along the other axis.
        if (side != 2 && side != 3) {
            if (side == 0) {
                edgePos = bounds.values[5];
            } else {
                edgePos = bounds.values[3];
            }
            int delta1 = x1 - edgePos;
            if (delta1 < 0) {
                dist1 = -delta1;
            } else {
                dist1 = delta1;
            }
            int delta2 = x2 - edgePos;
            if (delta2 < 0) {
                dist2 = -delta2;
            } else {
                dist2 = delta2;
            }
            int length = z2 - z1;
            if (length < 0) {
                span = -length;
            } else {
                span = length;
            }
        } else {
            if (side == 2) {
                edgePos = bounds.values[6];
            } else {
                edgePos = bounds.values[4];
            }
            int delta1 = z1 - edgePos;
            if (delta1 < 0) {
                dist1 = -delta1;
            } else {
                dist1 = delta1;
            }
            int delta2 = z2 - edgePos;
            if (delta2 < 0) {
                dist2 = -delta2;
            } else {
                dist2 = delta2;
            }
            int length = x2 - x1;
            if (length < 0) {
                span = -length;
            } else {
                span = length;
            }
        }
        int startOnEdge;
        if (dist1 == 0) {
            startOnEdge = 1;
        } else {
            startOnEdge = 0;
        }
        boolean crossed;
        // An endpoint already on the edge returns false and leaves the target where it is; this
        // also keeps both divisions below away from zero.
        if (startOnEdge == 0 && dist2 != 0) {
            int part1;
            int part2;
            if (dist2 > dist1) {
                // Dividing the smaller distance by the larger keeps the 16.16 ratio at or below
                // 1.0, so the divisor stays within 65536..131072. part2 = span*dist1/(dist1+dist2)
                // is the offset from the first point and part1 the remainder. E.g. dist1 10, dist2
                // 30, span 40: ratio 21845, part1 30, part2 10.
                part2 = span - (part1 = (int) (((long) span << 16) / (65536 + (int) (((long) dist1 << 16) / dist2))));
            } else {
                part1 = span - (part2 = (int) (((long) span << 16) / (65536 + (int) (((long) dist2 << 16) / dist1))));
            }
            int hitX;
            int hitZ;
            if (side != 2 && side != 3) {
                // The offset is added from the endpoint with the smaller coordinate, using part2
                // from the first point or part1 from the second.
                if (z1 < z2) {
                    hitZ = z1 + part2;
                } else {
                    hitZ = z2 + part1;
                }
                hitX = edgePos;
            } else {
                if (x1 < x2) {
                    hitX = x1 + part2;
                } else {
                    hitX = x2 + part1;
                }
                hitZ = edgePos;
            }
            setPosition(hitX, 2327, hitZ, target);
            crossed = true;
        } else {
            crossed = false;
        }
        return crossed;
    }

    /** Computes the CRC-32 of {@code length} bytes of {@code data} starting at {@code offset}. */
    public static long crc32(byte[] data, int offset, int length) {
        // The 256-entry table is rebuilt on every call.
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1L) != 0L) {
                    // Reflected CRC-32 polynomial, so the bytes of "123456789" give 0xCBF43926.
                    crc = 0xedb88320L ^ crc >> 1;
                } else {
                    crc >>= 1;
                }
            }
            table[n] = crc;
        }
        long crc = 4294967295L;
        for (int pos = offset; pos < length + offset; pos++) {
            // The XOR sign-extends negative bytes; masking with 0xff keeps only the low byte, so
            // bytes above 127 index correctly.
            crc = table[(int) (crc ^ data[pos]) & 0xff] ^ crc >> 8;
        }
        // Final inversion; a length of 0 yields 0. The result fits in 32 bits and is held in a
        // long to stay unsigned.
        return crc ^ 0xffffffffL;
    }

    public static Node lastChild(Node parent) {
        // The index is count - 1, so an empty parent asks for index -1.
        return childAt(thesimspool.childCount(parent) - 1, parent);
    }

    /** Returns the first visible item accepted by the list's filter, or the first item. */
    public static Node firstMatchingItem(Node list) {
        Node[] items = (Node[]) list.refs[4];
        for (int n = 0; n < list.values[1]; n++) {
            if (thesimspool.isVisible(items[n])) {
                Node filter = (Node) list.refs[7];
                if (Actor.contains(Quaternion.keyOf(items[n]), filter)) {
                    return items[n];
                }
            }
        }
        // The fallback ignores visibility and filter; the list must hold at least one item.
        return items[0];
    }

    /** Moves the text cursor of an input field and places the caret node on screen. */
    public static void moveCursor(int delta, Node field) {
        field.values[1] = field.values[1] + delta;
        short blink = field.params[4];
        if ((Node) field.refs[4] != null) {
            field.values[0] = 800;
            setVisible(blink != 0, (Node) field.refs[4]);
        }
        Node label = (Node) field.refs[7];
        int position = field.values[1];
        short[] location;
        if (label.multiline == 0) {
            location = Quaternion.locate((short) position, (short) 0);
        } else {
            short line;
            // Stops at the first line whose start is not below the position; past the last start,
            // the last line is used.
            for (line = 0; line < label.params[0] && position > ((short[]) label.refs[4])[line]; line++) {}
            if (line == label.params[0]) {
                line--;
            }
            location = Quaternion.locate((short) (position - ((short[]) label.refs[4])[line]), line);
        }
        short[] cursor = new short[2];
        cursor[0] = location[0];
        cursor[1] = location[1];
        Node textNode = (Node) field.refs[7];
        short cursorLine = cursor[1];
        Text fullText = (Text) textNode.refs[3];
        Text lineText;
        if (textNode.multiline == 0) {
            lineText = fullText;
        } else {
            short lineStart = ((short[]) textNode.refs[4])[cursorLine];
            Text source = (Text) textNode.refs[3];
            short start = ((short[]) textNode.refs[4])[cursorLine];
            int lineEnd;
            // A line starting on the 0 terminator is empty: lineEnd = start - 1 gives length 0.
            if (source.bytes[start] == 0) {
                lineEnd = start - 1;
            } else {
                short nextStart = ((short[]) textNode.refs[4])[cursorLine + 1];
                int atEnd;
                if (source.bytes[nextStart] == 0) {
                    atEnd = 1;
                } else {
                    atEnd = 0;
                }
                int end = nextStart - 1;
                byte last;
                if (end < 0) {
                    last = 0;
                } else {
                    last = source.bytes[end];
                }
                int trimSpace;
                // A trailing space is dropped only on a wrapped line, when the next line is not
                // the end of text and no line break was removed; e.g. "ab cd" wrapped at 3 yields
                // "ab".
                if (atEnd == 0) {
                    trimSpace = 1;
                } else {
                    trimSpace = 0;
                }
                // strip a trailing line break (LF, then CR) before the next line
                if (last == 10) {
                    byte previous;
                    if (--end < 0) {
                        previous = 0;
                    } else {
                        previous = source.bytes[end];
                    }
                    last = previous;
                    trimSpace = 0;
                }
                if (last == 13) {
                    byte previous;
                    if (--end < 0) {
                        previous = 0;
                    } else {
                        previous = source.bytes[end];
                    }
                    last = previous;
                    trimSpace = 0;
                }
                if (last == 32 && trimSpace != 0) {
                    end--;
                }
                lineEnd = end;
            }
            lineText = new Text(fullText, lineStart, lineEnd - lineStart + 1);
        }
        Text copy = new Text(lineText);
        Node font = (Node) ((Node) field.refs[7]).refs[2];
        int lineWidth = Text.measureWidth(copy, 0, Text.byteLength(copy.bytes), false, font);
        int cursorX = Text.measureWidth(copy, 0, cursor[0], false, (Node) ((Node) field.refs[7]).refs[2]);
        int caretX = cursorX;
        short alignOffset = thesimspool.alignOffset((byte) ((Node) field.refs[7]).align, widthOf((Node) field.refs[7]), (short) lineWidth);
        if ((Node) field.refs[4] != null) {
            // When the text holds params[5] bytes and the cursor sits at the line end, the caret
            // is pulled back by its own width.
            if (Text.byteLength(copy.bytes) == field.params[5] && cursorX >= lineWidth) {
                caretX = cursorX - widthOf((Node) field.refs[4]);
            }
            Node caret = (Node) field.refs[4];
            int x = caretX + alignOffset;
            int maxX;
            // Caret x is clamped to the field width; y is the line index times the font line
            // height.
            if (x < (maxX = widthOf((Node) field.refs[7]))) {
                maxX = x;
            }
            Actor.moveTo((short) maxX, (short) (cursor[1] * Quaternion.lineHeight((Node) ((Node) field.refs[7]).refs[2])), caret);
        }
    }

    public static void setPartVisible(int part, boolean visible, Node panel) {
        // Parts 0 to 3 map to slots 18, 16, 14 and 17; other values do nothing.
        switch (part) {
            case 0:
                setVisible(visible, (Node) panel.refs[18]);
                return;
            case 1:
                setVisible(visible, (Node) panel.refs[16]);
                break;
            case 2:
                setVisible(visible, (Node) panel.refs[14]);
                return;
            case 3:
                setVisible(visible, (Node) panel.refs[17]);
                return;
            default:
                break;
        }
    }

    public static boolean isAvailable(Node node) {
        switch (node.kind) {
            case 7:
            case 71:
            case 112:
            case 127:
                return isReady(node);
            case 28:
                if (thesimspool.isEnabled(node) && isActive((Node) ((Node) ((Node) Actor.root().refs[9]).refs[13]).refs[1])) {
                    return true;
                }
                return false;
            case 42:
            case 188:
            case 232:
                // These kinds delegate to the first slot of the node in slot 1; a null slot counts
                // as unavailable.
                if ((Node) node.refs[1] != null && isAvailable((Node) ((Node) node.refs[1]).refs[0])) {
                    return true;
                }
                return false;
            case 43:
                if ((Node) node.refs[1] != null && isAvailable((Node) node.refs[1])) {
                    return true;
                }
                return false;
            case 49:
                if ((Node) node.refs[1] != null && isAvailable((Node) node.refs[1])) {
                    return true;
                }
                return false;
            case 56:
                return Quaternion.isOpen(node);
            case 75:
                if (isReady(node) && isActive((Node) ((Node) ((Node) Actor.root().refs[9]).refs[13]).refs[1])) {
                    return true;
                }
                return false;
            case 76:
                if ((Node) node.refs[0] != null && isAvailable((Node) node.refs[0])) {
                    return true;
                }
                return false;
            case 90:
            case 244:
            case 247:
                return thesimspool.isEnabled(node);
            case 123:
                if ((Node) node.refs[0] != null && isAvailable((Node) node.refs[0])) {
                    return true;
                }
                return false;
            case 165:
                if (Quaternion.isOpen(node) && thesimspool.isUnlocked(node)) {
                    return true;
                }
                return false;
            case 168:
                if ((Node) node.refs[0] != null && isAvailable((Node) node.refs[0])) {
                    return true;
                }
                return false;
            case 173:
                {
                    Node session = Quaternion.session();
                    int n = 0;
                    boolean result;
                    while (true) {
                        // Kind 173 is false as soon as any of its first values[7] items is
                        // incomplete; only then are enablement, slot 11 and the focus node
                        // checked.
                        if (n >= ((Node) node.refs[14]).values[7]) {
                            if (thesimspool.isEnabled(node) && isAvailable((Node) node.refs[11])) {
                                Node focus = (Node) ((Node) ((Node) Actor.root().refs[9]).refs[13]).refs[1];
                                if ((Node) focus.refs[0] != null && isAvailable((Node) focus.refs[0])) {
                                    return true;
                                }
                            }
                            result = false;
                            return result;
                        }
                        if (!thesimspool.isComplete(Text.lookup(Text.itemAt(n, node).values[0], session))) {
                            break;
                        }
                        n++;
                    }
                    result = false;
                    return result;
                }
            case 196:
                if ((Node) node.refs[3] != null && isAvailable((Node) node.refs[3])) {
                    return true;
                }
                return false;
            case 208:
            case 250:
                if (thesimspool.isInteractive(node) && isActive((Node) ((Node) ((Node) Actor.root().refs[9]).refs[13]).refs[1])) {
                    return true;
                }
                return false;
            case 230:
                if ((byte) node.height == 6) {
                    return true;
                }
                return false;
            case 253:
                return Text.isAllowed(node);
            default:
                return thesimspool.isInteractive(node);
        }
    }

    public static Node resolveTarget(Node node) {
        short kind = node.kind;
        if (kind != 203) {
            if (kind != 30) {
                return (Node) node.refs[12];
            }
            // Kind 30 follows slot 4 recursively until another kind is reached, so such nodes must
            // not form a cycle.
            return resolveTarget((Node) node.refs[4]);
        }
        return (Node) node.refs[2];
    }

    /** Wraps or clamps the scrolled content of a view to its visible area. */
    public static void clampScroll(Node view) {
        Node content = Quaternion.layerAt(0, (Node) view.refs[5]);
        short[] bounds = Actor.makeRect(content.x, content.y, content.width, content.height);
        short[] rect = new short[4];
        rect[0] = bounds[0];
        rect[1] = bounds[1];
        rect[2] = bounds[2];
        rect[3] = bounds[3];
        short width = widthOf((Node) view.refs[5]);
        short height = thesimspool.heightOf((Node) view.refs[5]);
        if (view.params[1] != 0) {
            // Wrap mode: a rect fully past one side moves by view size plus its own size and
            // reenters from the opposite side. E.g. width 100, x -50, w 40: right edge -11, x
            // becomes 90.
            while ((short) (rect[0] + rect[2] - 1) <= 0) {
                Text.offsetRect(width + rect[2], 0, rect);
            }
            while (rect[0] >= width) {
                Text.offsetRect(-width - rect[2], 0, rect);
            }
            while ((short) (rect[1] + rect[3] - 1) <= 0) {
                Text.offsetRect(0, height + rect[3], rect);
            }
            while (rect[1] >= height) {
                Text.offsetRect(0, -height - rect[3], rect);
            }
        } else {
            int stoppedX;
            if (view.values[0] == 0) {
                stoppedX = 1;
            } else {
                stoppedX = 0;
            }
            int doneX = stoppedX;
            int doneY;
            if (view.values[1] == 0) {
                doneY = 1;
            } else {
                doneY = 0;
            }
            // Without wrapping, content may move left until just off-screen, and vertically keeps
            // top at or above 0 and bottom at or below height.
            if (rect[0] + rect[2] < 0) {
                rect[0] = (short) -rect[2];
                // Hitting a limit ends motion on that axis unless values[0] is positive; values[1]
                // works the same for each vertical limit.
                if (doneX == 0 && view.values[0] > 0) {
                    doneX = 0;
                } else {
                    doneX = 1;
                }
            }
            if (rect[1] + rect[3] < height) {
                rect[1] = (short) (height - rect[3]);
                if (doneY == 0 && view.values[1] > 0) {
                    doneY = 0;
                } else {
                    doneY = 1;
                }
            }
            if (rect[1] > 0) {
                rect[1] = 0;
                if (doneY == 0 && view.values[1] < 0) {
                    doneY = 0;
                } else {
                    doneY = 1;
                }
            }
            // Scrolling stops only when both axes are settled.
            if (doneX != 0 && doneY != 0) {
                thesimspool.stopScroll(view);
                if (view.kind != 12 && view.params[1] != 0) {
                    if (offsetX(Quaternion.layerAt(0, (Node) view.refs[5])) >= 0) {
                        view.values[2] = 25;
                        view.values[0] = -1;
                        view.values[1] = 0;
                        Text.startTimer(1000, view);
                    } else if (Text.canScrollBack(view)) {
                        view.values[2] = 25;
                        view.values[0] = 1;
                        view.values[1] = 0;
                        Text.startTimer(1000, view);
                    }
                }
            }
        }
        Node layer = Quaternion.layerAt(0, (Node) view.refs[5]);
        Quaternion.setBounds(rect[0], rect[1], rect[2], rect[3], layer);
    }

    /**
     * Multiplies the quaternion (w, x, y, z) by the conjugate of {@code rotation} in 4.28 fixed point
     * and stores the vector part in {@code result}, scaled down to {@code precision} fraction bits.
     */
    public static void rotateVector(int w, int x, int y, int z, Node result, int precision, Quaternion rotation) {
        // Each product is shifted back to 28 fraction bits before summing, so the sum stays within
        // int; the scalar part is not computed.
        result.values[0] = (int) ((long) rotation.w * x >> 28) - (int) ((long) rotation.x * w >> 28) - (int) ((long) rotation.z * y >> 28)
                + (int) ((long) rotation.y * z >> 28);
        result.values[1] = (int) ((long) rotation.w * y >> 28) - (int) ((long) rotation.y * w >> 28) + (int) ((long) rotation.z * x >> 28)
                - (int) ((long) rotation.x * z >> 28);
        result.values[2] = (int) ((long) rotation.w * z >> 28) - (int) ((long) rotation.z * w >> 28) - (int) ((long) rotation.y * x >> 28)
                + (int) ((long) rotation.x * y >> 28);
        // precision must be at most 28; e.g. 16 shifts right by 12, rounding toward negative
        // infinity.
        int shift = 28 - precision;
        result.values[0] = result.values[0] >> shift;
        result.values[1] = result.values[1] >> shift;
        result.values[2] = result.values[2] >> shift;
    }

    public static boolean isDisplayed(Node node) {
        // Kind 259 depends on slot 1 being set; others are displayed unless the low byte of height
        // is 0 or 6.
        if (node.kind != 259) {
            if ((byte) node.height != 6 && (byte) node.height != 0) {
                return true;
            }
            return false;
        }
        if ((Node) node.refs[1] != null) {
            return true;
        }
        return false;
    }

    /** Fixed-point sine; {@code shift} is the number of fraction bits of angle and result. */
    public static int fixedSin(int shift, int angle) {
        int piScaled;
        // 205887 is pi in 16.16 fixed point, rescaled to the requested fraction bits; below 16
        // bits precision is lost, e.g. shift 8 gives 804.
        if (shift == 16) {
            piScaled = 205887;
        } else if (shift < 16) {
            piScaled = 205887 >> 16 - shift;
        } else {
            piScaled = 205887 << shift - 16;
        }
        int pi = piScaled;
        int halfPiScaled;
        if (shift == 16) {
            halfPiScaled = 205887;
        } else if (shift < 16) {
            halfPiScaled = 205887 >> 16 - shift;
        } else {
            halfPiScaled = 205887 << shift - 16;
        }
        int halfPi = halfPiScaled >> 1;
        int reduced = angle;
        int twoPiScaled;
        if (shift == 16) {
            twoPiScaled = 205887;
        } else if (shift < 16) {
            twoPiScaled = 205887 >> 16 - shift;
        } else {
            twoPiScaled = 205887 << shift - 16;
        }
        int twoPi = twoPiScaled << 1;
        // Reduction into [0, 2pi] steps one turn per loop pass, so the cost grows with the size of
        // the angle.
        if (angle < 0) {
            while ((reduced += twoPi) < 0) {}
        } else if (angle > twoPi) {
            int again;
            do {
                if ((reduced -= twoPi) > twoPi) {
                    again = 1;
                } else {
                    again = 0;
                }
            } while (again != 0);
        }
        int sign = 1;
        // Folds into [0, pi/2]: sin(2pi - a) = -sin a, sin a = -sin(a - pi) in the third quadrant,
        // sin(pi - a) = sin a.
        if (reduced > pi) {
            if (reduced > pi + halfPi) {
                reduced = (pi << 1) - reduced;
                sign = -1;
            } else {
                reduced -= pi;
                sign = -1;
            }
        } else if (reduced > halfPi) {
            reduced = pi - reduced;
        }
        int squared = (int) ((long) reduced * reduced >> shift);
        int fifthOrder;
        if (shift == 16) {
            fifthOrder = 498;
        } else if (shift < 16) {
            fifthOrder = 498 >> 16 - shift;
        } else {
            fifthOrder = 498 << shift - 16;
        }
        int term = (int) ((long) fifthOrder * squared >> shift);
        int thirdOrder;
        if (shift == 16) {
            thirdOrder = 10882;
        } else if (shift < 16) {
            thirdOrder = 10882 >> 16 - shift;
        } else {
            thirdOrder = 10882 << shift - 16;
        }
        // Evaluates a*(1 + a²*(c5*a² - c3)), shifting every product back to shift fraction bits.
        // At shift 16, pi/2 (102943) gives about 65526.
        return (int) ((long) ((int) ((long) (term - thirdOrder) * squared >> shift) + (1 << shift)) * reduced >> shift) * sign;
    }

    public static void updateValue(int value, Node node) {
        int same;
        if (value == node.values[4]) {
            same = 1;
        } else {
            same = 0;
        }
        // Bit value 2 of values[1] is set only on a change and never cleared here, so repeated
        // equal values leave the flags as they are.
        if (same == 0) {
            node.values[4] = value;
            node.values[1] = node.values[1] | 2;
        }
    }

    /** Fixed-point cosine; {@code shift} is the number of fraction bits of angle and result. */
    public static int fixedCos(int shift, int angle) {
        int piScaled;
        if (shift == 16) {
            piScaled = 205887;
        } else if (shift < 16) {
            piScaled = 205887 >> 16 - shift;
        } else {
            piScaled = 205887 << shift - 16;
        }
        int pi = piScaled;
        int halfPiScaled;
        if (shift == 16) {
            halfPiScaled = 205887;
        } else if (shift < 16) {
            halfPiScaled = 205887 >> 16 - shift;
        } else {
            halfPiScaled = 205887 << shift - 16;
        }
        int halfPi = halfPiScaled >> 1;
        int reduced = angle;
        int twoPiScaled;
        if (shift == 16) {
            twoPiScaled = 205887;
        } else if (shift < 16) {
            twoPiScaled = 205887 >> 16 - shift;
        } else {
            twoPiScaled = 205887 << shift - 16;
        }
        int twoPi = twoPiScaled << 1;
        if (angle < 0) {
            while ((reduced += twoPi) < 0) {}
        } else if (angle > twoPi) {
            int again;
            do {
                if ((reduced -= twoPi) > twoPi) {
                    again = 1;
                } else {
                    again = 0;
                }
            } while (again != 0);
        }
        int sign = 1;
        // Folds into [0, pi/2]: cos(2pi - a) = cos a, cos a = -cos(a - pi), cos(pi - a) = -cos a.
        if (reduced > pi) {
            if (reduced > pi + halfPi) {
                reduced = (pi << 1) - reduced;
            } else {
                reduced -= pi;
                sign = -1;
            }
        } else if (reduced > halfPi) {
            reduced = pi - reduced;
            sign = -1;
        }
        int squared = (int) ((long) reduced * reduced >> shift);
        int fourthOrder;
        if (shift == 16) {
            fourthOrder = 2428;
        } else if (shift < 16) {
            fourthOrder = 2428 >> 16 - shift;
        } else {
            fourthOrder = 2428 << shift - 16;
        }
        int term = (int) ((long) fourthOrder * squared >> shift);
        int secondOrder;
        if (shift == 16) {
            secondOrder = 32551;
        } else if (shift < 16) {
            secondOrder = 32551 >> 16 - shift;
        } else {
            secondOrder = 32551 << shift - 16;
        }
        // Evaluates 1 + a²*(c4*a² - c2); unlike the sine there is no final multiply by a.
        return ((int) ((long) (term - secondOrder) * squared >> shift) + (1 << shift)) * sign;
    }

    /** Attaches a new node of kind 213 in slot 0 that links back to its owner. */
    public static void initLinkedNode(Node node) {
        node.values[0] = 81;
        Node child = new Node(213);
        // The child points back to its owner through slot 4, so the two reference each other.
        node.refs[0] = child;
        ((Node) node.refs[0]).refs[4] = node;
    }

    /** Checks whether the actor lies within the squared distance of the closest of six anchors. */
    public static boolean isNearAnchor(Actor actor, int maxDistance, Node anchors) {
        int x = actor.x;
        int z = actor.z;
        int nearest = 7;
        int best = Integer.MAX_VALUE;
        // The nearest anchor is chosen from x and z only; ties keep the lower index.
        for (int n = 0; n < 6; n++) {
            int distance = Text.distanceTo(x, z, ((Actor[]) anchors.refs[2])[n]);
            if (distance < best) {
                best = distance;
                nearest = n;
            }
        }
        int dx = ((Actor[]) anchors.refs[2])[nearest].centerX - actor.x;
        int dy = ((Actor[]) anchors.refs[2])[nearest].centerY - actor.y;
        int dz = ((Actor[]) anchors.refs[2])[nearest].centerZ - actor.z;
        // Squared distance in 16.16 with each term shifted separately, so maxDistance is a squared
        // 16.16 value; e.g. offsets of 2.0 on every axis give 12.0 = 786432.
        if ((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16) <= maxDistance) {
            return true;
        }
        return false;
    }
}
