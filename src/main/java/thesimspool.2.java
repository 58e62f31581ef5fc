import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose run loop drains queued input events, advances timers, redraws dirty rectangles and
 * feeds a load queue until running is set.
 */
public class thesimspool extends MIDlet implements Runnable {
    public static GameScreen renderer;
    public long[] eventQueue;
    public static short activeSlot;
    public static int nextIndex;
    public static Entity cameraNode = null;
    public boolean paused = false;
    public int startTimeMillis = (int)System.currentTimeMillis();
    public int pauseStartMillis = -1;
    public static int lastIndex = -1;
    public static boolean enabled = true;
    public static Object lock;
    public static Quaternion[] cacheSlots = createRectPool(50);
    public static Entity currentObject = null;
    public volatile boolean running = false;
    public volatile boolean busy = false;
    public boolean eventsBlocked = false;
    public int frameCounter = 0;
    public boolean pendingResume = false;
    public boolean paused2 = false;
    public boolean paused3 = false;
    public boolean dirty2 = false;
    public boolean lightingEnabled;
    public static short[] edgeIndices;
    public static Transform worldTransform;
    public static Entity activeEntity;
    public static float[] transformValues;
    public static float[] scratchValues;
    public static boolean started;
    public static int selectedIndex;
    public static int itemCount;
    public static int stateCode;

    public static Transform cameraTransform;
    public String label;

