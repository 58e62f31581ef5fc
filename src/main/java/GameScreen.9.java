import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Texture2D;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {
    public Graphics graphics;
    public Entity root;
    public boolean active;
    public int counter;
    public short state;

    public static int setState(int state, Entity target) {
        Entity mapping = Blitter.getCurrent();
        if (state != 0) {
            Quaternion.setShortAt(9, 1, mapping);
            Quaternion.setShortAt(11, 3, mapping);
            Quaternion.setShortAt(12, 5, mapping);
            Quaternion.setShortAt(13, 4, mapping);
            Quaternion.setShortAt(15, 2, mapping);
            Quaternion.setShortAt(45, 1, mapping);
            Quaternion.setShortAt(31, 3, mapping);
            Quaternion.setShortAt(32, 5, mapping);
            Quaternion.setShortAt(33, 4, mapping);
            Quaternion.setShortAt(27, 2, mapping);
            Quaternion.setShortAt(50, 10, mapping);
            Quaternion.setShortAt(47, 14, mapping);
            Quaternion.setShortAt(38, 7, mapping);
            Quaternion.setShortAt(39, 16, mapping);
        } else {
            Quaternion.setShortAt(9, 0, mapping);
            Quaternion.setShortAt(11, 0, mapping);
            Quaternion.setShortAt(12, 0, mapping);
            Quaternion.setShortAt(13, 0, mapping);
            Quaternion.setShortAt(15, 0, mapping);
        }

        // Returns the previous state so callers can restore it. State 0 clears only the first five
        // mapping slots, and the other nine keep whatever they held.
        int prevState = target.values[0];
        target.values[0] = state;

        return prevState;
    }

    public static void setAllSlots(boolean flag, Entity target) {
        for (int i = 0; i < 4; i++) {
            short value = (short) (20 + i);
            ActorMotion.setStateFlag(value, flag, target);
            if (!flag) {
                // Clearing also resets flags 24 to 27. Setting touches only flags 20 to 23.
                value = (short) (24 + i);
                ActorMotion.setStateFlag(value, false, target);
            }
        }
    }

    public static void setStateFlag(boolean newState, Entity target) {
        // The old state counts as true when the low byte of dirty is 0. A change only marks the
        // entity dirty and resets level, and newState itself is not stored.
        boolean oldState = ((byte) target.dirty != 0) ? false : true;

        if (newState != oldState) {
            target.dirty = 1;
            target.level = 0;
        }
    }

    // Normalizes the vector in values[0..2] to the given fixed-point precision
    public static void scaleVector(int outputScale, Entity target) {
        // scale is 2^(2*outputScale) / length, so each component becomes component * 2^outputScale
        // / length. Example: (3, 4, 0) with length 5 and outputScale 16 gives scale 858993459 and
        // x = 39321, about 0.6 in 16.16. A zero length throws ArithmeticException.
        int scale = (int) (0x4000000000000000L / thesimspool.computeLength(target) >> (62 - 2 * outputScale));

        target.values[0] = (int) ((long) target.values[0] * scale >> outputScale);
        target.values[1] = (int) ((long) target.values[1] * scale >> outputScale);
        target.values[2] = (int) ((long) target.values[2] * scale >> outputScale);
    }

    public static void markSlot(int idx, Entity target) {
        ((int[]) target.refs[0])[idx] = 2;
    }

    public static byte readByte(Entity src) {
        switch (src.mode) {
            case 0xC2: {
                // The current part is exhausted: move on to the next one
                if (src.values[0x02] >= src.values[0x04]) {
                    Blitter.closeStream(src);
                    src.values[0] = src.values[0] + 1;
                    GameScreen.openResourceStream(src.values[0], src);
                }

                byte[] dest = (byte[]) src.refs[0x00];

                try {
                    // Loop until exactly 1 byte has been read
                    int count = ((InputStream) src.refs[0x02]).read(dest, 0x00, 1);
                    while (count < 1) {
                        if (count < 0) {
                            throw new IOException();
                        }
                        count = ((InputStream) src.refs[0x02]).read(dest, 0x00, 1);
                    }
                } catch (Exception e) {
                }

                src.values[0x02] = src.values[0x02] + 1;

                return dest[0x00];
            }
            case 0xE6: {
                // Redirect to delegate
                Entity delegate = (Entity) src.refs[0x01];
                return GameScreen.readByte(delegate);
            }
            default: {
                int idx = src.values[0x00];
                byte[] table = (byte[]) src.refs[0x00];

                // Read and increment
                src.values[0x00] = idx + 1;
                return table[idx];
            }
        }
    }

    public static void exitApp(thesimspool midlet) {
        // Resources are released and collected before platformRequest, and notifyDestroyed runs
        // even if that request throws.
        midlet.running = true;

        Blitter.activateSlot(thesimspool.currentObject);

        Quaternion.releaseAll(GameScreen.getBuffer());

        System.gc();

        boolean hasUrl = midlet.loaded;

        if (hasUrl) {
            try {
                ((MIDlet) midlet).platformRequest(midlet.label);
            } catch (Exception e) {
            }
        }

        ((MIDlet) midlet).notifyDestroyed();
    }

    public static int readInt(Entity src) {
        int result;

        switch (src.mode) {
            case 0xC2: {
                byte[] tmp = (byte[]) src.refs[0x00];
                GameScreen.readFully(tmp, 0x00, 4, src);

                // Big-endian
                result = ((tmp[0x00] & 0xFF) << 24) | ((tmp[0x01] & 0xFF) << 16) | ((tmp[0x02] & 0xFF) << 8) | (tmp[0x03] & 0xFF);
                break;
            }
            case 0xE6: {
                // Redirect to delegate
                Entity delegate = (Entity) src.refs[0x01];
                return GameScreen.readInt(delegate);
            }
            case 0xCC: {
                // Combine two short reads
                int high = ActorMotion.readShort(src);
                int low  = ActorMotion.readShort(src);
                result = (high << 16) & 0xFFFF0000;
                result = result | (low & 0xFFFF);
                break;
            }
            default: {
                // Direct read from memory
                byte[] data = (byte[]) src.refs[0x00];
                int cur = src.values[0x01];

                // Big-endian, read from the cursor in values[1], which then moves 4 bytes. Reading
                // past the array end throws ArrayIndexOutOfBoundsException.
                result = ((data[cur]     & 0xFF) << 24) |
                        ((data[cur + 1] & 0xFF) << 16) |
                        ((data[cur + 2] & 0xFF) << 8)  |
                        (data[cur + 3] & 0xFF);

                src.values[0x01] = src.values[0x01] + 4;
                break;
            }
        }

        return result;
    }

    private static void advancePlayback(int dt, Entity target) {
        switch (target.values[0x03]) {
            case 0:
            case 1: {
                if (target.values[0x04] <= dt) {
                    target.values[0x03] = 2;
                    break;
                }
                target.values[0x04] = target.values[0x04] - dt;
                return;
            }
            case 2: {
                break;
            }
            default:
                return;
        }

        // State 0 or 1 counts down the initial delay in values[4]. When it runs out, the state
        // becomes 2 and the same dt also starts the periodic firing.
        target.values[0x04] = target.values[0x04] - dt;

        // Fire once for every elapsed period
        while (target.values[0x04] <= 0) {
            int first = target.values[0x00];
            int second = target.values[0x01];
            thesimspool.applyEffect((short) (first + ActorMotion.getPoolValue(target)), target);
            thesimspool.applyAttribute((short) (thesimspool.getFirstValue(target) + second), target);

            target.values[0x04] = target.values[0x04] + target.values[0x02];
        }
    }

    public static void enqueueUnique(Entity src, Entity target) {
        if (!Blitter.containsEntity(src, target)) {
            Vector vec = (Vector) target.refs[0x00];
            vec.addElement(src);
        }
    }

    private static boolean isActiveWithChild(Entity target) {
        if (ActorMotion.isReady2(target)) {

            Entity child = (Entity) target.refs[0x18];

            if (child != null && GameScreen.isReachable(child)) {
                return true;
            }
        }
        return false;
    }

    public static void updateSlotValue(Entity target) {
        Entity rootStrip = (Entity) Quaternion.getActiveRoot().refs[0x02];
        Entity label = (Entity) rootStrip.refs[0x02];

        Entity typeWrapper = (Entity) target.refs[0x12];
        Entity singleChild = Quaternion.getChildAt(0x04, typeWrapper);
        Entity dataNode = Quaternion.getNodeAt(0x01, singleChild);
        short newValue = (short) dataNode.values[0x02];

        ((int[]) label.refs[0x00])[0x02] = newValue;

        int subId = rootStrip.values[0x00];
        Entity subtitle = ((Entity[]) target.refs[0x1A])[subId];
        ((int[]) subtitle.refs[0x00])[0x02] = newValue;
    }

    public static boolean isTargetChanged(Entity target) {
        int flags = target.values[0x0A];
        // -1 in values[0x0A] means no target.
        boolean isNotEmpty = (flags != 0xFFFFFFFF);
        boolean isDifferent = (flags != target.values[0x05]);
        if (isNotEmpty && isDifferent) {
            return true;
        }
        return false;
    }

    public static void initSpriteRefs(Entity target) {
        Entity config = (Entity) Blitter.getCurrent().refs[0x09];
        Entity template = (Entity) config.refs[0x07];

        Entity materialInfo = thesimspool.buildChildTree(0x18003, template);
        target.refs[0x06] = materialInfo;

        Entity tex0 = (Entity) Blitter.nextOrAt(0x00, (Entity) ((Entity) target.refs[0x06]).refs[0x00]);
        target.refs[0x09] = tex0;

        Entity tex1 = (Entity) Blitter.nextOrAt(0x01, (Entity) ((Entity) target.refs[0x06]).refs[0x00]);
        target.refs[0x08] = tex1;
    }

    public static ActorMotion subBuffer(int beginIndex, int length, ActorMotion source) {
        int strLen = ActorMotion.nullTermLength(source.buffer);

        if (beginIndex >= strLen) {
            return new ActorMotion();
        }

        int remaining = strLen - beginIndex;

        // A negative length means "up to the end"
        if (length < 0 || length > remaining) {
            length = remaining;
        }

        return new ActorMotion(source, beginIndex, length);
    }

    public static void layoutAndDraw(int textArg, int style, boolean flag, Entity target) {
        int x_val = target.values[0x08];
        int x = x_val >> 1;

        // Default: three quarters of the height
        int y_val = target.values[0x02];
        y_val = y_val * 3;
        y_val = y_val >> 2;

        // Style 0 uses half the height, style 2 a quarter, and any other style three quarters.
        // With height 200 these are 100, 50 and 150.
        if (style != 0) {
            if (style == 2) {
                y_val = target.values[0x02];
                y_val = y_val >> 2;
            }
        } else {
            y_val = target.values[0x02];
            y_val = y_val >> 1;
        }

        Blitter.placeCell(textArg, x, y_val, false, flag, target);
    }

    public static void centerOn(Entity src, Entity geo) {
        Entity target = Quaternion.getTargetChild(src);

        int wTarget = GameScreen.getFlagsShort(target);
        int wSource = GameScreen.getFlagsShort(src);
        // Integer division truncates toward zero. Width 101 centered in 50 gives -25.
        short x = (short) ((wTarget - wSource) / 2);

        int hTarget = thesimspool.getHeight(target);
        int hSource = thesimspool.getHeight(src);
        short y = (short) ((hTarget - hSource) / 2);

        Blitter.setOrigin(x, y, src);
    }

    public static void releaseResources2(Entity target) {
        Entity blitter = Blitter.getCurrent();

        Entity systemButtons = (Entity) ((Entity) blitter.refs[0x09]).refs[0x07];

        Entity buttonConfig = thesimspool.buildChildTree(target.values[0x01], systemButtons);

        target.refs[0x01] = buttonConfig;

        Entity dataArray = (Entity) ((Entity) target.refs[0x01]).refs[0x00];
        target.refs[0x02] = dataArray;

        Entity[] connectPool = (Entity[]) ((Entity) blitter.refs[0x09]).refs[0x0E];

        for (int i = 0; i < 6; i++) {
            if (connectPool[i] != null) {
                ActorMotion.initByKind(connectPool[i]);
            }
        }
    }

    public static int getPlayerState(Entity target) {
        int result = 0;

        // Every acquireLock is paired with decrementBusy. Without a player the result is 0, which
        // is not a valid Player state.
        acquireLock();

        if ((Player) target.refs[0x02] != null) {
            result = ((Player) target.refs[0x02]).getState();
        }

        thesimspool.decrementBusy();

        return result;
    }

    // Adds the language-specific possessive form to a name
    public static void transformSuffix(int start, Entity self) {
        ActorMotion suffix = new ActorMotion(ActorMotion.getChild(start, self));

        switch (thesimspool.getCurrentValue()) {
            case 5: {
                // Append "'" and then "S" unless the name already ends in S
                Blitter.appendBytes(Quaternion.fromString("'").buffer, suffix);

                // After the apostrophe is appended, the name's last character sits two before the
                // end. "JAMES" stays "JAMES'" and "ANNA" becomes "ANNA'S". Only uppercase 83 ('S')
                // is checked. An empty name gives index -1 and throws.
                int checkIdx = ActorMotion.nullTermLength(suffix.buffer) - 2;

                if (suffix.buffer[checkIdx] != 83) {
                    Blitter.appendBytes(Quaternion.fromString("S").buffer, suffix);
                }
                break;
            }
            case 8: {
                // "D'" before a vowel or H, "DE " otherwise
                byte first = suffix.buffer[0];
                if (first != 65 && first != 69 && first != 73 && first != 79 && first != 85 && first != 89 && first != 72) {
                    // Inserting at 0 in reverse order builds the prefix. Space, then 'E', then 'D'
                    // below gives "DE name". The apostrophe branch gives "D'name". The vowel test
                    // compares uppercase ASCII only.
                    insertByte(0, (byte) 32, suffix);
                    insertByte(0, (byte) 69, suffix);
                } else {
                    insertByte(0, (byte) 39, suffix);
                }

                insertByte(0, (byte) 68, suffix);
                break;
            }
            default:
                break;
        }

        Quaternion.attachLoader(suffix, (Entity) self.refs[0x11]);
    }

    public static Entity getElementAt(int idx, Entity target) {
        Entity result;

        switch (target.mode) {
            case 0x68:
                result = (Entity) ((Vector) target.refs[0x00]).elementAt(idx);
                break;
            case 0xA1:
                result = ((Entity[]) target.refs[0x00])[idx];
                break;
            case 0x7D:
                result = (Entity) ((Vector) target.refs[0x00]).elementAt(idx);
                break;
            case 0x54:
                result = ((Entity[]) target.refs[0x00])[idx];
                break;
            case 0xF1:
                result = ((Entity[]) target.refs[0x00])[idx];
                break;
            default: {
                return (Entity) ((Vector) target.refs[0x00]).elementAt(idx);
            }
        }
        return result;
    }

    public static boolean isLinkedActive(Entity target) {
        Entity linked = (Entity) target.refs[0x01];
        if (linked != null && GameScreen.isReachable(linked)) {
            return true;
        }

        return false;
    }

    public static Entity getChildAt(int index, Entity src) {
        Entity[] childArray = (Entity[]) src.refs[0x04];
        if (childArray == null) {
            return null;
        }
        Entity target = childArray[index];

        return target;
    }

    public static void changeSelection(int index, Entity current, Entity target) {
        int old = target.values[0x00];
        // The same index is a no-op. Playback is enabled only when an index is chosen and current
        // is null.
        if (index != old) {
            boolean selected = (index != -1 && current == null);
            thesimspool.updateSlots(index, target);
            Entity childArray = (Entity) target.refs[0x03];
            Blitter.attachTo(current, childArray);
            boolean selectable = selected;
            if (selected) {
                Entity newSelection = (Entity) target.refs[0x04];

                if (newSelection.index != 0) {
                    GameScreen.updateOverlay(newSelection);
                }
            }

            ActorMotion.setPlaying(selectable, (Entity) target.refs[0x04]);
            target.values[0x00] = index;
        }
    }

    public static int applyMask(int value, boolean set, int mask) {
        if (set) {
            return value | mask;
        }
        return value & ~mask;
    }

    public static int combinedFactor(Blitter p0, Blitter p1, Blitter p2, Blitter p3, boolean forward, Entity context) {
        int second;
        int first;
        if (forward) {
            int raw = Quaternion.segmentFactor(p0, p1, p2, false, context);
            second = Quaternion.segmentFactor(p1, p2, p3, true, context);
            // In the forward direction the first factor is scaled by 45875/65536, about 0.7. The
            // product is then scaled by 62259/65536, about 0.95. The backward direction swaps p1
            // and p2 in both segment calls.
            first = (int) ((long) raw * 45875 >> 16);
        } else {
            first = Quaternion.segmentFactor(p0, p2, p1, true, context);
            second = Quaternion.segmentFactor(p2, p1, p3, false, context);
        }
        return (int) ((long) (int) ((long) first * second >> 16) * 62259 >> 16);
    }

    public static void bindSlot(int id, Entity target) {
        Entity found = ActorMotion.findById(id, target);
        thesimspool.resetEntity(found);
        thesimspool.linkEntity(((Entity[]) target.refs[5])[id], found);
    }

    public static int readFully(byte[] dest, int offset, int length, Entity src) {
        int remaining = length;
        int end = offset + length;
        // values[0] is the part number, values[2] the position in the part and values[4] the part
        // size. A request that crosses a part boundary is split, and the next part is opened as
        // needed.
        do {
            int available = src.values[4] - src.values[2];
            // The current part is exhausted: move on to the next one
            if (available <= 0) {
                Blitter.closeStream(src);
                src.values[0] = src.values[0] + 1;
                openResourceStream(src.values[0], src);
                available = src.values[4];
            }
            int chunk = available;
            if (remaining < available) {
                chunk = remaining;
            }
            try {
                int done = 0;
                while (true) {
                    // Bytes go to offset plus the bytes already consumed, so chunks from
                    // consecutive parts land back to back.
                    done += ((InputStream) src.refs[2]).read(dest, end - remaining + done, chunk - done);
                    if (done == chunk) {
                        break;
                    }
                    if (done < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception e) {
            }
            src.values[2] = src.values[2] + chunk;
            remaining -= chunk;
        } while (remaining > 0);
        // length is returned even when a read failed, because errors are swallowed.
        return length;
    }

    public static int radiansToDegrees(int shift, int radians) {
        int halfTurn = 180 << shift;
        // 205887 is pi in 16.16 fixed point
        int pi;
        if (shift == 16) {
            pi = 205887;
        } else if (shift < 16) {
            pi = 205887 >> 16 - shift;
        } else {
            pi = 205887 << shift - 16;
        }
        // (halfTurn << shift) / pi is 180/pi at the requested precision. With shift 16 that is
        // 3754936, so radians 65536 (1.0) gives about 57.3 degrees in 16.16. Shifts below 16 drop
        // low bits of pi, and 180 << shift overflows an int once shift reaches 24.
        return (int) ((long) (int) (((long) halfTurn << shift) / pi) * radians >> shift);
    }

    // track[0] holds the key count, track[6] a fallback time, track[7] the last found index;
    // key times start at track[8]
    private static int findKeyIndex(int time, short[] track) {
        if (track[7] != -1) {
            short last = track[7];
            short next;
            if (last < track[0] - 1) {
                next = (short) (last + 1);
            } else {
                next = 0;
            }
            if (track[8 + last] <= time && (next == 0 || track[8 + next] > time)) {
                return last;
            }
            short afterNext;
            if (next < track[0] - 1) {
                afterNext = (short) (next + 1);
            } else {
                afterNext = 0;
            }
            if (track[8 + next] <= time && (afterNext == 0 || track[8 + afterNext] > time)) {
                track[7] = next;
                return next;
            }
        }
        // The binary search finds the last key whose time is at or before the given time. An exact
        // match returns early and updates the cache.
        int mid = track[0] >> 1;
        int high = track[0] - 1;
        int low = 0;
        while (high != low) {
            short key = track[8 + mid];
            if (key < time) {
                low = mid;
                int step = high - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }
            if (key <= time) {
                track[7] = (short) mid;
                return mid;
            }
            high = mid - 1;
            mid = high - (high - low >> 1);
        }
        // If the time is before the first key, the cache is cleared and the search runs once more
        // with the fallback time in track[6]. That second call cannot recurse again because its
        // time equals track[6]. -1 means no key applies.
        if (low == 0 && track[8] > time) {
            track[7] = -1;
            if (track[6] != 0 && track[6] != time) {
                return findKeyIndex(track[6], track);
            }
            return -1;
        }
        track[7] = (short) low;
        return low;
    }

    public static void initWithChild(Entity target) {
        thesimspool.initEntity(target);
        Entity child = new Entity(Quaternion.getContext(), 132);
        target.refs[3] = child;
        target.stage = 1;
    }

    public static void initGroup(Entity first, int id, boolean enabled, Entity target) {
        target.values[0] = -1;
        target.refs[2] = null;
        target.values[2] = 1;
        target.values[1] = id;
        target.flag = (short) (enabled ? 1 : 0);
        target.dirty = 1;
        Entity link = new Entity(213);
        target.refs[1] = link;
        ((Entity) target.refs[1]).refs[4] = target;
        target.refs[2] = new Entity[target.values[2]];
        ((Entity[]) target.refs[2])[0] = first;
    }

    public static short[] copyTriple(short[] src, short[] dest) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        return dest;
    }

    public static int fixedSqrt(int shift, int value) {
        // Shifting before the root keeps the result at the same precision. Value 4 << 16 gives
        // 131072, which is 2.0 in 16.16. A negative value yields NaN, which the cast turns into 0.
        return (int) Math.sqrt((long) value << shift);
    }

    public static void submitRequest(Entity request, Entity queue) {
        // While queue.dirty is set, requests are released without being counted or dispatched.
        if (queue.dirty == 0) {
            request.values[2] = request.values[2] + 1;
            if (!Quaternion.isDeferred(queue)) {
                Blitter.dispatch(request, (Entity) queue.refs[0], queue);
                return;
            }
            // Only the latest deferred request is kept
            if ((Entity) queue.refs[2] != null) {
                Blitter.release((Entity) queue.refs[2]);
                queue.refs[2] = request;
                return;
            }
            queue.refs[2] = request;
            return;
        }
        Blitter.release(request);
    }

    public static void selectPage(int page, boolean announce, boolean show, boolean immediate, Entity target) {
        int previous = target.values[2];
        target.values[2] = page;
        // A negative previous page means nothing was shown, so nothing is hidden. values[3]
        // mirrors the new page.
        if (previous >= 0 && previous != page) {
            setVisible(false, false, ((Entity[]) target.refs[4])[previous]);
        }
        Entity selected = ((Entity[]) target.refs[4])[page];
        thesimspool.attachItem(selected, false, (Entity) target.refs[7]);
        ActorMotion.setVisibility(true, show, immediate, selected);
        thesimspool.refreshLayout(target);
        if (announce) {
            thesimspool.updateCost(selected, Blitter.getCurrent());
        }
        target.values[3] = target.values[2];
    }

    public static int getBlendIndex(Entity target) {
        // The cases are the Texture2D FUNC_ constants from FUNC_ADD (224) to FUNC_REPLACE (228),
        // mapped in reverse order to 4 through 0. Any other blending gives -1.
        switch (((Texture2D) target.refs[1]).getBlending()) {
            case 224:
                return 4;
            case 225:
                return 3;
            case 226:
                return 2;
            case 227:
                return 1;
            case 228:
                return 0;
            default:
                return -1;
        }
    }

    public static void clearContents(Entity target) {
        switch (target.mode) {
            case 119:
                target.refs[4] = null;
                target.refs[3] = null;
                target.refs[0] = null;
                target.refs[5] = null;
                return;
            case 201:
                ((Vector) target.refs[0]).removeAllElements();
                return;
            case 125:
                ((Vector) target.refs[0]).removeAllElements();
                return;
            // Modes 84 and 241 are array-backed, as in getElementAt. Setting the count in
            // values[1] to zero empties them and keeps the array.
            case 84:
                target.values[1] = 0;
                return;
            case 241:
                target.values[1] = 0;
                return;
            default:
                ((Vector) target.refs[0]).removeAllElements();
                return;
        }
    }

    public static void enqueueGlobal(Entity target) {
        enqueueUnique(target, (Entity) Blitter.getCurrent().refs[6]);
    }

    public static void updateOverlay(Entity target) {
        if ((Entity) target.refs[7] != null && target.index != 0) {
            Blitter.applyValues(getValues(thesimspool.sharedEntity));
            if ((Entity) target.refs[2] == null) {
                Entity overlay = new Entity(207);
                target.refs[2] = overlay;
                thesimspool.setFlags(3072, (Entity) target.refs[2]);
                short width = getFlagsShort(target);
                // Keep the width even
                if ((width & 1) == 1) {
                    width++;
                }
                Entity created = (Entity) target.refs[2];
                Quaternion.setSize(width, thesimspool.getHeight(target), created);
            }
            Quaternion.attachOverlay((Entity) target.refs[2], target);
            return;
        }
    }

    // Opens the numbered part of a resource that is split into chunks of values[3] bytes
    public static void openResourceStream(int part, Entity src) {
        // Part sizes come from the total in values[1]. Example: total 2500 with chunk 1000 gives
        // parts of 1000, 1000 and 500. If chunkSize is not positive, values[4] keeps its old size.
        int chunkSize = src.values[3];
        if (chunkSize > 0) {
            int fullChunks = src.values[1] / chunkSize;
            int size;
            if (part < fullChunks) {
                size = chunkSize;
            } else {
                size = src.values[1] - fullChunks * chunkSize;
            }
            src.values[4] = size;
        }
        src.values[2] = 0;
        ActorMotion baseName = (ActorMotion) src.refs[1];
        String name = ActorMotion.decodeString(ActorMotion.concat(new ActorMotion(part).buffer, baseName));
        InputStream stream = System.out.getClass().getResourceAsStream(name);
        // A missing resource leaves refs[2] null, and the next read from this source then fails
        // inside the swallowed exception.
        if (stream == null) {
            src.refs[2] = null;
            return;
        }
        src.refs[2] = stream;
    }

    public static int lerp(int from, int to, int t) {
        // t is 16.16 in 0..65536. 0 gives from and 65536 gives to. Example: from 100, to 200, t
        // 32768 gives 150.
        return (int) ((long) (65536 - t) * from >> 16) + (int) ((long) to * t >> 16);
    }

    public static void setVisible(boolean visible, boolean animate, Entity target) {
        ActorMotion.setVisibility(visible, animate, true, target);
    }

    public static void applyColor(short[] color, Entity target) {
        switch (target.mode) {
            case 143:
                applyColor(color, (Entity) target.refs[3]);
                return;
            case 22:
                copyTriple(color, (short[]) target.refs[29]);
                Quaternion.prepareLight(target);
                ((Light) target.refs[39]).setColor(Blitter.toRgb(color));
                markChanged(target);
                return;
            case 220:
                copyTriple(color, (short[]) target.refs[29]);
                return;
            default:
                applyColor(color, (Entity) target.refs[10]);
                return;
        }
    }

    public static void setClip(int x, int y, int width, int height, Entity target) {
        ((Graphics) target.refs[11]).setClip(x, y, width, height);
    }

    public static void setFacing(int direction, Entity target) {
        Blitter.setDirection(direction, target);
        if (direction == 1) {
            ActorMotion.setSpeed(65536, (Entity) target.refs[3]);
        } else {
            Entity motion = (Entity) target.refs[3];
            // Any direction other than 1 negates the current speed, so two such calls restore it.
            ActorMotion.setSpeed(-ActorMotion.getSpeed((Entity) target.refs[3]), motion);
        }
        Quaternion.refreshTransform((Entity) target.refs[3]);
        enqueueGlobal(target);
    }

    public static boolean isCompleted(Blitter src) {
        boolean ready;
        if (src.depth2 == 2) {
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    public static short parseLocaleCode(ActorMotion src) {
        if (ActorMotion.nullTermLength(src.buffer) < 2) {
            return 1;
        }

        ActorMotion buffer = Quaternion.fromString(ActorMotion.decodeString(src).toLowerCase());

        // Remove the separator between language and country
        byte[] separators = new byte[3];
        separators[0] = 32;
        separators[1] = 95;
        separators[2] = 45;
        for (int i = 0; i < 3; i++) {
            int pos = ActorMotion.indexOfByte(separators[i], 0, buffer);
            if (pos != -1) {
                ActorMotion.shiftBytes(pos, 1, buffer);
            }
        }

        if (Blitter.sameBytes(Quaternion.fromString("menu"), buffer)) {
            return 2;
        }
        // Full regional codes are matched before the buffer is cut to two letters. 4101 is 0x1005
        // and 8197 is 0x2005, both built on 5, the code returned for "en".
        if (Blitter.sameBytes(Quaternion.fromString("engb"), buffer)) {
            return 4101;
        }
        if (Blitter.sameBytes(Quaternion.fromString("enus"), buffer)) {
            return 8197;
        }
        ActorMotion.copyBytesTo(subBuffer(0, 2, buffer), buffer);
        if (Blitter.sameBytes(Quaternion.fromString("de"), buffer)) {
            return 4;
        }
        if (Blitter.sameBytes(Quaternion.fromString("en"), buffer)) {
            return 5;
        }
        if (Blitter.sameBytes(Quaternion.fromString("es"), buffer)) {
            return 6;
        }
        if (Blitter.sameBytes(Quaternion.fromString("fr"), buffer)) {
            return 8;
        }
        if (Blitter.sameBytes(Quaternion.fromString("it"), buffer)) {
            return 9;
        }
        // Input shorter than two bytes or an unknown language gives 1.
        return 1;
    }

    public static void refreshBinding(int index, Entity target) {
        Entity root = Quaternion.getActiveRoot();

        thesimspool.updateCost(Blitter.getCurrent(), Blitter.getCurrent());

        boolean changed = Quaternion.getSide(target) != (Entity) root.refs[2];

        Quaternion.setParentLink(null, ActorMotion.findById(Quaternion.getSide(target).values[0x00], root));
        Quaternion.setMode2(index, changed, Quaternion.getSide(target));

        target.flag = 1;
    }

}