    public void run() {
        renderer = new GameScreen();
        enabled = true;
        Display.getDisplay(this).setCurrent(renderer);
        paused3 = false;
        while (true) {
            if (running) {
                return;
            } else {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
                // Event handling, the frame update and painting all hold lock, so each one sees
                // state the others have finished changing.
                synchronized (lock) {
                    // frameCounter is the number of queued events. eventsBlocked stops draining
                    // for the rest of this pass only, because it is reset after the loop.
                    while (frameCounter > 0 && !eventsBlocked) {
                        int eventArg;
                        int eventType;
                        synchronized (eventQueue) {
                            // each entry holds the event type in the high word and its argument in the low word
                            long packed = eventQueue[0];
                            eventArg = (int) (packed & 0xFFFFFFFFL);
                            eventType = (int) (packed >> 32);
                            // The queue is consumed from the front. Entries 1 to 7 always shift
                            // down, so eventQueue must hold at least eight entries. With a single
                            // entry left no shift is needed.
                            if (frameCounter > 1) {
                                for (int index = 0; index < 7; ++index) {
                                    eventQueue[index] = eventQueue[index + 1];
                                }
                            }
                            --frameCounter;
                        }
                        switch (eventType) {
                            case 0: {
                                int i3 = Quaternion.mapKeyToAction(eventArg, renderer);
                                Entity entity = currentObject;
                                // weights[8], weights[2] and weights[3] are exclusive: switching
                                // one on clears the other two, and pressing the same action again
                                // switches it off.
                                if (i3 == 111) {
                                    if (entity.weights[8] != 0)
                                        entity.weights[8] = 0;
                                    else {
                                        entity.weights[2] = 0;
                                        entity.weights[3] = 0;
                                        entity.weights[8] = 1;
                                    }
                                } else if (i3 == 109 && entity.weights[1] == 0) {
                                    entity.weights[1] = 1;
                                    entity.weights[2] = (short) (entity.weights[2] == 0 ? 1 : 0);
                                    if (entity.weights[2] != 0) {
                                        entity.weights[8] = 0;
                                        entity.weights[3] = 0;
                                    }
                                } else if (i3 == 115) {
                                    if (entity.weights[3] != 0)
                                        entity.weights[3] = 0;
                                    else {
                                        entity.weights[8] = 0;
                                        entity.weights[2] = 0;
                                        entity.weights[3] = 1;
                                    }
                                }
                                // setSelected runs only when the action changes, so a repeated
                                // press does not reselect it. A release always calls it.
                                if (currentObject.values[1] != i3) {
                                    setSelected(i3, false, currentObject);
                                }
                                break;
                            }
                            case 1: {
                                int i = Quaternion.mapKeyToAction(eventArg, renderer);
                                Entity entity = currentObject;
                                if (i == 111) {
                                    if (entity.values[1] != 111 && entity.weights[8] != 0) {
                                        entity.weights[8] = 0;
                                    }
                                } else if (i == 109 &&
                                        entity.weights[1] != 0) {
                                    entity.weights[1] = 0;
                                    if (entity.values[1] != 109) {
                                        entity.weights[2] = (short) (entity.weights[2] == 0 ? 1 : 0);
                                    }
                                }
                                setSelected(i, true, currentObject);
                                break;
                            }
                            case 2: {
                                pendingResume = false;
                                // busy suspends the frame update and painting below until event 4
                                // clears it.
                                busy = true;
                                Entity node = (Entity) cameraNode.refs[0];
                                if (!Quaternion.isFlagged(node)) {
                                    GameScreen.releaseNode(node);
                                    Blitter.setEnabled(true, node);
                                }
                                paused2 = true;
                                break;
                            }
                            // Types 3, 5, 6, 7 and any unknown type are consumed without effect.
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            default:
                                break;
                            case 4: {
                                dirty2 = false;
                                // Acts only after event 2 has set busy. It undoes that event by
                                // disabling the node when flagged and reapplying lighting.
                                if (busy) {
                                    GameScreen.releaseNode((Entity) cameraNode.refs[0]);
                                    Entity node = (Entity) cameraNode.refs[0];
                                    if (Quaternion.isFlagged(node)) {
                                        GameScreen.releaseNode(node);
                                        Blitter.setEnabled(false, node);
                                    }
                                    Entity buffer = GameScreen.getBuffer();
                                    setCurrentEnabled(lightingEnabled, buffer);
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                    }
                                    busy = false;
                                }
                                break;
                            }
                            case 8: {
                                Entity current = Blitter.getCurrent();
                                // The argument packs width in its high 16 bits and height in its
                                // low 16. For example, 0x00F00140 gives width 240 and height 320.
                                int width = eventArg >>> 16;
                                int height = eventArg & 0xFFFF;
                                int[] vec2 = Quaternion.makeTriple(width, height, GameScreen.getData(activeEntity)[2]);
                                int[] vec3 = Blitter.copyVec3(GameScreen.getData(activeEntity));
                                vec3[0] = width;
                                vec3[1] = height;
                                Quaternion.enqueue(vec2);
                                Quaternion.setSize((short) width, (short) height, current);
                                break;
                            }
                        }
                    }
                    eventsBlocked = false;
                }
                // Calls startApp again once the paused screen is showing.
                if (paused && ((Displayable) renderer).isShown()) {
                    paused = false;
                    startApp();
                }
                if (!busy) {
                    System.currentTimeMillis();
                    synchronized (lock) {
                        GameScreen screen = renderer;
                        int elapsed;
                        // While pauseStartMillis is -1 the clock runs; otherwise it stays frozen
                        // at the pause moment. Both values are truncated millis, and int
                        // subtraction still gives the right span across a wrap, as long as the
                        // span fits in an int.
                        if (pauseStartMillis == -1) {
                            elapsed = (int) System.currentTimeMillis() - startTimeMillis;
                        } else {
                            elapsed = pauseStartMillis - startTimeMillis;
                        }
                        int currentTime = elapsed;
                        Entity current = Blitter.getCurrent();
                        int delta = currentTime - screen.frame;
                        int action = current.values[1];
                        int timer = current.values[0];
                        int nextTimer = timer;
                        // Repeat timer for a held action. Integer.MAX_VALUE marks a fresh action
                        // and becomes -350, so the first repeat needs 500 ms of accumulated delta
                        // (-350 up past 150) and later ones just over 150 ms. With action 0 the
                        // timer is left as it is.
                        if (action != 0) {
                            if (timer == Integer.MAX_VALUE) {
                                nextTimer = -350;
                            } else {
                                nextTimer = timer + delta;
                                // The timer restarts at 0 rather than keeping the excess over 150,
                                // so leftover time is dropped at each repeat.
                                if (nextTimer > 150) {
                                    Entity referencedEntity = (Entity) current.refs[4];
                                    handleEvent((Entity) current.refs[4], -119, Quaternion.eventParam(action, current), referencedEntity);
                                    nextTimer = 0;
                                }
                            }
                        }
                        current.values[0] = nextTimer;
                        GameScreen.tickEntity(currentTime, delta, (Entity) current.refs[6]);
                        screen.frame = currentTime;
                        enabled = true;
                    }
                    // Checked again after the update so that shutdown does not paint another
                    // frame.
                    if (running) {
                        return;
                    }
                    // Painting needs a fresh update pass (enabled) and at least one queued dirty
                    // rectangle (values[3]).
                    if (enabled && activeEntity.values[3] > 0) {
                        GameScreen screen = renderer;
                        Graphics graphics2 = screen.graphics;
                        synchronized (lock) {
                            // screen.paused marks the bounds as loaded: they are copied from
                            // refs[10] once and reused on later frames.
                            if (!screen.paused) {
                                short[] bounds = getShortArray2(activeEntity);
                                screen.originX = bounds[0];
                                screen.dirtyFlag = bounds[1];
                                screen.pendingMode = bounds[2];
                                screen.keyState = bounds[3];
                                screen.paused = true;
                            }
                            Blitter.setOffset(screen.originX, screen.dirtyFlag, screen.pendingMode, screen.keyState, screen.root);
                            screen.root.refs[11] = graphics2;
                            Entity lc3 = activeEntity;
                            // Level 0 discards any queued rectangles and queues a single one
                            // covering the whole data width [0] by height [1].
                            if (lc3.level == 0) {
                                lc3.values[3] = 0;
                                Quaternion.packRect((short) 0, (short) 0,
                                        (short) GameScreen.getData(lc3)[0], (short) GameScreen.getData(lc3)[1], lc3);
                            }
                            // add a dirty rectangle for every visible child not already fully covered
                            if (lc3.level != 0 && lc3.weights[2] != 0) {
                                for (int index = 0; index < lc3.weights[2]; ++index) {
                                    if (isVisible2(((Entity[]) lc3.refs[1])[index]) && (Entity) ((Entity[]) lc3.refs[1])[index].refs[6] != null && ((Entity[]) lc3.refs[1])[index].viewMode == 0) {
                                        short childX = Blitter.sumDepth(((Entity[]) lc3.refs[1])[index]);
                                        short childY = Quaternion.accumulateOffset(((Entity[]) lc3.refs[1])[index]);
                                        short childW = GameScreen.getFlagsShort(((Entity[]) lc3.refs[1])[index]);
                                        short childH = getHeight(((Entity[]) lc3.refs[1])[index]);
                                        // Only the first dirty rectangle that overlaps the child
                                        // matters. If that overlap is smaller than the child, the
                                        // child's whole rectangle is queued. A child already fully
                                        // covered adds nothing.
                                        for (int index2 = 0; index2 < lc3.values[3]; ++index2) {
                                            short rectX = ((short[]) lc3.refs[7])[index2];
                                            short rectY = ((short[]) lc3.refs[8])[index2];
                                            short rectW = ((short[]) lc3.refs[9])[index2];
                                            int right = childX + childW;
                                            int rectRight = rectX + rectW;
                                            int bottom = childY + childH;
                                            int rectBottom = rectY + ((short[]) lc3.refs[6])[index2];
                                            if (childX > rectX) {
                                                rectX = childX;
                                            }
                                            if (childY > rectY) {
                                                rectY = childY;
                                            }
                                            if (right < rectRight) {
                                                rectRight = right;
                                            }
                                            if (bottom < rectBottom) {
                                                rectBottom = bottom;
                                            }
                                            short overlapW = (short) (rectRight - rectX);
                                            short overlapH = (short) (rectBottom - rectY);
                                            if (overlapW > 0 && overlapH > 0) {
                                                if (overlapW != childW || overlapH != childH) {
                                                    Quaternion.packRect(childX, childY, childW, childH, lc3);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    ((Entity[]) lc3.refs[1])[index].viewMode = 0;
                                }
                            }
                            // merge two rectangles when their bounding box wastes little area
                            int[] iSs = (int[]) lc3.refs[3];
                            // Rectangles are stored column-wise: refs[7] x, refs[8] y, refs[9]
                            // width, refs[6] height, refs[3] area. A pair merges when its bounding
                            // box exceeds the two areas by at most values[1]. Example: (0,0,10,10)
                            // and (10,0,10,10) give a 20x10 box of 200 against 100+100, so the
                            // waste is 0. Overlapping pairs count the shared area twice, so the
                            // waste can go negative.
                            for (int index = 0; index < lc3.values[3] - 1; ++index) {
                                short x1 = ((short[]) lc3.refs[7])[index];
                                short y1 = ((short[]) lc3.refs[8])[index];
                                short w1 = ((short[]) lc3.refs[9])[index];
                                short h1 = ((short[]) lc3.refs[6])[index];
                                for (int index2 = index + 1; index2 < lc3.values[3]; ++index2) {
                                    short x2 = ((short[]) lc3.refs[7])[index2];
                                    short y2 = ((short[]) lc3.refs[8])[index2];
                                    short w2 = ((short[]) lc3.refs[9])[index2];
                                    short h2 = ((short[]) lc3.refs[6])[index2];
                                    short left = x2;
                                    if (x1 < x2) {
                                        left = x1;
                                    }
                                    short top = y2;
                                    if (y1 < y2) {
                                        top = y1;
                                    }
                                    short right1 = (short) (x1 + w1);
                                    short right = (short) (x2 + w2);
                                    if (right1 > right) {
                                        right = right1;
                                    }
                                    short mergedW = (short) (right - left);
                                    short bottom1 = (short) (y1 + h1);
                                    short bottom = (short) (y2 + h2);
                                    if (bottom1 > bottom) {
                                        bottom = bottom1;
                                    }
                                    short mergedH = (short) (bottom - top);
                                    int area = mergedW * mergedH;
                                    if (area - (((int[]) lc3.refs[3])[index] + ((int[]) lc3.refs[3])[index2]) <= lc3.values[1]) {
                                        ((short[]) lc3.refs[7])[index] = left;
                                        ((short[]) lc3.refs[8])[index] = top;
                                        ((short[]) lc3.refs[9])[index] = mergedW;
                                        ((short[]) lc3.refs[6])[index] = mergedH;
                                        iSs[index] = area;
                                        // Later entries move down over the merged one. The count
                                        // drops by one and index2 steps back, so the entry that
                                        // slid into that slot is tested against the grown
                                        // rectangle.
                                        for (int i = index2 + 1; i < lc3.values[3]; ++i) {
                                            ((short[]) lc3.refs[7])[i - 1] = ((short[]) lc3.refs[7])[i];
                                            ((short[]) lc3.refs[8])[i - 1] = ((short[]) lc3.refs[8])[i];
                                            ((short[]) lc3.refs[9])[i - 1] = ((short[]) lc3.refs[9])[i];
                                            ((short[]) lc3.refs[6])[i - 1] = ((short[]) lc3.refs[6])[i];
                                            iSs[i - 1] = iSs[i];
                                        }
                                        // Reloaded so that later pairs compare against the merged
                                        // bounds, not the originals.
                                        x1 = ((short[]) lc3.refs[7])[index];
                                        y1 = ((short[]) lc3.refs[8])[index];
                                        w1 = ((short[]) lc3.refs[9])[index];
                                        h1 = ((short[]) lc3.refs[6])[index];
                                        lc3.values[3] = lc3.values[3] - 1;
                                        index2--;
                                    }
                                }
                            }
                            // values[0] is the cursor over the dirty rectangles while they are
                            // drawn. It is set to -1 afterwards, and values[3] to 0, which empties
                            // the list.
                            lc3.values[0] = 0;
                            // slot, index, viewMode and enabled serve here as the clip x, y, width
                            // and height. They are saved so each dirty rectangle is intersected
                            // with the starting clip and then handed back through setBounds.
                            short savedX = lc3.slot;
                            short savedY = lc3.index;
                            short savedW = lc3.viewMode;
                            short savedH = lc3.enabled;
                            boolean bLoop = true;
                            while (bLoop) {
                                if (lc3.values[0] >= lc3.values[3]) {
                                    bLoop = false;
                                } else {
                                    int index2 = lc3.values[0];
                                    short rectX = ((short[]) lc3.refs[7])[index2];
                                    short rectY = ((short[]) lc3.refs[8])[index2];
                                    int rectRight = rectX + ((short[]) lc3.refs[9])[index2];
                                    int clipRight = lc3.slot + lc3.viewMode;
                                    int rectBottom = rectY + ((short[]) lc3.refs[6])[index2];
                                    int clipBottom = lc3.index + lc3.enabled;
                                    if (rectX > lc3.slot) {
                                        lc3.slot = rectX;
                                    }
                                    if (rectY > lc3.index) {
                                        lc3.index = rectY;
                                    }
                                    if (rectRight < clipRight) {
                                        clipRight = rectRight;
                                    }
                                    if (rectBottom < clipBottom) {
                                        clipBottom = rectBottom;
                                    }
                                    lc3.viewMode = (short) (clipRight - lc3.slot);
                                    lc3.enabled = (short) (clipBottom - lc3.index);
                                    lc3.values[0] = lc3.values[0] + 1;
                                }
                                if (bLoop) {
                                    // An empty intersection with the clip draws nothing.
                                    if (lc3.viewMode > 0 && lc3.enabled > 0) {
                                        GameScreen.setupScene(lc3, Blitter.getCurrent());
                                    }
                                    setBounds(savedX, savedY, savedW, savedH, lc3);
                                }
                            }
                            lc3.values[0] = -1;
                            lc3.values[3] = 0;
                        }
                        enabled = false;
                        ((GameCanvas) screen).flushGraphics();
                    }
                    synchronized (lock) {
                        Vector collection = (Vector) cameraNode.refs[3];
                        // Each pass loads the head entry. It leaves the queue only once reachable;
                        // otherwise it stays first and blocks the entries behind it until a later
                        // pass.
                        while (!collection.isEmpty()) {
                            Entity referencedEntity = (Entity) collection.elementAt(0);
                            Blitter.loadStream(referencedEntity);
                            if (!GameScreen.isReachable(referencedEntity)) {
                                break;
                            }
                            collection.removeElement(referencedEntity);
                        }
                    }
                }
            }
        }
    }


    public static int blitterOffset(Blitter blitter) {
        if (blitter.depth2 != 0) {
            return blitter.axisSign;
        }
        int i = 0;
        if (blitter.counter == 2) {
            i = 65536;
        } else if (blitter.counter == 3) {
            i = -65536;
        }
        return i;
    }

    public static void placeSprite(int i, int i2, int i3, boolean z, Entity entity) {
        Blitter blitter = ((Blitter[]) entity.refs[0])[i];
        Blitter.placeCell(i, blitter.posX + i2, blitter.posY + i3, z, false, entity);
    }

    /**
     * Non-267 modes compare only the first three components and release the node only on a change.
     * Mode 267 sets the Fog colour and skips a null array.
     */
    public static void applyColor(short[] css, Entity entity) {
        if (entity.mode != 267) {
            short[] current = (short[]) entity.refs[2];
            boolean equal;
            if (current[0] == css[0] && current[1] == css[1] && current[2] == css[2]) {
                equal = true;
            } else {
                equal = false;
            }
            if (!equal) {
                GameScreen.copyShortArray(css, (short[]) entity.refs[2]);
                GameScreen.releaseNode(entity);
            }
        } else if (css != null) {
            ((Fog) entity.refs[0]).setColor(Blitter.packRgb(css));
        }
    }

    /**
     * Returns the position of i between start and the next key as a 16.16 fraction, and 65536 when
     * the span is 0. In the wrapping case the span runs to css[6] and on to css[8]. Example:
     * css[6]=100, start 80, css[8]=10 gives a span of 30; i=5 becomes 105, giving (25<<16)/30 =
     * 54613.
     */
    public static int computeFraction(int i, int i2, int i3, short[] css) {
        short start = css[8 + i2];
        int i5 = 0;
        if (i3 >= css[0]) {
            if (css[6] != 0) {
                i5 = (css[6] - start) + css[8];
                if (i < start) {
                    i += css[6];
                }
            }
        } else {
            i5 = css[8 + i3] - start;
        }
        if (i5 == 0) {
            return 65536;
        }
        return ((i - start) << 16) / i5;
    }

    /**
     * True only when refs[2] is reachable and every non-null entry among the first six is
     * reachable. Null entries do not count against it.
     */
    public static boolean allSlotsFilled(Entity entity) {
        int i;
        boolean z = false;
        if ((Entity) entity.refs[2] != null && GameScreen.isReachable((Entity) entity.refs[2])) {
            Entity[] les = (Entity[]) ((Entity) Blitter.getCurrent().refs[9]).refs[14];
            int i2 = 0;
            while (true) {
                if (i2 >= 6) {
                    i = 1;
                    break;
                } else if (les[i2] != null && !GameScreen.isReachable(les[i2])) {
                    i = 0;
                    break;
                } else {
                    i2++;
                }
            }
            if (i != 0) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Level 0 makes the painter in run replace an entity's dirty list with one full-size
     * rectangle.
     */
    public static void setCounter(int i, Entity entity) {
        entity.values[6] = i;
        entity.level = 0;
    }

    public static void setFlag(boolean z, Entity entity) {
        entity.flag = (short) (z ? 1 : 0);
    }

    /**
     * Pops from the top of cacheSlots while lastIndex is not negative. Because lastIndex starts at
     * -1, new objects are made until something raises it.
     */
    public static Quaternion obtainRect() {
        if (lastIndex >= 0) {
            return cacheSlots[lastIndex--];
        }
        return new Quaternion();
    }

    /**
     * b 0 gives 0, b 1 half the difference, any other b the full difference. The half is an
     * arithmetic shift, so -3 becomes -2.
     */
    public static short scaleDelta(byte b, short s, short aXis) {
        int i = 0;
        if (b != 0) {
            i = (short) (s - aXis);
            if (b == 1) {
                i >>= 1;
            }
        }
        return (short) i;
    }

    public static void createVector(int initialCapacity, int capacityIncrement, Entity entity) {
        Vector vector = new Vector(initialCapacity, capacityIncrement);
        entity.refs[0] = vector;
    }

    /**
     * The long keeps the 16-bit shift from overflowing. i2 equal to i throws ArithmeticException.
     */
    public static int computeSlope(int i, int i2, int i3) {
        return (int) (((long) ((-i) - i3) << 16) / (i2 - i));
    }

    public static void createVectorSlot(int initialCapacity, int capacityIncrement, Entity entity) {
        Vector vector = new Vector(initialCapacity, capacityIncrement);
        entity.refs[0] = vector;
    }

    /**
     * Bit 16384 of values[5] is only ever set here, never cleared. Mode 236 instead copies that
     * flag of source into child 6's dirty field.
     */
    public static void updateCost(Entity source, Entity target) {
        if (target.mode != 236) {
            int classifyFrame = classifyFrame(source);
            target.values[6] = classifyFrame;
            if (target.values[6] > 1) {
                target.values[5] |= 16384;
                return;
            }
            return;
        }
        ((Entity[]) target.refs[0])[6].dirty = (short) (ActorMotion.hasFlag(16384, source) ? 1 : 0);
    }

    public static void refreshLink(int i, boolean z, Entity entity) {
        if (ActorMotion.getSlotNode(i, (Entity) entity.refs[1]) != null && entity.flag != 0) {
            Entity child = (Entity) entity.refs[0];
            linkParent(ActorMotion.getSlotNode(i, (Entity) entity.refs[1]), child);
            ActorMotion.setLoop(z, (Entity) entity.refs[0]);
            GameScreen.startPlayer((Entity) entity.refs[0]);
        }
    }

    public static short[] getShortArray2(Entity entity) {
        return (short[]) entity.refs[10];
    }

    public static void createVectorWithCapacity(int initialCapacity, int capacityIncrement, Entity entity) {
        Vector vector = new Vector(initialCapacity, capacityIncrement);
        entity.refs[0] = vector;
    }

    /**
     * Big-endian: 0x12345678 is written as 12 34 56 78. Mode 204 writes the high short and then
     * the low short.
     */
    public static void writeInt(int i, Entity entity) {
        if (entity.mode != 204) {
            byte[] bArr = (byte[]) entity.refs[1];
            bArr[0] = (byte) ((i >> 24) & 255);
            bArr[1] = (byte) ((i >> 16) & 255);
            bArr[2] = (byte) ((i >> 8) & 255);
            bArr[3] = (byte) (i & 255);
            ActorMotion.writeBytes(bArr, 4, entity);
            return;
        }
        Blitter.writeShort((short) ((i & -65536) >> 16), entity);
        Blitter.writeShort((short) (i & 65535), entity);
    }

    public static Quaternion[] createRectPool(int i) {
        Quaternion[] ownerArray = new Quaternion[i];
        for (int i2 = 0; i2 < i; i2++) {
            ownerArray[i2] = new Quaternion();
        }
        return ownerArray;
    }

    /**
     * An unrecognized mode only prints a trace and leaves -1, which Texture2D.setFiltering rejects
     * with IllegalArgumentException.
     */
    public static void setFilteringMode(int i, int i2, Entity entity) {
        entity.values[1] = i;
        entity.values[0] = i2;
        int i3 = -1;
        int i4 = -1;
        // values are M3G Texture2D filter codes
        int levelMode = entity.values[1];
        if (levelMode == 0) {
            i3 = 208;
        } else if (levelMode == 1) {
            i3 = 210;
        } else if (levelMode == 2) {
            i3 = 209;
        } else {
            new Exception("Unrecognized flag !").printStackTrace();
        }
        int imageMode = entity.values[0];
        if (imageMode == 0) {
            i4 = 210;
        } else if (imageMode == 1) {
            i4 = 209;
        } else {
            new Exception("Unrecognized flag !").printStackTrace();
        }
        ((Texture2D) entity.refs[1]).setFiltering(i3, i4);
    }

    /**
     * Each entity updates before its children. Recursion descends only into children whose mode
     * passes isAncestor with 137.
     */
    public static void refreshAll(Entity entity) {
        Quaternion.updateState(entity);
        for (int index = 0; index < ((Vector) entity.refs[0]).size(); index++) {
            Entity child = (Entity) ((Vector) entity.refs[0]).elementAt(index);
            if (child != null && (child instanceof Entity) && Quaternion.isAncestor(((Entity) child).mode, (short) 137)) {
                refreshAll(child);
            }
        }
    }

    public static short getFirstShort(Entity entity) {
        return entity.weights[0];
    }

    /**
     * The listed modes read values[1]; every other mode reads values[0].
     */
    public static int getValue(Entity entity) {
        short s = entity.mode;
        if (s == 35 || s == 78) {
            return entity.values[1];
        }
        if (s == 56 || s == 165) {
            return entity.values[1];
        }
        if (s == 114 || s == 131 || s == 159 || s == 174 || s == 178 || s == 219 || s == 269 || s == 270) {
            return entity.values[1];
        }
        if (s != 168) {
            return entity.values[0];
        }
        return entity.values[0];
    }

    public static boolean hasFlag(Entity entity) {
        return entity.dirty != 0;
    }

    /**
     * The product of second and first is written into the quaternion held in refs[0], and that
     * object is returned.
     */
    public static Quaternion addRects(int i, Entity entity) {
        ActorMotion.copyBytesTo(entity);
        Quaternion target = (Quaternion) entity.refs[0];
        Quaternion first = (Quaternion) entity.refs[1];
        Quaternion second = (Quaternion) entity.refs[2];
        Quaternion product = obtainRect();
        ActorMotion.multiply(product, second, first);
        target.w = product.w;
        target.x = product.x;
        target.y = product.y;
        target.z = product.z;
        return (Quaternion) entity.refs[0];
    }

    /**
     * Mode 134 is visible by flag, mode 177 by values[0], and all others by dirty.
     */
    public static boolean isVisible2(Entity entity) {
        short mode = entity.mode;
        if (mode == 134) {
            if (entity.flag != 0) {
                return true;
            }
            return false;
        } else if (mode != 43) {
            if (mode != 177) {
                return entity.dirty != 0;
            }
            if (entity.values[0] != 0) {
                return true;
            }
            return false;
        } else if (entity.dirty != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call handles the child at cursor values[9] and then advances the cursor.
     */
    public static void tickChildren(Entity entity) {
        Quaternion.updateState(((Entity[]) entity.refs[29])[entity.values[9]]);
        Quaternion.setSlot((Entity) entity.refs[5], 1006, ((Entity[]) entity.refs[29])[entity.values[9]]);
        entity.values[9] = entity.values[9] + 1;
    }

    /**
     * Height is read from the flag field.
     */
    public static short getHeight(Entity entity) {
        return entity.flag;
    }

    public static short getWidth(Entity entity) {
        return entity.layer;
    }
}
