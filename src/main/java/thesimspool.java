import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet whose run loop drains queued input events, advances timers, redraws dirty rectangles and
 * feeds a load queue until destroyed is set.
 */
public class thesimspool extends MIDlet implements Runnable
{
    static GameScreen renderer;
    public boolean lightingEnabled;
    public static int optionCount;
    public String label;
    static float[] scratch;
    static Entity activeEntity;
    static Background background;
    public static Transform worldTransform;
    public static short phase;
    public static boolean enabled;
    public volatile boolean destroyed;
    public static int extraCount;
    static Entity[] entities;
    public boolean needsResume;
    // True until the game thread has been launched.
    public boolean launchPending;
    static short[] indexBuffer;
    public boolean paused2;
    public static int spareCount;
    public boolean loaded;
    private static Object lock;
    public static int totalCount;
    static Entity currentObject;
    public long[] eventQueue;
    static Entity[] actors;
    static short[] eventTable;
    static boolean paused;
    static byte[] buffer;
    public static int lastSlot;
    public static boolean frameSkip = true;
    static Entity cameraNode;
    public boolean dirty;
    private int startTimeMillis = (int) System.currentTimeMillis();
    public static int baseCount;
    static int[] intScratch;
    static int[] lockCounts;
    static short[] faceIndices;
    static int[] tableSizes;
    public static int lastIndex;
    /**
     * This initializer runs before the static block below, because static initializers run in
     * textual order.
     */
    static Quaternion[] cacheSlots = createQuaternions(50);
    private boolean eventsBlocked;
    public static int selectedIndex;
    public boolean suspended;
    Thread gameThread;
    private volatile boolean busy;
    public static thesimspool instance;
    public static thesimspool app;
    static byte[] resourceData;
    private int lastKey;
    int frameCounter;
    private int pauseStartMillis = -1;
    public static int cacheTop = -1;
    static int lockTurn;
    public static boolean targetBound;
    public static int levelCount;
    static byte[] pixelBuffer;
    // Width and height of the texture being built, rounded up to powers of two.
    static short[] sizeBuffer;

    static
    {
        byte[] unusedFlags = { 1, -1, 1, 1, 1 };
        lock = new Object();
        tableSizes = new int[] { 16, 16, 10, 1, 7, 3, 2, 4, 5, 7, 3, 2, 3, 6, 4, 3 };
        worldTransform = new Transform();
        scratch = new float[16];
        intScratch = new int[8];
        sizeBuffer = new short[2];
        Entity[] pool = new Entity[20];
        for (int i = 0; i < 20; i++) {
            pool[i] = new Entity(74);
        }
        actors = pool;
        lastIndex = -1;
        lockTurn = 1;
        lockCounts = new int[2];
        baseCount = 6;
        extraCount = 1;
        optionCount = 3;
        spareCount = 3;
        // 6 + 1 + 3 + 3 gives 13, so lastSlot is 12.
        totalCount = baseCount + extraCount + optionCount + spareCount;
        lastSlot = totalCount - 1;
        entities = GameScreen.createEntities(100);
        selectedIndex = -1;
        enabled = true;
        resourceData = null;
        buffer = null;
        faceIndices = new short[] { 4, 5, 6, 8, 9, 1 };
        phase = 0;
        eventTable = new short[] {
            -1, -1, -1, 231, -1, -1, -1, 253, 166, -1,
            257, 215, 231, -1, 128, 215, 102, -1, -1, 180,
            166, 92, 220, -1, 3, -1, -1, -1, 90, -1,
            -1, 215, 166, -1, 166, -1, -1, 40, 215, -1,
            247, -1, 189, 102, -1, 180, -1, -1, -1, -1,
            -1, -1, -1, -1, 180, -1, 19, -1, -1, -1,
            -1, -1, 257, -1, 257, 116, -1, 19, 252, -1,
            218, 7, 166, -1, -1, 7, -1, 215, 35, -1,
            -1, -1, -1, 191, -1, -1, -1, 166, -1, -1,
            247, 257, -1, -1, 257, 45, -1, 40, 215, -1,
            166, 246, -1, 189, -1, 12, 257, 5, 257, 215,
            -1, -1, 7, -1, -1, 128, 128, 207, -1, -1,
            -1, -1, -1, -1, 19, -1, 19, 7, 102, 37,
            -1, 114, -1, 37, -1, -1, 126, 102, -1, -1,
            -1, 166, -1, -1, 102, 193, -1, 215, -1, -1,
            -1, 128, -1, -1, 257, 19, 144, -1, 166, 114,
            -1, -1, 19, 166, 166, 56, -1, -1, -1, -1,
            -1, 166, 151, 247, 114, 102, -1, 102, 114, -1,
            102, -1, -1, 62, 166, -1, 215, -1, 42, -1,
            -1, -1, 180, -1, 252, -1, 102, 166, -1, -1,
            -1, -1, 180, 151, -1, 215, 151, 160, 257, -1,
            -1, 102, -1, 19, -1, -1, -1, 121, 189, 114,
            -1, -1, -1, -1, 162, 166, -1, -1, 37, -1,
            -1, 213, 42, -1, -1, -1, -1, -1, 215, -1,
            215, -1, -1, 166, 90, 257, 102, 189, -1, 151,
            40, 257, -1, 257, 102, 257, -1, 40, -1, 189,
            -1, -1, -1, -1, -1, -1, -1, -1, 166, 114,
            114
        };
    }

    public thesimspool()
    {
        this.eventQueue = new long[8];
        this.eventsBlocked = false;
        this.loaded = false;
        this.label = "";
        this.dirty = false;
        this.lastKey = -1;
        this.launchPending = true;

        // Both statics refer to the most recently constructed instance.
        app = this;
        instance = this;
    }

    public final void startApp() {
        if (this.pauseStartMillis != -1) {
            // Shifts the start time forward by the length of the pause so time spent paused is not
            // counted. Pausing at 10000 and resuming at 13000 adds 3000. The int casts wrap, but
            // the difference stays correct while the pause is under about 24 days.
            this.startTimeMillis += (int) System.currentTimeMillis() - this.pauseStartMillis;
            this.pauseStartMillis = -1;
        }
        startGame();
    }

    public final void startGame() {
        // The thread and its entities are created only while gameThread is null, so repeated
        // startApp calls cannot start a second thread.
        if ((this.gameThread == null) && this.launchPending) {
            this.gameThread = new Thread(this);
            cameraNode = new Entity(120);
            // Set before the thread starts so the thread sees the back-reference from its first
            // frame.
            cameraNode.refs[4] = this;
            Quaternion.setWindowSize(Quaternion.makeTriple(320, 240, 24));
            currentObject = new Entity(136);
            this.gameThread.start();
            return;
        }
        // Later starts after a suspend, or while busy, are turned into an event instead of a new
        // thread.
        if (this.suspended || this.busy) {
            Quaternion.dispatchEvent(-1, 4, this);
        }
    }

    public final void pauseApp() {
        int now = (int) System.currentTimeMillis();
        // Only the first pause is recorded, so repeated pauseApp calls before a resume do not
        // shorten the gap.
        if (this.pauseStartMillis == -1) {
            this.pauseStartMillis = now;
        }
        // Pause events are dispatched only once the game thread exists, when it is not busy, and
        // never after destroy.
        if ((!this.busy) && (!this.launchPending) && (!this.destroyed)) {
            this.needsResume = true;
            Quaternion.dispatchEvent(-1, 2, this);
        }
    }

    public final void destroyApp(boolean unconditional) {
        // The volatile flag makes teardown run at most once and lets the game thread see it.
        if (!this.destroyed) {
            this.destroyed = true;
            Blitter.initEntity(currentObject);
        }
    }

    public void run() {
        renderer = new GameScreen();
        enabled = true;
        Display.getDisplay(this).setCurrent(renderer);
        launchPending = false;
        while (true) {
            if (destroyed) {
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
                                int action = Quaternion.mapKeyToAction(eventArg, renderer);
                                Entity entity = currentObject;
                                // weights[8], weights[2] and weights[3] are exclusive: switching
                                // one on clears the other two, and pressing the same action again
                                // switches it off.
                                if (action == 111) {
                                    if (entity.weights[8] != 0)
                                        entity.weights[8] = 0;
                                    else {
                                        entity.weights[2] = 0;
                                        entity.weights[3] = 0;
                                        entity.weights[8] = 1;
                                    }
                                } else if (action == 109 && entity.weights[1] == 0) {
                                    entity.weights[1] = 1;
                                    entity.weights[2] = (short) (entity.weights[2] == 0 ? 1 : 0);
                                    if (entity.weights[2] != 0) {
                                        entity.weights[8] = 0;
                                        entity.weights[3] = 0;
                                    }
                                } else if (action == 115) {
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
                                if (currentObject.values[1] != action) {
                                    setSelected(action, false, currentObject);
                                }
                                break;
                            }
                            case 1: {
                                int action = Quaternion.mapKeyToAction(eventArg, renderer);
                                Entity entity = currentObject;
                                if (action == 111) {
                                    if (entity.values[1] != 111 && entity.weights[8] != 0) {
                                        entity.weights[8] = 0;
                                    }
                                } else if (action == 109 &&
                                        entity.weights[1] != 0) {
                                    entity.weights[1] = 0;
                                    if (entity.values[1] != 109) {
                                        entity.weights[2] = (short) (entity.weights[2] == 0 ? 1 : 0);
                                    }
                                }
                                setSelected(action, true, currentObject);
                                break;
                            }
                            case 2: {
                                needsResume = false;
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
                                suspended = false;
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
                                    setRedraw(lightingEnabled, buffer);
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
                                int[] size = Quaternion.makeTriple(width, height, GameScreen.getData(activeEntity)[2]);
                                int[] resized = Blitter.copyOf3(GameScreen.getData(activeEntity));
                                resized[0] = width;
                                resized[1] = height;
                                Quaternion.setWindowSize(size);
                                Quaternion.setSize((short) width, (short) height, current);
                                break;
                            }
                        }
                    }
                    eventsBlocked = false;
                }
                // Calls startApp again once the paused screen is showing.
                if (dirty && ((Displayable) renderer).isShown()) {
                    dirty = false;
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
                                    Entity target = (Entity) current.refs[4];
                                    handleEvent((Entity) current.refs[4], -119, Quaternion.getKind(action, current), target);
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
                    if (destroyed) {
                        return;
                    }
                    // Painting needs a fresh update pass (enabled) and at least one queued dirty
                    // rectangle (values[3]).
                    if (enabled && activeEntity.values[3] > 0) {
                        GameScreen screen = renderer;
                        Graphics graphics = screen.graphics;
                        synchronized (lock) {
                            // screen.active marks the bounds as loaded: they are copied from
                            // refs[10] once and reused on later frames.
                            if (!screen.active) {
                                short[] bounds = getClipRect(activeEntity);
                                screen.counter = bounds[0];
                                screen.dirtyFlag = bounds[1];
                                screen.mode = bounds[2];
                                screen.keyState = bounds[3];
                                screen.active = true;
                            }
                            thesimspool.setBounds(screen.counter, screen.dirtyFlag, screen.mode, screen.keyState, screen.root);
                            screen.root.refs[11] = graphics;
                            Entity view = activeEntity;
                            // Level 0 discards any queued rectangles and queues a single one
                            // covering the whole data width [0] by height [1].
                            if (view.level == 0) {
                                view.values[3] = 0;
                                Quaternion.packRect((short) 0, (short) 0,
                                        (short) GameScreen.getData(view)[0], (short) GameScreen.getData(view)[1], view);
                            }
                            // add a dirty rectangle for every visible child not already fully covered
                            if (view.level != 0 && view.weights[2] != 0) {
                                for (int index = 0; index < view.weights[2]; ++index) {
                                    if (isVisible2(((Entity[]) view.refs[1])[index]) && (Entity) ((Entity[]) view.refs[1])[index].refs[6] != null && ((Entity[]) view.refs[1])[index].axisSign == 0) {
                                        short childX = Blitter.sumDepth(((Entity[]) view.refs[1])[index]);
                                        short childY = Quaternion.accumulateOffset(((Entity[]) view.refs[1])[index]);
                                        short childW = GameScreen.getBoxWidth(((Entity[]) view.refs[1])[index]);
                                        short childH = getHeight(((Entity[]) view.refs[1])[index]);
                                        // Only the first dirty rectangle that overlaps the child
                                        // matters. If that overlap is smaller than the child, the
                                        // child's whole rectangle is queued. A child already fully
                                        // covered adds nothing.
                                        for (int index2 = 0; index2 < view.values[3]; ++index2) {
                                            short rectX = ((short[]) view.refs[7])[index2];
                                            short rectY = ((short[]) view.refs[8])[index2];
                                            short rectW = ((short[]) view.refs[9])[index2];
                                            int right = childX + childW;
                                            int rectRight = rectX + rectW;
                                            int bottom = childY + childH;
                                            int rectBottom = rectY + ((short[]) view.refs[6])[index2];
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
                                                    Quaternion.packRect(childX, childY, childW, childH, view);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    ((Entity[]) view.refs[1])[index].axisSign = 0;
                                }
                            }
                            // merge two rectangles when their bounding box wastes little area
                            int[] areas = (int[]) view.refs[3];
                            // Rectangles are stored column-wise: refs[7] x, refs[8] y, refs[9]
                            // width, refs[6] height, refs[3] area. A pair merges when its bounding
                            // box exceeds the two areas by at most values[1]. Example: (0,0,10,10)
                            // and (10,0,10,10) give a 20x10 box of 200 against 100+100, so the
                            // waste is 0. Overlapping pairs count the shared area twice, so the
                            // waste can go negative.
                            for (int index = 0; index < view.values[3] - 1; ++index) {
                                short x1 = ((short[]) view.refs[7])[index];
                                short y1 = ((short[]) view.refs[8])[index];
                                short w1 = ((short[]) view.refs[9])[index];
                                short h1 = ((short[]) view.refs[6])[index];
                                for (int index2 = index + 1; index2 < view.values[3]; ++index2) {
                                    short x2 = ((short[]) view.refs[7])[index2];
                                    short y2 = ((short[]) view.refs[8])[index2];
                                    short w2 = ((short[]) view.refs[9])[index2];
                                    short h2 = ((short[]) view.refs[6])[index2];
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
                                    if (area - (((int[]) view.refs[3])[index] + ((int[]) view.refs[3])[index2]) <= view.values[1]) {
                                        ((short[]) view.refs[7])[index] = left;
                                        ((short[]) view.refs[8])[index] = top;
                                        ((short[]) view.refs[9])[index] = mergedW;
                                        ((short[]) view.refs[6])[index] = mergedH;
                                        areas[index] = area;
                                        // Later entries move down over the merged one. The count
                                        // drops by one and index2 steps back, so the entry that
                                        // slid into that slot is tested against the grown
                                        // rectangle.
                                        for (int i = index2 + 1; i < view.values[3]; ++i) {
                                            ((short[]) view.refs[7])[i - 1] = ((short[]) view.refs[7])[i];
                                            ((short[]) view.refs[8])[i - 1] = ((short[]) view.refs[8])[i];
                                            ((short[]) view.refs[9])[i - 1] = ((short[]) view.refs[9])[i];
                                            ((short[]) view.refs[6])[i - 1] = ((short[]) view.refs[6])[i];
                                            areas[i - 1] = areas[i];
                                        }
                                        // Reloaded so that later pairs compare against the merged
                                        // bounds, not the originals.
                                        x1 = ((short[]) view.refs[7])[index];
                                        y1 = ((short[]) view.refs[8])[index];
                                        w1 = ((short[]) view.refs[9])[index];
                                        h1 = ((short[]) view.refs[6])[index];
                                        view.values[3] = view.values[3] - 1;
                                        index2--;
                                    }
                                }
                            }
                            // values[0] is the cursor over the dirty rectangles while they are
                            // drawn. It is set to -1 afterwards, and values[3] to 0, which empties
                            // the list.
                            view.values[0] = 0;
                            // slot, index, axisSign and enabled serve here as the clip x, y, width
                            // and height. They are saved so each dirty rectangle is intersected
                            // with the starting clip and then handed back through setBounds.
                            short savedX = view.slot;
                            short savedY = view.index;
                            short savedW = view.axisSign;
                            short savedH = view.enabled;
                            boolean more = true;
                            while (more) {
                                if (view.values[0] >= view.values[3]) {
                                    more = false;
                                } else {
                                    int index2 = view.values[0];
                                    short rectX = ((short[]) view.refs[7])[index2];
                                    short rectY = ((short[]) view.refs[8])[index2];
                                    int rectRight = rectX + ((short[]) view.refs[9])[index2];
                                    int clipRight = view.slot + view.axisSign;
                                    int rectBottom = rectY + ((short[]) view.refs[6])[index2];
                                    int clipBottom = view.index + view.enabled;
                                    if (rectX > view.slot) {
                                        view.slot = rectX;
                                    }
                                    if (rectY > view.index) {
                                        view.index = rectY;
                                    }
                                    if (rectRight < clipRight) {
                                        clipRight = rectRight;
                                    }
                                    if (rectBottom < clipBottom) {
                                        clipBottom = rectBottom;
                                    }
                                    view.axisSign = (short) (clipRight - view.slot);
                                    view.enabled = (short) (clipBottom - view.index);
                                    view.values[0] = view.values[0] + 1;
                                }
                                if (more) {
                                    // An empty intersection with the clip draws nothing.
                                    if (view.axisSign > 0 && view.enabled > 0) {
                                        GameScreen.drawEntity(view, Blitter.getCurrent());
                                    }
                                    setBounds(savedX, savedY, savedW, savedH, view);
                                }
                            }
                            view.values[0] = -1;
                            view.values[3] = 0;
                        }
                        enabled = false;
                        ((GameCanvas) screen).flushGraphics();
                    }
                    synchronized (lock) {
                        Vector loadQueue = (Vector) cameraNode.refs[3];
                        // Each pass loads the head entry. It leaves the queue only once reachable;
                        // otherwise it stays first and blocks the entries behind it until a later
                        // pass.
                        while (!loadQueue.isEmpty()) {
                            Entity head = (Entity) loadQueue.elementAt(0);
                            Blitter.loadStream(head);
                            if (!GameScreen.isAvailable(head)) {
                                break;
                            }
                            loadQueue.removeElement(head);
                        }
                    }
                }
            }
        }
    }


    public static int blitterOffset(Blitter blitter) {
        if (blitter.layer != 0) {
            return blitter.plusY;
        }
        int offset = 0;
        if (blitter.plusX == 2) {
            offset = 65536;
        } else if (blitter.plusX == 3) {
            offset = -65536;
        }
        return offset;
    }

    public static void placeSprite(int slot, int dx, int dy, boolean toTop, Entity entity) {
        Blitter blitter = ((Blitter[]) entity.refs[0])[slot];
        Blitter.placeCell(slot, blitter.sourceY + dx, blitter.sourceZ + dy, toTop, false, entity);
    }

    /**
     * Non-267 modes compare only the first three components and release the node only on a change.
     * Mode 267 sets the Fog colour and skips a null array.
     */
    public static void applyColor(short[] color, Entity entity) {
        if (entity.mode != 267) {
            short[] current = (short[]) entity.refs[2];
            boolean equal;
            if (current[0] == color[0] && current[1] == color[1] && current[2] == color[2]) {
                equal = true;
            } else {
                equal = false;
            }
            if (!equal) {
                GameScreen.copyTriple(color, (short[]) entity.refs[2]);
                GameScreen.releaseNode(entity);
            }
        } else if (color != null) {
            ((Fog) entity.refs[0]).setColor(Blitter.packRgb(color));
        }
    }

    /**
     * Returns the position of time between start and the next key as a 16.16 fraction, and 65536 when
     * the span is 0. In the wrapping case the span runs to keys[6] and on to keys[8]. Example:
     * keys[6]=100, start 80, keys[8]=10 gives a span of 30; time=5 becomes 105, giving (25<<16)/30 =
     * 54613.
     */
    public static int computeFraction(int time, int key, int nextKey, short[] keys) {
        short start = keys[8 + key];
        int span = 0;
        if (nextKey >= keys[0]) {
            if (keys[6] != 0) {
                span = (keys[6] - start) + keys[8];
                if (time < start) {
                    time += keys[6];
                }
            }
        } else {
            span = keys[8 + nextKey] - start;
        }
        if (span == 0) {
            return 65536;
        }
        return ((time - start) << 16) / span;
    }

    /**
     * True only when refs[2] is reachable and every non-null entry among the first six is
     * reachable. Null entries do not count against it.
     */
    public static boolean allSlotsFilled(Entity entity) {
        int allAvailable;
        boolean filled = false;
        if ((Entity) entity.refs[2] != null && GameScreen.isAvailable((Entity) entity.refs[2])) {
            Entity[] slots = (Entity[]) ((Entity) Blitter.getCurrent().refs[9]).refs[14];
            int index = 0;
            while (true) {
                if (index >= 6) {
                    allAvailable = 1;
                    break;
                } else if (slots[index] != null && !GameScreen.isAvailable(slots[index])) {
                    allAvailable = 0;
                    break;
                } else {
                    index++;
                }
            }
            if (allAvailable != 0) {
                filled = true;
            }
        }
        return filled;
    }

    /**
     * Level 0 makes the painter in run replace an entity's dirty list with one full-size
     * rectangle.
     */
    public static void setCounter(int value, Entity entity) {
        entity.values[6] = value;
        entity.level = 0;
    }

    public static void setFlag(boolean value, Entity entity) {
        entity.flag = (short) (value ? 1 : 0);
    }

    /**
     * Pops from the top of cacheSlots while cacheTop is not negative. Because cacheTop starts at
     * -1, new objects are made until something raises it.
     */
    public static Quaternion obtainQuaternion() {
        if (cacheTop >= 0) {
            return cacheSlots[cacheTop--];
        }
        return new Quaternion();
    }

    /**
     * align 0 gives 0, align 1 half the difference, any other align the full difference. The half is an
     * arithmetic shift, so -3 becomes -2.
     */
    public static short scaleDelta(byte align, short width, short lineWidth) {
        int delta = 0;
        if (align != 0) {
            delta = (short) (width - lineWidth);
            if (align == 1) {
                delta >>= 1;
            }
        }
        return (short) delta;
    }

    public static void createVector(int initialCapacity, int capacityIncrement, Entity entity) {
        entity.refs[0] = new Vector(initialCapacity, capacityIncrement);
    }

    /**
     * The long keeps the 16-bit shift from overflowing. to == from throws ArithmeticException.
     */
    public static int computeSlope(int from, int to, int offset) {
        return (int) (((long) ((-from) - offset) << 16) / (to - from));
    }

    /**
     * Bit 16384 of values[5] is only ever set here, never cleared. Mode 236 instead copies that
     * flag of source into child 6's dirty field.
     */
    public static void updateCost(Entity source, Entity target) {
        if (target.mode != 236) {
            target.values[6] = classifyFrame(source);
            if (target.values[6] > 1) {
                target.values[5] |= 16384;
                return;
            }
            return;
        }
        ((Entity[]) target.refs[0])[6].dirty = (short) (ActorMotion.hasFlag(16384, source) ? 1 : 0);
    }

    public static void refreshLink(int slot, boolean loop, Entity entity) {
        if (ActorMotion.getSlotNode(slot, (Entity) entity.refs[1]) != null && entity.flag != 0) {
            Entity child = (Entity) entity.refs[0];
            linkParent(ActorMotion.getSlotNode(slot, (Entity) entity.refs[1]), child);
            ActorMotion.setLoop(loop, (Entity) entity.refs[0]);
            GameScreen.startPlayer((Entity) entity.refs[0]);
        }
    }

    public static short[] getClipRect(Entity entity) {
        return (short[]) entity.refs[10];
    }

    /**
     * Big-endian: 0x12345678 is written as 12 34 56 78. Mode 204 writes the high short and then
     * the low short.
     */
    public static void writeInt(int value, Entity entity) {
        if (entity.mode != 204) {
            byte[] bytes = (byte[]) entity.refs[1];
            bytes[0] = (byte) ((value >> 24) & 255);
            bytes[1] = (byte) ((value >> 16) & 255);
            bytes[2] = (byte) ((value >> 8) & 255);
            bytes[3] = (byte) (value & 255);
            ActorMotion.writeBytes(bytes, 4, entity);
            return;
        }
        Blitter.writeShort((short) ((value & -65536) >> 16), entity);
        Blitter.writeShort((short) (value & 65535), entity);
    }

    public static Quaternion[] createQuaternions(int count) {
        Quaternion[] quaternions = new Quaternion[count];
        for (int i = 0; i < count; i++) {
            quaternions[i] = new Quaternion();
        }
        return quaternions;
    }

    /**
     * An unrecognized mode only prints a trace and leaves -1, which Texture2D.setFiltering rejects
     * with IllegalArgumentException.
     */
    public static void setFilteringMode(int level, int image, Entity entity) {
        entity.values[1] = level;
        entity.values[0] = image;
        int levelFilter = -1;
        int imageFilter = -1;
        // values are M3G Texture2D filter codes
        int levelMode = entity.values[1];
        if (levelMode == 0) {
            levelFilter = 208;
        } else if (levelMode == 1) {
            levelFilter = 210;
        } else if (levelMode == 2) {
            levelFilter = 209;
        } else {
            new Exception("Unrecognized flag !").printStackTrace();
        }
        int imageMode = entity.values[0];
        if (imageMode == 0) {
            imageFilter = 210;
        } else if (imageMode == 1) {
            imageFilter = 209;
        } else {
            new Exception("Unrecognized flag !").printStackTrace();
        }
        ((Texture2D) entity.refs[1]).setFiltering(levelFilter, imageFilter);
    }

    /**
     * Each entity updates before its children. Recursion descends only into children whose mode
     * passes isAncestor with 137.
     */
    public static void refreshAll(Entity entity) {
        Quaternion.updateState(entity);
        for (int index = 0; index < ((Vector) entity.refs[0]).size(); index++) {
            Entity child = (Entity) ((Vector) entity.refs[0]).elementAt(index);
            if (child != null && (child instanceof Entity) && Quaternion.isAncestor(child.mode, (short) 137)) {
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
        short mode = entity.mode;
        if (mode == 35 || mode == 78) {
            return entity.values[1];
        }
        if (mode == 56 || mode == 165) {
            return entity.values[1];
        }
        if (mode == 114 || mode == 131 || mode == 159 || mode == 174 || mode == 178 || mode == 219 || mode == 269 || mode == 270) {
            return entity.values[1];
        }
        if (mode != 168) {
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
    public static Quaternion composeRotation(int i, Entity entity) {
        ActorMotion.consumeChange(entity);
        Quaternion target = (Quaternion) entity.refs[0];
        Quaternion first = (Quaternion) entity.refs[1];
        Quaternion second = (Quaternion) entity.refs[2];
        Quaternion product = obtainQuaternion();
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
        linkChild((Entity) entity.refs[5], 1006, ((Entity[]) entity.refs[29])[entity.values[9]]);
        entity.values[9] = entity.values[9] + 1;
    }

    /**
     * Height is read from the flag field.
     */
    public static short getHeight(Entity entity) {
        return entity.flag;
    }

    public static short getBoxTop(Entity entity) {
        return entity.layer;
    }

    // Enters the game screen's phase that has become current (advanceState2); cause is the index
    // of the phase it replaced, -1 when the screen starts (initPhases).
    public static void completeAction(int cause, Entity phase) {
        // refs[0] is the owner (the screen), refs[1] its table view and refs[2] the game; type 141
        // also reads the room from refs[3]. Types not listed fall to the default and return without
        // changing anything. routeByKind hands a phase on to the next one at once.
        switch (phase.mode) {
            case 8:
                {
                    Entity target = (Entity) phase.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    // Only cause 6 rewinds the motion before its state is applied to the holder.
                    if (cause == 6) {
                        Blitter.resetMotion(motion);
                    }
                    Entity holder = (Entity) target.refs[1];
                    Blitter.applyState(ActorMotion.stateOf(2, motion), true, holder);
                    ActorMotion.setAllFlags(((Entity) target.refs[1]).dirty != 0, (Entity) phase.refs[1]);
                    Entity actor = (Entity) phase.refs[1];
                    setActiveSlot(getPose(motion), actor);
                    Quaternion.resetPose((Entity) phase.refs[1]);
                    updateView((Entity) phase.refs[1]);
                    GameScreen.setWaiting(false, (Entity) phase.refs[1]);
                    // The follow-up action plays only while weights[0] of the owner's refs[13] is
                    // nonzero.
                    if ((byte) ((Entity) ((Entity) phase.refs[0]).refs[13]).weights[0] != 0) {
                        changePose((byte) 1, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    }
                    // -1 in values[0] marks this phase as completed through this path.
                    phase.values[0] = -1;
                    GameScreen.setPhase(0, (Entity) ((Entity) ((Entity) phase.refs[2]).refs[3]).refs[0]);
                    Quaternion.setSitting(true, (Entity) phase.refs[1]);
                    setFlags(8192, (Entity) phase.refs[2]);
                    Entity owner = (Entity) phase.refs[0];
                    owner.values[6] = 2;
                    owner.dirty = 1;
                    return;
                }
            case 20:
                {
                    Entity slot = (Entity) ((Entity) phase.refs[2]).refs[3];
                    Entity actor = (Entity) phase.refs[1];
                    ActorMotion.setStateFlag((short) 31, false, actor);
                    ActorMotion.setStateFlag((short) 30, true, actor);
                    GameScreen.setWaiting(false, (Entity) phase.refs[1]);
                    // The target screen is set and pushed only for cause -1 while the owner is
                    // active.
                    if (cause == -1 && ((Entity) phase.refs[0]).flag != 0) {
                        Entity owner = (Entity) phase.refs[0];
                        GameScreen.setTarget(getValue(slot), owner);
                        Blitter.positionItem(2, 1, false, 0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                        changePose((byte) 14, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    }
                    // phase.dirty is 1 only if the item check on the screen stack succeeds. Both
                    // later branches test it.
                    phase.dirty = (short) (ActorMotion.hasStatus(2, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]) ? 1 : 0);
                    if (phase.dirty != 0 && GameScreen.isAtGoal((Entity) ((Entity) phase.refs[2]).refs[3])) {
                        changePose((byte) 14, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    }
                    // The owner is released only while the banner is not ready (its level, which
                    // advanceState2 reads as it leaves the banner). Once it is, the block below
                    // returns before routeByKind is reached.
                    if (phase.dirty != 0 && !ActorMotion.isReady(phase)) {
                        Entity owner = (Entity) phase.refs[0];
                        owner.values[6] = 0;
                        owner.dirty = 1;
                    }
                    if (ActorMotion.isReady(phase)) {
                        GameScreen.stop(slot);
                        Entity actorData = (Entity) phase.refs[1];
                        updateView(actorData);
                        Entity icons = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5];
                        Blitter.selectItem(((Entity[]) actorData.refs[35])[28], 0, icons);
                        ActorMotion.setStateFlag((short) 28, false, actorData);
                        setBusy(true);
                        Entity screens = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                        // The screen value is captured before any screen is pushed, so the
                        // positionItem calls at the end can restore it first.
                        int previous = screens.values[0];
                        Entity camera = (Entity) ((Entity) phase.refs[0]).refs[13];
                        ActorMotion.setupView((byte) 1, camera);
                        Quaternion rotation = new Quaternion(GameScreen.getRotation((Entity) ((Entity) ((Entity) camera.refs[34]).refs[3]).refs[0]));
                        // Starts from the zero vector and adds the first node's x, y and z, so
                        // position is a copy of that node's coordinates.
                        Entity position = new Entity(Quaternion.newZeroTransform(), 132);
                        position.values[0] = position.values[0] + ((Blitter[]) ((Entity) ((Entity) camera.refs[34]).refs[5]).refs[0])[0].sourceY;
                        position.values[1] = position.values[1] + ((Blitter[]) ((Entity) ((Entity) camera.refs[34]).refs[5]).refs[0])[0].timer;
                        position.values[2] = position.values[2] + ((Blitter[]) ((Entity) ((Entity) camera.refs[34]).refs[5]).refs[0])[0].sourceZ;
                        Quaternion facing = new Quaternion(Blitter.newRenderState());
                        Quaternion bodyRotation = GameScreen.getRotation((Entity) ((Entity) ((Entity) camera.refs[34]).refs[3]).refs[0]);
                        Quaternion cameraRotation = (Quaternion) camera.refs[26];
                        fillMatrixFromVertex(unitXVector(16), camera.values[17], 16, cameraRotation);
                        Quaternion rotatedCamera = (Quaternion) camera.refs[26];
                        // The product of the rotated camera and the body rotation is copied into
                        // facing, so facing holds its own values.
                        Quaternion product = obtainQuaternion();
                        ActorMotion.multiply(product, rotatedCamera, bodyRotation);
                        facing.x = product.x;
                        facing.y = product.y;
                        facing.z = product.z;
                        facing.w = product.w;
                        // facing times the z axis (-z, y, -x, w) gives its back direction, as
                        // ActorMotion.invertOffset turns a shot's.
                        GameScreen.rotateVector(-facing.z, facing.y, -facing.x, facing.w, (Entity) camera.refs[30], 16, facing);
                        Blitter.addVectors(GameScreen.scaleCopy(camera.values[18], 16, (Entity) camera.refs[30]), position);
                        // The vertical offset from camera.values[13] is added after addVectors
                        // has added the point.
                        position.values[1] = position.values[1] + camera.values[13];
                        Entity currentScreens = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                        // Only screen 4 or screen 5 plays a follow-up. Any other screen value
                        // skips playback but still restores the screens below.
                        if (currentScreens.values[0] == 4) {
                            changePose((byte) 20, position, rotation, camera);
                        } else if (currentScreens.values[0] == 5) {
                            changePose((byte) 21, position, rotation, camera);
                        }
                        // The saved screen is pushed first and the one returned by selectSlot
                        // second. The reverse order would leave the other screen on top.
                        Blitter.positionItem(previous, 1, false, 0, screens);
                        Blitter.positionItem(Blitter.selectSlot(), 1, false, 0, screens);
                        return;
                    }
                    if (phase.dirty == 0) {
                        Blitter.routeByKind(phase);
                    }
                    return;
                }
            case 32:
                {
                    ActorMotion.setStateFlag((short) 28, false, (Entity) phase.refs[1]);
                    int kind = Quaternion.getValue((Entity) phase.refs[2]);
                    // Only kinds 0 and 1 open screen 6. Every other kind goes on to the next phase
                    // at once.
                    if (kind != 0 && kind != 1) {
                        Blitter.routeByKind(phase);
                    } else {
                        setBusy(true);
                        changePose((byte) 22, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                        Blitter.positionItem(6, 1, false, 0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                        ActorMotion.setStateFlag((short) 29, true, (Entity) phase.refs[1]);
                        Entity actor = (Entity) phase.refs[1];
                        ActorMotion.setStateFlag((short) 31, false, actor);
                        ActorMotion.setStateFlag((short) 30, true, actor);
                    }
                    // Button 4, the owner release and the schedule run for every kind.
                    ActorMotion.notifyIfValid(4, false, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]);
                    Entity owner = (Entity) phase.refs[0];
                    owner.values[6] = -1;
                    owner.dirty = 1;
                    schedule(5, 3, (Entity) phase.refs[0]);
                    return;
                }
            case 34:
                {
                    Entity target = (Entity) phase.refs[2];
                    Entity path = (Entity) ((Entity) target.refs[2]).refs[11];
                    // The sound plays only for cause -1: 15 when the target's values[9] is 2,
                    // otherwise 14.
                    if (cause == -1) {
                        int sound;
                        if (((Entity) target.refs[6]).values[9] == 2) {
                            sound = 15;
                        } else {
                            sound = 14;
                        }
                        changePose((byte) sound, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    }
                    Blitter.resetPath(target);
                    Quaternion.reset(path);
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    if (((Entity) target.refs[6]).values[9] == 2) {
                        // For values[9] == 2 the angle is random in 0..32700. The turn is shifted
                        // by -3277 so it is centred on zero: 3277 is about 0.05 in 16.16.
                        short randomAngle = GameScreen.randomRange((short) 0, (short) 32700);
                        int randomTurn = GameScreen.randomRange((short) 0, (short) 6554) - 3277;
                        motion.values[2] = randomTurn;
                        motion.values[1] = randomAngle;
                    } else if (!GameScreen.isUnset((Entity) target.refs[3])) {
                        motion.values[2] = 0;
                        motion.values[1] = 0;
                    }
                    // The speed below is (values[6] - the arccos of values[3]) * values[7] +
                    // values[1], then multiplied by 4. 262144 >> 16 is 4.0 in 16.16, so 1.5
                    // (98304) gives 6.0 (393216).
                    Entity linear = new Entity(132);
                    Entity angular = new Entity(132);
                    ActorMotion.stateOf(2, motion);
                    // 16.16 fixed-point arithmetic throughout
                    int speed = (int) ((long) ((int) ((long) (motion.values[6] - Blitter.fixedAcosSeries(16, motion.values[3])) * motion.values[7] >> 16) + motion.values[1])
                            * 262144 >> 16);
                    int noTurn;
                    // Yaw and turn are applied only when the turn amount is nonzero.
                    if (motion.values[2] == 0) {
                        noTurn = 1;
                    } else {
                        noTurn = 0;
                    }
                    if (noTurn == 0) {
                        // The low bit of values[1] picks the yaw sign, so even and odd angles turn
                        // opposite ways.
                        if ((motion.values[1] & 1) != 0) {
                            Quaternion.setYaw(-motion.values[2], motion);
                        } else {
                            Quaternion.setYaw(motion.values[2], motion);
                        }
                        Blitter.turn(motion.values[2], motion);
                    }
                    // The linear velocity is the x and z of motion.refs[3] scaled by speed. Y is
                    // always 0 here.
                    linear.values[0] = (int) ((long) ((Entity) motion.refs[3]).values[0] * speed >> 16);
                    linear.values[1] = 0;
                    linear.values[2] = (int) ((long) ((Entity) motion.refs[3]).values[2] * speed >> 16);
                    // Note the order: spinX comes from values[5] and spinY from values[4]. Each is
                    // scaled by speed and then by 1846084, which is about 28.17 in 16.16.
                    int spinX = (int) ((long) (int) ((long) motion.values[5] * speed >> 16) * 1846084 >> 16);
                    int spinY = (int) ((long) (int) ((long) motion.values[4] * speed >> 16) * 1846084 >> 16);
                    // The squared length of (spinX, spinY, 0) is summed in 16.16. Zero, or a sum
                    // that wraps to a negative value, yields no spin, and this also keeps the
                    // division below from dividing by zero.
                    int lengthSquared = (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0;
                    if (lengthSquared <= 0) {
                        angular.values[0] = 0;
                        angular.values[1] = 0;
                        angular.values[2] = 0;
                    } else {
                        int length = GameScreen.fixedSqrt(16, lengthSquared);
                        // 2^62 divided by the 16.16 length and shifted right by 30 gives 1/length
                        // in 16.16. For a length of 2.0 (131072): 2^62 / 131072 = 2^45, and >> 30
                        // gives 32768, which is 0.5.
                        int inverse = (int) (4611686018427387904L
                                / GameScreen.fixedSqrt(16, (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0) >> 30);
                        // The unit spin vector is rotated by motion.refs[2], then multiplied by
                        // the length again. The result keeps the original magnitude with the new
                        // direction.
                        Quaternion.rotateVector(angular, (int) ((long) spinX * inverse >> 16), (int) ((long) spinY * inverse >> 16), (int) (0L * inverse >> 16), 16,
                                (Quaternion) motion.refs[2]);
                        angular.values[0] = (int) ((long) angular.values[0] * length >> 16);
                        angular.values[1] = (int) ((long) angular.values[1] * length >> 16);
                        angular.values[2] = (int) ((long) angular.values[2] * length >> 16);
                    }
                    Entity body = (Entity) target.refs[2];
                    int velocityX = linear.values[0];
                    int velocityY = linear.values[1];
                    int velocityZ = linear.values[2];
                    int spinVelocityX = angular.values[0];
                    int spinVelocityY = angular.values[1];
                    int spinVelocityZ = angular.values[2];
                    int scaledVelocityX = velocityX;
                    int scaledVelocityY = velocityY;
                    int scaledVelocityZ = velocityZ;
                    int scaledSpinX = spinVelocityX;
                    int scaledSpinY = spinVelocityY;
                    int scaledSpinZ = spinVelocityZ;
                    // When the body's values[9] is 2, both velocity and spin are scaled by 72090,
                    // which is 1.1 in 16.16. For example, 65536 becomes 72090.
                    if (((Entity) ((Entity) body.refs[10]).refs[6]).values[9] == 2) {
                        scaledVelocityX = (int) ((long) velocityX * 72090 >> 16);
                        scaledVelocityY = (int) ((long) velocityY * 72090 >> 16);
                        scaledVelocityZ = (int) ((long) velocityZ * 72090 >> 16);
                        scaledSpinX = (int) ((long) spinVelocityX * 72090 >> 16);
                        scaledSpinY = (int) ((long) spinVelocityY * 72090 >> 16);
                        scaledSpinZ = (int) ((long) spinVelocityZ * 72090 >> 16);
                    }
                    Blitter node = ((Blitter[]) ((Entity) ((Entity) body.refs[10]).refs[5]).refs[0])[0];
                    Blitter.setVelocity(scaledVelocityX, scaledVelocityY, scaledVelocityZ, node);
                    Blitter.setTransform(scaledSpinX, scaledSpinY, scaledSpinZ, node);
                    // Both flags are raised after the new velocity and spin are written.
                    node.dirty = true;
                    node.visible = true;
                    body.dirty = 0;
                    setActiveSlot(0, (Entity) phase.refs[1]);
                    setFlags(32768, target);
                    schedule(5, 3, (Entity) phase.refs[0]);
                    return;
                }
            case 72:
                {
                    phase.dirty = 1;
                    // options is read before settings.values[3] is cleared at the reset below, so
                    // the slot and screen choices use the flags from before the reset.
                    int options = ((Entity) ((Entity) phase.refs[2]).refs[6]).values[3];
                    Entity target = (Entity) phase.refs[2];
                    Entity slots = (Entity) target.refs[5];
                    // 0x200 wins over 0x100, and 0x400 wins over 0x800. At most one slot from each
                    // pair is set.
                    if ((options & 0x200) != 0) {
                        GameScreen.layoutAndDraw(0, 1, true, slots);
                    } else if ((options & 0x100) != 0) {
                        GameScreen.layoutAndDraw(0, 0, true, slots);
                    }
                    if ((options & 0x400) != 0) {
                        GameScreen.layoutAndDraw(8, 2, true, slots);
                    } else if ((options & 0x800) != 0) {
                        GameScreen.layoutAndDraw(9, 2, true, slots);
                    }
                    // Clears 16 and 50 entries. The arrays in refs[13]/refs[12] and
                    // refs[9]/refs[8] must hold at least that many, or the loops throw.
                    for (int k = 15; k >= 0; k--) {
                        ((int[]) target.refs[13])[k] = 0;
                        ((int[]) target.refs[12])[k] = -1;
                    }
                    for (int k = 49; k >= 0; k--) {
                        ((int[]) target.refs[9])[k] = 0;
                        ((int[]) target.refs[8])[k] = -1;
                    }
                    target.values[0] = 0;
                    if ((((Entity) target.refs[6]).values[3] & 2) != 0) {
                        // Advances to the next slot and wraps around. With 3 slots, index 2 moves
                        // to 0. target.values[7] must not be 0, or the modulo throws.
                        int next = (getValue((Entity) target.refs[3]) + 1) % target.values[7];
                        target.refs[3] = ((Entity[]) target.refs[4])[next];
                    }
                    // Kind 3 keeps its motion; every other kind resets it.
                    if (Quaternion.getValue(target) != 3) {
                        Quaternion.reset((Entity) ((Entity) target.refs[3]).refs[0]);
                    }
                    Entity settings = (Entity) target.refs[6];
                    settings.values[2] = 0;
                    settings.values[11] = 0;
                    settings.values[0] = 0;
                    settings.values[1] = 0;
                    settings.values[4] = 18;
                    settings.dirty = 0;
                    settings.values[3] = 0;
                    settings.values[5] = 0;
                    settings.layer = 0;
                    settings.enabled = 0;
                    int shape = getDepth((Entity) settings.refs[2]);
                    // Shapes 0 and 1 only refresh level. Shape 2 searches the parts, and any
                    // other shape resets the extra entity only when its kind is 3.
                    if (shape != 0 && shape != 1) {
                        if (shape == 2) {
                            Entity parts = (Entity) ((Entity) settings.refs[2]).refs[5];
                            // Finds the first part from index 1 that has any of the low five flag
                            // bits set. If no part matches, values[8] keeps its old value.
                            int k = 1;
                            while (true) {
                                if (k >= settings.values[6]) {
                                    break;
                                }
                                if ((((Blitter[]) parts.refs[0])[k].flags & 0x1f) != 0) {
                                    settings.values[8] = k;
                                    break;
                                }
                                k++;
                            }
                        } else if (Quaternion.getValue((Entity) settings.refs[2]) == 3) {
                            Entity extra = (Entity) settings.refs[3];
                            // Type 240 clears values[1] and values[2] as well as values[0].
                            if (extra.mode != 240) {
                                extra.dirty = 1;
                                extra.values[0] = 0;
                            } else {
                                extra.dirty = 1;
                                extra.values[0] = 0;
                                extra.values[2] = 0;
                                extra.values[1] = 0;
                            }
                        }
                    } else {
                        settings.level = (short) (Blitter.isClear(((Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[3]).values[0], settings) ? 1 : 0);
                    }
                    // Clears one boolean per entry, values[6] in all. The array must be at least
                    // that long.
                    for (int k = 0; k < settings.values[6]; k++) {
                        ((boolean[]) settings.refs[0])[k] = false;
                    }
                    Quaternion.reset((Entity) settings.refs[1]);
                    Quaternion.reset((Entity) target.refs[2]);
                    Quaternion.reset((Entity) target.refs[7]);
                    Quaternion.reset((Entity) target.refs[0]);
                    int kind = Quaternion.getValue((Entity) phase.refs[2]);
                    // Only kinds 0 and 1 change the screen. Other kinds just reset phase.dirty
                    // before going on.
                    if (kind != 0 && kind != 1) {
                        phase.dirty = 0;
                    } else {
                        int notify = 1;
                        // Bit 2 of the saved options selects screen 4, otherwise screen 5. On
                        // screen 5 any nonzero cause suppresses the target push.
                        if ((options & 2) != 0) {
                            ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]).values[0] = 4;
                        } else {
                            ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]).values[0] = 5;
                            if (cause != 0) {
                                notify = 0;
                            }
                        }
                        // Flag 32768 is set only when none of the bits in 0x447f are set in the
                        // target's values[6].
                        if ((((Entity) phase.refs[2]).values[6] & 0x447f) == 0) {
                            setFlags(32768, (Entity) phase.refs[2]);
                        }
                        if (notify != 0) {
                            Entity owner = (Entity) phase.refs[0];
                            GameScreen.setTarget(getValue((Entity) ((Entity) phase.refs[2]).refs[3]), owner);
                            Blitter.positionItem(2, 1, false, 0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                        }
                    }
                    // The next phase is chosen for every kind, after the screen changes above; a set
                    // dirty picks the turn banner.
                    Blitter.routeByKind(phase);
                    return;
                }
            case 87:
                {
                    Entity target = (Entity) phase.refs[2];
                    Entity slot = (Entity) target.refs[3];
                    Entity motion = (Entity) slot.refs[0];
                    // The follow-up action plays only while weights[0] is nonzero.
                    if ((byte) ((Entity) ((Entity) phase.refs[0]).refs[13]).weights[0] != 0) {
                        changePose((byte) 14, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    }
                    setBusy(false);
                    ActorMotion.resetState(phase);
                    ActorMotion.updateTargetActive(false, target);
                    GameScreen.setVisible(false, motion);
                    ActorMotion.setEnabled(true, target);
                    motion.dirty = 1;
                    ActorMotion.setAllFlags(false, (Entity) phase.refs[1]);
                    Blitter.setLocked(false, (Entity) phase.refs[1]);
                    // Freeing the actor, resetting idle and flag 16384 happen only when the slot
                    // is not empty.
                    if (!GameScreen.isUnset(slot)) {
                        GameScreen.setFree(true, (Entity) phase.refs[1]);
                        ActorMotion.resetIdle((Entity) phase.refs[1]);
                        setFlags(16384, (Entity) phase.refs[2]);
                    }
                    setActiveSlot(0, (Entity) phase.refs[1]);
                    schedule(5, 2, (Entity) phase.refs[0]);
                    return;
                }
            case 100:
                {
                    Entity target = (Entity) phase.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    // The computer chooses its shot afresh each turn (update marks the game ready).
                    ActorMotion.setReady(false, target);
                    Quaternion.clearTransforms(motion);
                    Blitter.resetMotion(motion);
                    if (cause == -1) {
                        int sound;
                        if (((Entity) target.refs[6]).values[9] == 2) {
                            sound = 15;
                        } else {
                            sound = 14;
                        }
                        changePose((byte) sound, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    }
                    ActorMotion.updateTargetActive(false, target);
                    GameScreen.setVisible(false, motion);
                    motion.dirty = 1;
                    setFlags(32768, target);
                    return;
                }
            case 141:
                {
                    phase.values[0] = 0;
                    Entity target = (Entity) phase.refs[2];
                    Entity screens = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    motion.values[0] = 0;
                    motion.dirty = 1;
                    updateView((Entity) phase.refs[1]);
                    Entity room = (Entity) phase.refs[3];
                    Entity place = (Entity) phase.refs[2];
                    // The spot in use before this call is captured here, because room.dirty is
                    // overwritten below.
                    byte previousSpot = (byte) room.dirty;
                    byte spot = -1;
                    // The search covers entries 0..6 when the place's values[9] is 2, and only
                    // 2..6 otherwise. room.refs[4] must hold at least 7 entries.
                    int index = 2;
                    if (((Entity) place.refs[6]).values[9] == 2) {
                        index = 0;
                    }
                    for (; index < 7; index++) {
                        Entity candidate = ((Entity[]) room.refs[4])[index];
                        Entity left = (Entity) candidate.refs[2];
                        Entity right = (Entity) candidate.refs[3];
                        if (ActorMotion.hasNoContact(place, (Entity) candidate.refs[1], room)) {
                            int free;
                            // A candidate is free only when the place overlaps neither its left
                            // nor its right neighbour.
                            if (!ActorMotion.hasNoContact(place, left, room) && !ActorMotion.hasNoContact(place, right, room)) {
                                free = 1;
                            } else {
                                free = 0;
                            }
                            Entity leftPoint = new Entity(GameScreen.computeTransform(place, Blitter.getOwner(left), room), 132);
                            Entity rightPoint = new Entity(GameScreen.computeTransform(place, Blitter.getOwner(right), room), 132);
                            int inside;
                            // This is a bitwise AND of the two results. The corner test runs only
                            // when they share no set bit; otherwise the candidate counts as
                            // inside.
                            if ((Blitter.computeClipCode(place, leftPoint, room) & Blitter.computeClipCode(place, rightPoint, room)) == 0) {
                                Entity start = new Entity(GameScreen.computeTransform(place, Blitter.getOwner(left), room), 132);
                                int startX = start.values[0];
                                int startZ = start.values[2];
                                Entity end = new Entity(GameScreen.computeTransform(place, Blitter.getOwner(right), room), 132);
                                // The last two arguments are the left-to-right direction turned a
                                // quarter turn. A direction (dx, dz) gives (-dz, dx).
                                Blitter edge = new Blitter(0, startX, startZ, -(end.values[2] - startZ), end.values[0] - startX, 4);
                                inside = 1;
                                // All four corners of the 83231 by 166461 rectangle (about 1.27 by
                                // 2.54 in 16.16) must be on the non-negative side. One negative
                                // corner rejects the candidate.
                                if (ActorMotion.computeDepth(0, 0, false, edge) < 0) {
                                    inside = 0;
                                }
                                if (inside != 0 && ActorMotion.computeDepth(83231, 0, false, edge) < 0) {
                                    inside = 0;
                                }
                                if (inside != 0 && ActorMotion.computeDepth(0, 166461, false, edge) < 0) {
                                    inside = 0;
                                }
                                if (inside != 0 && ActorMotion.computeDepth(83231, 166461, false, edge) < 0) {
                                    inside = 0;
                                }
                            } else {
                                inside = 1;
                            }
                            // The first candidate that is both free and inside wins, and later
                            // entries are not checked.
                            if (free != 0 && inside != 0) {
                                spot = (byte) index;
                                break;
                            }
                        }
                    }
                    int offset;
                    // The offset is chosen while spot can still be -1. After the fallback to 6
                    // below, a failed search would look like a real match. 15073 is about 0.23 in
                    // 16.16.
                    if (spot == -1) {
                        offset = 15073;
                    } else {
                        offset = 0;
                    }
                    Entity anchor = (Entity) room.refs[6];
                    updateRefs(new Entity(0, 0, offset, 132), anchor);
                    if (spot == -1) {
                        spot = 6;
                    }
                    Entity layout = Quaternion.getActiveRoot();
                    int slotIndex = getValue((Entity) place.refs[3]);
                    Entity entry;
                    if (1 == Quaternion.getValue(place)) {
                        entry = ((Entity[]) layout.refs[4])[slotIndex];
                    } else if (slotIndex == 0) {
                        entry = (Entity) layout.refs[2];
                    } else {
                        entry = (Entity) layout.refs[3];
                    }
                    Entity found = ActorMotion.findById(entry.values[0], layout);
                    int changed;
                    // The model is reloaded only when the spot differs from the one saved on
                    // entry.
                    if (previousSpot != spot) {
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                    int spotChanged = changed;
                    if (changed != 0) {
                        // The old model is freed, detached and unloaded, and its pool entry
                        // released, before the new one is loaded. room.dirty holds -1 in between.
                        if ((Entity) room.refs[5] != null) {
                            Entity model = (Entity) room.refs[5];
                            GameScreen.releaseObject(model);
                            dispose(model);
                            GameScreen.releaseObject(model);
                            room.dirty = -1;
                            Quaternion.setParentLink(null, (Entity) room.refs[1]);
                            Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                            updateTimers((Entity) room.refs[3], pool);
                            room.refs[3] = null;
                        }
                        room.dirty = spot;
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        // The pool state is forced to 1 only for the load and restored afterwards.
                        short savedState = pool.dirty;
                        pool.dirty = 1;
                        // spot is always 0..6 by this point, so the default value is never kept.
                        // Spot 6 uses the same id as the default.
                        int modelId = 983070;
                        switch (spot) {
                            case 0:
                                modelId = 884763;
                                break;
                            case 1:
                                modelId = 1015839;
                                break;
                            case 2:
                                modelId = 917532;
                                break;
                            case 3:
                                modelId = 950301;
                                break;
                            case 4:
                                modelId = 1048608;
                                break;
                            case 5:
                                modelId = 1081377;
                                break;
                            case 6:
                                modelId = 983070;
                                break;
                            default:
                                break;
                        }
                        Entity loaded = buildChildTree(modelId, pool);
                        room.refs[3] = loaded;
                        Entity loadedMotion = (Entity) ((Entity) room.refs[3]).refs[0];
                        loadedMotion.values[3] = 0;
                        Quaternion.bind(loadedMotion, (Entity) room.refs[1]);
                        pool.dirty = savedState;
                    }
                    int modelChanged;
                    // The model is attached again if the spot changed, if nothing is attached, or
                    // if the found entry has a different index.
                    if ((Entity) room.refs[0] != null && getValue((Entity) room.refs[0]) == getValue(found)) {
                        modelChanged = 0;
                    } else {
                        modelChanged = 1;
                    }
                    if (spotChanged != 0 || modelChanged != 0) {
                        room.refs[0] = found;
                        Entity attached = rebuildNode((Entity) ((Entity) room.refs[0]).refs[14], (Entity) room.refs[1]);
                        room.refs[5] = attached;
                    }
                    Entity door = (Entity) room.refs[8];
                    boolean visible;
                    if ((byte) room.dirty == 6) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    GameScreen.setVisible(visible, door);
                    GameScreen.setVisible(true, (Entity) room.refs[10]);
                    // Removes the first child until none remain, then copies the found entry's
                    // children in.
                    while (getCount((Entity) ((Entity) room.refs[2]).refs[1]) > 0) {
                        Quaternion.removeAt(0, (Entity) room.refs[2]);
                    }
                    Quaternion.copyTo((Entity) ((Entity) room.refs[0]).refs[15], (Entity) room.refs[2]);
                    Entity icons = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5];
                    Blitter.selectItem((Entity) room.refs[6], 0, icons);
                    Entity currentScreens = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
                    int roomId = ((Entity) room.refs[1]).values[0];
                    ((Entity[]) currentScreens.refs[2])[0] = (Entity) room.refs[5];
                    ((int[]) currentScreens.refs[3])[0] = roomId;
                    int sound;
                    if (((Entity) ((Entity) phase.refs[2]).refs[6]).values[9] == 2) {
                        sound = 15;
                    } else {
                        sound = 14;
                    }
                    changePose((byte) sound, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    Entity owner = (Entity) phase.refs[0];
                    owner.values[6] = 0;
                    owner.dirty = 1;
                    int delay = 0;
                    // An empty slot starts the transition without delay. Otherwise the delay is
                    // values[1] of the entry for the current spot.
                    if (!GameScreen.isUnset((Entity) ((Entity) phase.refs[2]).refs[3])) {
                        Entity roomData = (Entity) phase.refs[3];
                        delay = ((Entity[]) roomData.refs[4])[(byte) roomData.dirty].values[1];
                    }
                    Blitter.positionItem(0, 1, true, delay, screens);
                    setBusy(true);
                    return;
                }
            case 158:
                // Only reschedules; the phase itself is left as is.
                schedule(5, 3, (Entity) phase.refs[0]);
                return;
            case 163:
                {
                    Entity target = (Entity) phase.refs[2];
                    Blitter.setLocked(false, (Entity) phase.refs[1]);
                    ActorMotion.setAllFlags(false, (Entity) phase.refs[1]);
                    setFlags(32768, target);
                    ActorMotion.updateTargetActive(true, target);
                    schedule(5, 3, (Entity) phase.refs[0]);
                    Blitter.routeByKind(phase);
                    return;
                }
            case 164:
                {
                    Entity target = (Entity) phase.refs[2];
                    Entity slot = (Entity) target.refs[3];
                    Entity motion = (Entity) slot.refs[0];
                    ActorMotion.updateTargetActive(false, target);
                    motion.values[3] = 0;
                    GameScreen.setVisible(true, motion);
                    // The slot is stopped only when it is not empty, the target is active, and the
                    // cause is none of 6, 7 or -1.
                    if (!GameScreen.isUnset(slot) && target.dirty != 0 && cause != 6 && cause != 7 && cause != -1) {
                        GameScreen.stop(slot);
                    }
                    Entity holder = (Entity) target.refs[1];
                    Blitter.applyState(ActorMotion.stateOf(2, motion), true, holder);
                    ActorMotion.setAllFlags(((Entity) target.refs[1]).dirty != 0, (Entity) phase.refs[1]);
                    Entity actor = (Entity) phase.refs[1];
                    setActiveSlot(getPose(motion), actor);
                    // Animation 17 is used while the flag entity at refs[19] is active, otherwise
                    // animation 0.
                    if (((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]).flag != 0) {
                        setActiveSlot(17, (Entity) phase.refs[1]);
                    } else {
                        setActiveSlot(0, (Entity) phase.refs[1]);
                    }
                    Blitter.finish(phase);
                    setFlags(32768, target);
                    Entity camera = (Entity) ((Entity) phase.refs[0]).refs[13];
                    if ((byte) camera.weights[0] != 0) {
                        // Any cause other than 3 only plays a sound: 0 for kind 3, otherwise 1.
                        // Cause 3 sets up a camera move instead.
                        if (cause != 3) {
                            int sound;
                            if (Quaternion.getValue(target) == 3) {
                                sound = 0;
                            } else {
                                sound = 1;
                            }
                            changePose((byte) sound, null, null, camera);
                        } else {
                            if ((byte) camera.weights[0] != 0) {
                                Entity focus = (Entity) camera.refs[29];
                                Quaternion focusRotation = (Quaternion) camera.refs[25];
                                Quaternion.applyControl((byte) 1, focus, focusRotation, camera);
                                int duration = ((int[]) camera.refs[41])[1];
                                int holdTime = ((int[]) camera.refs[42])[1];
                                // Two-point move. refs[32] holds the points (camera position, then
                                // focus), refs[28] the matching rotations, refs[44] the hold times
                                // 0 and holdTime, and refs[43] the durations values[4] and
                                // duration.
                                camera.values[15] = 2;
                                ((int[]) camera.refs[44])[0] = 0;
                                ((int[]) camera.refs[44])[1] = holdTime;
                                Entity firstPoint = ((Entity[]) camera.refs[32])[0];
                                Quaternion.copyState(Blitter.getOwner(camera), firstPoint);
                                Quaternion.copyState(focus, ((Entity[]) camera.refs[32])[1]);
                                Quaternion firstRotation = ((Quaternion[]) camera.refs[28])[0];
                                Quaternion current = GameScreen.getRotation(camera);
                                firstRotation.x = current.x;
                                firstRotation.y = current.y;
                                firstRotation.z = current.z;
                                firstRotation.w = current.w;
                                Quaternion secondRotation = ((Quaternion[]) camera.refs[28])[1];
                                secondRotation.x = focusRotation.x;
                                secondRotation.y = focusRotation.y;
                                secondRotation.z = focusRotation.z;
                                secondRotation.w = focusRotation.w;
                                ((int[]) camera.refs[43])[0] = camera.values[4];
                                ((int[]) camera.refs[43])[1] = duration;
                            } else {
                                camera.values[15] = 3;
                                ((int[]) camera.refs[44])[0] = 0;
                                ((int[]) camera.refs[44])[1] = 300;
                                ((int[]) camera.refs[44])[2] = 300;
                                Entity cameraMotion = (Entity) ((Entity) ((Entity) camera.refs[34]).refs[3]).refs[0];
                                Entity focus = (Entity) camera.refs[29];
                                Quaternion focusRotation = (Quaternion) camera.refs[25];
                                Quaternion.applyControl((byte) 1, focus, focusRotation, camera);
                                Entity midPoint = new Entity(132);
                                Quaternion midRotation = new Quaternion();
                                Entity firstPoint = ((Entity[]) camera.refs[32])[0];
                                Quaternion.copyState(Blitter.getOwner(camera), firstPoint);
                                int midX = Blitter.getOwner(camera).values[0];
                                midPoint.values[0] = midX;
                                int midY = GameScreen.lerp(Blitter.getOwner(camera).values[1], focus.values[1], 32768);
                                midPoint.values[1] = midY;
                                int midZ = Blitter.getOwner(camera).values[2];
                                midPoint.values[2] = midZ;
                                Quaternion.copyState(midPoint, ((Entity[]) camera.refs[32])[1]);
                                Quaternion.copyState(focus, ((Entity[]) camera.refs[32])[2]);
                                Quaternion firstRotation = ((Quaternion[]) camera.refs[28])[0];
                                Quaternion current = GameScreen.getRotation(camera);
                                firstRotation.x = current.x;
                                firstRotation.y = current.y;
                                firstRotation.z = current.z;
                                firstRotation.w = current.w;
                                Quaternion blended = ActorMotion.interpolate(GameScreen.getRotation(camera), GameScreen.getRotation(cameraMotion), 64880, 16);
                                midRotation.x = blended.x;
                                midRotation.y = blended.y;
                                midRotation.z = blended.z;
                                midRotation.w = blended.w;
                                Quaternion secondRotation = ((Quaternion[]) camera.refs[28])[1];
                                secondRotation.x = midRotation.x;
                                secondRotation.y = midRotation.y;
                                secondRotation.z = midRotation.z;
                                secondRotation.w = midRotation.w;
                                Quaternion thirdRotation = ((Quaternion[]) camera.refs[28])[2];
                                thirdRotation.x = focusRotation.x;
                                thirdRotation.y = focusRotation.y;
                                thirdRotation.z = focusRotation.z;
                                thirdRotation.w = focusRotation.w;
                                ((int[]) camera.refs[43])[0] = camera.values[4];
                                ((int[]) camera.refs[43])[1] = camera.values[4];
                                ((int[]) camera.refs[43])[2] = ((int[]) camera.refs[41])[1];
                            }
                            GameScreen.setDelay(((int[]) camera.refs[40])[1], camera);
                            ActorMotion.setLoopMode(((int[]) camera.refs[39])[1], camera);
                            Blitter.applyMode((byte) 0, camera);
                            ActorMotion.setupView((byte) 1, camera);
                            camera.values[14] = 1;
                            camera.slot = 1;
                            camera.values[16] = 0;
                            // values[14] is 1, so values[12] starts from refs[44][1], the hold
                            // time of the second point.
                            camera.values[12] = ((int[]) camera.refs[44])[camera.values[14]];
                            camera.index = 0;
                        }
                    }
                    // The actor is released and the owner reset for every cause, whether or not a
                    // camera move was set up.
                    GameScreen.setWaiting(false, (Entity) phase.refs[1]);
                    setBusy(false);
                    Entity owner = (Entity) phase.refs[0];
                    owner.values[6] = -1;
                    owner.dirty = 1;
                    schedule(5, 2, (Entity) phase.refs[0]);
                    return;
                }
            case 184:
                {
                    Entity target = (Entity) phase.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    // Only cause 5 stops the motion before its state is applied.
                    if (cause == 5) {
                        Quaternion.clearTransforms(motion);
                    }
                    Entity holder = (Entity) target.refs[1];
                    Blitter.applyState(ActorMotion.stateOf(2, motion), true, holder);
                    ActorMotion.setAllFlags(((Entity) target.refs[1]).dirty != 0, (Entity) phase.refs[1]);
                    Entity actor = (Entity) phase.refs[1];
                    setActiveSlot(getPose(motion), actor);
                    Quaternion.resetPose((Entity) phase.refs[1]);
                    updateView((Entity) phase.refs[1]);
                    GameScreen.setWaiting(false, (Entity) phase.refs[1]);
                    if ((byte) ((Entity) ((Entity) phase.refs[0]).refs[13]).weights[0] != 0) {
                        changePose((byte) 1, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    }
                    Entity owner = (Entity) phase.refs[0];
                    owner.values[6] = 2;
                    owner.dirty = 1;
                    setFlags(4096, target);
                    Quaternion.setBlocked(true, (Entity) phase.refs[1]);
                    Quaternion.refresh((Entity) phase.refs[1]);
                    return;
                }
            case 243:
                {
                    Entity target = (Entity) phase.refs[2];
                    phase.values[0] = 0;
                    phase.values[2] = 0;
                    // Owner refs[7] is notified only when the target's refs[2] is occupied.
                    if (Blitter.isOccupied((Entity) target.refs[2])) {
                        ActorMotion.setReady((Entity) ((Entity) phase.refs[0]).refs[7]);
                    }
                    int sound;
                    if (ActorMotion.hasFlag(64, (Entity) target.refs[7])) {
                        sound = 15;
                    } else {
                        sound = 14;
                    }
                    changePose((byte) sound, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    // The best score is picked only when the slot is not empty or the target is
                    // active.
                    if (!GameScreen.isUnset((Entity) target.refs[3]) || target.flag != 0) {
                        Entity scores = (Entity) target.refs[0];
                        int best = -1;
                        // Picks the highest values[0] among the 16 entries whose state is nonzero.
                        // Ties keep the lower index, and best stays -1 when no entry is set.
                        for (int k = 0; k < 16; k++) {
                            if (((Entity[]) scores.refs[0])[k].dirty != 0
                                    && (best == -1 || ((Entity[]) scores.refs[0])[k].values[0] > ((Entity[]) scores.refs[0])[best].values[0])) {
                                best = k;
                            }
                        }
                        phase.values[1] = best;
                        if (phase.values[1] != -1) {
                            Entity result = (Entity) ((Entity) phase.refs[0]).refs[8];
                            int choice = phase.values[1];
                            int frame = -1;
                            // Maps each of the 16 choices to a frame. Several choices share a
                            // frame, for example 3, 4, 7 and 8 all use frame 0.
                            switch (choice) {
                                case 0:
                                    frame = 3;
                                    break;
                                case 1:
                                    frame = 7;
                                    break;
                                case 2:
                                    frame = 4;
                                    break;
                                case 3:
                                    frame = 0;
                                    break;
                                case 4:
                                    frame = 0;
                                    break;
                                case 5:
                                    frame = 1;
                                    break;
                                case 6:
                                    frame = 1;
                                    break;
                                case 7:
                                    frame = 0;
                                    break;
                                case 8:
                                    frame = 0;
                                    break;
                                case 9:
                                    frame = 1;
                                    break;
                                case 10:
                                    frame = 9;
                                    break;
                                case 11:
                                    frame = 5;
                                    break;
                                case 12:
                                    frame = 8;
                                    break;
                                case 13:
                                    frame = 6;
                                    break;
                                case 14:
                                    frame = 2;
                                    break;
                                case 15:
                                    frame = 2;
                                    break;
                                default:
                                    break;
                            }
                            Quaternion.putText(((ActorMotion[]) result.refs[1])[choice], (Entity) result.refs[2]);
                            Blitter.applyFrame(frame, (Entity) result.refs[0]);
                            GameScreen.setVisible(true, (Entity) result.refs[3]);
                            Blitter.positionItem(3, 1, false, 0, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                            if (phase.values[1] != -1) {
                                Entity owner = (Entity) phase.refs[0];
                                owner.values[6] = 2;
                                owner.dirty = 1;
                                Entity slot = (Entity) ((Entity) phase.refs[2]).refs[3];
                                int slotIndex;
                                // An empty slot falls back to entry 0.
                                if (GameScreen.isUnset(slot)) {
                                    slotIndex = 0;
                                } else {
                                    slotIndex = getValue(slot);
                                }
                                Entity entry = ActorMotion.slotAt(slotIndex, (Entity) phase.refs[0]);
                                Entity catalog = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[21];
                                Entity item = ActorMotion.findById(entry.values[0], catalog);
                                Entity messages = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[16];
                                Entity camera = (Entity) ((Entity) phase.refs[0]).refs[13];
                                Quaternion.setFrame(item, ActorMotion.actionId(phase), messages);
                                // Plays one of the actions from 17 to 19, picked at random.
                                changePose((byte) GameScreen.randomRange((short) 17, (short) 19), null, null, camera);
                                Entity actor = (Entity) phase.refs[1];
                                ActorMotion.setStateFlag((short) 31, false, actor);
                                ActorMotion.setStateFlag((short) 30, true, actor);
                                Entity icons = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5];
                                Entity icon = (Entity) item.refs[15];
                                byte mode = (byte) camera.weights[0];
                                int iconSlot = -1;
                                // Modes 17, 18 and 19 map to icon slots 4, 5 and 6. Any other mode
                                // passes -1.
                                switch (mode) {
                                    case 17:
                                        iconSlot = 4;
                                        break;
                                    case 18:
                                        iconSlot = 5;
                                        break;
                                    case 19:
                                        iconSlot = 6;
                                        break;
                                    default:
                                        break;
                                }
                                Blitter.selectItem(icon, iconSlot, icons);
                                setBusy(true);
                                Quaternion.setFlag(14, 1, true, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                            }
                        }
                    }
                    // The button to clear is chosen only for an active target: 5 when the kind is
                    // not 2 and flag 4096 is clear, otherwise 6.
                    if (target.flag != 0) {
                        Entity buttons = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                        int button;
                        if (Quaternion.getValue((Entity) phase.refs[2]) != 2 && !ActorMotion.hasFlag(4096, (Entity) ((Entity) phase.refs[2]).refs[7])) {
                            button = 5;
                        } else {
                            button = 6;
                        }
                        ActorMotion.notifyIfValid(button, false, buttons);
                    }
                    return;
                }
            case 268:
                {
                    Entity target = (Entity) phase.refs[2];
                    Entity motion = (Entity) ((Entity) target.refs[3]).refs[0];
                    int sound;
                    if (((Entity) ((Entity) phase.refs[2]).refs[6]).values[9] == 2) {
                        sound = 15;
                    } else {
                        sound = 14;
                    }
                    changePose((byte) sound, null, null, (Entity) ((Entity) phase.refs[0]).refs[13]);
                    Entity owner = (Entity) phase.refs[0];
                    owner.values[6] = 0;
                    owner.dirty = 1;
                    GameScreen.setVisible(false, motion);
                    // Zeroes the phase's values[0] and copies it to target.values[8], so both are
                    // 0.
                    phase.values[0] = 0;
                    target.values[8] = phase.values[0];
                    setActiveSlot(0, (Entity) phase.refs[1]);
                    return;
                }
            default:
                return;
        }
    }

	// Releases the node, walking down the chain of linked nodes (mode 212) first.
	public static void dispose(Entity node) {
		if (node.mode != 212) {
			ActorMotion.resetState(node);
			GameScreen.releaseObject(node);
			node.dirty = 0;
			return;
		}
		// A mode-212 node is not itself cleared or released. Only the first non-212 node down the
		// chain is. Each link is detached and unlinked before the recursion.
		ActorMotion.resetState((Entity)node.refs[0]);
		Quaternion.setParentLink(null, (Entity)node.refs[0]);
		dispose((Entity)node.refs[0]);
	}

	// Balls 1-7 form group 0, balls 9-15 group 1; anything else has no group.
	public static int groupOf(int number) {
		if (1 <= number && number <= 7) {
			return 0;
		}
		if (9 <= number && number <= 15) {
			return 1;
		}
		return -1;
	}

	public static void update(Entity node) {
		short mode = node.mode;
		if (mode != 41) {
			if (mode != 78) {
				return;
			}
			// Choose the best shot: direct pots first, then combinations, then bank shots.
			int first = 1;
			int last = 15;
			Entity table = Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]);
			Entity layout = (Entity)table.refs[5];
			int group = node.values[0];
			Entity progress = (Entity)table.refs[6];
			int level = getDepth(table);
			// Depths 0 and 1 limit the range to the player's group, or to the 8 alone once that
			// group is cleared. Depth 2 tries balls 1 to 9, and every other depth tries 1 to 15.
			if (level != 0 && level != 1) {
				if (getDepth(table) == 2) {
					last = 9;
				}
			} else {
				boolean solidsCleared = Blitter.isClear(0, progress);
				boolean stripesCleared = Blitter.isClear(1, progress);
				boolean cleared;
				if (group == 0) {
					cleared = solidsCleared;
					last = 7;
				} else {
					cleared = stripesCleared;
					if (group == 1) {
						first = 9;
					}
				}
				if (cleared || group == -1 && solidsCleared && stripesCleared) {
					first = 8;
					last = 8;
				}
			}
			Blitter cue = ((Blitter[])layout.refs[0])[0];
			Entity best = (Entity)node.refs[3];
			int end = last;
			// A dirty flag of 0 means no shot is stored yet. After the combination search, this
			// flag decides whether bank shots are tried.
			best.dirty = 0;
			Entity balls = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5];
			for (int number = first; number <= end; number++) {
				if (cue.sourceX != number && isSlotActive(number)) {
					Blitter target = ((Blitter[])balls.refs[0])[number];
					for (int pocketIndex = 0; pocketIndex < 6; pocketIndex++) {
						Blitter pocket = ((Blitter[])balls.refs[2])[pocketIndex];
						if (!isAutoShot() && thesimspool.isVisible2(node)) {
							Blitter.placeAwayFrom(target, pocket, (Blitter)node.refs[5], node);
							Quaternion.updateBody(target, node);
						}
						if (ActorMotion.isPathClear(cue, target, pocket, true, node)) {
							int score = GameScreen.evaluate(cue, target, pocket, node);
							if (ActorMotion.isBetter(score, best)) {
								ActorMotion.processStep(score, cue, target, pocket, best, node);
							}
						}
					}
					// At depth 2 only the first eligible ball on the table is tried.
					if (getDepth(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8])) == 2) {
						break;
					}
				}
			}
			Entity combo = new Entity(121);
			// When the range holds a single ball, no combination is possible, so the search is
			// skipped.
			if (first != last) {
				int from = first;
				int to = last;
				Entity comboBalls = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5];
				Blitter cueBall = ((Blitter[])comboBalls.refs[0])[0];
				// The bound is strict, so the last ball in the range never carries a combination.
				for (int number = first; number < to; number++) {
					if (isSlotActive(number)) {
						Blitter carrier = ((Blitter[])comboBalls.refs[0])[number];
						Entity[] candidates = (Entity[])node.refs[4];
						int count = 0;
						Entity innerBalls = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5];
						for (int other = from; other <= to; other++) {
							// Here first never equals last, so this only excludes ball 8 as the
							// second ball.
							if (from == to || other != 8) {
								Blitter otherBall = ((Blitter[])innerBalls.refs[0])[other];
								int present;
								if ((otherBall.flags & 0x1f) != 0) {
									present = 1;
								} else {
									present = 0;
								}
								if (present != 0 && carrier.sourceX != other) {
									for (int pocketIndex = 0; pocketIndex < 6; pocketIndex++) {
										Blitter pocket = ((Blitter[])innerBalls.refs[2])[pocketIndex];
										if (ActorMotion.isPathClear(carrier, otherBall, pocket, true, node)) {
											// Each clear pass/pocket pair takes the next candidate
											// slot. The candidate array must hold one entry per
											// such pair.
											ActorMotion.processStep(GameScreen.evaluate(carrier, otherBall, pocket, node), carrier, otherBall, pocket, candidates[count], node);
											count++;
										}
									}
								}
							}
						}
						int total = count;
						for (int index = 0; index < total; index++) {
							Entity candidate = ((Entity[])node.refs[4])[index];
							Blitter hitBall = ((Blitter[])comboBalls.refs[0])[number];
							// The candidate's level, read as a byte, is used as a ball index.
							Blitter nextBall = ((Blitter[])comboBalls.refs[0])[(byte)candidate.level];
							if (!isAutoShot() && thesimspool.isVisible2(node)) {
								Blitter.placeAwayFrom(hitBall, (Blitter)candidate.refs[1], (Blitter)node.refs[5], node);
								Quaternion.updateBody(hitBall, node);
							}
							if (ActorMotion.isPathClear(cueBall, hitBall, nextBall, true, node)) {
								// The score is scaled by the candidate's 16.16 factor, so a factor
								// of 32768 halves it.
								int score = (int)((long)GameScreen.evaluate(cueBall, hitBall, nextBall, node) * candidate.values[3] >> 16);
								int aiLevel = getDepth(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]));
								// At depth 2 a combination whose next ball is 9 wins outright the
								// first time. After that, only a better ball-9 combination
								// replaces it.
								if (aiLevel == 2 && (byte)combo.level == 9) {
									if (nextBall.sourceX == 9 && ActorMotion.isBetter(score, combo)) {
										ActorMotion.processStep(score, cueBall, hitBall, (Blitter)candidate.refs[1], combo, node);
									}
								} else if (aiLevel == 2 && nextBall.sourceX == 9) {
									ActorMotion.processStep(score, cueBall, hitBall, (Blitter)candidate.refs[1], combo, node);
								} else if (ActorMotion.isBetter(score, combo)) {
									ActorMotion.processStep(score, cueBall, hitBall, (Blitter)candidate.refs[1], combo, node);
								}
							}
						}
						if (getDepth(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8])) == 2) {
							break;
						}
					}
				}
				// The combination also replaces the best shot at depth 2 when it involves ball 9
				// and scores above 45875 (about 0.70 in 16.16).
				if (combo.dirty != 0 && (ActorMotion.isBetter(combo.values[3], (Entity)node.refs[3]) || getDepth(table) == 2 && (byte)combo.flag == 9 && combo.values[3] > 45875)) {
					ActorMotion.copyState(combo, (Entity)node.refs[3]);
				}
			}
			if (((Entity)node.refs[3]).dirty == 0) {
				Entity bank = new Entity(217);
				int bankEnd = last;
				bank.dirty = 0;
				Entity bankBalls = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5];
				for (int number = first; number <= bankEnd; number++) {
					if (cue.sourceX != number && isSlotActive(number)) {
						Blitter target = ((Blitter[])bankBalls.refs[0])[number];
						for (int pocketIndex = 0; pocketIndex < 6; pocketIndex++) {
							Blitter pocket = ((Blitter[])bankBalls.refs[2])[pocketIndex];
							if (!isAutoShot() && thesimspool.isVisible2(node)) {
								Blitter.placeAwayFrom(target, pocket, (Blitter)node.refs[5], node);
								Quaternion.updateBody(target, node);
							}
							// Each cushion is tried twice: first with the object ball banking,
							// then with the cue ball banking first.
							for (int side = 0; side < 4; side++) {
								Blitter bounce = (Blitter)node.refs[6];
								Blitter cushion = ((Blitter[])bankBalls.refs[1])[side];
								GameScreen.intersectEdge(target.group, target.frame, pocket.sourceY, pocket.sourceZ, cushion, bounce, node);
								Entity cells = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5];
								int valid;
								if (Quaternion.findCell(bounce.group, bounce.frame, cells) != 7) {
									valid = 0;
								} else {
									Blitter.placeAwayFrom(target, bounce, (Blitter)node.refs[5], node);
									if (ActorMotion.isPathClear(cue, target, bounce, true, node) && ActorMotion.isPathClear(target, bounce, pocket, false, node)) {
										valid = 1;
									} else {
										valid = 0;
									}
								}
								if (valid != 0) {
									int score = GameScreen.combinedFactor(cue, bounce, target, pocket, false, node);
									if (ActorMotion.isBetter(score, bank)) {
										Blitter.attachSocket(score, cue, target, pocket, bounce, false, bank, node);
									}
								} else if (bank.dirty == 0 && !ActorMotion.isBlocked(cue, target, node) && Quaternion.findCell(bounce.sourceY, bounce.sourceZ, bankBalls) == 7) {
									Blitter.attachSocket(0, cue, target, pocket, bounce, false, bank, node);
									bank.values[2] = 49152;
								}
								Blitter.placeAwayFrom(target, pocket, (Blitter)node.refs[5], node);
								GameScreen.intersectEdge(cue.group, cue.frame, ((Blitter)node.refs[5]).group, ((Blitter)node.refs[5]).frame, cushion, bounce, node);
								Entity cueCells = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5];
								if (Quaternion.findCell(bounce.group, bounce.frame, cueCells) == 7 && ActorMotion.isPathClear(cue, bounce, target, false, node)
										&& ActorMotion.isPathClear(bounce, target, pocket, true, node)) {
									int score = GameScreen.combinedFactor(cue, bounce, target, pocket, true, node);
									if (ActorMotion.isBetter(score, bank)) {
										Blitter.attachSocket(score, cue, target, pocket, bounce, true, bank, node);
									}
								} else if (bank.dirty == 0 && Quaternion.findCell(bounce.sourceY, bounce.sourceZ, bankBalls) == 7) {
									Blitter.attachSocket(0, cue, target, pocket, bounce, true, bank, node);
									bank.values[2] = 49152;
								}
							}
						}
						if (getDepth(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8])) == 2) {
							break;
						}
					}
				}
				// This is copied even when no bank shot was found.
				ActorMotion.copyState(bank, (Entity)node.refs[3]);
			}
			Entity shotBalls = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5];
			Entity shotNode = (Entity)node.refs[0];
			shotNode.values[4] = 0;
			shotNode.dirty = 1;
			Entity spinNode = (Entity)node.refs[0];
			spinNode.values[5] = 0;
			spinNode.dirty = 1;
			boolean autoShot = isAutoShot();
			if (autoShot) {
				GameScreen.aimAtNearest(node);
			} else if (thesimspool.isVisible2(node)) {
				Blitter.showAim(0, ((Entity)node.refs[3]).values[0], ((Entity)node.refs[3]).values[1], false, false, shotBalls);
			}
			// Auto shots use power 65536 (1.0). Other shots take the power from the stored shot.
			if (autoShot) {
				((Entity)node.refs[0]).values[3] = 65536;
			} else {
				((Entity)node.refs[0]).values[3] = ((Entity)node.refs[3]).values[2];
				// Roll against the accuracy range to decide whether the shot goes astray.
				short roll = GameScreen.randomRange((short)0, (short)100);
				// The table holds a low/high pair per level, at indices level*2 and level*2+1.
				// Each is shifted into 16.16 before use.
				int high = ((int[])((Entity)node.refs[2]).refs[0])[node.values[2] * 2 + 1] << 16;
				int low = ((int[])((Entity)node.refs[2]).refs[0])[node.values[2] * 2] << 16;
				// The hit threshold is low + (high - low) * accuracy, with accuracy in 16.16 and
				// the result shifted back to a whole percent. Adding happens before the final
				// shift. With low 60, high 90 and accuracy 32768 (0.5), the threshold is 75, so
				// any roll above 75 misses.
				if (roll > (int)((long)((high - low) / 100) * (((Entity)node.refs[3]).values[3] * 100) >> 16) + low >> 16) {
					// A missed shot gets a random angle and a small push of 1311 and 1966 (about
					// 0.02 and 0.03) on the direction.
					short angle = GameScreen.randomRange((short)0, (short)31457);
					Entity missNode = (Entity)node.refs[0];
					missNode.values[2] = 16384;
					missNode.values[1] = angle;
					((Entity)((Entity)node.refs[3]).refs[0]).values[0] = ((Entity)((Entity)node.refs[3]).refs[0]).values[0] + 1311;
					((Entity)((Entity)node.refs[3]).refs[0]).values[2] = ((Entity)((Entity)node.refs[3]).refs[0]).values[2] + 1966;
				} else {
					Entity exactNode = (Entity)node.refs[0];
					exactNode.values[2] = 0;
					exactNode.values[1] = 0;
				}
				int length = ActorMotion.vectorLength(16, (Entity)((Entity)node.refs[3]).refs[0]);
				// A zero-length direction would divide by zero below, so the direction is rebuilt
				// from the target ball and the aim body instead.
				if (length == 0) {
					Blitter targetBall = ((Blitter[])((Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[5]).refs[0])[(byte)((Entity)node.refs[3]).level];
					int targetX = targetBall.sourceY;
					int targetY = targetBall.sourceZ;
					Blitter aimBody = (Blitter)((Entity)node.refs[3]).refs[1];
					int dx = targetX - aimBody.sourceY;
					int dy = targetY - aimBody.sourceZ;
					// Fixed-point normalisation of (dx, dy).
					int inverse = (int)(4611686018427387904L
							/ GameScreen.fixedSqrt(16, (int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16)) >> 30);
					int unitX = (int)((long)inverse * dx >> 16);
					int unitY = (int)((long)inverse * dy >> 16);
					((Entity)((Entity)node.refs[3]).refs[0]).values[0] = unitX;
					((Entity)((Entity)node.refs[3]).refs[0]).values[1] = 0;
					((Entity)((Entity)node.refs[3]).refs[0]).values[2] = unitY;
					((Entity)((Entity)node.refs[3]).refs[0]).values[1] = 0;
					applyVector((Entity)((Entity)node.refs[3]).refs[0], (Entity)node.refs[0]);
				} else {
					Entity shotTarget = (Entity)node.refs[0];
					Entity direction = (Entity)((Entity)node.refs[3]).refs[0];
					// Each component is shifted left 16 before dividing, so the quotient stays in
					// 16.16.
					applyVector(GameScreen.obtain((int)(((long)direction.values[0] << 16) / length), (int)(((long)direction.values[1] << 16) / length),
							(int)(((long)direction.values[2] << 16) / length)), shotTarget);
				}
			}
			ActorMotion.setReady(true, Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]));
			return;
		}
		// Loading sequence, advanced stage by stage; the reached stage is stored back in the node.
		Entity root = Blitter.getCurrent();
		Entity loader = (Entity)((Entity)root.refs[9]).refs[10];
		int stage;
		int initial = stage = node.values[0];
		Entity assets = (Entity)((Entity)root.refs[9]).refs[15];
		if (initial == 0 && isIndexed((Entity)((Entity)root.refs[9]).refs[7])) {
			ActorMotion.initByKind(loader);
			stage = 1;
		}
		// Stage 1 jumps to 3, and the else-if means stage 3 only runs on a later call. Stages from
		// 4 on can run in the same call they are reached.
		if (stage == 1) {
			if (GameScreen.isAvailable(loader)) {
				GameScreen.setEnabled(true, loader);
				stage = 3;
			}
		} else if (stage == 3) {
			Entity players = (Entity)((Entity)root.refs[9]).refs[4];
			ActorMotion.syncRecords(0, (Entity)players.refs[0]);
			ActorMotion.syncRecords(0, (Entity)players.refs[1]);
			// Slot 0 ends up with the player whose values[1] is larger, and stays as it is on a
			// tie. Slot 1 is always cleared.
			if (((Entity)players.refs[1]).values[1] > ((Entity)players.refs[0]).values[1]) {
				ActorMotion.copyTo((ActorMotion)((Entity)players.refs[0]).refs[1], (ActorMotion)((Entity)players.refs[1]).refs[1]);
				players.refs[0] = null;
				players.refs[0] = (Entity)players.refs[1];
				players.refs[1] = null;
			} else {
				ActorMotion.copyTo((ActorMotion)((Entity)players.refs[1]).refs[1], (ActorMotion)((Entity)players.refs[0]).refs[1]);
				players.refs[1] = null;
			}
			Blitter.applyStance(0, players);
			stage = 4;
		}
		if (stage == 4) {
			Entity settings = (Entity)((Entity)root.refs[9]).refs[19];
			Object pending = null;
			short track = ActorMotion.getLocale();
			if (GameScreen.isEnabled(settings) && track != 2 && track != 1 && track != getCurrentValue()) {
				ActorMotion.applyOption(track);
			}
			ActorMotion.initByKind(assets);
			stage = 5;
		}
		if (stage == 5 && GameScreen.isAvailable(assets)) {
			Quaternion.finishLoad(assets);
			stage = 6;
		}
		if (stage == 6) {
			Entity created = Quaternion.getActiveRoot();
			Entity child = ActorMotion.childAt(3, (Entity)((Entity)root.refs[9]).refs[4]);
			resetEntity(created);
			GameScreen.loadRecord(child, created);
			// Without a save the player's record has no character yet (6): one is drawn, and the
			// computer's (refs[3]) one unlike it.
			if (((Entity) created.refs[2]).values[0] == 6) Blitter.pickVariant((Entity) created.refs[2], 6, created);
			if (((Entity) created.refs[3]).values[0] == 6) Blitter.pickVariant((Entity) created.refs[3], ((Entity) created.refs[2]).values[0], created);
			stage = 7;
		}
		if (stage == 7) {
			int ready = 1;
			Entity scene = (Entity)((Entity)root.refs[9]).refs[0];
			int sceneLoaded;
			// The scene reference is null-checked before asking whether it is loaded.
			if ((Entity)scene.refs[0] != null && GameScreen.isAvailable((Entity)scene.refs[0])) {
				sceneLoaded = 1;
			} else {
				sceneLoaded = 0;
			}
			if (sceneLoaded == 0) {
				ready = 0;
				Entity resource = buildChildTree(2097216, (Entity)((Entity)Blitter.getCurrent().refs[9]).refs[7]);
				scene.refs[0] = resource;
			}
			Entity firstPart = (Entity)((Entity)root.refs[9]).refs[5];
			if (!GameScreen.isAvailable(firstPart)) {
				ready = 0;
				ActorMotion.initByKind(firstPart);
			}
			Entity secondPart = (Entity)((Entity)root.refs[9]).refs[16];
			if (!GameScreen.isAvailable(secondPart)) {
				ready = 0;
				ActorMotion.initByKind(secondPart);
			}
			// Nothing is activated until the scene and both parts are loaded. Until then, loads
			// are issued again on each call.
			if (ready != 0) {
				handleState(firstPart);
				handleState(secondPart);
			}
			if (ready != 0) {
				scene.refs[1] = (Entity)((Entity)scene.refs[0]).refs[0];
				ActorMotion.bind((Entity)scene.refs[1], 14, 15, 15, scene);
				stage = 8;
			}
		}
		if (stage == 8) {
			Entity unlocks = (Entity)((Entity)root.refs[9]).refs[20];
			// Registration runs only once, marked by bit 0.
			if ((unlocks.values[0] & 1) == 0) {
				Entity state = Blitter.getCurrent();
				Entity registry = (Entity)((Entity)state.refs[9]).refs[7];
				Blitter.updateSubtree(-2144796594, registry);
				Blitter.updateSubtree(2523213, registry);
				Entity[] entries = (Entity[])((Entity)state.refs[9]).refs[14];
				// The entries array must have at least 6 elements. Null entries are skipped.
				for (int index = 0; index < 6; index++) {
					if (entries[index] != null) {
						Entity entry = entries[index];
						Entity target = (Entity)((Entity)Blitter.getCurrent().refs[9]).refs[7];
						Blitter.updateSubtree(entry.values[0], target);
					}
				}
				unlocks.values[0] = unlocks.values[0] | 1;
			}
			ActorMotion.executeCommand(-105, (Entity)((Entity)root.refs[9]).refs[6]);
			stage = 9;
		}
		node.values[0] = stage;
	}

	public static void setAll(boolean enabled, Entity node) {
		int count = ((Entity)((Entity)node.refs[12]).refs[6]).values[6];
		// Items are numbered from 4. A count of 0 or less sets nothing.
		for (int index = 0; index < count; index++) {
			ActorMotion.setStateFlag((short)(4 + index), enabled, node);
		}
	}

	/**
	 * Performs mode-specific initialization of the given entity, looking up
	 * its child nodes and storing them in its reference slots.
	 *
	 * @param node the entity to initialize, handled by its mode
	 */
	public static void handleState(Entity node) {
		Entity child;
		Entity[] children;
		Entity parent;

		switch (node.mode) {
		case 7:
			Quaternion.initSubViews(node);
			break;

		case 28:
		case 90:
		case 244:
		case 247:
			thesimspool.initLinks(node);
			break;

		case 40:
			Quaternion.refreshCachedNodes(node);
			break;

		// The award screen hangs its panel (refs[18], which its release hides) and soft keys as
		// any screen does, and under them the first new award of the statistics: one of refs[0],
		// else the column refs[8] keeps of the first new row of refs[9], its entry 3 + award or
		// 14 + 3 * row + column of the package. The award is then seen, as leaving a game
		// (ActorMotion.updateTree) marks them.
		case 250:
			Quaternion.refreshCachedNodes(node);
			child = (Entity) Blitter.nextOrAt(-1, (Entity) node.refs[2]);
			node.refs[18] = child;
			hangPanel(child, node);
			parent = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
			int award = GameScreen.findActiveIndex(parent);
			if (award != -1) {
				GameScreen.markSlot(award, parent);
			} else {
				int row = Blitter.findRow(parent);
				award = 11 + row * 3 + ((int[]) parent.refs[8])[row];
				Quaternion.markSeen(row, ((int[]) parent.refs[8])[row], parent);
			}
			Quaternion.setParentLink((Entity) node.refs[5], (Entity) Blitter.nextOrAt(3 + award, (Entity) node.refs[2]));
			break;

		case 49:
			Entity containerA = (Entity) node.refs[1];
			parent = (Entity) containerA.refs[0];

			// Zeroed before the run of nextOrAt(-1, parent) calls. Those results are stored in
			// sequence, so statement order decides which goes to refs[3], refs[2], refs[0] and
			// children[0..9]. children needs at least 10 slots.
			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[3] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[2] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[0] = child;

			children = (Entity[]) node.refs[4];
			for (int i = 0; i < 10; i++) {
				child = (Entity) Blitter.nextOrAt(-1, parent);
				children[i] = child;
			}
			break;

		case 56:
			Quaternion.updateIndex(node);
			break;

		case 71:
			child = (Entity) Blitter.nextOrAt(5, (Entity) node.refs[2]);
			node.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(6, (Entity) node.refs[2]);
			child = Quaternion.getNodeAt(0, child);
			node.refs[20] = child;

			Quaternion.initSubViews(node);
			// The choice on the list's first row (its child 1, which Blitter.processCommand reads
			// for -31) starts at the character the side has (ActorMotion.initByKind).
			child = Quaternion.getNodeAt(1, GameScreen.getChildAt(0, (Entity) node.refs[18]));
			Quaternion.selectFrame(Quaternion.getSide(node).values[0], false, child);
			break;

		case 75:
			child = (Entity) Blitter.nextOrAt(32, (Entity) node.refs[2]);
			node.refs[20] = child;

			child = (Entity) Blitter.nextOrAt(33, (Entity) node.refs[2]);
			child = new Entity(child, 485, 70);
			node.refs[27] = child;

			child = (Entity) Blitter.nextOrAt(8, (Entity) node.refs[2]);
			node.refs[30] = child;

			if (Quaternion.matchesId(2, node))
				node.values[12] = 5;
			else {
				int count = Quaternion.getSide(node).values[0];
				count = Blitter.clampEntryCount(count);
				node.values[12] = count;
			}
			// level is 1 only when the count is positive.
			node.level = (short) (node.values[12] > 0 ? 1 : 0);

			// A count of 0 skips the loop, so 2000 / values[12] never divides by zero. With a
			// count of 5, each of parts[0..4] gets 400. parts needs at least values[12] slots.
			for (int i = 0; i < node.values[12]; i++) {
				Entity item = (Entity) node.refs[2];
				item = (Entity) Blitter.nextOrAt(35 + i, item);

				Entity[] parts = (Entity[]) node.refs[29];
				parts[i] = new Entity(item, 2000 / node.values[12], 70);
			}
			node.values[9] = 0;

			child = (Entity) Blitter.nextOrAt(40, (Entity) node.refs[2]);
			child = new Entity(child, 750, 70);
			node.refs[28] = child;

			child = (Entity) Blitter.nextOrAt(6, (Entity) node.refs[2]);
			node.refs[31] = child;

			// refs[31] is hidden as soon as it is looked up.
			GameScreen.setVisible(false, (Entity) node.refs[31]);

			child = (Entity) Blitter.nextOrAt(34, (Entity) node.refs[2]);
			child = new Entity(child, 3000, 70);
			node.refs[25] = child;

			Quaternion.initSubViews(node);
			break;

		case 97:
			Quaternion.refreshCachedNodes(node);

			child = (Entity) Blitter.nextOrAt(6, (Entity) node.refs[2]);
			child = new Entity(child, 2800, 70);
			node.refs[20] = child;

			child = (Entity) Blitter.nextOrAt(7, (Entity) node.refs[2]);
			child = new Entity(child, 2800, 70);
			node.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(8, (Entity) node.refs[2]);
			child = new Entity(child, 2800, 70);
			node.refs[21] = child;

			child = (Entity) Blitter.nextOrAt(3, (Entity) node.refs[2]);
			node.refs[18] = child;
			// The reads by number leave the package's cursor at entry 0, where its soft keys are.
			hangPanel(child, node);
			break;

		case 101:
			child = (Entity) Blitter.getCurrent().refs[9];
			child = (Entity) child.refs[7];
			child = thesimspool.buildChildTree(622611, child);
			node.refs[33] = child;

			child = (Entity) node.refs[33];
			parent = (Entity) child.refs[0];

			Entity slot;
			Quaternion dest;
			Quaternion source;

			child = (Entity) Blitter.nextOrAt(36, parent);
			slot = ((Entity[]) node.refs[31])[14];
			Quaternion.copyState(Blitter.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(37, parent);
			dest = ((Quaternion[]) node.refs[27])[14];
			source = GameScreen.getRotation(child);
			// The Quaternion held in refs[27] is overwritten field by field, not replaced, so any
			// holder of that object sees the new values. The same pair pattern fills slots 15, 0,
			// 16, 17, 18 and 19, with each pair of ids feeding one slot index.
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(34, parent);
			slot = ((Entity[]) node.refs[31])[15];
			Quaternion.copyState(Blitter.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(35, parent);
			dest = ((Quaternion[]) node.refs[27])[15];
			source = GameScreen.getRotation(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(38, parent);
			slot = ((Entity[]) node.refs[31])[0];
			Quaternion.copyState(Blitter.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(39, parent);
			dest = ((Quaternion[]) node.refs[27])[0];
			source = GameScreen.getRotation(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(40, parent);
			slot = ((Entity[]) node.refs[31])[16];
			Quaternion.copyState(Blitter.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(41, parent);
			dest = ((Quaternion[]) node.refs[27])[16];
			source = GameScreen.getRotation(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(42, parent);
			slot = ((Entity[]) node.refs[31])[17];
			Quaternion.copyState(Blitter.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(43, parent);
			dest = ((Quaternion[]) node.refs[27])[17];
			source = GameScreen.getRotation(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(44, parent);
			slot = ((Entity[]) node.refs[31])[18];
			Quaternion.copyState(Blitter.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(45, parent);
			dest = ((Quaternion[]) node.refs[27])[18];
			source = GameScreen.getRotation(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(46, parent);
			slot = ((Entity[]) node.refs[31])[19];
			Quaternion.copyState(Blitter.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(47, parent);
			dest = ((Quaternion[]) node.refs[27])[19];
			source = GameScreen.getRotation(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			// Ids 56 to 65 alternate between refs[38] and refs[35], filling index 0 to 4 of each.
			child = (Entity) Blitter.nextOrAt(56, parent);
			((Entity[]) node.refs[38])[0] = child;

			child = (Entity) Blitter.nextOrAt(57, parent);
			((Entity[]) node.refs[35])[0] = child;

			child = (Entity) Blitter.nextOrAt(58, parent);
			((Entity[]) node.refs[38])[1] = child;

			child = (Entity) Blitter.nextOrAt(59, parent);
			((Entity[]) node.refs[35])[1] = child;

			child = (Entity) Blitter.nextOrAt(60, parent);
			((Entity[]) node.refs[38])[2] = child;

			child = (Entity) Blitter.nextOrAt(61, parent);
			((Entity[]) node.refs[35])[2] = child;

			child = (Entity) Blitter.nextOrAt(62, parent);
			((Entity[]) node.refs[38])[3] = child;

			child = (Entity) Blitter.nextOrAt(63, parent);
			((Entity[]) node.refs[35])[3] = child;

			child = (Entity) Blitter.nextOrAt(64, parent);
			((Entity[]) node.refs[38])[4] = child;

			child = (Entity) Blitter.nextOrAt(65, parent);
			((Entity[]) node.refs[35])[4] = child;

			child = (Entity) Blitter.nextOrAt(54, parent);
			node.refs[36] = child;

			child = (Entity) Blitter.nextOrAt(55, parent);
			node.refs[37] = child;
			break;

		case 112:
			child = (Entity) Blitter.nextOrAt(14, (Entity) node.refs[2]);
			node.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(15, (Entity) node.refs[2]);
			child = Quaternion.getNodeAt(0, child);
			node.refs[20] = child;

			for (int i = 0; i < 6; i++) {
				((ActorMotion[]) node.refs[27])[i] = (ActorMotion) Blitter.nextOrAt(22 + i,
						(Entity) node.refs[2]);
			}
			Quaternion.initSubViews(node);
			break;

		case 123:
			child = (Entity) node.refs[0];
			// Both lookups start from refs[0].refs[0]. Id 0 goes to refs[2] and id 1 to refs[1].
			child = (Entity) child.refs[0];

			child = (Entity) Blitter.nextOrAt(0, child);
			node.refs[2] = child;

			child = (Entity) node.refs[0];
			child = (Entity) child.refs[0];

			child = (Entity) Blitter.nextOrAt(1, child);
			node.refs[1] = child;
			break;

		case 127:
			child = (Entity) Blitter.nextOrAt(6, (Entity) node.refs[2]);
			node.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(7, (Entity) node.refs[2]);
			child = Quaternion.getNodeAt(0, child);
			node.refs[20] = child;

			child = (Entity) Blitter.nextOrAt(5, (Entity) node.refs[2]);
			node.refs[25] = child;

			Quaternion.initSubViews(node);
			break;

		case 165:
			Quaternion.updateIndex(node);

			child = (Entity) node.refs[4];
			parent = (Entity) child.refs[0];

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[14] = child;

			((Entity) node.refs[14]).enabled = 1;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[15] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[13] = child;

			// i * 5 + j runs 0 to 14, so refs[5] and refs[16] each need 15 entries. The two passes
			// take 30 consecutive results from parent in this order.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					short[] rows = (short[]) Blitter.nextOrAt(-1, parent);
					((short[][]) node.refs[5])[i * 5 + j] = rows;
				}
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					short[] rows = (short[]) Blitter.nextOrAt(-1, parent);
					((short[][]) node.refs[16])[i * 5 + j] = rows;
				}
			}
			Entity group = (Entity) node.refs[12];
			parent = (Entity) group.refs[0];

			// Zeroed before the -1 lookups from this second parent. refs[10] and refs[11] are then
			// filled interleaved, three entries each.
			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[6] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[8] = child;

			for (int i = 0; i < 3; i++) {
				((Entity[]) node.refs[10])[i] = (Entity) Blitter.nextOrAt(-1, parent);
				((Entity[]) node.refs[11])[i] = (Entity) Blitter.nextOrAt(-1, parent);
			}
			// refs[9] is built only when absent, so running this mode again keeps the existing
			// object and its frame.
			if (node.refs[9] == null) {
				child = new Entity(207);
				node.refs[9] = child;

				thesimspool.setLowWord(3072, (Entity) node.refs[9]);

				parent = (Entity) node.refs[9];

				Quaternion.setSize(Blitter.getLeft((Entity) node.refs[8]),
						((Entity) node.refs[8]).flag, parent);
			}
			break;

		case 173:
			thesimspool.initLinks(node);
			// Its soft keys hang under the wrapper, as a page's do (hangPanel), for the keys to
			// reach them (handleEvent: the right soft key through refs[3]).
			for (int i = 3; i <= 4 && node.refs[5] != null; i++) {
				Quaternion.setParentLink((Entity) node.refs[5], (Entity) ((Entity) node.refs[i]).refs[0]);
			}
			Entity slots = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];

			// Recurses using the mode of refs[13], which must be non-null here.
			thesimspool.handleState((Entity) node.refs[13]);
			Quaternion.bindLinks((Entity) node.refs[2], (Entity) node.refs[12]);

			// The loop bound is refs[14].values[7], so refs[14].refs[4] must hold at least that
			// many entries.
			for (int i = 0; i < ((Entity) node.refs[14]).values[7]; i++) {
				Entity entry = ((Entity[]) ((Entity) node.refs[14]).refs[4])[i];

				if (Quaternion.isKind78(entry)) {
					Quaternion.bindLinks(thesimspool.buildChildTree(294921, slots), entry);
				}
			}
			// refs[16] needs 49 slots, filled from ids 19 to 67.
			for (int i = 0; i < 49; i++) {
				((ActorMotion[]) node.refs[16])[i] = (ActorMotion) Blitter.nextOrAt(19 + i,
						(Entity) node.refs[2]);
			}
			GameScreen.initSpriteRefs((Entity) node.refs[19]);

			Quaternion.bindLinks((Entity) node.refs[2], (Entity) node.refs[7]);

			Entity subtree = thesimspool.buildChildTree(393228, slots);
			Quaternion.bindLinks((Entity) subtree.refs[0], (Entity) node.refs[8]);
			thesimspool.updateTimers(subtree, slots);

			Quaternion.bindLinks((Entity) node.refs[2], (Entity) node.refs[9]);

			parent = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
			ActorMotion.copyEntries((Entity) ((Entity) node.refs[11]).refs[0], 0, 4, 11, parent);

			Entity rootNode = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
			// Values 4 and 5 put id 179 in refs[17] and id 180 in refs[18]. Values 6, 8 and 9 swap
			// them. Any other value leaves both untouched, so putText then gets whatever
			// refs[18] already held.
			switch (thesimspool.getCurrentValue()) {
			case 4:
			case 5:
				child = (Entity) Blitter.nextOrAt(179, (Entity) node.refs[2]);
				node.refs[17] = child;

				child = (Entity) Blitter.nextOrAt(180, (Entity) node.refs[2]);
				node.refs[18] = child;
				break;

			case 6:
			case 8:
			case 9:
				child = (Entity) Blitter.nextOrAt(179, (Entity) node.refs[2]);
				node.refs[18] = child;

				child = (Entity) Blitter.nextOrAt(180, (Entity) node.refs[2]);
				node.refs[17] = child;
				break;
			}
			Entity tree = thesimspool.buildChildTree(-2144468912, rootNode);
			// loader is read from tree before updateTimers runs on tree.
			ActorMotion loader = (ActorMotion) Blitter.nextOrAt(2, (Entity) tree.refs[0]);
			thesimspool.updateTimers(tree, rootNode);

			Quaternion.putText(loader, (Entity) node.refs[18]);
			thesimspool.initPhases(node);
			break;

		case 196:
			Entity containerB = (Entity) node.refs[3];
			parent = (Entity) containerB.refs[0];

			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[7] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[8] = child;

			for (int i = 0; i < 7; i++) {
				Quaternion.bindLinks(parent, ((Entity[]) node.refs[1])[i]);
			}
			break;

		case 237:
			Entity treeRoot = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
			Entity treeNode = thesimspool.buildChildTree(851994, treeRoot);

			parent = (Entity) treeNode.refs[0];
			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[6] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[2] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[7] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[9] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[8] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			node.refs[10] = child;

			for (int i = 0; i < 7; i++) {
				Quaternion.bindLinks(parent, ((Entity[]) node.refs[4])[i]);
			}
			thesimspool.updateTimers(treeNode, treeRoot);
			break;

		case 64:
		case 108:
			parent = (Entity) node.refs[2];
			if (node.mode == 64) {
				// The awards screen shows the awards earned, its 14 slots: the statistics' refs[0]
				// marks, award i its panel's child 1 + i, then a row r of refs[9] (child 12 + r) once
				// the column it reached (refs[8]) is marked, as the award screen (250) shows them.
				Entity stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
				int[] earned = (int[]) stats.refs[0];
				for (int i = 0; i < earned.length + 3; i++) {
					GameScreen.setVisible(i < earned.length ? earned[i] != 0
							: ((int[][]) stats.refs[9])[i - earned.length][((int[]) stats.refs[8])[i - earned.length]] != 0,
							Quaternion.getNodeAt(1 + i, (Entity) Blitter.nextOrAt(0, parent)));
				}
			} else {
				// The catalog's games (refs[19], values[10] of them), one a row of its list: each a
				// links configuration holding the game's JAD key suffix (refs[1]) and two texts,
				// package entries 10 + 3i to 12 + 3i.
				node.values[10] = ((Entity) Blitter.nextOrAt(0, parent)).values[1];
				node.refs[19] = children = new Entity[node.values[10]];
				for (int i = 0; i < children.length; i++) {
					children[i] = new Entity(76);
					ActorMotion.copyTo((ActorMotion) Blitter.nextOrAt(10 + 3 * i, parent), (ActorMotion) children[i].refs[1]);
					children[i].refs[2] = Blitter.nextOrAt(11 + 3 * i, parent);
					children[i].refs[3] = Blitter.nextOrAt(12 + 3 * i, parent);
				}
			}
			// The panel is then read as any screen's.
		// 37, 129, 133, 228 and 253 take the same path as any unlisted mode: their panel, like
		// any screen's, hangs under the wrapper with its soft keys.
		case 37:
		case 129:
		case 133:
		case 228:
		case 253:
		default:
			Quaternion.refreshCachedNodes(node);

			child = (Entity) Blitter.nextOrAt(-1, (Entity) node.refs[2]);
			node.refs[18] = child;
			hangPanel(child, node);
			// The highlight a list screen carries (refs[7], Blitter.setAttachment) is prepared
			// with it, as Blitter.initPanel loads it with the screen.
			if (node.refs[7] != null)
				handleState((Entity) node.refs[7]);
			// The challenge list's message box is prepared as the game screen's is and hangs under
			// the wrapper as the panel does; its rows show whether each challenge is locked, open
			// or done.
			if (node.mode == 10) {
				GameScreen.initSpriteRefs((Entity) node.refs[14]);
				Quaternion.setParentLink((Entity) node.refs[5], (Entity) ((Entity) node.refs[14]).refs[9]);
				refreshLinks(node);
			}
			break;
		}
	}

	/**
	 * Entering, the screen has its wrapper (refs[5], hung under the root by the mode-259 case of
	 * GameScreen.tickEntity): the panel just read hangs under it, and the root draws it. A screen
	 * with soft key holders (flag 2, initPages) finds them after its panel, as initLinks reads a
	 * package: the left and right soft keys, hung under the wrapper as the panel is. A question
	 * (62, 183) has them send the commands its tag put in values[11] and values[9]
	 * (Blitter.setPosition); a list screen's send those the archive gives. A question shows its
	 * text (values[10]) and a text page (133) its title and body (values[7], values[8]), in the
	 * labels that follow the soft keys: texts by id from the screen's package 79L (refs[12]), as
	 * Blitter.dispatchEvent takes them.
	 */
	public static void hangPanel(Entity panel, Entity screen) {
		if ((Entity) screen.refs[5] != null) {
			Quaternion.setParentLink((Entity) screen.refs[5], panel);
		}
		if (GameScreen.hasFlag(2, screen)) {
			((Entity) screen.refs[4]).refs[0] = Blitter.nextOrAt(-1, (Entity) screen.refs[2]);
			((Entity) screen.refs[3]).refs[0] = Blitter.nextOrAt(-1, (Entity) screen.refs[2]);
			for (int i = 3; i <= 4; i++) {
				Quaternion.setParentLink((Entity) screen.refs[5], (Entity) ((Entity) screen.refs[i]).refs[0]);
				// The challenge list's right soft key goes back where its tag says (values[9]).
				if (screen.mode == 62 || screen.mode == 183 || screen.mode == 10 && i == 3)
					ActorMotion.setCommand(screen.values[i == 4 ? 11 : 9], (Entity) screen.refs[i]);
			}
		}
		int[] ids = screen.mode == 133 ? new int[] {screen.values[7], screen.values[8]}
				: screen.mode == 62 || screen.mode == 183 ? new int[] {screen.values[10]} : new int[0];
		for (int i = 0; i < ids.length; i++) {
			Quaternion.putText((ActorMotion) Blitter.nextOrAt(ids[i], (Entity) ((Entity) screen.refs[12]).refs[0]),
					(Entity) Blitter.nextOrAt(-1, (Entity) screen.refs[2]));
		}
	}

	/**
	 * Each call replaces refs[4] with a new Entity(189), dropping any earlier list. weights[1]
	 * stores active as 1 or 0.
	 */
	public static void initState(boolean active, Entity entity) {
		ActorMotion.resetState2(entity);

		entity.values[3] = 0;
		entity.values[6] = 1000;

		entity.refs[4] = new Entity(189);

		entity.weights[1] = (short) (active ? 1 : 0);
	}

	/**
	 * Computes a clamped, rotated vector into the first entity from the
	 * rotations and vectors held by the second one; zeroes it when the
	 * second one's dirty flag is 0.
	 *
	 * @param color  the entity whose first three values receive the result
	 * @param params the entity holding the rotations, vectors and limits
	 */
	public static void applyLighting(Entity color, Entity params) {
		// A dirty flag of 0 zeroes the output and returns before params.refs[1] is rewritten, so
		// that slot keeps its earlier value.
		if (params.dirty == 0) {
			color.values[0] = 0;
			color.values[1] = 0;
			color.values[2] = 0;
			return;
		}

		Quaternion rotation = GameScreen.getRotation((Entity) params.refs[0]);

		Quaternion target = (Quaternion) params.refs[1];
		Quaternion inverse = obtainQuaternion();

		int x = rotation.x;
		int y = rotation.y;
		int z = rotation.z;
		int w = rotation.w;
		// Builds the reciprocal of the squared norm in 28-bit fixed point. Each square is shifted
		// back by 28, and 2^62 / sum >> 6 equals 2^56 / sum. For a unit rotation the sum is 2^28
		// and scale is 2^28 (1.0), so the inverse below equals the conjugate. A zero rotation
		// makes the divisor 0 and throws ArithmeticException.
		int scale = (int) (4611686018427387904L / ((int) ((long) x * x >> 28) + (int) ((long) y * y >> 28)
				+ (int) ((long) z * z >> 28) + (int) ((long) w * w >> 28)) >> 6);

		// Conjugate times scale gives the inverse of rotation. It is written into params.refs[1],
		// which the later rotateVector calls read, so this must stay ahead of them.
		inverse.w = (int) ((long) rotation.w * scale >> 28);
		inverse.x = (int) ((long) -scale * rotation.x >> 28);
		inverse.y = (int) ((long) -scale * rotation.y >> 28);
		inverse.z = (int) ((long) -scale * rotation.z >> 28);

		target.w = inverse.w;
		target.x = inverse.x;
		target.y = inverse.y;
		target.z = inverse.z;

		Entity dest = (Entity) params.refs[10];

		Entity source = (Entity) params.refs[0];
		source = (Entity) source.refs[5];
		Quaternion.rotateVector(dest, source.values[0], source
				.values[1], source.values[2], 16, (Quaternion) params.refs[1]);

		dest = (Entity) params.refs[9];
		source = (Entity) params.refs[14];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, rotation);

		dest = (Entity) params.refs[11];
		source = (Entity) params.refs[17];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, rotation);

		dest = (Entity) params.refs[15];
		source = (Entity) params.refs[14];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, (Quaternion) params.refs[1]);

		dest = (Entity) params.refs[16];
		source = (Entity) params.refs[17];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, (Quaternion) params.refs[1]);

		dest = (Entity) params.refs[8];
		// refs[8] is filled from refs[15] and refs[16] here, and the factorZ and factorX lines
		// below read it.
		Quaternion.copyState(Blitter.normalizeCrossProduct((Entity) params.refs[15], 16, (Entity) params.refs[16]),
				dest);

		// 205887 is pi in 16.16 fixed point
		dest = (Entity) params.refs[8];
		// factorZ is pi/2 minus the returned value, with 205887 >> 1 = 102943. Its sine scales
		// both factorX and factorY below, so this line must come first.
		int factorZ = -(thesimspool.fixedAcos(16,
				Blitter.clampUnit(Blitter.dotProductShift(thesimspool.unitXVector(16), 16, dest))) - (205887 >> 1));
		dest = (Entity) params.refs[8];
		int factorX = (int) ((long) (thesimspool.fixedAcos(16,
				Blitter.clampUnit(Blitter.dotProductShift(Blitter.getChildBuffer(16), 16, dest))) - (205887 >> 1))
				* GameScreen.fixedCos(16, factorZ) >> 16);

		// This copies refs[15] with y set to 0 before normalizing, so factorY depends only on the
		// x and z parts. The sign of the normalized x then sets the sign of factorY.
		dest = (Entity) params.refs[13];
		source = (Entity) params.refs[15];
		dest.values[0] = source.values[0];
		dest.values[1] = 0;
		dest.values[2] = source.values[2];

		ActorMotion.normalizeVector(16, dest);
		dest = (Entity) params.refs[13];
		int factorY = thesimspool.fixedAcos(16, Blitter.clampUnit(
				Blitter.dotProductShift(Blitter.negatedCopy(Blitter.getChildBuffer(16)), 16, dest)));
		factorY = (int) ((long) factorY * GameScreen.fixedCos(16, factorZ) >> 16);
		factorY = (int) ((long) factorY * GameScreen.fixedCos(16, factorX) >> 16);
		if (((Entity) params.refs[13]).values[0] < 0)
			factorY = -factorY;

		int[] result = color.values;

		// Output is an offset plus a base. The offset is refs[5] scaled by the three factors. The
		// base is refs[4] scaled per component by refs[10]. Each product is shifted back by 16.
		int offsetX = (int) ((long) ((Entity) params.refs[5]).values[0] * factorX >> 16);
		int offsetY = (int) ((long) ((Entity) params.refs[5]).values[1] * factorY >> 16);
		int offsetZ = (int) ((long) ((Entity) params.refs[5]).values[2] * factorZ >> 16);
		int baseX = (int) ((long) ((Entity) params.refs[4]).values[0]
				* ((Entity) params.refs[10]).values[0] >> 16);
		int baseY = (int) ((long) ((Entity) params.refs[4]).values[1]
				* ((Entity) params.refs[10]).values[1] >> 16);
		int baseZ = (int) ((long) ((Entity) params.refs[4]).values[2]
				* ((Entity) params.refs[10]).values[2] >> 16);
		result[0] = (offsetX + baseX);
		result[1] = (offsetY + baseY);
		result[2] = (offsetZ + baseZ);

		// Each component is capped by refs[6] and then floored by refs[7], both scaled by
		// params.values[0] in 16.16. For example, a cap of 65536 with values[0] = 32768 limits the
		// component to 32768. The floor runs last, so it wins where it exceeds the cap.
		if (color.values[0] > (int) ((long) ((Entity) params.refs[6]).values[0] * params.values[0] >> 16))
			color.values[0] = (int) ((long) ((Entity) params.refs[6]).values[0] * params.values[0] >> 16);
		if (color.values[1] > (int) ((long) ((Entity) params.refs[6]).values[1] * params.values[0] >> 16))
			color.values[1] = (int) ((long) ((Entity) params.refs[6]).values[1] * params.values[0] >> 16);
		if (color.values[2] > (int) ((long) ((Entity) params.refs[6]).values[2] * params.values[0] >> 16))
			color.values[2] = (int) ((long) ((Entity) params.refs[6]).values[2] * params.values[0] >> 16);
		if (color.values[0] < (int) ((long) ((Entity) params.refs[7]).values[0] * params.values[0] >> 16))
			color.values[0] = (int) ((long) ((Entity) params.refs[7]).values[0] * params.values[0] >> 16);
		if (color.values[1] < (int) ((long) ((Entity) params.refs[7]).values[1] * params.values[0] >> 16))
			color.values[1] = (int) ((long) ((Entity) params.refs[7]).values[1] * params.values[0] >> 16);
		if (color.values[2] < (int) ((long) ((Entity) params.refs[7]).values[2] * params.values[0] >> 16)) {
			color.values[2] = (int) ((long) ((Entity) params.refs[7]).values[2] * params.values[0] >> 16);
		}
		// The clamp applies before rotation. The result is then rotated by rotation and negated in
		// place, so the stored vector has the opposite signs of the rotated, clamped one.
		Quaternion.rotateVector(color, color.values[0], color.values[1], color.values[2], 16, rotation);

		Quaternion.copyState(Blitter.negatedCopy(color), color);
	}

	/**
	 * Writes the conjugate. dest may be the same object as source, because each field is read
	 * before it is written. It equals the inverse only for a unit rotation; applyLighting divides
	 * by the squared norm instead.
	 */
	public static void copyInverseRotation(Quaternion dest, Quaternion source) {
		dest.w = source.w;
		dest.x = (-source.x);
		dest.y = (-source.y);
		dest.z = (-source.z);
	}

    /**
     * Handles one event for host. Returns true only for codes -125 and -121 to -119, and only
     * when a step consumed it. Codes -127, -126, -128, -125 and -122 first pass through the widget
     * block when host is of kind 0x9B.
     */
    public static boolean processEvent(Entity host, int code, int action, Entity screen) {

        boolean handled;
        handled = false;

        if (code == -127
            || code == -126
            || code == -128
            || code == -125
            || code == -122) {
            Entity dayTag =
                (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[22];

            if (host instanceof Entity &&
                    Quaternion.isAncestor(host.mode, (short) 0x9B)) {
                // The low byte of index, sign-extended, selects the widget type.
                int typeTag = (byte) host.index;

                if (code == -127) {
                    if (typeTag == 1) {
                        Quaternion.dispatch(
                            host, action, dayTag);
                    } else if (typeTag == 7) {
                        Entity items = Quaternion.getNodeAt(1, host);
                        // Dispatches to every item of child 1, from the last (values[1] - 1) down
                        // to 0.
                        for (int i = items.values[1] - 1; i >= 0; i--) {
                            Quaternion.dispatch(
                                Quaternion.getNodeAt(i, items),
                                action,
                                dayTag);
                        }
                    }
                    if (action == 1) {
                        if (typeTag == 8 ||
                                typeTag == 7 ||
                                typeTag == 11) {
                            Blitter.processCommand(24, screen);
                        }

                        // A game of the catalog taking the focus shows its texts and cards.
                        if (typeTag == 8 && screen.mode == 108) {
                            ActorMotion.applyPurchase(((Entity) screen.refs[18]).values[2], screen);
                        }

                        if ((typeTag == 3 ||
                                typeTag == 7 ||
                                typeTag == 11) &&
                                screen.mode == 0x5e) {

                            Entity stats;
                            int[] figures;

                            int gameIndex = ((Entity) screen.refs[18]).values[2];
                            stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
                            figures = new int[6];

                            figures[0] = ActorMotion.totalAt(gameIndex, stats);
                            figures[1] = ((int[]) stats.refs[3])[gameIndex];
                            figures[2] = GameScreen.percentOf(gameIndex, stats);
                            figures[3] = ((int[]) stats.refs[7])[gameIndex];
                            figures[4] = ((int[]) stats.refs[4])[gameIndex];
                            figures[5] = ((int[]) stats.refs[5])[gameIndex];

                            ((Entity) screen.refs[2]).values[3] = 4 + gameIndex * 6;

                            // Adds the six figures in the order they were gathered: total, refs[3],
                            // percent, refs[7], refs[4], refs[5].
                            for (int i = 0; i < 6; i++) {
                                Entity entry = (Entity) Blitter.nextOrAt(-1, (Entity) screen.refs[2]);
                                Quaternion.putText(new ActorMotion(figures[i]), entry);
                            }
                        }
                    }
                }

                if (typeTag == 14 || typeTag == 5) {

                    Entity avatarTag =
                        Quaternion.getNodeAt(0, host);

                    if (code == -127 &&
                            typeTag == 5) {

                        Entity attached = (Entity) avatarTag.refs[3];

                        Entity slots = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity tree = buildChildTree(0x020004, slots);

                        Entity hero = (Entity) tree.refs[0];
                        Entity worker = (Entity) Blitter.nextOrAt(3, hero);
                        Entity visitor = (Entity) Blitter.nextOrAt(2, hero);
                        Entity elder = (Entity) Blitter.nextOrAt(5, hero);
                        Entity youth = (Entity) Blitter.nextOrAt(4, hero);

                        // A nonzero weights[3] moves entry 3 to 5 and entry 2 to 4. Zero moves
                        // them back. Anything else is left attached as it was.
                        if (host.weights[3] != 0) {
                            if (attached == worker) {
                                ActorMotion.attachTo(elder, avatarTag);
                            } else if (attached == visitor) {
                                ActorMotion.attachTo(youth, avatarTag);
                            }
                        } else {
                            if (attached == elder) {
                                ActorMotion.attachTo(worker, avatarTag);
                            } else if (attached == youth) {
                                ActorMotion.attachTo(visitor, avatarTag);
                            }
                        }

                        // Runs after the swap, so it sees the new attachment.
                        updateTimers(tree, slots);
                    } else if (typeTag == 14) {
                        // Type 14 animates child 1 instead of child 0.
                        avatarTag = Quaternion.getNodeAt(1, host);
                    }

                    if (host.weights[1] != 0) {
                        if (code == -125) {
                            if (isVisible2(host)) {
                                // On -125 the frame is 1 when action is 1, otherwise 0.
                                Blitter.applyFrame(
                                        (action == 1) ? 1 : 0,
                                        avatarTag
                                );
                            }
                        }
                    }

                    if (code == -126) {
                        // On -126 the frame is 0 when action is 1, otherwise 2.
                        Blitter.applyFrame(
                                (action == 1) ? 0 : 2,
                                avatarTag
                        );
                    }

                }
            }

            // Layout only runs on a -127 event with action 1, and only for nodes with flag 2.
            if (GameScreen.hasFlag(2, screen) && code == -127 &&
                    action == 1) {

                Entity containerTag =
                    (Entity) screen.refs[7];

                if (containerTag != null) {
                    if (host instanceof Entity &&
                            Quaternion.isAncestor(host.mode, (short) 0x9B)) {

                        int typeTag = (byte) host.index;

                        if (typeTag == 1 || typeTag == 7 || typeTag == 8 || typeTag == 11) {

                            // First use: lay out the container's panes once
                            if (containerTag.flag == 0) {
                                Entity firstItem = Quaternion.getNodeAt(0, host);

                                Entity rightPane = Quaternion.getNodeAt(0,
                                        (Entity) containerTag.refs[2]);
                                Entity mainMenu = Quaternion.getNodeAt(2,
                                        (Entity) containerTag.refs[2]);
                                Entity scrollArea = Quaternion.getNodeAt(1,
                                        (Entity) containerTag.refs[2]);

                                Entity topPane = Quaternion.getNodeAt(0, scrollArea);
                                Entity middlePane = Quaternion.getNodeAt(1, scrollArea);
                                Entity bottomPane = Quaternion.getNodeAt(2, scrollArea);

                                short scrollWidth = GameScreen.getBoxWidth(scrollArea);

                                // splitX is host's first index minus 10. rightWidth is the rest of the
                                // container's value past splitX. With index 100 and 240, splitX is 90
                                // and rightWidth is 150.
                                short splitX = (short) (GameScreen.getBox(firstItem)[0] - 10);
                                short rightWidth = (short) (GameScreen.getBoxWidth(
                                                (Entity) containerTag.refs[2]) - splitX);

                                // The height stays 24 unless the container is dirty. In that case
                                // it is taken from host.
                                short height = 24;
                                if (containerTag.dirty != 0) {
                                    height = getHeight(host);
                                }

                                short upHeight = getHeight(topPane);
                                // The middle pane gets whatever the top and bottom panes leave.
                                // For 24 with 8 and 8 it is 8.
                                short middleHeight = (short) (height - upHeight - getHeight(bottomPane));
                                short menuX = (short) (GameScreen.getBox(firstItem)[0] - 12);

                                Quaternion.setSize(scrollWidth, height, scrollArea);
                                // scrollArea ends at x = splitX, which is where rightPane starts.
                                Blitter.setOrigin((short) (splitX - scrollWidth), (short) 0, scrollArea);
                                Quaternion.setSize(scrollWidth, middleHeight, middlePane);
                                // The bottom pane sits directly under the top pane plus the middle
                                // pane.
                                Blitter.setOrigin((short) 0, (short) (middleHeight + upHeight), bottomPane);
                                Quaternion.setSize(rightWidth, height, rightPane);
                                Blitter.setOrigin(splitX, (short) 0, rightPane);
                                Blitter.setOrigin(menuX,
                                        Quaternion.pair(
                                                GameScreen.getLeft(mainMenu),
                                                getBoxTop(mainMenu))[1],
                                        mainMenu);

                                Entity container = (Entity) containerTag.refs[2];
                                // The bar hangs beside the options, in their parent's space.
                                Quaternion.setParentLink(Quaternion.getTargetChild(host), container);
                                // The container is one unit taller than its panes.
                                Quaternion.setSize(GameScreen.getBoxWidth((Entity) containerTag.refs[2]),
                                        (short) (height + 1), container);
                            }

                            short listY = (short) (GameScreen.getBox(host)[1] - 0);
                            Entity panel = (Entity) containerTag.refs[2];
                            Entity listNode = (Entity) containerTag.refs[2];
                            Blitter.setOrigin(
                                    Quaternion.pair(
                                            GameScreen.getLeft(listNode),
                                            getBoxTop(listNode))[0],
                                    listY, panel);

                            // Visibility follows weights[3] on every press, not only on first use.
                            GameScreen.setVisible(host.weights[3] != 0, (Entity) containerTag.refs[2]);

                            // flag is set only after both first-use blocks have run. Later presses
                            // skip the layout and the registration.
                            if (containerTag.flag == 0) {
                                GameScreen.enqueueGlobal((Entity) containerTag.refs[1]);
                                Quaternion.updateState((Entity) containerTag.refs[1]);
                                containerTag.flag = 1;
                            }
                        }
                    }
                }
            }
        }

        switch (code) {

            case -125:
                handled = false;
                if (action == 0 &&
                        host.weights[1] != 0) {
                    // On -125 the command id is the low byte of weights[4]. It only runs when
                    // action is 0 and weights[1] is set.
                    handled = Blitter.processCommand((byte) host.weights[4],
                                screen);
                }
                break;

            case -121:
            case -120:
            case -119: {
                // flag is true only for -121. Code -119 skips the input buffer and gets no key
                // handler.
                boolean flag = code == -121;
                handled = false;

                if (code != -119) {
                    Entity codeEntry = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[2];
                    handled = false;

                    if (!flag) {
                        // Digit input is only collected while codeEntry is dirty. Every event on this
                        // path counts as handled.
                        if (codeEntry.dirty != 0) {
                            codeEntry.values[2] = 0;
                            int resetBuffer = 1;

                            // Digit keys (7..16) are appended to the input buffer and
                            // compared with the registered key codes
                            scan: {
                                if (action >= 7 && action <= 16) {

                                    int[] digits = (int[]) codeEntry.refs[1];
                                    int digitIndex = codeEntry.values[3];

                                    // values[3] is the number of digits typed. The new digit is
                                    // stored at the old count.
                                    codeEntry.values[3]++;
                                    digits[digitIndex] = action;

                                    Entity[] codes = (Entity[]) ((Entity) Blitter.getCurrent().refs[9]).refs[3];
                                    // All 17 slots are checked and empty ones are skipped.
                                    for (int slot = 0; slot < 17; slot++) {
                                        Entity candidate = codes[slot];
                                        if (candidate != null) {
                                            int[] typed = (int[]) codeEntry.refs[1];
                                            int typedCount = codeEntry.values[3];
                                            int[] codeDigits = (int[]) candidate.refs[0];
                                            int codeLength = candidate.values[0];
                                            int argLength = candidate.values[2];

                                            int searchLength = codeLength;

                                            // Only as many digits as have been typed are compared,
                                            // so a partial entry can still match as a prefix.
                                            if (typedCount < codeLength) {
                                                searchLength = typedCount;
                                            }

                                            int result = 1;

                                            for (int i = 0; i < searchLength; i++) {
                                                if (typed[i] != codeDigits[i]) {
                                                    result = 0;
                                                    break;
                                                }
                                            }

                                            // result 1 means the typed digits are a prefix of the
                                            // code. Result 2 means the code and all argLength
                                            // argument digits have been typed.
                                            if (result == 1 &&
                                                    typedCount == codeLength + argLength) {
                                                result = 2;
                                            }

                                            if (result == 2) {
                                                // A code that has already fired only completes
                                                // again.
                                                if (candidate.dirty != 0) {
                                                    Quaternion.complete(candidate);
                                                } else {
                                                    int[] typedDigits = (int[]) codeEntry.refs[1];
                                                    int count = codeEntry.values[3];
                                                    int argDigits = candidate.values[2];

                                                    // Trailing digits after the code form its argument
                                                    int argument = 0;

                                                    // Reads the last argDigits digits, the most significant
                                                    // first. Keys 9 and 10 with argDigits = 2 give 23.
                                                    for (int i = argDigits - 1; i >= 0; i--) {
                                                        int key = typedDigits[(count - 1 - i)];
                                                        int digit = -1;

                                                        if (key >= 7 && key <= 16) {
                                                            digit = key - 7;
                                                        }

                                                        argument = (argument * 10) + digit;
                                                    }

                                                    switch (candidate.mode) {
                                                        case 131: {
                                                            candidate.dirty = 1;
                                                            Entity board = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
                                                            ((Entity) Quaternion.getParent(board).refs[1]).flag = 1;
                                                            break;
                                                        }
                                                        case 114:
                                                            candidate.dirty = 1;
                                                            break;
                                                        case 219: {
                                                            candidate.dirty = 1;

                                                            Entity stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];

                                                            // Resets entries 10 to 0, sets entries 2 to 0 to 2,
                                                            // and sets int slots 11 to 0 to 1.
                                                            for (int entry = 10; entry >= 0; entry--) {
                                                                GameScreen.resetAt(entry, stats);
                                                            }

                                                            for (int entry = 2; entry >= 0; entry--) {
                                                                GameScreen.markSlot(entry, stats);
                                                            }

                                                            for (int entry = 11; entry >= 0; entry--) {
                                                                ((int[]) stats.refs[1])[entry] = 1;
                                                            }

                                                            Entity rootState = (Entity) Quaternion.getActiveRoot().refs[2];

                                                            // The root's int slot 3 gets the tick before the
                                                            // current one.
                                                            Blitter.setIntAt(3, baseCount - 1, rootState);

                                                            Quaternion.complete(candidate);
                                                            break;
                                                        }
                                                        case 178: {
                                                            candidate.dirty = 1;

                                                            Entity current = Blitter.getCurrent();

                                                            if (Quaternion.getValue(Quaternion.getParent(
                                                                    (Entity) ((Entity) current.refs[9]).refs[8])) != 2) {

                                                                // flag records whether a nonzero argument was given.
                                                                candidate.flag = (short) ((argument != 0) ? 1 : 0);

                                                                ActorMotion.executeCommand(22,
                                                                    (Entity) ((Entity) current.refs[9]).refs[6]);
                                                            } else {
                                                                Quaternion.complete(candidate);
                                                            }
                                                            break;
                                                        }
                                                        case 269:
                                                            candidate.dirty = 1;
                                                            ActorMotion.setEnabled(true, candidate);
                                                            break;
                                                        case 159: {
                                                            candidate.dirty = 1;

                                                            Entity rootState = (Entity) Quaternion.getActiveRoot().refs[2];
                                                            // The target is the current values[3] plus the
                                                            // argument.
                                                            int end = rootState.values[3] + argument;
                                                            int last = -1;
                                                            // Advance until the target is reached or no progress is made
                                                            while (rootState.values[3] < end && rootState.values[3] != last) {
                                                                last = rootState.values[3];
                                                                Quaternion.advance(2, rootState);
                                                            }
                                                            Quaternion.complete(candidate);
                                                            break;
                                                        }
                                                        case 174: {
                                                            int setting = getValue(candidate);

                                                            Entity current = Blitter.getCurrent();

                                                            Entity settings = (Entity) ((Entity) current.refs[9]).refs[15];

                                                            // getValue picks the setting. 14 accepts 0 to 3 and
                                                            // only changes the level when it differs. 15 and 16
                                                            // accept 0 to 2. Other values change nothing, but
                                                            // -103 is still posted.
                                                            if (setting == 14) {
                                                                if ((argument == 0 ||
                                                                        argument == 1 ||
                                                                        argument == 2 ||
                                                                        argument == 3)
                                                                        &&
                                                                        settings.values[4] != argument) {
                                                                    Quaternion.setLevel(argument, settings);
                                                                }
                                                            } else if (setting == 15) {
                                                                if (argument == 0 ||
                                                                    argument == 1 ||
                                                                    argument == 2) {
                                                                    settings.values[0] = argument;
                                                                }
                                                            } else if (setting == 16) {
                                                                if (argument == 0 ||
                                                                    argument == 1 ||
                                                                    argument == 2) {
                                                                    settings.values[1] = argument;
                                                                }
                                                            }
                                                            ActorMotion.executeCommand(-103,
                                                                (Entity) ((Entity) current.refs[9]).refs[6]);

                                                            break;
                                                        }
                                                        default: {
                                                            Entity current = Blitter.getCurrent();
                                                            // Arguments 0 to 4 index the short table. Larger
                                                            // ones do nothing.
                                                            if (argument < 5) {
                                                                ActorMotion.applyOption(((short[]) ((Entity) ((Entity) current.refs[9]).refs[12]).refs[0])[argument]);
                                                                ActorMotion.executeCommand(-102,
                                                                    (Entity) ((Entity) current.refs[9]).refs[6]);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                // A full match clears the buffer and stops scanning
                                                // the remaining slots.
                                                ActorMotion.reset(codeEntry);
                                                break scan;
                                            }
                                            // A prefix match keeps the typed digits so the next
                                            // key can complete the code.
                                            if (result == 1) {
                                                resetBuffer = 0;
                                            }
                                        }
                                    }
                                }

                                // Reached with no match, or with a non-digit key, so the buffer
                                // starts over.
                                if (resetBuffer != 0) {
                                    ActorMotion.reset(codeEntry);
                                }
                            }
                            handled = true;
                        } else if (action == 7 &&
                                codeEntry.values[0] == 0) {
                            // Outside digit mode, key 7 starts an entry only when none is in
                            // progress.
                            codeEntry.values[0] = action;
                            codeEntry.values[1] = 0;
                            GameScreen.enqueueGlobal((Entity) codeEntry.refs[0]);
                        }
                    } else {
                        // -121 always clears values[0].
                        codeEntry.values[0] = 0;
                    }
                }

                // Unhandled keys go to Quaternion for -121 and to GameScreen for -120. -119 stays
                // unhandled.
                if (handled == false) {
                    if (flag) {
                        handled = Quaternion.handleKey(action, screen);
                    } else if (code == -119) {
                        handled = false;
                    } else {
                        handled = GameScreen.handleKey(action, screen);
                    }
                }

                if (handled == false) {
                    // Keys 6 and 5 move the selection in refs[3] and refs[4]. The direction flag
                    // is set for -120 and -119 and cleared for -121.
                    if (action == 6) {
                        Entity selector = (Entity) screen.refs[3];
                        ActorMotion.setEnabledFlag(!flag, selector);
                        handled = true;

                    } else if (action == 5) {
                        ActorMotion.setEnabledFlag(!flag, (Entity) screen.refs[4]);
                        handled = true;
                    }
                }
                break;
            }
            default:
                break;
        }

        return handled;
    }

    // Nodes that are not of type 212 hand the value on to the shared settings node
    public static void setValue(int index, Entity node) {

        // Only a node of mode 0xD4 (212) keeps the index. Any other node hands it on to the
        // settings node.
        if (node.mode != 0xd4) {
            setValue(index, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
            return;
        }

        node.values[0] = index;
    }

    /**
     * The slot is reset before it is selected. Both refs 5 and 6 then get the same kind, narrowed
     * to a byte.
     */
    public static void initSlot(Entity slot, int slotIndex, int slotType) {
        Quaternion.reset(slot);
        Quaternion.setMode2(slotIndex, false, slot);
        Blitter.setKind((byte) slotType, (Entity) slot.refs[5]);
        Blitter.setKind((byte) slotType, (Entity) slot.refs[6]);
    }

    /**
     * Dispatches eventId from host, starting at state and moving outward through its parents.
     * processEvent gets the first chance at each level. Any branch that sets done
     * stops the walk.
     */
    public static void handleEvent(Entity host, int eventId, int extra, Entity state) {
        // Walk up the parent chain until a handler consumes the event
        while (true) {
            if (Quaternion.handleMessage(host, eventId, extra, state)) {
                return;
            }
            Entity source = state;
            boolean done = false;
            switch (source.mode) {
                case 67:
                    switch (eventId) {
                        case -118:
                            Quaternion.setParentLink(null, host);
                            done = true;
                            break;
                        case -117: {
                            Entity node = source;
                            Entity root = Blitter.getCurrent();
                            Entity candidate;
                            // The mode is read as a byte from weights[9]. Mode 1 takes the candidate
                            // from root.refs[5]. Mode 2 detaches the target. Any other value only
                            // uses source.refs[4] and leaves the target attached.
                            byte modeVal = (byte) root.weights[9];
                            if (modeVal == 1) {
                                candidate = (Entity) root.refs[5];
                            } else {
                                candidate = (Entity) source.refs[4];
                            }
                            Entity target = candidate;
                            Entity save = null;
                            if (target != null) {
                                // The target's parent is captured only when node has none. Node is
                                // then attached in the target's place after the target is handled.
                                if (Quaternion.getTargetChild(node) == null) {
                                    save = Quaternion.getTargetChild(target);
                                }

                                if (modeVal == 1) {
                                    handleEvent(target, -116, -1, node);
                                    root.refs[5] = node;
                                } else if (modeVal == 2) {
                                    Quaternion.setParentLink(null, target);
                                }
                                if (save != null) {
                                    Quaternion.setParentLink(save, node);
                                }
                            }

                            // Mode and counter are reset on every -117, even when there is no
                            // target. A later -117 therefore uses the source.refs[4] path unless
                            // mode 1 is set again first, as happens further down.
                            root.values[1] = 0;
                            relinkChildren(node, Blitter.getCurrent());
                            root.weights[9] = 0;
                            done = true;
                            break;
                        }
                        case -116: {
                            Entity current = host;
                            // host must reach source by following refs[4]. If the chain hits null
                            // before source, current becomes null and the next refs access throws
                            // NullPointerException. Each link is cut before its -118 is sent.
                            while (current != source) {
                                Entity child = (Entity) current.refs[4];
                                current.refs[4] = null;
                                handleEvent(current, -118, -1, child);
                                current = child;
                            }
                            done = true;
                            break;
                        }
                        case -115:
                            // The event moves down the refs[4] chain, detaching each link, until
                            // it reaches a node whose refs[4] is null. Only that last node goes on
                            // to the else branch.
                            if ((Entity) source.refs[4] != null) {
                                Quaternion.setParentLink(null, source);
                                handleEvent(host, eventId, extra, (Entity) source.refs[4]);
                            } else {
                                Entity holderRoot = Blitter.getCurrent();
                                // The previous holder in refs[5] is unwound down to source with
                                // -116 before source replaces it as the holder.
                                handleEvent((Entity) holderRoot.refs[5], -116, -1, source);
                                holderRoot.refs[5] = source;
                                holderRoot.weights[9] = 0;
                                Entity sparkRoot = Blitter.getCurrent();
                                // refs[5] is read back here after being set above, so linkHolder
                                // is the node that was just stored.
                                Entity linkHolder = (Entity) sparkRoot.refs[5];
                                Entity linked = (Entity) linkHolder.refs[4];
                                if (linked != null) {
                                    Entity relinkRoot = Blitter.getCurrent();
                                    // Mode 1 is set before the -117 below so that handler takes
                                    // its target from root.refs[5] rather than from
                                    // linked.refs[4].
                                    relinkRoot.weights[9] = 1;
                                    relinkChildren(relinkRoot, Blitter.getCurrent());
                                    handleEvent((Entity) relinkRoot.refs[5], -117, -3, linked);
                                } else {
                                    relinkChildren(sparkRoot, Blitter.getCurrent());
                                    // With nothing linked, the holder slot is emptied and the
                                    // holder is detached.
                                    sparkRoot.refs[5] = null;
                                    Quaternion.setParentLink(null, linkHolder);
                                }
                            }
                            done = true;
                            break;
                        default:
                            // Keys 110 and 111 fail the range check above. Because of that, the
                            // case below that handles them is never reached from here.
                            done = false;
                            break;
                    }
                    break;
                case 124: {
                    Entity input = source;
                    if (eventId == -128) {
                        // Only extra == 1 opens. Any other value closes. Nothing changes when the
                        // state already matches, but the event is consumed either way.
                        int opened = (extra == 1) ? 1 : 0;
                        if (opened != input.weights[4]) {
                            input.weights[4] = (short) opened;
                            input.values[2] = 0;
                            // On each open or close change, the cursor values[1] is reset to the end
                            // of the text and values[2] is cleared.
                            int textLen = ActorMotion.cStringLength(((ActorMotion) input.refs[6]).buffer);
                            input.values[1] = textLen;
                            GameScreen.moveCursor(0, input);
                            Entity handle = (Entity) input.refs[4];
                            if (handle != null) {
                                input.values[0] = 800;
                                GameScreen.setActive((opened != 0), handle);
                            }
                            if (input.weights[4] != 0) {
                                relinkChildren(input, Blitter.getCurrent());
                                GameScreen.enqueueGlobal(input);
                            } else {
                                ActorMotion.hideInput(input);
                            }
                        }
                        done = true;
                    } else if ((eventId < -121) || (eventId > -119)) {
                        done = false;
                    } else {
                        int key = extra;
                        boolean validKey = false;
                        // Keys accepted here are 6, 23, 25, 7 through 18 and 26 through 107. Any
                        // other key leaves done false, so the event walks on up to the parent.
                        if (((key < 7) || (key > 18)) && ((key <= 25) || (key >= 108))) {
                            validKey = (key == 25) || (key == 23) || (key == 6);
                        } else {
                            validKey = true;
                        }
                        if (!validKey) {
                            done = false;
                        } else {
                            // Keys 6 or 23 on empty text are not consumed (done stays false), so a
                            // parent still gets the chance to act on them. A pending cursor state
                            // in values[2] is settled first.
                            if (!(((key != 6) && (key != 23)) || (ActorMotion.cStringLength(((ActorMotion) input.refs[6]).buffer) != 0))) {
                                if (input.values[2] > 0) {
                                    input.values[2] = -1;
                                    GameScreen.moveCursor(1, input);
                                }
                                done = false;
                            } else if (eventId != -121) {
                                done = true;
                            } else {
                                switch (key) {
                                    case 6:
                                    case 23: {
                                        if (input.values[2] > 0) {
                                            input.values[2] = -1;
                                            GameScreen.moveCursor(1, input);
                                        }
                                        if (input.values[1] > 0) {
                                            // The text is shifted at the byte just before the
                                            // cursor, then the cursor moves back one. This only
                                            // happens when values[1] is above zero, so the position
                                            // never becomes negative.
                                            ActorMotion.shiftBytes((input.values[1] - 1), 1, (ActorMotion) input.refs[6]);
                                            Quaternion.refreshText(input);
                                            GameScreen.moveCursor(-1, input);
                                            handleEvent(input, -110, 0, input);
                                        }
                                        done = true;
                                        break;
                                    }
                                    case 110:
                                    case 111: {
                                        if (input.values[2] > 0) {
                                            input.values[2] = -1;
                                            GameScreen.moveCursor(1, input);
                                        }
                                        // Here weights[1] becomes 1 when it was zero or when
                                        // weights[2] is nonzero. Otherwise it becomes 0.
                                        int shiftEnabled = (input.weights[1] == 0) ? 1 : 0;
                                        if ((input.weights[2] != 0) || (shiftEnabled != 0)) {
                                            shiftEnabled = 1;
                                        } else {
                                            shiftEnabled = 0;
                                        }
                                        input.weights[1] = (short) shiftEnabled;
                                        done = true;
                                        break;
                                    }
                                    default: {
                                        // In numeric mode (weights[3] nonzero), only keys 7 to 16
                                        // can insert. Other accepted keys are consumed with no
                                        // change.
                                        if ((input.weights[3] != 0) && ((key < 7) || (key > 16))) {
                                            done = true;
                                        } else {
                                            // Insertion requires the text to be shorter than
                                            // weights[5]. When it is full, the key is still marked
                                            // done and nothing is inserted.
                                            if (ActorMotion.cStringLength(((ActorMotion) input.refs[6]).buffer) < input.weights[5]) {
                                                if (input.values[2] > 0) {
                                                    input.values[2] = -1;
                                                    GameScreen.moveCursor(1, input);
                                                }
                                                input.values[3] = key;
                                                // Map the key code to an ASCII character
                                                byte mapped = 0;
                                                if (input.weights[3] != 0) {
                                                    // Key 7 gives 48 and key 16 gives 57. Keys outside 7
                                                    // to 16 never get here, because of the numeric-mode
                                                    // check above.
                                                    mapped = (byte) (48 + (input.values[3] - 7));
                                                } else if (input.weights[1] != 0) {
                                                    // weights[1] chooses between two tables. They differ
                                                    // only for keys 26 to 51, where this one gives 65 to
                                                    // 90 and the other gives 97 to 122. Keys not listed,
                                                    // including 25, map to 48.
                                                    switch (input.values[3]) {
                                                        case 17: mapped = 42; break;
                                                        case 18: mapped = 35; break;
                                                        case 26: mapped = 65; break;
                                                        case 27: mapped = 66; break;
                                                        case 28: mapped = 67; break;
                                                        case 29: mapped = 68; break;
                                                        case 30: mapped = 69; break;
                                                        case 31: mapped = 70; break;
                                                        case 32: mapped = 71; break;
                                                        case 33: mapped = 72; break;
                                                        case 34: mapped = 73; break;
                                                        case 35: mapped = 74; break;
                                                        case 36: mapped = 75; break;
                                                        case 37: mapped = 76; break;
                                                        case 38: mapped = 77; break;
                                                        case 39: mapped = 78; break;
                                                        case 40: mapped = 79; break;
                                                        case 41: mapped = 80; break;
                                                        case 42: mapped = 81; break;
                                                        case 43: mapped = 82; break;
                                                        case 44: mapped = 83; break;
                                                        case 45: mapped = 84; break;
                                                        case 46: mapped = 85; break;
                                                        case 47: mapped = 86; break;
                                                        case 48: mapped = 87; break;
                                                        case 49: mapped = 88; break;
                                                        case 50: mapped = 89; break;
                                                        case 51: mapped = 90; break;
                                                        case 7: mapped = 48; break;
                                                        case 8: mapped = 49; break;
                                                        case 9: mapped = 50; break;
                                                        case 10: mapped = 51; break;
                                                        case 11: mapped = 52; break;
                                                        case 12: mapped = 53; break;
                                                        case 13: mapped = 54; break;
                                                        case 14: mapped = 55; break;
                                                        case 15: mapped = 56; break;
                                                        case 16: mapped = 57; break;
                                                        case 52: mapped = 65; break;
                                                        case 53: mapped = 66; break;
                                                        case 54: mapped = 67; break;
                                                        case 55: mapped = 68; break;
                                                        case 56: mapped = 69; break;
                                                        case 57: mapped = 70; break;
                                                        case 58: mapped = 71; break;
                                                        case 59: mapped = 72; break;
                                                        case 60: mapped = 73; break;
                                                        case 61: mapped = 74; break;
                                                        case 62: mapped = 75; break;
                                                        case 63: mapped = 76; break;
                                                        case 64: mapped = 77; break;
                                                        case 65: mapped = 78; break;
                                                        case 66: mapped = 79; break;
                                                        case 67: mapped = 80; break;
                                                        case 68: mapped = 81; break;
                                                        case 69: mapped = 82; break;
                                                        case 70: mapped = 83; break;
                                                        case 71: mapped = 84; break;
                                                        case 72: mapped = 85; break;
                                                        case 73: mapped = 86; break;
                                                        case 74: mapped = 87; break;
                                                        case 75: mapped = 88; break;
                                                        case 76: mapped = 89; break;
                                                        case 77: mapped = 90; break;
                                                        case 78: mapped = 32; break;
                                                        case 79: mapped = 33; break;
                                                        case 80: mapped = 34; break;
                                                        case 81: mapped = 36; break;
                                                        case 82: mapped = 37; break;
                                                        case 83: mapped = 38; break;
                                                        case 84: mapped = 39; break;
                                                        case 85: mapped = 40; break;
                                                        case 86: mapped = 41; break;
                                                        case 87: mapped = 43; break;
                                                        case 88: mapped = 44; break;
                                                        case 89: mapped = 45; break;
                                                        case 90: mapped = 46; break;
                                                        case 91: mapped = 47; break;
                                                        case 92: mapped = 58; break;
                                                        case 93: mapped = 59; break;
                                                        case 94: mapped = 60; break;
                                                        case 95: mapped = 61; break;
                                                        case 96: mapped = 62; break;
                                                        case 97: mapped = 63; break;
                                                        case 98: mapped = 64; break;
                                                        case 99: mapped = 91; break;
                                                        case 100: mapped = 92; break;
                                                        case 101: mapped = 93; break;
                                                        case 102: mapped = 94; break;
                                                        case 103: mapped = 95; break;
                                                        case 104: mapped = 123; break;
                                                        case 105: mapped = 124; break;
                                                        case 106: mapped = 125; break;
                                                        case 107: mapped = 126; break;
                                                        default: mapped = 48; break;
                                                    }
                                                } else {
                                                    switch (input.values[3]) {
                                                        case 17: mapped = 42; break;
                                                        case 18: mapped = 35; break;
                                                        case 26: mapped = 97; break;
                                                        case 27: mapped = 98; break;
                                                        case 28: mapped = 99; break;
                                                        case 29: mapped = 100; break;
                                                        case 30: mapped = 101; break;
                                                        case 31: mapped = 102; break;
                                                        case 32: mapped = 103; break;
                                                        case 33: mapped = 104; break;
                                                        case 34: mapped = 105; break;
                                                        case 35: mapped = 106; break;
                                                        case 36: mapped = 107; break;
                                                        case 37: mapped = 108; break;
                                                        case 38: mapped = 109; break;
                                                        case 39: mapped = 110; break;
                                                        case 40: mapped = 111; break;
                                                        case 41: mapped = 112; break;
                                                        case 42: mapped = 113; break;
                                                        case 43: mapped = 114; break;
                                                        case 44: mapped = 115; break;
                                                        case 45: mapped = 116; break;
                                                        case 46: mapped = 117; break;
                                                        case 47: mapped = 118; break;
                                                        case 48: mapped = 119; break;
                                                        case 49: mapped = 120; break;
                                                        case 50: mapped = 121; break;
                                                        case 51: mapped = 122; break;
                                                        case 7: mapped = 48; break;
                                                        case 8: mapped = 49; break;
                                                        case 9: mapped = 50; break;
                                                        case 10: mapped = 51; break;
                                                        case 11: mapped = 52; break;
                                                        case 12: mapped = 53; break;
                                                        case 13: mapped = 54; break;
                                                        case 14: mapped = 55; break;
                                                        case 15: mapped = 56; break;
                                                        case 16: mapped = 57; break;
                                                        case 52: mapped = 65; break;
                                                        case 53: mapped = 66; break;
                                                        case 54: mapped = 67; break;
                                                        case 55: mapped = 68; break;
                                                        case 56: mapped = 69; break;
                                                        case 57: mapped = 70; break;
                                                        case 58: mapped = 71; break;
                                                        case 59: mapped = 72; break;
                                                        case 60: mapped = 73; break;
                                                        case 61: mapped = 74; break;
                                                        case 62: mapped = 75; break;
                                                        case 63: mapped = 76; break;
                                                        case 64: mapped = 77; break;
                                                        case 65: mapped = 78; break;
                                                        case 66: mapped = 79; break;
                                                        case 67: mapped = 80; break;
                                                        case 68: mapped = 81; break;
                                                        case 69: mapped = 82; break;
                                                        case 70: mapped = 83; break;
                                                        case 71: mapped = 84; break;
                                                        case 72: mapped = 85; break;
                                                        case 73: mapped = 86; break;
                                                        case 74: mapped = 87; break;
                                                        case 75: mapped = 88; break;
                                                        case 76: mapped = 89; break;
                                                        case 77: mapped = 90; break;
                                                        case 78: mapped = 32; break;
                                                        case 79: mapped = 33; break;
                                                        case 80: mapped = 34; break;
                                                        case 81: mapped = 36; break;
                                                        case 82: mapped = 37; break;
                                                        case 83: mapped = 38; break;
                                                        case 84: mapped = 39; break;
                                                        case 85: mapped = 40; break;
                                                        case 86: mapped = 41; break;
                                                        case 87: mapped = 43; break;
                                                        case 88: mapped = 44; break;
                                                        case 89: mapped = 45; break;
                                                        case 90: mapped = 46; break;
                                                        case 91: mapped = 47; break;
                                                        case 92: mapped = 58; break;
                                                        case 93: mapped = 59; break;
                                                        case 94: mapped = 60; break;
                                                        case 95: mapped = 61; break;
                                                        case 96: mapped = 62; break;
                                                        case 97: mapped = 63; break;
                                                        case 98: mapped = 64; break;
                                                        case 99: mapped = 91; break;
                                                        case 100: mapped = 92; break;
                                                        case 101: mapped = 93; break;
                                                        case 102: mapped = 94; break;
                                                        case 103: mapped = 95; break;
                                                        case 104: mapped = 123; break;
                                                        case 105: mapped = 124; break;
                                                        case 106: mapped = 125; break;
                                                        case 107: mapped = 126; break;
                                                        default: mapped = 48; break;
                                                    }
                                                }
                                                byte inputChar = mapped;
                                                // Allowed characters are looked up in lower case
                                                byte lookupChar = mapped;
                                                // Mapped values 65 through 90 are moved up by 32
                                                // before the lookup. For example, 66 gives
                                                // shiftIndex 1 and becomes 98. The byte that gets
                                                // inserted is still the unshifted inputChar.
                                                int shiftIndex = (lookupChar - 65);
                                                if ((shiftIndex >= 0) && (shiftIndex < 26)) {
                                                    lookupChar = (byte) (97 + shiftIndex);
                                                }
                                                // A character missing from the allowed set in
                                                // refs[5] is dropped silently. The key is still
                                                // marked done, and break leaves only the inner
                                                // switch.
                                                if (ActorMotion.indexOfByte(lookupChar, 0, (ActorMotion) input.refs[5]) == -1) {
                                                    done = true;
                                                    break;
                                                }
                                                // The byte goes in at the cursor position values[1],
                                                // and then the cursor moves forward one. The -110
                                                // notice with extra 1 marks an insert. The deletion
                                                // path sends extra 0.
                                                GameScreen.insertByte(input.values[1], inputChar, (ActorMotion) input.refs[6]);
                                                Quaternion.refreshText(input);
                                                GameScreen.moveCursor(1, input);
                                                handleEvent(input, -110, 1, input);
                                            }
                                            done = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 155: {
                    Entity toggle = source;
                    if ((eventId < -121) || (eventId > -119)) {
                        done = false;
                    } else {
                        if ((extra == 5)) {
                            // Only key 5 changes the toggle. -121 passes false, while -120 and
                            // -119 pass true. Other keys in this range are not consumed.
                            ActorMotion.setEnabledFlag((eventId != -121), toggle);
                            done = true;
                        }
                    }
                    break;
                }
                case 162:
                    done = Blitter.handleEvent(host, eventId, extra, source);
                    break;
                case 224: {
                    Entity list = source;
                    if (-124 == eventId) {
                        // Only the first child holding host becomes the list's page. Setting slot to
                        // values[1] ends the scan. Blitter.handleEvent still runs afterwards for every
                        // event, -124 included.
                        for (int slot = 0; slot < list.values[1]; slot++) {
                            Entity child = GameScreen.getChildAt(slot, list);
                            if (Blitter.isInChain(host, child)) {
                                Quaternion.setChildActive(slot, false, list);
                                handleEvent(list, -111, extra, list);
                                slot = list.values[1];
                            }
                        }
                    }
                    done = Blitter.handleEvent(host, eventId, extra, list);
                    break;
                }
                default:
                    done = false;
                    break;
            }

            if (done) {
                return;
            }
            // An event nobody consumes is offered to each ancestor of state in turn, with host
            // unchanged, until the parent chain ends at null.
            state = Quaternion.getTargetChild(state);
            if (state != null) {
                continue;
            }
            return;
        }
    }

    public static void forwardEvent(int arg, Entity target) {
        writeInt(arg, target);
    }

    /**
     * values[5] holds the current index into the screen array refs[10], and values[7] holds a pending
     * index, with -1 meaning none. The recursion at the end keeps applying pending states until
     * values[7] is -1 again.
     */
    public static void advanceState2(Entity menu) {
        if (GameScreen.isSwitching(menu)) {
            GameScreen.setActive(false, ((Entity[]) menu.refs[10])[menu.values[5]]);
        }
        if (menu.values[7] != -1) {
            Entity node;
            Entity other;
            int gameState = menu.values[5];
            int newState = menu.values[7];
            // Both indices are cleared before the per-screen work. This way a new pending state
            // set during the leave handling or processCommand is picked up by the recursive call
            // rather than lost.
            menu.values[5] = -1;
            menu.values[7] = -1;
            Entity screen = ((Entity[]) menu.refs[10])[gameState];
            // The phase left is no longer ticked (the game screen's tick registers the current one).
            ActorMotion.resetState(screen);
            switch (screen.mode) {
                case 8:
                    if (newState == 6) {
                        GameScreen.releaseObject((Entity) ((Entity) ((Entity) screen.refs[2]).refs[3]).refs[0]);
                    }
                    GameScreen.setVisible(true, (Entity) screen.refs[1]);
                    screen.dirty = 0;
                    break;
                case 20:
                    if (ActorMotion.isReady(screen)) {
                        ActorMotion.drainQueue((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5]);
                        setBusy(false);
                        other = (Entity) Blitter.getCurrent().refs[9];
                        node = (Entity) other.refs[0];
                        if (node.values[0] != -1) {
                            ActorMotion.clearSlot(node.values[0], node);
                            ActorMotion.clearSlot(Blitter.selectSlot(), node);
                        }
                    }
                    node = (Entity) screen.refs[1];
                    ActorMotion.setStateFlag((short) 31, true, node);
                    ActorMotion.setStateFlag((short) 30, false, node);
                    GameScreen.setVisible(true, (Entity) screen.refs[1]);
                    break;
                case 32:
                    ActorMotion.setAllFlags(true, (Entity) screen.refs[1]);
                    ActorMotion.setStateFlag((short) 29, false, (Entity) screen.refs[1]);
                    setBusy(false);
                    node = (Entity) screen.refs[1];
                    ActorMotion.setStateFlag((short) 31, true, node);
                    ActorMotion.setStateFlag((short) 30, false, node);
                    break;
                case 87:
                    node = (Entity) ((Entity) screen.refs[2]).refs[3];
                    Quaternion.refresh((Entity) screen.refs[1]);
                    if (!Blitter.hasPending(node)) {
                        GameScreen.setEnabled(false, (Entity) screen.refs[1]);
                    }
                    break;
                case 100:
                    GameScreen.setActive(false, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[10]);
                    break;
                case 141: {
                    // Fixed-point value scaled by ten
                    int level = ((Entity) ((Entity) ((Entity) screen.refs[2]).refs[3]).refs[0]).values[3] * 10 >> 16;
                    if (!Blitter.hasPending((Entity) ((Entity) screen.refs[2]).refs[3]) && level > 7) {
                        Blitter.notifyPool(500);
                    }
                    node = ((Entity[]) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]).refs[2])[0];
                    int baseLength = getBaseLength((Entity) screen.refs[3]);
                    // The length is only ever raised to baseLength here, never lowered.
                    if (node.values[2] < baseLength) {
                        Blitter.raiseTo(baseLength, node);
                    }
                    other = (Entity) screen.refs[1];
                    ActorMotion.setStateFlag((short) 31, true, other);
                    ActorMotion.setStateFlag((short) 30, false, other);
                    break;
                }
                case 164:
                    GameScreen.setVisible(true, (Entity) screen.refs[1]);
                    break;
                case 184:
                    GameScreen.setVisible(true, (Entity) screen.refs[1]);
                    if (newState == 5) {
                        ActorMotion.markFinished((Entity) ((Entity) ((Entity) screen.refs[2]).refs[3]).refs[0]);
                    }
                    screen.values[0] = -1;
                    break;
                case 243:
                    Blitter.animateChildren(0, (Entity) ((Entity) screen.refs[2]).refs[2]);
                    GameScreen.setActive(false, (Entity) ((Entity) ((Entity) screen.refs[0]).refs[8]).refs[3]);
                    screen.values[1] = -1;
                    ActorMotion.clearSlot(3, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                    ActorMotion.clearSlot(14, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                    if (((Entity) screen.refs[2]).flag == 0) {
                        node = (Entity) screen.refs[1];
                        ActorMotion.setStateFlag((short) 31, true, node);
                        ActorMotion.setStateFlag((short) 30, false, node);
                    }
                    Quaternion.refresh((Entity) ((Entity) screen.refs[0]).refs[19]);
                    break;
                case 268:
                    node = (Entity) screen.refs[2];
                    other = (Entity) node.refs[6];
                    // Either of the bits 4 and 8 in the flags of refs[6] sets the flag on refs[2].
                    if ((ActorMotion.computeFlags(other) & 12) != 0) {
                        setFlag(true, node);
                    }
                    Quaternion.prepare(node);
                    setCounter(other.values[5], node);
                    Quaternion.setMode2(0, false, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]);
                    screen.dirty = 0;
                    break;
            }
            Blitter.setSlotValue(newState, (Entity) menu.refs[14]);
            menu.values[5] = newState;
            // A remembered index in values[10] is cleared once it becomes the current state.
            if (menu.values[10] == menu.values[5]) {
                menu.values[10] = -1;
            }
            // The newly current phase is entered with the index of the one it replaced.
            completeAction(gameState, ((Entity[]) menu.refs[10])[menu.values[5]]);
            advanceState2(menu);
        }
    }

    /**
     * Returns values[1] of a type-212 node. Any other node is replaced by root.refs[9].refs[8]. If
     * that entity is not type 212, the recursion never ends and the stack overflows.
     */
    public static int getDepth(Entity node) {
        if (node.mode == 212) {
            return node.values[1];
        }
        return getDepth((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
    }

    /**
     * Fills refs[5] and refs[4] of entity from refs[2], refs[3], refs[6], refs[7], refs[12] and the
     * scaler in refs[0].values[6]. All values are 16.16 fixed point.
     */
    public static void scaleToFrustum(Entity entity) {
        Entity bounds = new Entity(Math.abs(((Entity) entity.refs[6]).values[0]), Math.abs(((Entity) entity.refs[6]).values[1]), Math.abs(((Entity) entity.refs[6]).values[2]), 132);
        // For each axis, bounds keeps the larger magnitude of refs[6] and refs[7], so the result
        // covers both whatever their signs.
        if (bounds.values[0] < Math.abs(((Entity) entity.refs[7]).values[0])) {
            bounds.values[0] = Math.abs(((Entity) entity.refs[7]).values[0]);
        }
        if (bounds.values[1] < Math.abs(((Entity) entity.refs[7]).values[1])) {
            bounds.values[1] = Math.abs(((Entity) entity.refs[7]).values[1]);
        }
        if (bounds.values[2] < Math.abs(((Entity) entity.refs[7]).values[2])) {
            bounds.values[2] = Math.abs(((Entity) entity.refs[7]).values[2]);
        }
        int scaler = ((Entity) entity.refs[0]).values[6];
        // Each ratio divides the bound by the 16.16 product of refs[2] and scaler, and a zero
        // product throws ArithmeticException. Example: bound 2.0 (131072) over extent 1.0 and
        // scaler 1.0 gives 131072, which is 2.0.
        int ratioX = (int) (((long) bounds.values[0] << 16) / (int) ((long) ((Entity) entity.refs[2]).values[0] * scaler >> 16));
        int ratioY = (int) (((long) bounds.values[1] << 16) / (int) ((long) ((Entity) entity.refs[2]).values[1] * scaler >> 16));
        int ratioZ = (int) (((long) bounds.values[2] << 16) / (int) ((long) ((Entity) entity.refs[2]).values[2] * scaler >> 16));
        int scaledX = GameScreen.fixedSqrt(16, ratioX);
        int scaledY = GameScreen.fixedSqrt(16, ratioY);
        // refs[5] gets the bound over refs[2] without the scaler. refs[4] gets twice the
        // fixedSqrt result times refs[12] and the scaler, minus refs[3].
        int scaledZ = GameScreen.fixedSqrt(16, ratioZ);
        ((Entity) entity.refs[5]).values[0] = (int) (((long) bounds.values[0] << 16) / ((Entity) entity.refs[2]).values[0]);
        ((Entity) entity.refs[5]).values[1] = (int) (((long) bounds.values[1] << 16) / ((Entity) entity.refs[2]).values[1]);
        ((Entity) entity.refs[5]).values[2] = (int) (((long) bounds.values[2] << 16) / ((Entity) entity.refs[2]).values[2]);
        ((Entity) entity.refs[4]).values[0] = (int) ((long) ((int) ((long) scaledX * ((Entity) entity.refs[12]).values[0] >> 16) << 1) * scaler >> 16) - ((Entity) entity.refs[3]).values[0];
        ((Entity) entity.refs[4]).values[1] = (int) ((long) ((int) ((long) scaledY * ((Entity) entity.refs[12]).values[1] >> 16) << 1) * scaler >> 16) - ((Entity) entity.refs[3]).values[1];
        ((Entity) entity.refs[4]).values[2] = (int) ((long) ((int) ((long) scaledZ * ((Entity) entity.refs[12]).values[2] >> 16) << 1) * scaler >> 16) - ((Entity) entity.refs[3]).values[2];
    }

    /**
     * Follows the same steps as scaleToFrustum, but reads the scaler from refs[0].values[5] and
     * the multiplier from refs[8] instead of refs[12]. Arithmetic changes must be made in both
     * methods.
     */
    public static void scaleToFrustumAlt(Entity entity) {
        Entity bounds = new Entity(Math.abs(((Entity) entity.refs[6]).values[0]), Math.abs(((Entity) entity.refs[6]).values[1]), Math.abs(((Entity) entity.refs[6]).values[2]), 132);
        if (bounds.values[0] < Math.abs(((Entity) entity.refs[7]).values[0])) {
            bounds.values[0] = Math.abs(((Entity) entity.refs[7]).values[0]);
        }
        if (bounds.values[1] < Math.abs(((Entity) entity.refs[7]).values[1])) {
            bounds.values[1] = Math.abs(((Entity) entity.refs[7]).values[1]);
        }
        if (bounds.values[2] < Math.abs(((Entity) entity.refs[7]).values[2])) {
            bounds.values[2] = Math.abs(((Entity) entity.refs[7]).values[2]);
        }
        int scaler = ((Entity) entity.refs[0]).values[5];
        int ratioX = (int) (((long) bounds.values[0] << 16) / (int) ((long) ((Entity) entity.refs[2]).values[0] * scaler >> 16));
        int ratioY = (int) (((long) bounds.values[1] << 16) / (int) ((long) ((Entity) entity.refs[2]).values[1] * scaler >> 16));
        int ratioZ = (int) (((long) bounds.values[2] << 16) / (int) ((long) ((Entity) entity.refs[2]).values[2] * scaler >> 16));
        int scaledX = GameScreen.fixedSqrt(16, ratioX);
        int scaledY = GameScreen.fixedSqrt(16, ratioY);
        int scaledZ = GameScreen.fixedSqrt(16, ratioZ);
        ((Entity) entity.refs[5]).values[0] = (int) (((long) bounds.values[0] << 16) / ((Entity) entity.refs[2]).values[0]);
        ((Entity) entity.refs[5]).values[1] = (int) (((long) bounds.values[1] << 16) / ((Entity) entity.refs[2]).values[1]);
        ((Entity) entity.refs[5]).values[2] = (int) (((long) bounds.values[2] << 16) / ((Entity) entity.refs[2]).values[2]);
        ((Entity) entity.refs[4]).values[0] = (int) ((long) ((int) ((long) scaledX * ((Entity) entity.refs[8]).values[0] >> 16) << 1) * scaler >> 16) - ((Entity) entity.refs[3]).values[0];
        ((Entity) entity.refs[4]).values[1] = (int) ((long) ((int) ((long) scaledY * ((Entity) entity.refs[8]).values[1] >> 16) << 1) * scaler >> 16) - ((Entity) entity.refs[3]).values[1];
        ((Entity) entity.refs[4]).values[2] = (int) ((long) ((int) ((long) scaledZ * ((Entity) entity.refs[8]).values[2] >> 16) << 1) * scaler >> 16) - ((Entity) entity.refs[3]).values[2];
    }

    public static void attachToParent(Entity entity, Entity parent) {
        // Attaching the entity already linked does nothing. Attaching null stores the null and
        // skips layout and release.
        if (((Entity) parent.refs[2]) != entity) {
            parent.refs[2] = entity;
            if (entity == null) {
                return;
            }
            ActorMotion.layoutText(parent);
            // measureText runs only for slot 0, and always before releaseNode.
            if (parent.slot == 0) {
                GameScreen.measureText(true, parent);
            }
            GameScreen.releaseNode(parent);
        }
    }

    public static void drawTexturedQuad(Entity target, Entity blit, Entity context) {
        // context.dirty is narrowed to a byte. context.refs[0] is the Quaternion handed to
        // transformPoint, and context.refs[1] is added to its result.
        Entity transformed = Blitter.createTransformed(blit.values[0], blit.values[1], blit.values[2], (byte) context.dirty, (Quaternion) context.refs[0]);
        Entity merged = addNodes((Entity) context.refs[1], transformed);
        Quaternion.copyState(merged, target);
    }

    public static void applyColorTint(Entity tint, Entity material) {
        // Materials with mode 56 are left untouched.
        if (material.mode != 56) {
            // && binds tighter than ||. Mode 0 always rebuilds, and mode 1 rebuilds only when the
            // tint differs from the one recorded in refs[7]. Any other value skips the rebuild.
            if (material.values[2] == 0 || material.values[2] == 1 && !Blitter.sameValue(tint, (Entity) material.refs[7])) {
                short[] redRamp = Quaternion.channelRamp(0, ((int[]) tint.refs[0])[0], material);
                short[] greenRamp = Quaternion.channelRamp(1, ((int[]) tint.refs[0])[1], material);
                short[] blueRamp = Quaternion.channelRamp(2, ((int[]) tint.refs[0])[2], material);
                Entity scratchImage = new Entity(207);
                // The scratch image is sized to the base image in refs[8] and reused for every
                // layer and mask, so it is cleared or filled before each use.
                setLowWord(3072, scratchImage);
                Quaternion.setSize(Blitter.getLeft((Entity) material.refs[8]), ((Entity) material.refs[8]).flag, scratchImage);
                short[][] ramps = new short[3][];
                for (int i = 0; i < 3; i++) {
                    ramps[i] = new short[3];
                }
                GameScreen.copyTriple(redRamp, ramps[0]);
                GameScreen.copyTriple(greenRamp, ramps[1]);
                GameScreen.copyTriple(blueRamp, ramps[2]);

                // copy the base image into the output texture
                Entity baseImage = (Entity) material.refs[8];
                Entity outputImage = (Entity) material.refs[9];
                Entity baseBlit = new Entity(82);
                baseBlit.refs[0] = (int[]) outputImage.refs[1];
                baseBlit.slot = outputImage.level;
                short[] baseRect = (short[]) baseBlit.refs[3];
                ActorMotion.copyRect(Blitter.newQuad((short) 0, (short) 0, Blitter.getLeft(outputImage), getHeight(outputImage)), baseRect);
                short[] baseOrigin = (short[]) baseBlit.refs[5];
                Blitter.copyRgb(Quaternion.pair((short) 0, (short) 0), baseOrigin);
                int[] basePixels = Quaternion.decodePixels((byte[]) baseImage.refs[0], ((byte[]) baseImage.refs[0]).length / Blitter.cellIndexOf(pixelFormat(baseImage)), pixelFormat(baseImage));
                baseBlit.refs[1] = basePixels;
                baseBlit.axisSign = baseImage.level;
                Quaternion.setAlpha((short) 255, baseBlit);
                // The base image is drawn first, so the layers and masks that follow are drawn
                // over it.
                Blitter.blend(pixelFormat(baseImage), baseBlit);

                // tint each layer and its mask, then draw both onto the output texture
                for (int i = 0; i < 3; i++) {
                    short[] ramp = ramps[i];
                    Entity layerImage = ((Entity[]) material.refs[10])[i];
                    Entity maskImage = ((Entity[]) material.refs[11])[i];
                    Quaternion.applyPalette(ramp, layerImage);
                    int[] clearPixels = (int[]) scratchImage.refs[1];
                    int length = ((int[]) scratchImage.refs[1]).length;
                    // Zeroing scratch keeps pixels from the previous layer out of this one.
                    for (int k = 0; k < length; k++) {
                        clearPixels[k] = 0;
                    }
                    Entity layerBlit = new Entity(82);
                    layerBlit.refs[0] = (int[]) scratchImage.refs[1];
                    layerBlit.slot = scratchImage.level;
                    short[] layerRect = (short[]) layerBlit.refs[3];
                    ActorMotion.copyRect(Blitter.newQuad((short) 0, (short) 0, Blitter.getLeft(scratchImage), getHeight(scratchImage)), layerRect);
                    short[] layerOrigin = (short[]) layerBlit.refs[5];
                    Blitter.copyRgb(Quaternion.pair((short) 0, (short) 0), layerOrigin);
                    layerBlit.refs[1] = (int[]) layerImage.refs[1];
                    layerBlit.axisSign = layerImage.level;
                    Quaternion.setAlpha((short) 255, layerBlit);
                    Blitter.blend(pixelFormat(layerImage), layerBlit);

                    Entity layerTarget = (Entity) material.refs[9];
                    Entity layerOutBlit = new Entity(82);
                    layerOutBlit.refs[0] = (int[]) layerTarget.refs[1];
                    layerOutBlit.slot = layerTarget.level;
                    short[] layerOutRect = (short[]) layerOutBlit.refs[3];
                    ActorMotion.copyRect(Blitter.newQuad((short) 0, (short) 0, Blitter.getLeft(layerTarget), getHeight(layerTarget)), layerOutRect);
                    short[] layerOutOrigin = (short[]) layerOutBlit.refs[5];
                    Blitter.copyRgb(Quaternion.pair((short) 0, (short) 0), layerOutOrigin);
                    layerOutBlit.refs[1] = (int[]) scratchImage.refs[1];
                    layerOutBlit.axisSign = scratchImage.level;
                    Quaternion.setAlpha((short) 255, layerOutBlit);
                    layerOutBlit.layer = 1;
                    Blitter.blend(pixelFormat(scratchImage), layerOutBlit);

                    Quaternion.applyPalette(ramp, maskImage);
                    int[] fillPixels = (int[]) scratchImage.refs[1];
                    int fillLength = ((int[]) scratchImage.refs[1]).length;
                    // The mask pass starts from all bits set (0xFFFFFFFF) instead of zero.
                    for (int k = 0; k < fillLength; k++) {
                        fillPixels[k] = -1;
                    }
                    // layerBlit is reused for the mask with only its source and target changed.
                    // Its rect, origin and alpha carry over from the layer pass.
                    layerBlit.refs[0] = (int[]) scratchImage.refs[1];
                    layerBlit.slot = scratchImage.level;
                    layerBlit.refs[1] = (int[]) maskImage.refs[1];
                    layerBlit.axisSign = maskImage.level;
                    Blitter.blend(pixelFormat(maskImage), layerBlit);

                    Entity maskTarget = (Entity) material.refs[9];
                    Entity maskOutBlit = new Entity(82);
                    maskOutBlit.refs[0] = (int[]) maskTarget.refs[1];
                    maskOutBlit.slot = maskTarget.level;
                    short[] maskOutRect = (short[]) maskOutBlit.refs[3];
                    ActorMotion.copyRect(Blitter.newQuad((short) 0, (short) 0, Blitter.getLeft(maskTarget), getHeight(maskTarget)), maskOutRect);
                    short[] maskOutOrigin = (short[]) maskOutBlit.refs[5];
                    Blitter.copyRgb(Quaternion.pair((short) 0, (short) 0), maskOutOrigin);
                    maskOutBlit.refs[1] = (int[]) scratchImage.refs[1];
                    maskOutBlit.axisSign = scratchImage.level;
                    Quaternion.setAlpha((short) 255, maskOutBlit);
                    maskOutBlit.level = 1;
                    Blitter.blend(pixelFormat(scratchImage), maskOutBlit);
                }

                Entity textureImage = (Entity) material.refs[9];
                short width = Blitter.getLeft((Entity) material.refs[9]);
                short height = ((Entity) material.refs[9]).flag;
                int[] pixels = (int[]) ((Entity) material.refs[9]).refs[1];
                byte[] bytes = null;
                if (pixelFormat(textureImage) == 3072) {
                    // three bytes per pixel: red, green, blue
                    int size = width * height * 3;
                    bytes = new byte[size];
                    int out = 0;
                    int px = 0;
                    // This reads width*height pixels, so the pixel array of refs[9] must hold at
                    // least that many.
                    while (out < size) {
                        bytes[out++] = (byte) ((pixels[px] & 0xff0000) >> 16);
                        bytes[out++] = (byte) ((pixels[px] & 0xff00) >> 8);
                        bytes[out++] = (byte) (pixels[px] & 0xff);
                        px++;
                    }
                } else if (pixelFormat(textureImage) == 36928) {
                    // four bytes per pixel: red, green, blue, alpha
                    int size = width * height * 4;
                    bytes = new byte[size];
                    int out = 0;
                    int px = 0;
                    while (out < size) {
                        bytes[out++] = (byte) ((pixels[px] & 0xff0000) >> 16);
                        bytes[out++] = (byte) ((pixels[px] & 0xff00) >> 8);
                        bytes[out++] = (byte) (pixels[px] & 0xff);
                        // Pixels are ARGB ints, so alpha moves from the top byte to the last. The
                        // byte cast keeps only the low 8 bits, so the sign-extending shift has no
                        // effect on the result. Example: 0x80FF4020 becomes FF 40 20 80.
                        bytes[out++] = (byte) ((pixels[px] & ~0xffffff) >> 24);
                        px++;
                    }
                }
                GameScreen.createTexture(width, height, bytes, textureImage);
                GameScreen.applyTextureWrap(0, (Entity) material.refs[9], (Entity) material.refs[6]);
                GameScreen.markDirty(true, material);
                // The tint is recorded last, so the next mode 1 check compares against the tint
                // actually uploaded.
                Entity appliedTint = (Entity) material.refs[7];
                for (int i = 0; i < 3; i++) {
                    ((int[]) appliedTint.refs[0])[i] = ((int[]) tint.refs[0])[i];
                }
            }
            return;
        }
    }

    public static void relinkChildren(Entity newParent, Entity entity) {
        Entity resolved = Blitter.resolveTarget(newParent);
        Entity oldParent = (Entity) entity.refs[4];
        entity.refs[4] = resolved;
        int newDepth = 0;
        // Both do-while counts include their start node, so each is at least 1. propagate gets
        // the difference in chain length, for example 3 - 1 = 2.
        Entity cursor = resolved;
        do {
            newDepth++;
            cursor = Quaternion.getTargetChild(cursor);
        } while (cursor != null);

        int oldDepth = 0;
        cursor = oldParent;
        do {
            oldDepth++;
            cursor = Quaternion.getTargetChild(cursor);
        } while (cursor != null);

        GameScreen.propagate(oldParent, resolved, newDepth - oldDepth);
    }

    public static void dispatchAction(Entity direction, Entity node) {
        short mode = node.mode;

        // 143 and the default case recurse into refs[3] and refs[10]. Only 220 and 22 end the
        // walk, so a chain that reaches neither recurses until the stack overflows.
        switch (mode) {
            case 143:
                dispatchAction(direction, (Entity) node.refs[3]);
                return;
            case 220:
                Quaternion.copyState(direction, (Entity) node.refs[13]);
                return;
            case 22:
                Quaternion.copyState(direction, (Entity) node.refs[13]);
                Quaternion.ensureLight(node);
                Entity shifted = Blitter.getChildBuffer(16);
                Entity negated = Blitter.negatedCopy(shifted);
                Quaternion rotation = obtainQuaternion();
                Entity scaledFrom = new Entity(GameScreen.scaleCopy(1, 4, negated), 132);
                Entity scaledTo = new Entity(GameScreen.scaleCopy(1, 4, direction), 132);
                GameScreen.scaleVector(28, scaledFrom);
                GameScreen.scaleVector(28, scaledTo);
                int dot = Blitter.dotProductShift(scaledTo, 28, scaledFrom);
                int w;
                if (dot > 268435456) {
                    w = 268435456;
                } else if (dot < -268435456) {
                    w = 0;
                } else {
                    // The clamps keep dot within ±2^28 (±1.0 with 28 fraction bits), so dot + 2^28
                    // cannot overflow. This computes (1 + dot) / 2, and the square root that
                    // follows gives w. Example: perpendicular vectors give dot 0, which becomes
                    // 2^27 (0.5) before the root.
                    w = (int) ((long) (dot + 268435456) * 134217728 >> 28);
                    w = GameScreen.fixedSqrt(28, w);
                }
                // With near-opposite vectors, w is tiny and the cross product is near zero, so
                // dividing by 2w would blow up. A half turn about an axis taken from the negated
                // vector is used instead.
                if (w < 10) {
                    // 205887 is pi in 16.16 fixed point
                    Entity fallbackAxis = Blitter.obtainPooled();
                    ActorMotion.setPerpendicular(fallbackAxis, 16, negated);
                    fillMatrixFromVertex(fallbackAxis, 205887, 16, rotation);
                } else {
                    rotation.w = w;
                    rotation.x = (int) ((long) scaledFrom.values[1] * scaledTo.values[2] >> 28) - (int) ((long) scaledFrom.values[2] * scaledTo.values[1] >> 28);
                    rotation.y = (int) ((long) scaledFrom.values[2] * scaledTo.values[0] >> 28) - (int) ((long) scaledFrom.values[0] * scaledTo.values[2] >> 28);
                    rotation.z = (int) ((long) scaledFrom.values[0] * scaledTo.values[1] >> 28) - (int) ((long) scaledFrom.values[1] * scaledTo.values[0] >> 28);
                    // The cross product divided by 2w gives the x, y and z parts. w is at least 10
                    // here, so the divisor is never zero.
                    rotation.x = (int) (((long) rotation.x << 28) / (w << 1));
                    rotation.y = (int) (((long) rotation.y << 28) / (w << 1));
                    rotation.z = (int) (((long) rotation.z << 28) / (w << 1));
                }
                Quaternion quat = new Quaternion(rotation);
                Entity rotationAxis = new Entity(132);
                int angle = ActorMotion.toAxisAngle(rotationAxis, 16, quat);
                Transform transform = new Transform();
                // Transform.postRotate takes float angle and axis values, so the 16.16 results are
                // divided by 65536.
                transform.postRotate((float) GameScreen.radiansToDegrees(16, angle) / 65536,
                        (float) rotationAxis.values[0] / 65536,
                        (float) rotationAxis.values[1] / 65536,
                        (float) rotationAxis.values[2] / 65536);
                ((Light) node.refs[39]).setTransform(transform);
                GameScreen.applyLights(node);
                return;
            default:
                dispatchAction(direction, (Entity) node.refs[10]);
                return;
        }
    }

    /**
     * Tests whether the circle centered at (x2, y2) touches the segment from (x0, y0) to (x1, y1).
     * Coordinates are 16.16, and radiusSq is the squared radius in the same format. Example: ends
     * (0,0) and (4,0), center (2,1) and radius 1.5 give squared distances 5, 5 and 16, projection
     * 2 and a perpendicular square of 1. That is within 2.25, so it is a hit.
     */
    public static boolean circleHitsSegment(int x0, int y0, int x1, int y1, int x2, int y2, int radiusSq, Entity context) {
        int dx12 = x1 - x2;
        int dy12 = y1 - y2;
        int dist12 = (int) ((long) dx12 * dx12 >> 16) + (int) ((long) dy12 * dy12 >> 16);
        int dx20 = x2 - x0;
        int dy20 = y2 - y0;
        int dist20 = (int) ((long) dx20 * dx20 >> 16) + (int) ((long) dy20 * dy20 >> 16);
        boolean hit;
        // Either end inside the circle is a hit at once.
        if (dist12 >= radiusSq && dist20 >= radiusSq) {
            int dx10 = x1 - x0;
            int dy10 = y1 - y0;
            int dist10 = (int) ((long) dx10 * dx10 >> 16) + (int) ((long) dy10 * dy10 >> 16);
            // With both ends outside, a segment shorter than the radius counts as a miss.
            if (dist10 < radiusSq) {
                hit = false;
            } else {
                int dotAtFirst = (int) ((long) (x0 - x1) * (x2 - x1) >> 16) + (int) ((long) (y2 - y1) * (y0 - y1) >> 16);
                boolean forwardA = (int) ((long) dx20 * dx10 >> 16) + (int) ((long) dy20 * dy10 >> 16) >= 0;
                boolean forwardB = dotAtFirst >= 0;
                // The two dot products disagree when the center's foot falls beyond one end. Both
                // ends are already outside, so that is a miss.
                if (forwardA != forwardB) {
                    hit = false;
                } else {
                    // projection length along the segment, then compare the perpendicular distance
                    int projection = (int) (((long) (dist20 + dist10 - dist12) << 16) / (GameScreen.fixedSqrt(16, dist10) << 1));
                    hit = dist20 - (int) ((long) projection * projection >> 16) <= radiusSq;
                }
            }
        } else {
            hit = true;
        }
        return hit;
    }

    public static void initAvatar(Entity avatar) {
        avatar.values[1] = 81;
        avatar.values[4] = 0;
        avatar.values[0] = 0;
        avatar.values[3] = 0;
        avatar.refs[4] = new Entity(113);
        avatar.refs[3] = new Entity(113);
    }

    public static void setSoundEnabled(boolean enabled) {
        // Every link in this chain from Blitter.getCurrent() must be non-null.
        GameScreen.setVisible(enabled, (Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5]).refs[3]);
    }

    public static void updateBoneTransforms(Entity entity) {
        Entity range = (Entity) entity.refs[2];
        Entity rangeMin = (Entity) range.refs[0];
        // 32768 is 0.5 in 16.16, so delta is half of the subtract result and center is half the
        // sum of the two ends.
        Entity delta = new Entity(GameScreen.scaleCopy(32768, 16, GameScreen.subtract((Entity) range.refs[1], rangeMin)), 55);
        Entity center = new Entity(GameScreen.scaleCopy(32768, 16, addNodes((Entity) ((Entity) entity.refs[2]).refs[0], (Entity) ((Entity) entity.refs[2]).refs[1])), 55);
        // Components within 10 units (about 0.00015) of zero snap to zero.
        if (Math.abs(center.values[0]) < 10) {
            center.values[0] = 0;
        }
        if (Math.abs(center.values[1]) < 10) {
            center.values[1] = 0;
        }
        Entity orientation = new Entity(16, 74);
        int centerX = center.values[0];
        int centerY = center.values[1];
        setMaskBits(16, orientation);
        orientation.values[2] = centerX;
        orientation.values[6] = centerY;
        Entity scaledMatrix = new Entity(16, 74);
        // 2^62 / v >> 30 is the 16.16 fixed-point reciprocal of v
        int invX = (int) (4611686018427387904L / delta.values[0] >> 30);
        // Example: a delta of 2.0 (131072) gives 32768, which is 0.5. A zero delta throws
        // ArithmeticException.
        int invY = (int) (4611686018427387904L / delta.values[1] >> 30);
        Quaternion.setScaleMatrix(new Entity(invX, invY, 65536, 132), 16, scaledMatrix);
        // Scales within 10 units of 1.0 snap to exactly 65536, so rounding in the reciprocal
        // cannot leave a near-identity scale.
        if (Math.abs(scaledMatrix.values[0] - 65536) < 10) {
            scaledMatrix.values[0] = 65536;
        }
        if (Math.abs(scaledMatrix.values[5] - 65536) < 10) {
            scaledMatrix.values[5] = 65536;
        }
        ActorMotion.multiplyMatrix((Entity) entity.refs[6], orientation, 16, scaledMatrix);
        Entity span = (Entity) entity.refs[1];
        Entity spanMin = (Entity) span.refs[0];
        Entity axisDiff = new Entity(GameScreen.subtract((Entity) span.refs[1], spanMin), 55);
        Entity midTarget = (Entity) entity.refs[12];
        Entity spanMax = (Entity) ((Entity) entity.refs[1]).refs[1];
        Quaternion.copyState(addNodes(GameScreen.scaleCopy(32768, 16, axisDiff), spanMax), midTarget);
        Entity halfTarget = (Entity) entity.refs[10];
        Quaternion.copyState(GameScreen.scaleCopy(32768, 16, axisDiff), halfTarget);
        ((Entity) entity.refs[10]).values[1] = -((Entity) entity.refs[10]).values[1];
        // values[2] is the 16.16 ratio of y to x in refs[10] after y is negated. An x of zero
        // throws ArithmeticException.
        entity.values[2] = (int) (((long) ((Entity) entity.refs[10]).values[1] << 16) / ((Entity) entity.refs[10]).values[0]);
        entity.flag = 0;
    }

    public static void clearState(Entity entity) {
        entity.values[2] = 0;
        entity.dirty = 0;
        entity.enabled = 0;
        entity.values[0] = 0;
        entity.values[1] = 0;
        entity.flag = 0;
        entity.level = 0;
        entity.layer = 0;
    }

    public static void initScene(Entity scene) {
        scene.refs[4] = new Entity(16, 74);
        scene.refs[6] = new Entity(16, 74);
        scene.refs[1] = new Entity(210);
        scene.refs[11] = new Entity(55);
        scene.refs[2] = new Entity(210);
        new Entity(55);
        scene.values[1] = 0;
        scene.values[0] = 0;
        scene.refs[25] = new Entity(2);
        scene.refs[0] = new Entity(161);
        scene.refs[7] = new Entity(74);
        scene.refs[8] = new Entity(74);
        scene.refs[9] = new Quaternion();
        scene.refs[26] = new Entity(2);
        scene.refs[5] = new Entity(74);
        scene.refs[15] = new Entity(132);
        scene.refs[17] = new Entity(132);
        scene.refs[16] = new Entity(132);
        scene.refs[14] = new Entity(132);
        scene.refs[18] = new Entity(132);
        scene.refs[21] = new BufferHolder();
        scene.refs[19] = new BufferHolder();
        scene.refs[22] = new BufferHolder();
        scene.refs[23] = new BufferHolder();
        scene.refs[24] = new BufferHolder();
        scene.refs[20] = new BufferHolder();
        scene.refs[27] = new Bounds();
        scene.refs[10] = new Entity(55);
        scene.refs[12] = new Entity(55);
        scene.values[2] = 0;
        scene.refs[13] = new Entity(132);
        scene.refs[29] = new short[3];
        scene.refs[28] = new short[3];
        // These limits span ±1.0 in x and ±0.75 (49152) in y.
        Entity zeroLimitMin = new Entity(-65536, -49152, 55);
        Entity zeroLimitMax = new Entity(65536, 49152, 55);
        Entity limits = new Entity(zeroLimitMin, zeroLimitMax, 210);
        // copyState writes into the entity already held in refs[2], so the refs must be allocated
        // above before these copies.
        Quaternion.copyState(limits, (Entity) scene.refs[2]);
        // values[1] is about -0.05 and values[0] is -200.0 in 16.16. These overwrite the zeros set
        // earlier.
        scene.values[1] = -3276;
        scene.values[0] = -13107200;
        Entity zeroVec = new Entity(0, 0, 55);
        Quaternion.copyState(zeroVec, (Entity) scene.refs[11]);
        Entity physicsState = new Entity(Quaternion.newZeroTransform(), Blitter.newRenderState(), 16, 2);
        Quaternion.copyState(physicsState, (Entity) scene.refs[25]);
        // refs[1] gets limits from (0, 0) to (1.0, 1.0).
        Entity limitMin = new Entity(65536, 65536, 55);
        Entity limitMax = new Entity(zeroVec, limitMin, 210);
        Quaternion.copyState(limitMax, (Entity) scene.refs[1]);
        Entity rootNode = new Entity(66);
        Blitter.addChild(rootNode, (Entity) scene.refs[0]);
    }

    public static void applyAxis(Entity entity, Quaternion rotation) {
        Entity axis = GameScreen.obtain(rotation.x, rotation.y, rotation.z);
        // w is taken before the axis values replace x, y and z.
        rotation.w = ActorMotion.vectorLength(16, entity);
        Quaternion.normalizeInto(entity, axis);
        rotation.x = axis.values[0];
        rotation.y = axis.values[1];
        rotation.z = axis.values[2];
        // selectedIndex is incremented before the store, so entities needs room past the current
        // index.
        entities[++selectedIndex] = axis;
    }

    // The tree is built (or found) with its use count raised; updateTimers gives it back.
    public static Entity buildChildTree(int index, Entity parent) {
        return ActorMotion.buildTree(index, getCurrentValue(), 0, parent);
    }

    /**
     * Builds M3G nodes recursively. Each node built is also appended to the Vector in slot 0, so
     * building the same entity twice records it twice. Returns null when nothing is built.
     */
    public static Node buildNode(Entity entity) {
        switch (entity.mode) {
            case 14:
                Node groupNode;
                // An empty child list yields null instead of an empty Group, and callers skip null
                // children.
                if (getCount((Entity) entity.refs[1]) <= 0) {
                    groupNode = null;
                } else {
                    Group group = new Group();
                    groupNode = group;

                    // Here the entity to build is held in slot 0 of each child entry, whereas kind
                    // 115 builds the child entry itself.
                    for (int index = 0; index < getCount((Entity) entity.refs[1]); ++index) {
                        Node child = buildNode((Entity) GameScreen.getElementAt(index, (Entity) entity.refs[1]).refs[0]);
                        if (child != null) {
                            group.addChild(child);
                        }
                    }
                }

                if (groupNode != null) {
                    groupNode.setRenderingEnable(entity.flag != 0);
                    ((Vector) entity.refs[0]).addElement(groupNode);
                }

                GameScreen.markDirty(false, entity);
                return groupNode;
            // The same SkinnedMesh instance is returned on every build. M3G rejects adding a node
            // that already has a parent, so this entity can sit under only one group.
            case 65:
                ((SkinnedMesh) entity.refs[11]).setRenderingEnable(entity.layer != 0);
                ((Vector) entity.refs[0]).addElement((SkinnedMesh) entity.refs[11]);
                return (SkinnedMesh) entity.refs[11];
            case 115:
                Node listNode;
                if (getCount((Entity) entity.refs[1]) <= 0) {
                    listNode = null;
                } else {
                    Group group = new Group();
                    listNode = group;

                    for (int index = 0; index < getCount((Entity) entity.refs[1]); ++index) {
                        Node child = buildNode(GameScreen.getElementAt(index, (Entity) entity.refs[1]));
                        if (child != null) {
                            group.addChild(child);
                        }
                    }
                }

                if (listNode != null) {
                    listNode.setRenderingEnable(entity.level != 0);
                    ((Vector) entity.refs[0]).addElement(listNode);
                }

                GameScreen.markDirty(false, entity);
                return listNode;
            case 116:
                Mesh mesh = new Mesh((VertexBuffer) ((Entity) entity.refs[6]).refs[0], (TriangleStripArray) ((Entity) entity.refs[4]).refs[0], Quaternion.getAppearance((Entity) entity.refs[1]));
                mesh.setRenderingEnable(entity.layer != 0);
                ((Vector) entity.refs[0]).addElement(mesh);
                return mesh;
            // Kind 128 produces no node and is neither recorded nor marked dirty.
            case 128:
                return null;
            default:
                Node node;
                if ((Entity) entity.refs[1] == null) {
                    node = null;
                } else {
                    Node childNode = buildNode((Entity) entity.refs[1]);
                    if (childNode == null) {
                        node = null;
                    } else {
                        int useDirect;
                        // A useDirect of 1 passes the child node up unchanged, and 0 wraps it in a
                        // new Group. A kind 115 child with exactly one entry is judged by that
                        // entry instead.
                        check: {
                            if ((Entity) entity.refs[1] == null) {
                                useDirect = 1;
                            } else {
                                Entity first = (Entity) entity.refs[1];
                                Entity second = (Entity) entity.refs[1];
                                if (second instanceof Entity && Quaternion.isAncestor(second.mode, (short) 115)) {
                                    Entity child = (Entity) entity.refs[1];
                                    if (getCount((Entity) child.refs[1]) != 1) {
                                        useDirect = 1;
                                        break check;
                                    }
                                    first = Quaternion.getNodeAt(0, child);
                                    if (first == null) {
                                        useDirect = 1;
                                        break check;
                                    }
                                }
                                short kind = entity.mode;
                                if (kind != 249) {
                                    if (kind != 203) {
                                        if (kind != 206) {
                                            useDirect = 0;
                                        } else {
                                            Entity probe = first;
                                            // As the parentheses stand, each of these tests also
                                            // needs isAncestor to accept kind 65 for probe.
                                            if ((first instanceof Entity && Quaternion.isAncestor(first.mode, (short) 249)
                                                    || probe instanceof Entity && Quaternion.isAncestor(probe.mode, (short) 116)
                                                    || probe instanceof Entity)
                                                    && Quaternion.isAncestor(probe.mode, (short) 65)) {
                                                useDirect = 1;
                                            } else {
                                                useDirect = 0;
                                            }
                                        }
                                    } else {
                                        Entity probe = first;
                                        if ((first instanceof Entity && Quaternion.isAncestor(first.mode, (short) 206)
                                                || probe instanceof Entity && Quaternion.isAncestor(probe.mode, (short) 249)
                                                || probe instanceof Entity && Quaternion.isAncestor(probe.mode, (short) 116)
                                                || probe instanceof Entity)
                                                && Quaternion.isAncestor(probe.mode, (short) 65)) {
                                            useDirect = 1;
                                        } else {
                                            useDirect = 0;
                                        }
                                    }
                                } else {
                                    Entity probe = first;
                                    if ((first instanceof Entity && Quaternion.isAncestor(first.mode, (short) 116)
                                            || probe instanceof Entity)
                                            && Quaternion.isAncestor(probe.mode, (short) 65)) {
                                        useDirect = 1;
                                    } else {
                                        useDirect = 0;
                                    }
                                }
                            }
                        }

                        if (useDirect != 0) {
                            node = childNode;
                            // visible is set to 1 on both paths.
                            entity.level = 1;
                        } else {
                            Group wrapper = new Group();
                            node = wrapper;
                            wrapper.addChild(childNode);
                            entity.level = 1;
                        }
                    }
                }

                if (node != null) {
                    ((Vector) entity.refs[0]).addElement(node);
                }

                GameScreen.markDirty(false, entity);
                return node;
        }
    }

    /**
     * Variants 0 to 15 index the table in slot 7, 17 picks slot 5 and 18 clears slot 6. A variant
     * of 16 or above 18 leaves slot 6 unchanged, and a negative variant throws.
     */
    public static void selectVariant(int variant, Entity entity) {
        if (variant < 16) {
            entity.refs[6] = ((Entity[]) entity.refs[7])[variant];
        } else if (variant == 17) {
            entity.refs[6] = (Entity) entity.refs[5];
        } else if (variant == 18) {
            entity.refs[6] = null;
        }
    }

    public static boolean isHudVisible() {
        return ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).flag != 0;
    }

    public static void adjustMotion(Blitter motion) {
        int active;
        // The mask 30 covers bits 2, 4, 8 and 16; when none of them is set, the motion is left
        // untouched.
        if ((motion.flags & 30) != 0) {
            active = 1;
        } else {
            active = 0;
        }

        if (active == 0) {
            return;
        }
        int dx = motion.translateX;
        int dy = motion.translateZ;
        // Each limit is its extent scaled by 2327/65536, so an extent of 65536 gives a limit of
        // 2327.
        int limitY = (int) (((long) motion.depth * 2327) >> 16);
        int limitX = (int) (((long) motion.anchor * 2327) >> 16);

        // Squared lengths are compared, so no square root is needed. Each square is taken in long
        // and shifted back by 16, so a component of 65536 adds 65536.
        if ((int) (((long) dx * dx) >> 16) + (int) (((long) dy * dy) >> 16) >= (int) (((long) limitY * limitY) >> 16) + (int) (((long) limitX * limitX) >> 16)) {
            // The flags are overwritten, not ORed, so here and in the branches below every other
            // bit is cleared.
            motion.flags = 8;
            int magnitude;
            if (dx < 0) {
                magnitude = -dx;
            } else {
                magnitude = dx;
            }

            if (limitX < 0) {
                limitX = -limitX;
            }

            if (magnitude < limitX) {
                // Only an axis whose offset is still inside its limit gets a new extent. The X
                // extent takes the negated offset and the Y extent keeps the offset's sign, as in
                // the sliding branch. An offset of 65536 gives an extent of 1846084.
                motion.anchor = (int) (((long) -dx * 1846084) >> 16);
            }

            if (dy < 0) {
                magnitude = -dy;
            } else {
                magnitude = dy;
            }

            int limit;
            if (limitY < 0) {
                limit = -limitY;
            } else {
                limit = limitY;
            }

            if (magnitude < limit) {
                motion.depth = (int) (((long) dy * 1846084) >> 16);
            }
        } else if (motion.state == 0) {
            motion.flags = 16;
        } else {
            motion.flags = 8;
            motion.anchor = -(int) (((long) dx * 1846084) >> 16);
            motion.depth = (int) (((long) dy * 1846084) >> 16);
        }
    }

    public static ActorMotion buildStatusText(Entity entity) {
        int mode = Quaternion.getValue((Entity) entity.refs[14]);
        int status = getDepth((Entity) entity.refs[14]);
        Entity target = (Entity) ((Entity) entity.refs[14]).refs[3];
        ActorMotion text = new ActorMotion();
        // Modes 2 and 3 omit the leading target label, and mode 2 then shows only entry 25.
        if (mode != 2 && mode != 3) {
            Blitter.appendBytes(ActorMotion.getChild(getValue(target), entity).buffer, text);
            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[23]).buffer, text);
        }

        if (mode == 2) {
            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[25]).buffer, text);
        } else {
            int labelIndex;
            if (status != 0 && status != 1) {
                if (status == 2) {
                    Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[4]).buffer, text);
                    Blitter.appendBytes(Quaternion.fromString(" ").buffer, text);
                    Blitter.appendBytes(new ActorMotion(((Entity) ((Entity) entity.refs[14]).refs[6]).values[8]).buffer, text);
                } else {
                    ((Entity) entity.refs[19]).weights[1] = 1;
                    // Statuses 4 to 15 map to entries 37 to 48, which is status plus 33. Any other
                    // status appends nothing but still sets the flag in slot 19.
                    switch (status) {
                        case 4:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[37]).buffer, text);
                            break;
                        case 5:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[38]).buffer, text);
                            break;
                        case 6:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[39]).buffer, text);
                            break;
                        case 7:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[40]).buffer, text);
                            break;
                        case 8:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[41]).buffer, text);
                            break;
                        case 9:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[42]).buffer, text);
                            break;
                        case 10:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[43]).buffer, text);
                            break;
                        case 11:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[44]).buffer, text);
                            break;
                        case 12:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[45]).buffer, text);
                            break;
                        case 13:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[46]).buffer, text);
                            break;
                        case 14:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[47]).buffer, text);
                            break;
                        case 15:
                            Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[48]).buffer, text);
                    }
                }
            } else {
                // For status 0 or 1 the label depends on target.values[0] and a settings value: 0
                // gives entry 3 or 35, 1 gives 2 or 34, and anything else gives 1.
                if (target.values[0] == 0) {
                    if (((Entity) Quaternion.getActiveRoot().refs[2]).values[5] == 0) {
                        labelIndex = 3;
                    } else {
                        labelIndex = 35;
                    }
                } else if (target.values[0] == 1) {
                    if (((Entity) Quaternion.getActiveRoot().refs[2]).values[5] == 0) {
                        labelIndex = 2;
                    } else {
                        labelIndex = 34;
                    }
                } else {
                    labelIndex = 1;
                }

                Blitter.appendBytes((((ActorMotion[]) entity.refs[16])[labelIndex]).buffer, text);
            }
        }

        return text;
    }

    /**
     * Kinds 54 and 143 are unwrapped through slot 10 or slot 3 until another kind is reached, and
     * that entity, a camera (22), receives the target as its eye (ActorMotion.resolveTarget).
     * A null link throws.
     */
    public static void forwardTarget(Entity source, Entity target) {
        switch (target.mode) {
            case 54:
                forwardTarget(source, (Entity) target.refs[10]);
                break;
            case 143:
                forwardTarget(source, (Entity) target.refs[3]);
                break;
            default:
                Quaternion.copyState(source, ActorMotion.resolveTarget(target));
        }
    }

    /**
     * first and second go to values[5] and values[6]; every other field is reset to its starting
     * value.
     */
    public static void initEntity(int first, int second, Entity entity) {
        entity.layer = 1;
        entity.refs[1] = new Quaternion(Blitter.newRenderState());
        entity.refs[12] = new Entity(Quaternion.newZeroTransform(), 132);
        entity.refs[11] = new Entity(0, 132);
        entity.refs[14] = new Entity(0, 132);
        entity.values[5] = first;
        entity.values[6] = second;
        entity.values[7] = 32;
        entity.refs[18] = new Entity(0, 132);
        entity.values[2] = 0;
        entity.refs[20] = new Entity(0, 132);
        entity.refs[3] = new Entity(0, 132);
        entity.refs[5] = new Entity(0, 132);
        entity.refs[4] = new Entity(0, 132);
        entity.refs[8] = new Entity(Quaternion.newZeroTransform(), 132);
        entity.refs[19] = new Entity(Quaternion.newZeroTransform(), 132);
        entity.level = 0;
        entity.values[1] = 7;
        entity.flag = 1;
        entity.values[8] = 0;
        entity.values[10] = 0;
        entity.values[9] = 7;
        entity.values[4] = 0;
        entity.values[3] = 0;
        entity.values[0] = 0;
        entity.refs[13] = new Entity(132);
        entity.refs[2] = new Quaternion();
        new Entity(132);
        entity.refs[6] = new Entity(132);
        entity.refs[7] = new Entity(132);
        entity.refs[16] = new Entity(132);
        entity.refs[15] = new Entity(132);
        entity.refs[17] = new Entity(132);
        entity.refs[10] = new Entity(132);
        entity.refs[9] = new Entity(132);
        new Entity(132);
        new Quaternion();
    }

    /**
     * Unwraps kinds 54 and 143 the same way forwardTarget does; the camera reached takes the
     * rotation as its own (GameScreen.getControl).
     */
    public static void forwardRotation(Quaternion rotation, Entity target) {
        switch (target.mode) {
            case 54:
                forwardRotation(rotation, (Entity) target.refs[10]);
                break;
            case 143:
                forwardRotation(rotation, (Entity) target.refs[3]);
                break;
            default:
                Quaternion turn = GameScreen.getControl(target);
                turn.w = rotation.w;
                turn.x = rotation.x;
                turn.y = rotation.y;
                turn.z = rotation.z;
                // The camera's frustum is built again from its new place and turn
                // (GameScreen.buildTransform, while its flag is 0).
                target.flag = 0;
        }
    }

    // Fixed-point arc cosine; shift is the number of fraction bits of value and result.
    public static int fixedAcos(int shift, int value) {
        // acos(-x) equals pi minus acos(x), so negative input reuses the positive case, and the
        // return is pi - mirrored written as -(mirrored - pi).
        if (value < 0) {
            int mirrored = fixedAcos(shift, -value);
            int pi;
            // Every constant here is stored with 16 fraction bits and shifted to match shift.
            // Below 16 the low bits are lost, and above 29 pi no longer fits in an int.
            if (shift == 16) {
                pi = 205887;
            } else if (shift < 16) {
                pi = 205887 >> 16 - shift;
            } else {
                pi = 205887 << shift - 16;
            }
            return -(mirrored - pi);
        }
        // Input of 1.0 or more returns 0, so values past the domain are clamped rather than
        // rejected.
        if (value >= 1 << shift) {
            return 0;
        }
        // The result is sqrt(1 - value) times a cubic in value. The next steps evaluate that cubic
        // in Horner form, and each product is widened to long before the shift.
        int root = GameScreen.fixedSqrt(shift, (1 << shift) - value);
        int cubic;
        if (shift == 16) {
            cubic = -1228;
        } else if (shift < 16) {
            cubic = -1228 >> 16 - shift;
        } else {
            cubic = -1228 << shift - 16;
        }
        int term = (int) ((long) value * cubic >> shift);
        int quadratic;
        if (shift == 16) {
            quadratic = 4866;
        } else if (shift < 16) {
            quadratic = 4866 >> 16 - shift;
        } else {
            quadratic = 4866 << shift - 16;
        }
        term = (int) ((long) (term + quadratic) * value >> shift);
        int linear;
        if (shift == 16) {
            linear = 13901;
        } else if (shift < 16) {
            linear = 13901 >> 16 - shift;
        } else {
            linear = 13901 << shift - 16;
        }
        term = (int) ((long) (term - linear) * value >> shift);
        int constant;
        if (shift == 16) {
            constant = 102939;
        } else if (shift < 16) {
            constant = 102939 >> 16 - shift;
        } else {
            constant = 102939 << shift - 16;
        }
        // With value 0 the cubic reduces to its constant term, so the result is that constant
        // scaled by root.
        return (int) ((long) (term + constant) * root >> shift);
    }

    /**
     * Scans a zero-terminated byte string up to its first 0. Searching for 0 therefore always
     * returns false, and a string without a terminator runs past its end and throws.
     */
    public static boolean containsByte(byte value, Entity entity) {
        for (int index = 0; ((ActorMotion) entity.refs[0]).buffer[index] != 0; ++index)
            if (((ActorMotion) entity.refs[0]).buffer[index] == value)
                return true;

        return false;
    }

    /**
     * matrix.values holds a 3x4 row-major matrix. Products are widened to long and shifted one by
     * one, and the translations in values 3, 7 and 11 are added unshifted.
     */
    public static void transformPoint(Entity out, int x, int y, int z, int shift, Entity matrix) {
        out.values[0] = (int) (((long) matrix.values[0] * x) >> shift) + (int) (((long) matrix.values[1] * y) >> shift) + (int) (((long) matrix.values[2] * z) >> shift) + matrix.values[3];
        out.values[1] = (int) (((long) matrix.values[4] * x) >> shift) + (int) (((long) matrix.values[5] * y) >> shift) + (int) (((long) matrix.values[6] * z) >> shift) + matrix.values[7];
        out.values[2] = (int) (((long) matrix.values[8] * x) >> shift) + (int) (((long) matrix.values[9] * y) >> shift) + (int) (((long) matrix.values[10] * z) >> shift) + matrix.values[11];
    }

    public static void updateHeading(Entity source, Entity target) {
        int angle = Blitter.multiply(Blitter.turnsToRadians(Blitter.unitValue(16)), ActorMotion.sample(16, source));
        Quaternion rotation = (Quaternion) target.refs[2];
        fillMatrixFromVertex(GameScreen.createBlock(16), angle, 16, rotation);
        target.dirty = 1;
    }

    public static void resetEntity(Entity entity) {
        switch (entity.mode) {
            case 54:
                entity.weights[0] = 1;
                entity.weights[2] = 0;
                entity.refs[14] = null;
                // A Background with both clears disabled leaves the color and depth buffers
                // untouched.
                entity.refs[11] = new Background();
                ((Background) entity.refs[11]).setDepthClearEnable(false);
                ((Background) entity.refs[11]).setColorClearEnable(false);
                entity.refs[12] = null;
                entity.weights[3] = 0;
                // After slot 6 is cleared, the rotation becomes the identity, with only w set at 1
                // << 28, and all three scale values become 65536.
                entity.refs[6] = null;
                ((Quaternion) entity.refs[3]).w = 268435456;
                ((Quaternion) entity.refs[3]).x = 0;
                ((Quaternion) entity.refs[3]).y = 0;
                ((Quaternion) entity.refs[3]).z = 0;
                ((Entity) entity.refs[5]).values[0] = 65536;
                ((Entity) entity.refs[5]).values[1] = 65536;
                ((Entity) entity.refs[5]).values[2] = 65536;
                entity.weights[4] = 0;
                entity.weights[7] = 0;
                entity.weights[6] = 0;
                entity.weights[5] = 0;
                break;
            case 233:
                Entity reader = new Entity(230);
                reader.refs[1] = (Entity) entity.refs[0];

                // The first two ints are read and discarded; the short after them is the entry
                // count.
                GameScreen.readInt(reader);
                GameScreen.readInt(reader);
                short count = ActorMotion.readShort(reader);
                // One extra slot is allocated, and it stays 0 after the loop.
                entity.refs[2] = new int[count + 1];

                for (int index = 0; index < count; ++index) {
                    int value = GameScreen.readInt(reader);
                    ((int[]) entity.refs[2])[index] = value;
                }
                break;
            default:
                // Adds six children tagged 165, with indexes 0 to 5.
                for (int index = 0; index < 6; ++index) {
                    GameScreen.appendChild(new Entity(index, 165), (Entity) entity.refs[0]);
                }
                entity.refs[2] = (Entity) entity.refs[1];
        }
    }

    public static void setRedraw(boolean dirty, Entity entity) {
        // Kind 176 forwards to slot 0, and refresh runs only when dirty is true.
        switch (entity.mode) {
            case 176:
                setRedraw(dirty, (Entity) entity.refs[0]);
                break;
            default:
                GameScreen.getBuffer().dirty = (short) (dirty ? 1 : 0);
                if (dirty) {
                    Quaternion.refresh(GameScreen.getBuffer());
                }
        }
    }

    public static void clearSlots(Entity entity) {
        Quaternion.clear((Entity) entity.refs[0]);
        Entity inner = (Entity) entity.refs[0];

        // Slot 4 of the inner entity must hold at least four entries.
        for (int index = 0; index < 4; ++index) {
            ((Entity[]) inner.refs[4])[index] = null;
        }
    }

    /**
     * values[0] holds the array size, values[2] the data end and values[3] the size. Status 1
     * means the buffer is usable and 0 means it is not.
     */
    public static void openBuffer(ActorMotion name, byte mode, int capacity, boolean flag, Entity buffer) {
        buffer.refs[1] = new byte[4];
        buffer.flag = mode;
        buffer.values[3] = -1;
        buffer.refs[2] = new ActorMotion(name);
        // Modes other than 0, 1 and 2 leave status unset.
        switch ((byte) buffer.flag) {
            case 0:
                // values[3] was just set to -1, so this probe always runs in mode 0.
                if (buffer.values[3] < 0) {
                    ActorMotion storeName = (ActorMotion) buffer.refs[2];
                    int recordSize = 0;
                    RecordStore store = null;
                    try {
                        // Passing true creates the store if it is absent. The size read is that of
                        // the record with the highest id handed out so far. Any failure leaves
                        // recordSize at 0, which counts as no data.
                        store = RecordStore.openRecordStore(ActorMotion.decodeString(storeName), true);
                        recordSize = store.getRecordSize(store.getNextRecordID() - 1);
                    } catch (Throwable ignored) {
                    }

                    // Closing is a separate step so that the store is still closed after a failed
                    // read.
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Throwable ignored) {
                    }

                    if (recordSize > 0) {
                        buffer.values[3] = recordSize;
                    }
                }

                buffer.values[0] = buffer.values[3];
                if (buffer.values[0] > 0) {
                    buffer.refs[0] = new byte[buffer.values[0]];
                }

                if ((byte[]) buffer.refs[0] != null) {
                    buffer.refs[0] = ActorMotion.readWriteRecord((ActorMotion) buffer.refs[2], null, 0, false);
                    int length;
                    if ((byte[]) buffer.refs[0] == null) {
                        length = -1;
                    } else {
                        length = (buffer.values[0] = ((byte[]) buffer.refs[0]).length);
                        buffer.values[3] = length;
                        buffer.values[2] = length;
                        buffer.values[1] = ActorMotion.getSize();
                    }

                    if (length != -1) {
                        boolean valid;
                        if (buffer.values[3] > ActorMotion.getSize()) {
                            // The checksum covers everything after the header and must equal the
                            // int stored at offset 0. values[1] is moved to 0 for that read and
                            // then put back past the header. Data no longer than the header counts
                            // as invalid.
                            int computed = (int) GameScreen.crc32((byte[]) buffer.refs[0], ActorMotion.getSize(), buffer.values[2] - ActorMotion.getSize());
                            buffer.values[1] = 0;
                            int stored = GameScreen.readInt(buffer);
                            buffer.values[1] = ActorMotion.getSize();
                            if (computed == stored) {
                                valid = true;
                            } else {
                                valid = false;
                            }
                        } else {
                            valid = false;
                        }

                        buffer.dirty = (short) (valid ? 1 : 0);
                        return;
                    }
                }

                buffer.dirty = 0;
                return;
            case 1:
            case 2:
                // Write modes start empty. A capacity of 100 gives an array of 100 plus the header
                // size, with position, end and size all at the header size.
                int header = ActorMotion.getSize();
                buffer.values[0] = capacity + header;
                buffer.refs[0] = new byte[buffer.values[0]];
                buffer.values[3] = header;
                buffer.values[1] = header;
                buffer.values[2] = header;
                buffer.dirty = 1;
                break;
        }

    }

    /**
     * Returns the offset just past the copied bytes, so successive writes can be chained.
     */
    public static int writeBytes(Entity target, int count, byte[] data, int offset) {
        GameScreen.copyBytes(data, offset, count, (Entity) target.refs[1]);
        return offset + count;
    }

    public static void releaseEntity(Entity entity) {
        Entity part;
        if ((Entity) entity.refs[7] != null) {
            thesimspool.dispose((Entity) entity.refs[7]);
        }

        if ((Entity) entity.refs[14] != null) {
            thesimspool.dispose((Entity) entity.refs[14]);
        }

        // Slots 11 and 12 go back to the world's pool and are nulled, so a second release skips
        // them.
        if ((Entity) entity.refs[12] != null) {
            part = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
            updateTimers((Entity) entity.refs[12], part);
            entity.refs[12] = null;
        }

        if ((Entity) entity.refs[11] != null) {
            part = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
            updateTimers((Entity) entity.refs[11], part);
            entity.refs[11] = null;
        }

        if ((Entity) entity.refs[9] != null) {
            Quaternion.release(null, (Entity) entity.refs[9]);
            entity.refs[9] = null;
        }

        if ((Entity) entity.refs[8] != null) {
            Quaternion.release(null, (Entity) entity.refs[8]);
            entity.refs[8] = null;
        }

        // Slots 15 and 16 are recycled only while active, but both are cleared below either way.
        if ((Entity) entity.refs[15] != null && GameScreen.isDisplayed((Entity) entity.refs[15])) {
            part = (Entity) entity.refs[15];
            ActorMotion.resetState(part);
            GameScreen.releaseObject(part);
        }

        if ((Entity) entity.refs[16] != null && GameScreen.isDisplayed((Entity) entity.refs[16])) {
            ((Entity) entity.refs[16]).values[2] = entity.values[6];
            // Before slot 16 is recycled, it receives values[6] and its position is reset to 0, 0.
            Blitter.setPositionTwo(0, 0, (Entity) entity.refs[16]);
            part = (Entity) entity.refs[16];
            ActorMotion.resetState(part);
            GameScreen.releaseObject(part);
        }

        entity.refs[15] = null;
        entity.refs[16] = null;
        // Unregistering and finishing run last, after every owned part has been released.
        ActorMotion.resetState(entity);
        ActorMotion.markFinished(entity);
    }

    public static void changePose(byte pose, Entity position, Quaternion rotation, Entity actor) {
        if (actor.axisSign != 0) {
            actor.values[14] = -1;
            actor.axisSign = 0;
        }

        // When pose equals weights[0] nothing changes, apart from the pending reset of values[14] to
        // -1 above.
        if (pose != (byte) actor.weights[0]) {
            // Poses from 20 upward read the per-pose tables in slots 39 to 41 at pose, but the
            // tables in slots 35 and 38 at pose - 20. Slots 39 to 41 therefore need more than pose
            // entries.
            if (pose >= 20) {
                GameScreen.setFrameRate(((int[]) actor.refs[40])[pose], actor);
                ActorMotion.setLoopMode(((int[]) actor.refs[39])[pose], actor);
                GameScreen.setStateIfChanged(((int[]) actor.refs[41])[pose], actor);
                Entity animation = ((Entity[]) actor.refs[35])[pose - 20];
                actor.refs[24] = ((Entity[]) actor.refs[38])[pose - 20];
                actor.refs[21] = animation;
                // A null position means the origin, and a null rotation means the identity.
                if (position != null) {
                    Quaternion.copyState(position, (Entity) actor.refs[13]);
                } else {
                    Quaternion.copyState(Quaternion.newZeroTransform(), (Entity) actor.refs[13]);
                }

                // Components are copied so the actor keeps its own quaternion, and later changes
                // to rotation do not reach it.
                if (rotation != null) {
                    ((Quaternion) actor.refs[2]).w = rotation.w;
                    ((Quaternion) actor.refs[2]).x = rotation.x;
                    ((Quaternion) actor.refs[2]).y = rotation.y;
                    ((Quaternion) actor.refs[2]).z = rotation.z;
                } else {
                    Quaternion identity = Blitter.newRenderState();
                    ((Quaternion) actor.refs[2]).w = identity.w;
                    ((Quaternion) actor.refs[2]).x = identity.x;
                    ((Quaternion) actor.refs[2]).y = identity.y;
                    ((Quaternion) actor.refs[2]).z = identity.z;
                }

                Blitter.applyMode((byte) 2, actor);
            } else {
                Entity basePosition = (Entity) actor.refs[29];
                Quaternion baseRotation = (Quaternion) actor.refs[25];
                Quaternion.applyControl(pose, basePosition, baseRotation, actor);
                int startFrame = ((int[]) actor.refs[41])[pose];
                int frameRate = ((int[]) actor.refs[40])[pose];
                int loopMode = ((int[]) actor.refs[39])[pose];
                updateRefs(basePosition, actor);
                Blitter.syncBounds(baseRotation, actor);
                GameScreen.setStateIfChanged(startFrame, actor);
                GameScreen.setFrameRate(frameRate, actor);
                ActorMotion.setLoopMode(loopMode, actor);
                Blitter.applyMode((byte) 0, actor);
            }

            ActorMotion.setPose(pose, actor);
        }

    }

    /**
     * Mode 187 keeps the whole values[0] as the count when dirty is set, and falls back to 3072
     * when it is not; every other mode keeps the count in the low 16 bits only.
     */
    public static int pixelFormat(Entity entity) {
        return entity.mode != 187 ? entity.values[0] & 0xFFFF : (entity.dirty != 0 ? entity.values[0] : 3072);
    }

    /**
     * Grows the backing store in refs[0] to hold at least capacity items, and does nothing when it
     * is already large enough. values[0] is the minimum growth step, and values[1] is how many
     * items are in use and get copied.
     */
    public static void ensureArrayCapacity(int capacity, Entity list) {
        switch (list.mode) {
            case 161:
             {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(list);
                      if (used >= capacity) {
                        break;
                      }
                      // A request smaller than the step grows by the step instead: with 10 used, a
                      // capacity of 12 and a step of 8, the new size is 18, not 12.
                      if (capacity - used < list.values[0]) {
                        newSize = used + list.values[0];
                      }

                      int length = newSize;
                      Entity[] grown = new Entity[newSize];
                      // Every slot is filled with a fresh entry first, then the first values[1]
                      // are overwritten with the old ones, so slots past the used count are never
                      // null.
                      for (int k = 0; k < length; k++) grown[k] = new Entity(66);
                      for (int k = 0; k < list.values[1]; k++) grown[k] = ((Entity[]) list.refs[0])[k];
                      list.refs[0] = grown;
                      break;
             }
            case 60:
               {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(list);
                      if (used >= capacity) {
                        break;
                      }
                      if (capacity - used < list.values[0]) {
                        newSize = used + list.values[0];
                      }

                      // The int store has no prefill; slots past the used count stay 0.
                      int[] grown = new int[newSize];
                      for (int k = 0; k < list.values[1]; k++) {
                         grown[k] = ((int[]) list.refs[0])[k];
                      }
                      list.refs[0] = grown;
                      break;
               }
            case 84:
             {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(list);
                      if (used >= capacity) {
                        break;
                      }
                      if (capacity - used < list.values[0]) {
                        newSize = used + list.values[0];
                      }

                      int length = newSize;
                      Entity[] grown = new Entity[newSize];
                      for (int k = 0; k < length; k++) grown[k] = new Entity(119);
                      for (int k = 0; k < list.values[1]; k++) grown[k] = ((Entity[]) list.refs[0])[k];
                      list.refs[0] = grown;
                      break;
             }
            case 241:
             {
                      int newSize = capacity;
                      int used = ActorMotion.getArrayLength(list);
                      if (used >= capacity) {
                        break;
                      }
                      if (capacity - used < list.values[0]) {
                        newSize = used + list.values[0];
                      }

                      int length = newSize;
                      Entity[] grown = new Entity[newSize];
                      for (int k = 0; k < length; k++) grown[k] = new Entity(61);
                      for (int k = 0; k < list.values[1]; k++) grown[k] = ((Entity[]) list.refs[0])[k];
                      list.refs[0] = grown;
                      break;
             }
            case 201:
            case 125:
            default:
               ((Vector) list.refs[0]).ensureCapacity(capacity);
               break;
         }
    }

    /**
     * Creates the node on first use and keeps it in cameraNode.refs[2], so later calls return the
     * same instance.
     */
    public static Entity getCachedNode() {
        if ((Entity) cameraNode.refs[2] == null) {
            cameraNode.refs[2] = new Entity(122);
        }
        return (Entity) cameraNode.refs[2];
    }

    public static void updateLayout(Entity entity) {
        GameScreen.setupScene(entity);
        GameScreen.prepareDraw(entity);
        int length = ActorMotion.getLength((Entity) entity.refs[12]);
        // Slot 17 is chosen only when length is 5, 6 or 7 and the flag is nonzero; any other case uses
        // slot 0.
        if (length != 5 && length != 6 && length != 7
                || ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]).flag == 0) {
            setActiveSlot(0, entity);
        } else {
            setActiveSlot(17, entity);
        }

        // The two halves below do the same steps: one on refs 8, 9, 19, 21 and 25, and the other
        // on refs 10, 11, 20, 22 and 30.
        GameScreen.enqueueUnique((Entity) entity.refs[9], (Entity) entity.refs[19]);
        GameScreen.enqueueUnique((Entity) entity.refs[8], (Entity) entity.refs[19]);
        GameScreen.setVisible(true, (Entity) entity.refs[21]);

        Blitter.copyNode((short[]) entity.refs[25], (Entity) entity.refs[9]);

        ((Entity) entity.refs[19]).values[2] = 600;

        // values[2] is set to 600 first, so updateState and tickEntity see the new
        // value.
        Quaternion.updateState((Entity) entity.refs[19]);

        GameScreen.tickEntity(0, 0, (Entity) entity.refs[19]);

        GameScreen.enqueueUnique((Entity) entity.refs[11], (Entity) entity.refs[20]);
        GameScreen.enqueueUnique((Entity) entity.refs[10], (Entity) entity.refs[20]);
        GameScreen.setVisible(true, (Entity) entity.refs[22]);

        Blitter.copyNode((short[]) entity.refs[30], (Entity) entity.refs[11]);

        ((Entity) entity.refs[20]).values[2] = 600;

        Quaternion.updateState((Entity) entity.refs[20]);

        GameScreen.tickEntity(0, 0, (Entity) entity.refs[20]);
    }

    public static int getBaseLength(Entity entity) {
        // Follows refs[4] through mode 237 nodes, picking the child by dirty. The byte cast wraps
        // an index above 127 to a negative one.
        return entity.mode != 237 ? entity.values[0] : getBaseLength(((Entity[]) entity.refs[4])[(byte) entity.dirty]);
    }

    public static void updateBounds(Entity parent) {
        if (parent.mode != 224) {
            if ((Entity) parent.refs[5] != null && parent.values[1] > 0) {
                // One two-slot buffer serves both offset queries. Slot 1 is the only part read.
                short[] offset = new short[2];
                Blitter.computeClipOffset(offset, GameScreen.firstMatchingItem(parent), false, (Entity) parent.refs[7]);
                ActorMotion.setWidgetEnabled(offset[1] < 0, (Entity) parent.refs[6]);
                Blitter.computeClipOffset(offset, ActorMotion.findPlayable(parent), true, (Entity) parent.refs[7]);
                ActorMotion.setWidgetEnabled(offset[1] > 0, (Entity) parent.refs[5]);
            }
        } else if ((Entity) parent.refs[5] != null) {
            if (parent.weights[3] == 0) {
                int current = parent.values[2];
                int end = parent.values[1] - 1;
                int last = -1;
                int first = -1;
                // First and last children with weights[1] set, searched from both ends at once
                for (int i = 0; i < parent.values[1]; i++) {
                    if (first == -1 && ((Entity[]) parent.refs[4])[i].weights[1] != 0) {
                        first = i;
                    }
                    if (last == -1 && ((Entity[]) parent.refs[4])[end - i].weights[1] != 0) {
                        last = end - i;
                    }
                    // Exits once both ends are found: -1 ORed with any value stays -1, so the test
                    // passes only when neither index is -1.
                    if ((first | last) != -1) break;
                }
                // If no child is flagged, both limits stay -1, so refs[5] is disabled and refs[6]
                // is enabled for any current of 0 or more.
                ActorMotion.setWidgetEnabled(current < last,(Entity) parent.refs[5]);
                ActorMotion.setWidgetEnabled(current > first,(Entity) parent.refs[6]);
            } else {
                ActorMotion.setWidgetEnabled(true,(Entity) parent.refs[5]);
                ActorMotion.setWidgetEnabled(true,(Entity) parent.refs[6]);
            }
        }
    }

    public static void setMaskBits(int bit, Entity entity) {
        // Read as a 4x4 grid, indices 0, 5, 10 and 15 are the diagonal. This gives a diagonal of 1
        // << bit with zeros elsewhere, so bit 16 puts 65536 on each diagonal entry.
        entity.values[0] = 1 << bit;
        entity.values[5] = 1 << bit;
        entity.values[10] = 1 << bit;
        entity.values[15] = 1 << bit;
        entity.values[4] = entity.values[8] = entity.values[12] = 0;
        entity.values[1] = entity.values[9] = entity.values[13] = 0;
        entity.values[2] = entity.values[6] = entity.values[14] = 0;
        entity.values[3] = entity.values[7] = entity.values[11] = 0;
    }

    public static void initLayer(int size, Entity entity) {
        ActorMotion.setReady(entity);
        entity.index = -1;
        // The count in values[0] starts at 0 and values[1] holds the size. The page rows must
        // exist before clearPageTable runs.
        entity.refs[5] = new short[15][];
        entity.values[1] = size;
        entity.values[0] = 0;
        clearPageTable(entity);
    }

    public static Entity unitXVector(int shift) {
        return GameScreen.obtain(1 << shift, 0, 0);
    }

    public static Entity createInstanceForType(int type, Entity entity) {
        Entity desc = null;

        // Mode 193 always goes straight to buildItem. For other modes, a type missing from the
        // switch also falls through to buildItem.
        if (entity.mode != 193) {
            switch (type) {
                case -25:
                case -68:
                  desc = new Entity(10);
                  // -68 and -25 share one layout and differ only here: -68 uses 5 and -97, and -25
                  // uses 4 and -103.
                  int rowOffset = type == -68 ? 5 : 4;
                  int command = type == -68 ? -97 : -103;

                  desc.values[1] = 1998909;
                  desc.values[0] = 12;
                  desc.values[10] = rowOffset;
                  desc.values[9] = command;
                  desc.refs[14] = new Entity(105);
                  Blitter.setAttachment(new Entity(123),desc);
                  break;
                case -64:
                  desc = new Entity(62);
                  Blitter.setPosition(26, 1867833, -65, -97, 10, desc);
                    break;
                case -54:
                  desc = new Entity(71);
                  Blitter.setPositionTwo(16, 1933371, desc);
                  Blitter.setAttachment(new Entity(true, 123),desc);
                    break;
                case -47:
                  // The command runs on the source entity before the descriptor is built.
                  ActorMotion.executeCommand(-81, entity);
                  desc = new Entity(255);
                  Blitter.setPositionTwo(33, 2359368, desc);
                  Blitter.setAttachment(new Entity(123),desc);
                    break;
                case -39:
                  desc = new Entity(true, 112);
                  Blitter.setPositionTwo(13, 1900602, desc);
                  Blitter.setAttachment(new Entity(true, 123),desc);
                    break;
                case -38:
                  Entity head = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
                  Entity headParent = Quaternion.getParent(head);
                  // The current head's parent is reset before its descriptor is built.
                  thesimspool.resetState(headParent);
                  desc = new Entity(106);
                  Blitter.setPositionTwo(30, 2261061, desc);
                  Blitter.setAttachment(new Entity(123),desc);
                  desc.refs[14] = new Entity(105);
                  break;
                case -37:
                  desc = new Entity(false, 112);
                  Blitter.setPositionTwo(14, 1900602, desc);
                  Blitter.setAttachment(new Entity(true, 123),desc);
                    break;
                case -36:
                  desc = new Entity(127);
                  Blitter.setPositionTwo(29, 2195523, desc);
                  Blitter.setAttachment(new Entity(123),desc);
                    break;
                case 127:
                  desc = new Entity(251);
                  Blitter.setPositionTwo(28, 2162754, desc);
                  Blitter.setAttachment(new Entity(123),desc);
                  desc.refs[14] = new Entity(105);
                    break;
            }
            if (desc == null) desc = Blitter.buildItem(type, entity);
        } else {
            desc = Blitter.buildItem(type, entity);
        }
        return desc;
    }

    public static void applyEffect(short value, Entity entity) {
        Entity currentTarget = Quaternion.getNodeAt(0, (Entity)entity.refs[5]);

        // Sets the first coordinate from value and keeps the second from getFirstValue.
        // applyAttribute does the reverse.
        Blitter.setOrigin(value, getFirstValue(entity), currentTarget);

        GameScreen.clampScroll(entity);
    }

    public static void finalizeNode(Entity entity) {
        GameScreen.refreshLayers(entity);
        boolean justBehind = entity.values[8]==1;
        // With values[8] equal to 1, children are laid out with a height taken from
        // refs[14].refs[9], or 0 when refs[14] is absent.
        if (justBehind) {
            short height = 0;
            if ((Entity) entity.refs[14]!=null) {
              height = getHeight((Entity)((Entity)entity.refs[14]).refs[9]);
            }
            layoutChildren((Entity)entity.refs[18],0,height);
        } else {
            Blitter.layoutChildren((Entity)entity.refs[18]);
        }
        if ((Entity)entity.refs[7]!=null) {
            Entity childClip = GameScreen.getChildAt(entity.values[7],(Entity)entity.refs[18]);
            Quaternion.selectFrame(entity.values[7],false,(Entity)entity.refs[18]);
            updateBounds((Entity)entity.refs[18]);
            ActorMotion.updateState(false, false, false, childClip);
            GameScreen.setVisible(false,(Entity)entity.refs[7]);
            Entity clip = (Entity)entity.refs[18];
            Entity anchor = (Entity)((Entity)entity.refs[7]).refs[2];
            Entity parent = (Entity)clip.refs[1];
            // Move the clip right behind anchor in the parent's list
            if (parent.refs[2] != parent.refs[3] && clip != anchor) {
                // The clip is detached first so its old neighbour no longer links to it before it
                // is spliced in after anchor.
                detachNode(clip,parent);
                Entity next = (Entity)anchor.refs[0];
                // With no successor, the clip becomes the end of the list, so parent.refs[2] is
                // repointed to it.
                if (next == null) {
                parent.refs[2] = clip;
                }
                clip.refs[0] = next;
                anchor.refs[0] = clip;
            }
            GameScreen.releaseNode(clip);
        }
    }

    public static void releaseResources(Entity entity) {
        ActorMotion.resetState(entity);
        entity.refs[6] = null;
        // List removals read refs 8 to 11, so they must run before those refs are cleared below.
        // refs 19 and 20 are kept.
        Quaternion.removeFromList((Entity) entity.refs[11], (Entity)entity.refs[20]);
        Quaternion.removeFromList((Entity) entity.refs[10], (Entity)entity.refs[20]);
        ActorMotion.resetState((Entity)entity.refs[20]);
        Quaternion.removeFromList((Entity) entity.refs[9], (Entity)entity.refs[19]);
        Quaternion.removeFromList((Entity) entity.refs[8], (Entity)entity.refs[19]);
        ActorMotion.resetState((Entity)entity.refs[19]);
        entity.refs[9] = null;
        entity.refs[26] = null;
        entity.refs[25] = null;
        entity.refs[8] = null;
        entity.refs[24] = null;
        entity.refs[23] = null;
        entity.refs[11] = null;
        entity.refs[29] = null;
        entity.refs[30] = null;
        entity.refs[10] = null;
        entity.refs[27] = null;
        entity.refs[28] = null;
        entity.refs[22] = null;
        entity.refs[15] = null;
        entity.refs[18] = null;
        entity.refs[17] = null;
        entity.refs[14] = null;
        entity.refs[16] = null;
        entity.refs[21] = null;
        entity.refs[13] = null;
    }

    public static void applyAttribute(short value, Entity entity) {
        Entity currentTarget = Quaternion.getNodeAt(0, (Entity)entity.refs[5]);

        Blitter.setOrigin(ActorMotion.getPoolValue(entity), value, currentTarget);

        GameScreen.clampScroll(entity);
    }

    public static void mergeTransform(Entity srcMesh, Entity groupNode) {
        // The group's refs[37] is the table's 3D view (54). Bit 0x1 hands the position and the
        // rotation on to its camera (through 54 and 143), and bit 0x2 or 0x4 copies the values.
        // All bits are cleared at the end and the group is marked with weights[1].
        if ((srcMesh.values[1] & 0x1) != 0) {
            forwardTarget(GameScreen.getOwner(srcMesh), (Entity) groupNode.refs[37]);
            forwardRotation(GameScreen.getRotation(srcMesh), (Entity) groupNode.refs[37]);
        }

        boolean refChanged = (srcMesh.values[1] & 0x2) != 0;

        if (refChanged || (srcMesh.values[1] & 0x4) != 0) {
            ((Entity) groupNode.refs[37]).values[2] = srcMesh.values[4];
            ((Entity) groupNode.refs[37]).values[3] = 0;
            ((Entity) groupNode.refs[37]).weights[3] = 0;
            ((Entity) groupNode.refs[37]).values[0] = srcMesh.values[0];
            ((Entity) groupNode.refs[37]).values[1] = srcMesh.values[3];
            ((Entity) groupNode.refs[37]).weights[3] = 0;
        }

        groupNode.weights[1] = 1;
        srcMesh.values[1] = 0;
    }
    public static void releaseIfCurrent(boolean register, Entity node) {
        if (!register) {
            Entity current = Blitter.getCurrent();
            if ((Entity) current.refs[4] == node) {
                relinkChildren(current, Blitter.getCurrent());
            }
        }
    }

    public static void updateShadow(Entity entity) {
        Entity parent = (Entity) ((Entity) ((Entity) entity.refs[12]).refs[3]).refs[0];
        Entity dstMesh = ((Entity[]) entity.refs[35])[28];
        Entity child = (Entity) ((Entity[]) entity.refs[35])[28].refs[1];
        int slotX = GameScreen.getOwner(((Entity[]) entity.refs[7])[0]).values[0];
        int slotY = GameScreen.getOwner(((Entity[]) entity.refs[7])[0]).values[2];

        ActorMotion.invertOffset(0, parent);

        Quaternion first = (Quaternion) parent.refs[1];
        Quaternion second = (Quaternion) parent.refs[2];
        Quaternion product = obtainQuaternion();
        // Multiplies second by first into a pooled quaternion. The operand order matters for
        // rotations.
        ActorMotion.multiply(product, second, first);

        Blitter.syncBounds(product, child);
        Entity rotNode = new Entity(slotX,2327,slotY,132);
        Quaternion.copyState(GameScreen.subtract(GameScreen.scaleCopy(parent.values[0]+2327, 16, (Entity) parent.refs[3]), rotNode), rotNode);

        updateRefs(rotNode, dstMesh);
        // The source entity is released only after its data has been copied into the mesh.
        GameScreen.releaseNode(entity);
    }

    // Builds a fixed-point rotation from the vertex axis and the angle, scaled to 28 fraction bits
    public static void fillMatrixFromVertex(Entity vertex, int angle, int precision, Quaternion dstQuaternion) {
        // precision is the number of fraction bits of the inputs and must be at most 28. With
        // precision 16, results are shifted left by 12.
        int radiusBits = 28 - precision;
        // The arithmetic shift drops the low bit of an odd angle, so angles 7 and 6 give the same
        // half angle.
        int halfAngle = angle >> 1;

        int scale = GameScreen.fixedSin(precision, halfAngle);

        dstQuaternion.w = GameScreen.fixedCos(precision, halfAngle) << radiusBits;

        dstQuaternion.x = vertex.values[0];
        dstQuaternion.y = vertex.values[1];
        dstQuaternion.z = vertex.values[2];

        // The product is taken in long so that a component times scale cannot overflow 32 bits
        // before the shift back.
        dstQuaternion.x = (int) ((long) dstQuaternion.x * scale >> precision);
        dstQuaternion.y = (int) ((long) dstQuaternion.y * scale >> precision);
        dstQuaternion.z = (int) ((long) dstQuaternion.z * scale >> precision);

        // With 28 fraction bits an int holds magnitudes below 8, so larger components overflow
        // here.
        dstQuaternion.x <<= radiusBits;
        dstQuaternion.y <<= radiusBits;
        dstQuaternion.z <<= radiusBits;
    }

    public static void applyTransformStep(Entity parent, boolean horizontal, Entity scrollOffset) {
        short[] offset = new short[2];
        Blitter.computeClipOffset(offset, parent, horizontal, scrollOffset);
        Blitter.moveBy(offset[0], offset[1], scrollOffset);
    }

    public static short getSubtreeValue(Entity node) {
        if (node.mode != 23) {
            // acquireLock and decrementBusy must stay paired. Mode 23 nodes are skipped through
            // refs[0] without locking.
            GameScreen.acquireLock();
            short layer = node.layer;
            decrementBusy();
            return layer;
        }
        return getSubtreeValue((Entity) node.refs[0]);
    }

    public static void applyCameraOffset(Blitter node, Entity offsetParentSlot) {
        ((Entity) offsetParentSlot.refs[7]).values[1] = 0;
        Blitter.translateBy(((Entity) offsetParentSlot.refs[7]).values[0], ((Entity) offsetParentSlot.refs[7]).values[1], ((Entity) offsetParentSlot.refs[7]).values[2], node);

        node.depth = ((Entity) offsetParentSlot.refs[6]).values[0] + node.depth;
        node.span += ((Entity) offsetParentSlot.refs[6]).values[1];
        node.anchor += ((Entity) offsetParentSlot.refs[6]).values[2];

        GameScreen.resetFlags(node);
    }
    public static byte getByteValue(Entity entity) {
        // Follows refs[0] until a mode 69 node is reached, then returns the second byte of its
        // array.
        return entity.mode != 69 ? getByteValue((Entity) entity.refs[0]) : ((byte[]) entity.refs[0])[1];
    }
    public static void updateAnimation(boolean secondRange, Entity entity) {
        Entity screens = (Entity) (((Entity) (Blitter.getCurrent().refs[9])).refs[0]);
        Entity rootEntry = Quaternion.getActiveRoot();

        // The range and layout branches run only when slot 6 or slot 14 is active or ready. Slot
        // 14 also needs weights[0] equal to 23 and secondRange set. Every other case routes by kind.
        if (ActorMotion.hasStatus(6, screens) || isSlotReady(6, screens)) {
            Blitter.applyRange(6, entity);
            Blitter.setupLayout(ActorMotion.findById(ActorMotion.getElement(0, (Entity) entity.refs[0]).values[0], rootEntry), 7, 1, (byte) 23, entity);
        } else if (ActorMotion.hasStatus(14, screens) || isSlotReady(14, screens)) {
            if ((byte) ((Entity) ((Entity) entity.refs[0]).refs[13]).weights[0] == 23) {
                if (secondRange) {
                    Blitter.applyRange(7, entity);
                    Blitter.setupLayout(ActorMotion.findById(ActorMotion.getElement(1, (Entity) entity.refs[0]).values[0], rootEntry), 8, 2, (byte) 24, entity);
                } else {
                    Blitter.routeByKind(entity);
                }
            } else {
                Blitter.routeByKind(entity);
            }
        } else {
            Blitter.routeByKind(entity);
        }
    }

    public static void setLowWord(int bits, Entity entity) {
        int mask = 0xFFFF;
        entity.values[0] &= ~mask;
        // bits must fit in 16 bits, since higher bits would be ORed into the top word. With
        // 0x12345678 and 0xABCD, the result is 0x1234ABCD.
        entity.values[0] |= bits;
    }
    public static void propagateChildren(Entity source, Entity target, Entity holder) {
        int otherIndex;
        if (source instanceof Entity && Quaternion.isAncestor(source.mode, (short)115)) {
            // otherIndex carries over between dirty nodes, so each dirty node of the other list is
            // paired once, in order.
            otherIndex = 0;
            for (int i = 0; i < getCount((Entity) source.refs[1]); i++) {
                final Entity entity = Quaternion.getNodeAt(i, source);
                if (entity.dirty != 0) {
                    // Pair with the next dirty node of the other list
                    Entity other = null;
                    // other starts as null, so at least one node is always fetched. The other list
                    // must hold at least as many dirty nodes as this one.
                    for (;other == null || other.dirty == 0; other = Quaternion.getNodeAt(otherIndex++, target)) {
                    }
                    propagateChildren(entity, other, holder);
                }
            }
        } else if (source instanceof Entity && Quaternion.isAncestor(source.mode, (short)151)) {
            // The three mode checks are independent, so one node can apply all three updates
            // before recursing into refs[1] of both.
            if (source instanceof Entity && Quaternion.isAncestor(source.mode, (short)203)) {
                updateRefs(Blitter.getOwner(source), target);
            }
            if (source instanceof Entity && Quaternion.isAncestor(source.mode, (short)206)) {
                Blitter.syncBounds(GameScreen.getRotation(source), target);
            }
            if (source instanceof Entity && Quaternion.isAncestor(source.mode, (short)249)) {
                ActorMotion.setScale((Entity)source.refs[2], target);
            }
            propagateChildren((Entity)source.refs[1], (Entity)target.refs[1], holder);
        }
    }

    public static Camera getCamera(Entity node) {
        // Follows refs[3] through mode 143 nodes up to the one that holds the camera.
        return node.mode != 143 ? (Camera) node.refs[36] : getCamera((Entity) node.refs[3]);
    }

    public static short getCurrentValue() {
        return GameScreen.getChannel((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[12]);
    }

    public static void linkParent(Entity sound, Entity channel) {
        // Mode 23 wrappers record sound in refs[1] and pass its refs[0] down to their own refs[0].
        if (channel.mode != 23) {
            GameScreen.acquireLock();
            if ((Entity) channel.refs[0] != null) {
                if (ActorMotion.isPlayerReady(channel) || ActorMotion.isReady(channel)) {
                    resetState(channel);
                }
                // Relinking the same source that already has a Player returns early, so no second
                // Player is created. The busy count is still released.
                if ((Entity) channel.refs[0] == sound && (Player) ((Entity) channel.refs[0]).refs[2] != null) {
                    decrementBusy();
                    return;
                }
                // The previous source is released unless its player state is 300.
                if (GameScreen.getPlayerState((Entity) channel.refs[0]) != 300) {
                    Quaternion.release((Entity) channel.refs[0]);
                }
            }

            channel.refs[0] = sound;

            if ((Entity) channel.refs[0] != null) {
                // A Player is created only if the new source has none yet.
                if ((Player) sound.refs[2] == null) {
                    ActorMotion.loadPlayer((Entity) channel.refs[0]);
                }
                ActorMotion.setLoop(channel.dirty != 0, channel);
                Blitter.setVolume(channel.layer, channel);
            }

            decrementBusy();
            return;
        }
        channel.refs[1] = sound;
        linkParent(sound != null ? (Entity) sound.refs[0] : null, (Entity) channel.refs[0]);
    }

    public static void updateFlags(Entity parent, Entity entity) {
        if (entity.mode != 236) {
            Entity block = (Entity) parent.refs[1];
            if (ActorMotion.hasFlag(4, entity) && (Blitter) entity.refs[0] != null && parent.layer != 0) {
                // This is parsed as a || (b && c), so a set flag in parent.refs[0] alone is
                // enough.
                if (((boolean[]) parent.refs[0])[((Blitter) entity.refs[0]).sourceX]
                        ||  canActivate(block)
                        &&  ((int[]) block.refs[1])[1] == ((Blitter) entity.refs[0]).sourceX) {
                    entity.values[5] |= 32;
                }
            }
        } else {
            ((Entity[]) entity.refs[0])[1].dirty = (short) (ActorMotion.hasFlag(32, parent) ? 1:0);
        }
    }

    public static Entity getParentNode(Entity node) {
        return node.mode != 81 ? (Entity) node.refs[2] : (Entity) node.refs[0];
    }

    // The resource registry (150) can load once its archive (refs[0]) has read the index of its parts.
    public static boolean isIndexed(Entity registry) {
        return ((Entity) registry.refs[0]).refs[2] != null;
    }

    public static boolean isReady(Entity entity) {
        if (entity.values[2] != 1) {
            if ((Entity)entity.refs[12] == null || !GameScreen.isAvailable((Entity)entity.refs[12])) {
                return false;
            }
        }
        return true;
    }
    public static short[] getShortArray(Entity entity) {
        return entity.mode != 82 ? (short[]) entity.refs[2] : (short[]) entity.refs[2];
    }

    public static Entity addNodes(Entity offset, Entity point) {
        // Mode 55 yields a two-value entity built directly. Other modes take a three-value entity
        // from the pool.
        return point.mode != 55 ? GameScreen.obtain(point.values[0]+offset.values[0], point.values[1]+offset.values[1], point.values[2]+offset.values[2]) :
              new Entity(point.values[0]+offset.values[0], point.values[1] + offset.values[1], 55);
    }
    public static void detachParent(Entity entity) {
        Entity attached = (Entity) entity.refs[0];
        if (attached != null) {
            // The old reference is released only if reachable or active, but refs[0] and values[1]
            // are always cleared, even when refs[0] was null.
            if (GameScreen.isAvailable(attached) || GameScreen.isDisplayed(attached)) {
                GameScreen.releaseObject(attached);
            }
            entity.refs[0] = null;
        }
        entity.values[1] = 0;
    }
    public static void updateClipRect(Entity child) {
        Entity view = thesimspool.activeEntity;
        short left = GameScreen.getLeft(child);
        short top = getBoxTop(child);
        short width = GameScreen.getBoxWidth(child);
        short height = getHeight(child);

        Entity target = Quaternion.getTargetChild(child);
        if (target != null) {
          Entity last = child;
          short w = 0;
          short h = 0;
          // Sum the offsets of all target children; give up if one is hidden
          for (; target != null; target = Quaternion.getTargetChild(target)) {
             // A hidden entry anywhere in the chain leaves the clip rectangle unchanged.
             if (!isVisible2(target)) {
                return;
             }
             w = (short) (w + GameScreen.getLeft(target) - target.axisSign);
             h = (short) (h + getBoxTop(target) - target.weights[0]);
             last = target;
          }

          // The clip is updated only when the last entry of the chain is the current node.
          if (Blitter.getCurrent() != last) {
            return;
          }

          left = (short) (left + w);
          top = (short) (top + h);

          short clipX = (short) (w + Quaternion.getTargetChild(child).axisSign);
          short clipY = (short) (h + Quaternion.getTargetChild(child).weights[0]);
          int clipRight = clipX + GameScreen.getBoxWidth(Quaternion.getTargetChild(child));
          int right = left + width;
          int clipBottom = clipY + getHeight(Quaternion.getTargetChild(child));
          int bottom = top + height;

          // Intersect with the first target child's rectangle
          if (clipX > left) left = clipX;
          if (clipY > top) top = clipY;
          if (clipRight < right) right = clipRight;
          if (clipBottom < bottom) bottom = clipBottom;

          Quaternion.packRect(left, top, (short) (right - left), (short) (bottom - top), view);
        } else if (child == Blitter.getCurrent()) {
          Quaternion.packRect(left, top, width, height, view);
        }
   }

    public static void updateTimers(Entity slotNode, Entity slots) {
        short current = GameScreen.getChannel(slotNode);
        // The low 14 bits hold the timer and bit 0x4000 holds a separate flag. Only the timer part
        // is tested for 0.
        slotNode.values[1] = Blitter.addToField(slotNode.values[1], -1, 0x3FFF, 0);
        int timer = Blitter.maskShift(slotNode.values[1], 0x3FFF, 0);
        int slotIdx = getValue(slotNode);

        if (timer == 0 && !Blitter.isSetAt(slotIdx, slots)) {
            detachParent(slotNode);
        }
        // When the timer hits 0 on a set slot, the entry is detached only if the 0x4000 bit is set
        // and the channel no longer matches the current one.
        if (timer == 0 && Blitter.isSetAt(slotIdx, slots)) {
          boolean notStalled = (slotNode.values[1] & 0x4000) == 0;
          if (!(notStalled || current == getCurrentValue())) {
            detachParent(slotNode);
          }
        }
        // mapFormats may return at most 21 slots. The recursion assumes the slot mapping never
        // leads back to a slot already being updated.
        int[] linked = new int[21];
        int count = GameScreen.mapFormats(slotIdx, linked, slots);
        for (int i = 0; i < count; i++) {
            Entity linkedSlot = getSlot(linked[i], slots);
            updateTimers(linkedSlot, slots);
        }
    }

	public static boolean isVisible(Entity node) {
		// Mode 150 is always visible.
		if(node.mode != 150) {
			return node.weights[1] == 0 && GameScreen.isDisplayed(node);
		} else {
			return true;
		}
	}

	public static boolean setSelected(int item, boolean deselect, Entity node) {
		// Item 0 means nothing is selected, so it is never a valid argument and returns false.
		if(item == 0) {
			return false;
		} else {
			int kind = Quaternion.getKind(item, node);
			int current = node.values[1];
			Entity target = (Entity) node.refs[4];
			if(deselect) {
				if(current == item) {
					node.values[1] = 0;
					handleEvent(target, -121, kind, target);
				} else if(node.weights[7] != 0) {
					setSelected(current, true, node);
				}
			} else if(current != 0) {
				// The current item is dropped first unless one of these weight flags keeps it.
				if((node.weights[2] == 0 || Quaternion.getKind(current, node) != 109) && (node.weights[8] == 0 || Quaternion.getKind(current, node) == 111)) {
					setSelected(current, true, node);
				}

				// When weights[7] is nonzero the new item is not selected here, so only the
				// current one is released.
				if(node.weights[7] == 0) {
					setSelected(item, false, node);
				}
			} else {
				node.values[1] = item;
				// The new selection starts values[0] at Integer.MAX_VALUE.
				node.values[0] = Integer.MAX_VALUE;
				handleEvent(target, -120, kind, target);
				// The first event's handler may replace refs[4]; the second event goes out only if
				// the target is unchanged.
				if((Entity) node.refs[4] == target) {
					handleEvent(target, -119, kind, target);
				}
			}

			return true;
		}
	}

	public static int getExtent(Entity node) {
		return node.mode != 89 ? node.values[6] : node.values[11];
	}

	public static void refreshLinks(Entity node) {
		Entity settings = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
		((Entity) node.refs[2]).values[3] = 4;

		for(int index = 0; index < 12; ++index) {
			Entity slot = (Entity) Blitter.nextOrAt(-1, (Entity) node.refs[2]);
			int state;
			// A setting of 1 forces state 2; otherwise state is 1 when the session reports the
			// slot, else 0.
			if(((int[]) settings.refs[1])[index] == 1) {
				state = 2;
			} else {
				Entity session = (Entity) Quaternion.getActiveRoot().refs[2];
				if(GameScreen.isInRange(index, 3, 12, baseCount, session)) {
					state = 1;
				} else {
					state = 0;
				}
			}

			GameScreen.setState(state, slot);
		}

	}

	public static void setBounds(short x, short y, short width, short height, Entity node) {
		node.slot = x;
		node.index = y;
		node.axisSign = width;
		node.enabled = height;
	}

	public static void layoutChildren(Entity node, int spacing, short margin) {
		Entity header = Quaternion.getNodeAt(0, node);
		Entity content = Quaternion.getNodeAt(1, node);
		Entity firstPart = Quaternion.getNodeAt(0, header);
		Entity secondPart = Quaternion.getNodeAt(1, header);
		short width = GameScreen.getBoxWidth(node);
		int available = getHeight(node) - margin;
		short contentWidth = GameScreen.getBoxWidth(content);
		if(contentWidth == 0) {
			contentWidth = width;
		}

		int contentHeight = available - getBoxTop(content);
		short headerHeight = getHeight(header);
		node.refs[5] = firstPart;
		node.refs[6] = secondPart;
		node.refs[7] = content;
		int itemCount = node.values[1];
		short itemHeight = getHeight(GameScreen.getChildAt(0, node));
		int step = itemHeight + spacing;
		// When the items do not fit, the content height is cut to whole item steps
		if(step * itemCount - spacing > contentHeight - 11) {
			// Worked example: available content 200, header 25 and step 30 give 175 / 30 * 30 =
			// 150, so five whole items show.
			contentHeight = (contentHeight - headerHeight) / step * step;
			Blitter.setOrigin(GameScreen.getLeft(header), (short) (available - headerHeight), header);
		}

		Quaternion.setSize(contentWidth, (short) contentHeight, content);
		int offset = 0;

		for(int index = 0; index < itemCount; ++index) {
			Entity item = GameScreen.getChildAt(index, node);
			Blitter.setOrigin((short) 0, (short) offset, item);
			Quaternion.append(content, item);
			// Hidden items are positioned but do not advance the offset, so shown items stay
			// contiguous.
			if(isVisible2(item)) {
				offset += step;
			}
		}

		Blitter.updateScrollbar(node);
	}

	public static void linkChild(Entity parent, int index, Entity child) {
		child.refs[0] = parent;
		child.values[0] = index;
		child.level = 0;
		child.flag = 0;
	}

	public static void allocArrays(short mode, int refCount, int weightCount, int valueCount, Entity node) {
		node.mode = mode;
		// A zero count leaves the existing array in place rather than replacing it.
		if(refCount != 0) {
			node.refs = new Object[refCount];
		}

		if(weightCount != 0) {
			node.weights = new short[weightCount];
		}

		if(valueCount != 0) {
			node.values = new int[valueCount];
		}

	}

	public static void destroyNode(Entity node) {
		// The three parts in refs[19] to refs[21] are unlinked and cleared before the node itself
		// is destroyed; mode 75 is destroyed through ActorMotion.
		Entity primary = (Entity) node.refs[20];
		primary.refs[0] = null;
		primary.values[0] = -1;
		Quaternion.clear((Entity) node.refs[20]);
		ActorMotion.clearSlot(0, (Entity) node.refs[20]);
		Entity secondary = (Entity) node.refs[19];
		secondary.refs[0] = null;
		secondary.values[0] = -1;
		Quaternion.clear((Entity) node.refs[19]);
		ActorMotion.clearSlot(0, (Entity) node.refs[19]);
		Entity tertiary = (Entity) node.refs[21];
		tertiary.refs[0] = null;
		tertiary.values[0] = -1;
		Quaternion.clear((Entity) node.refs[21]);
		ActorMotion.clearSlot(0, (Entity) node.refs[21]);
		if(node.mode != 75) {
			Blitter.releaseSlot(node);
		} else {
			GameScreen.releaseObject(node);
		}

	}

	public static void attachChild(Entity source, Entity position, int shift, Entity target) {
		transformPoint(source, position.values[0], position.values[1], position.values[2], shift, target);
	}

	public static void updateState(boolean useSelection, Entity node) {
		if((Entity) node.refs[7] != null) {
			GameScreen.setVisible(false, (Entity) node.refs[7]);
			ActorMotion.updateState(false, false, false, GameScreen.getChildAt(((Entity) node.refs[18]).values[2], (Entity) node.refs[18]));
		}

		boolean hasExtra;
		if((Entity) node.refs[13] != null) {
			hasExtra = true;
		} else {
			hasExtra = false;
		}

		int extent;
		// The selection in refs[18] is measured only while the node is dirty and the caller asks
		// for it.
		if(node.dirty != 0 && useSelection) {
			extent = Blitter.layoutRows(false, hasExtra, (Entity) node.refs[18], node);
			node.values[6] = extent;
		} else {
			extent = Blitter.layoutRows(false, hasExtra, null, node);
			node.values[6] = extent;
		}

		Quaternion.refresh((Entity) node.refs[16]);
	}

	public static void flushTransform(Entity node) {
		// enabled acts as a pending flag and is cleared first, so the matrices are recomputed once
		// per change.
		if(node.enabled != 0) {
			node.enabled = 0;
			Entity result = (Entity) node.refs[30];
			Quaternion.setScaleMatrix((Entity) GameScreen.lastChild((Entity) node.refs[0]).refs[0], 16, result);
			Entity second = (Entity) GameScreen.lastChild((Entity) node.refs[0]).refs[1];
			Quaternion.multiply((Entity) node.refs[34], (Entity) node.refs[32], (Entity) node.refs[33], second);
			ActorMotion.multiplyMatrix((Entity) node.refs[32], (Entity) node.refs[30], 16, (Entity) node.refs[34]);
			Quaternion.copyState((Entity) node.refs[32], (Entity) node.refs[30]);
		}

	}

	public static void moveChild(Entity child, Entity list) {
		// Head and tail differ only when the list holds more than one node, so a single node is
		// never reordered.
		if((Entity) list.refs[2] != (Entity) list.refs[3]) {
			detachNode(child, list);
			GameScreen.appendLinkedChild(child, list);
		}

	}

	public static boolean isWithinLimit(int x, int y, int limit, Blitter element) {
		return ActorMotion.distanceSquared(x, y, element) <= limit;
	}

	public static boolean isSlotActive(int slot) {
		return (((Blitter[]) ((Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[5]).refs[0])[slot].flags & 31) != 0 && isTypeMatch(slot, (Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[6]);
	}

	public static void appendIndex(int value, Entity node) {
		((int[]) node.refs[2])[node.flag++] = value;
	}

	public static void refreshSlotsAlt(Entity node) {
		Entity settings = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];

		for(int index = 0; index < 12; ++index) {
			Entity slot = Quaternion.getNodeAt(2, GameScreen.getChildAt(index, (Entity) node.refs[18]));
			int state;
			if(((int[]) settings.refs[1])[index] == 1) {
				state = 2;
			} else {
				Entity session = (Entity) Quaternion.getActiveRoot().refs[2];
				if(GameScreen.isInRange(index, 3, 12, baseCount, session)) {
					state = 1;
				} else {
					state = 0;
				}
			}

			GameScreen.setState(state, slot);
		}

	}

	public static void clearPageTable(Entity node) {
		for(int index = 0; index < ((short[][]) node.refs[5]).length; ++index) {
			((short[][]) node.refs[5])[index] = null;
		}

	}

	public static void setBlendFlag(int flag, Entity node) {
		if(node.mode != 242) {
			// These are the Texture2D blend functions; flag 0 selects FUNC_REPLACE.
			switch(flag) {
				case 0:
					((Texture2D) node.refs[1]).setBlending(228);
					break;
				case 1:
					((Texture2D) node.refs[1]).setBlending(227);
					break;
				case 2:
					((Texture2D) node.refs[1]).setBlending(226);
					break;
				case 3:
					((Texture2D) node.refs[1]).setBlending(225);
					break;
				case 4:
					((Texture2D) node.refs[1]).setBlending(224);
					break;
				default:
					(new Exception("Unrecognized flag !")).printStackTrace();
			}
		} else {
			// Mode 242 holds a CompositingMode in refs[0]; flag 0 selects REPLACE here as well. An
			// unknown flag only prints a trace and leaves blending unchanged.
			switch(flag) {
				case 0:
					((CompositingMode) node.refs[0]).setBlending(68);
					break;
				case 1:
					((CompositingMode) node.refs[0]).setBlending(64);
					break;
				case 2:
					((CompositingMode) node.refs[0]).setBlending(65);
					break;
				case 3:
					((CompositingMode) node.refs[0]).setBlending(66);
					break;
				case 4:
					((CompositingMode) node.refs[0]).setBlending(67);
					break;
				default:
					(new Exception("Unrecognized flag !")).printStackTrace();
			}
		}

	}

	public static void initPages(Entity node) {
		initAvatar(node);
		node.refs[17] = new short[15][];
		node.refs[10] = new Entity[15];
		node.values[4] = 2;
	}

	public static boolean canActivate(Entity node) {
		return node.dirty == 0 && ((int[]) node.refs[1])[0] == 0 && ((int[]) node.refs[1])[1] != 18 && ((int[]) node.refs[1])[1] != 0 && ((int[]) node.refs[1])[2] != 18 && ((int[]) node.refs[1])[2] != 0 && !((boolean[]) ((Entity) node.refs[0]).refs[0])[0] && ((Entity) node.refs[0]).layer != 0 && ActorMotion.isVisible(node.values[0], node);
	}

	public static boolean isTypeMatch(int slot, Entity node) {
		// Mode 2 matches every slot regardless of stage.
		if(Quaternion.getValue((Entity) node.refs[2]) == 2) {
			return true;
		} else {
			int stage = getDepth((Entity) node.refs[2]);
			// In stages 0 and 1 slot 8 is special: it matches only when level is set, and a group
			// of -1 accepts any slot except 8.
			if(stage == 0 || stage == 1) {
				int group = ((Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[3]).values[0];
				if(node.level != 0) {
					return slot == 8;
				} else {
					return group == -1 ? slot != 8 : group == groupOf(slot);
				}
			} else if(stage == 2) {
				return slot == node.values[8];
			} else {
				return true;
			}
		}
	}

	public static void copyBytes(byte[] source, int offset, int length, ActorMotion data) {
		data.buffer = null;
		// One extra byte is allocated so the copy always ends in a zero terminator.
		data.buffer = new byte[length + 1];
		ActorMotion.copyBytes(data.buffer, source, 0, offset, length);
		data.buffer[data.buffer.length - 1] = 0;
	}

	public static void setActive(boolean active, Entity node) {
		if(node.mode != 122) {
			node.dirty = (short) (active ? 1 : 0);
			Entity view = Quaternion.getView(node);
			if(view != null) {
				GameScreen.setVisible(active, view);
				if(active) {
					switch(node.mode) {
						case 188:
							node.values[1] = -2;
							GameScreen.tickEntity(0, 0, node);
							break;
						case 232:
							node.values[2] = -1;
							GameScreen.tickEntity(0, 0, node);
					}

					Entity currentView = Quaternion.getView(node);
					if(currentView != null) {
						// The view is moved in the root list each time the node is activated.
						moveChild(currentView, Blitter.getCurrent());
					}

					GameScreen.enqueueGlobal((Entity) node.refs[0]);
				} else {
					ActorMotion.resetState((Entity) node.refs[0]);
				}
			}
		} else if(node.dirty != (active ? 1 : 0)) {
			node.dirty = (short) (active ? 1 : 0);
			if(!active) {
				resetState(node);
			}
		}

	}

	public static int getTotalSize(Entity node) {
		int[] sizes = (int[]) node.refs[1];
		// Only the low byte of dirty is tested; when set, the offsets in sizes[4] onward are
		// added.
		return (byte) node.dirty != 0 ? sizes[0] + sizes[4] : sizes[0];
	}

	public static void removeChild(Entity owner, Entity node) {
		if(node.mode != 56) {
			detachNode(node, (Entity) owner.refs[2]);
			// refs[12] is cleared after release so the pooled entry is never released twice.
			if((Entity) node.refs[12] != null) {
				Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
				updateTimers((Entity) node.refs[12], pool);
				node.refs[12] = null;
			}

		} else {
			detachNode(node, (Entity) owner.refs[2]);
		}
	}

	public static void detachNode(Entity child, Entity list) {
		if(list.mode != 115) {
			Entity next = (Entity) child.refs[0];
			Entity previous = null;
			Entity head = (Entity) list.refs[3];

			// The list is singly linked through refs[0], with refs[3] as head and refs[2] as tail;
			// this walk finds the node before child.
			for(Entity current = head; current != null && child != current; current = (Entity) current.refs[0]) {
				previous = current;
			}

			// A child with no successor was the tail, so its predecessor becomes the new tail.
			if(next == null) {
				list.refs[2] = previous;
			}

			if(previous != null) {
				previous.refs[0] = next;
			} else {
				list.refs[3] = next;
			}

			child.refs[0] = null;
			GameScreen.releaseNode(child);
		} else {
			((Vector) ((Entity) list.refs[1]).refs[0]).removeElement(child);
			GameScreen.markDirty(true, list);
		}
	}

	public static void initVectors(Entity node) {
		node.refs[0] = new Vector();
		node.refs[0] = new Vector(0, 1);
	}

	public static void resetState(Entity node) {
		switch(node.mode) {
			case 23:
				resetState((Entity) node.refs[0]);
				break;
			case 25:
				if((Entity) node.refs[0] == null) {
					return;
				}

				// Both branches below call decrementBusy, so the count is balanced on every path
				// after this point. The null check above returns before acquireLock, so nothing is
				// decremented there.
				GameScreen.acquireLock();
				if(!ActorMotion.isPlayerReady(node) && !ActorMotion.isReady(node)) {
					decrementBusy();
				} else {
					Quaternion.flush(node);
					decrementBusy();
				}

				return;
			case 70:
				ActorMotion.clearSlot(-1, node);
				break;
			case 122:
				ActorMotion.handleVibrate(0, node);
				break;
			case 137:
				node.values[2] = 0;
				node.flag = 1;
				break;
			default:
				if(node.values[3] != 0) {
					node.values[3] = 0;
					ActorMotion.resetState(node);
				}
		}

	}

	public static int packBits(int first, int second, int mask, int scale, int bits) {
		int limit = mask >> bits;
		// Each channel is pulled out with mask and bits and inverted against limit; the two
		// inverses are multiplied, scaled down by scale, inverted back and shifted into place.
		// With mask 0xFF00, bits 8 and scale 8: limit is 255, channels 128 and 64 give
		// (255-64)*(255-128) = 24257, >> 8 = 94, 255-94 = 161, << 8 = 41216.
		return limit - ((limit - ((second & mask) >> bits)) * (limit - ((first & mask) >> bits)) >> scale) << bits;
	}

	/**
	 * The game screen's 17 phases go into refs[10] by index, each built with the game, the screen
	 * (its refs[0]) and the screen's table view (refs[9], its refs[1]). Index 4 (20, the turn
	 * banner) is the constructor's default code. The game starts at its saved phase values[9] (0
	 * for a new game, as animateBoard leaves it) and enters it with -1 for no phase before.
	 */
	public static void initPhases(Entity screen) {
		Entity game = (Entity) screen.refs[14];
		short[] codes = {32, 72, 100, 87, 20, 164, 184, 225, 8, 163, 34, 141, 268, 171, 158, 243, 197};
		for (int i = 0; i < codes.length; i++) {
			((Entity[]) screen.refs[10])[i] = new Entity(0, game, screen, (Entity) screen.refs[9], codes[i]);
		}
		screen.values[5] = game.values[9];
		completeAction(-1, ((Entity[]) screen.refs[10])[screen.values[5]]);
	}

	public static void initLinks(Entity node) {
		Entity container = (Entity) node.refs[2];
		container.values[3] = 0;
		Entity first = (Entity) Blitter.nextOrAt(-1, container);
		node.refs[6] = first;
		Entity second = (Entity) Blitter.nextOrAt(-1, container);
		((Entity) node.refs[4]).refs[0] = second;
		Entity third = (Entity) Blitter.nextOrAt(-1, container);
		((Entity) node.refs[3]).refs[0] = third;
	}

	public static void initSlots(Entity node) {
		GameScreen.setMode(1, node);
		Entity[] slots = GameScreen.createEntities(2);
		node.refs[22] = slots;
		Quaternion[] rotations = createQuaternions(2);
		node.refs[21] = rotations;
	}

	public static boolean canCollect(Entity node) {
		boolean linkReady;
		if((Entity) node.refs[7] != null && !GameScreen.isAvailable((Entity) node.refs[7])) {
			linkReady = false;
		} else {
			linkReady = true;
		}

		if(!isEnabled(node) || getValue(node) != 4 && getValue(node) != 5 && getValue(node) != 6 && !GameScreen.isAvailable((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1]) || linkReady == false) {
			return false;
		} else {
			return (Entity) node.refs[12] != null && GameScreen.isAvailable((Entity) node.refs[12]);
		}
	}

	// Takes a pooled node while any are left, otherwise allocates a new one
	public static Entity obtain(int value) {
		if(lastIndex >= 0) {
			// lastIndex is the top of the actors stack and -1 means it is empty; the
			// post-decrement pops the node before setMaskBits reuses it.
			Entity node = actors[lastIndex--];
			setMaskBits(value, node);
			return node;
		} else {
			return new Entity(value, 74);
		}
	}

	public static boolean hasPendingWork() {
		return ((Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[6]).values[9] == 2 || ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9]).dirty == 0;
	}

	public static short getFirstValue(Entity node) {
		return getBoxTop(Quaternion.getNodeAt(0, (Entity) node.refs[5]));
	}

	public static void updateRefs(Entity item, Entity node) {
		switch(node.mode) {
			case 30:
				updateRefs(item, (Entity) node.refs[4]);
				break;
			case 203:
				Quaternion.copyState(item, (Entity) node.refs[2]);
				Entity target = (Entity) node.refs[2];
				node.layer = (short) (Blitter.sameValue(Quaternion.newZeroTransform(), target) ? 1 : 0);
				node.level = 1;
				break;
			default:
				if(!Blitter.sameValue((Entity) node.refs[12], item)) {
					Quaternion.copyState(item, (Entity) node.refs[12]);
					node.values[1] |= 1;
				}
		}

	}

	public static void setSize(short x, short y, short width, short height, Entity node) {
		int[] sizes = (int[]) node.refs[1];
		sizes[4] = x;
		sizes[5] = y;
		sizes[6] = width;
		sizes[7] = height;
	}

	public static void updateLayout2(Entity node) {
		// Worked example: values[3] of 65536 gives 65536 * 164 >> 16 = 164, plus 15 is 179.
		short x = (short) ((((Entity) ((Entity) ((Entity) node.refs[12]).refs[3]).refs[0]).values[3] * 164 >> 16) + 15);
		Entity label = (Entity) node.refs[13];
		Blitter.setOrigin(x, getBoxTop((Entity) node.refs[13]), label);
	}

	public static int getCount(Entity node) {
		// Modes 84, 161 and 241 keep their count in values[1]; every other mode counts the Vector
		// in refs[0].
		switch(node.mode) {
			case 84:
				return node.values[1];
			case 104:
				return ((Vector) node.refs[0]).size();
			case 125:
				return ((Vector) node.refs[0]).size();
			case 161:
				return node.values[1];
			case 201:
				return ((Vector) node.refs[0]).size();
			case 241:
				return node.values[1];
			default:
				return ((Vector) node.refs[0]).size();
		}
	}

	public static int computeLength(Entity node) {
		long x = (long) node.values[0];
		long y = (long) node.values[1];
		long z = (long) node.values[2];
		// The squares are taken in long because an int product overflows once a component passes
		// 46340.
		long squared = x * x + y * y + z * z;
		long mask = -2305843009213693952L;

		// Scales the squared length down before taking the square root
		int shift;
		// The mask is negative, so >>= fills it with ones and each pass tests two more high bits;
		// shift therefore stays even and never exceeds 28.
		for(shift = 0; (squared & mask) == 0L && shift < 28; mask >>= 2) {
			shift += 2;
		}

		int bits = 32 - shift;
		int reduced = (int) (squared >> bits);
		// The direction of the final shift depends on whether bits reaches 16, since a Java shift
		// by a negative count would not reverse direction.
		return bits >= 16 ? GameScreen.fixedSqrt(shift, reduced) << bits - 16 : GameScreen.fixedSqrt(shift, reduced) >> 16 - bits;
	}

	public static boolean isNotTwo(Entity node) {
		return 2 != node.values[3];
	}

	public static Entity rebuildNode(Entity source, Entity holder) {
		Entity result = (Entity) holder.refs[1];
		Entity target = (Entity) holder.refs[1];
		// The previous child in refs[2] is disposed before a new one is created from source.
		if((Entity) holder.refs[2] != null) {
			GameScreen.tickEntity(0, 0, target);
			dispose(target);
			holder.refs[2] = null;
		}

		Entity created = attachModel(source, (Entity) holder.refs[0]);
		holder.refs[2] = created;
		// The clip's clock (refs[1], a 137) plays the new node and the clip's two tracks, listed
		// in its Vector (a missing track is listed as null, which the clock skips).
		GameScreen.appendChild((Entity) holder.refs[2], result);
		GameScreen.appendChild((Entity) holder.refs[3], result);
		GameScreen.appendChild((Entity) holder.refs[4], result);
		return result;
	}

	public static boolean checkRange(short x, short y, short width, short height, Entity node) {
		return Blitter.intersects(x, y, width, height, Blitter.getLeft(node), thesimspool.getBoxTop(node), node);
	}

	public static void copyFields(Entity source, Entity target) {
		Quaternion.readBase(source, target);
		target.axisSign = ActorMotion.readShort(source);
		short first = ActorMotion.readShort(source);
		target.weights[0] = first;
		target.slot = (short) (Quaternion.readBoolean(source) ? 1 : 0);
		target.index = GameScreen.readByte(source);
		short count = ActorMotion.readShort(source);

		for(int index = 0; index < count; ++index) {
			Entity child = (Entity) Blitter.readValue((byte) -47, true, false, source);
			Quaternion.append(target, child);
		}

	}

	public static int max(int first, int second) {
		return first > second ? first : second;
	}

	public static void applyTexture(int slot, int index, Entity node) {
		Entity target;
		if(slot == 5) {
			target = (Entity) node.refs[4];
		} else {
			target = (Entity) node.refs[3];
		}

		Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
		Entity entry = buildChildTree(-2144796594, pool);
		Quaternion.putText((ActorMotion) Blitter.nextOrAt(index, (Entity) entry.refs[0]), target);
		// The pooled entry is borrowed only for this call and always returned.
		updateTimers(entry, pool);
	}

	public static void decrementBusy() {
		int[] counts = lockCounts;
		int index;
		// Index 1 counts the game thread and index 0 every other thread.
		if(Thread.currentThread() == instance.gameThread) {
			index = 1;
		} else {
			index = 0;
		}

		--counts[index];
	}

	public static boolean hasOtherFlags(int id, Entity node) {
		Entity list = (Entity) ((Entity) node.refs[10]).refs[5];

		for(int index = list.values[1] - 1; index >= 0; --index) {
			Blitter element = ((Blitter[]) list.refs[0])[index];
			if(element.sourceX != id && (element.flags & 350) != 0) {
				return true;
			}
		}

		return false;
	}

	public static Entity getSlot(int index, Entity node) {
		return ((Entity[]) node.refs[1])[Blitter.maskShift(index, 32767, 0)];
	}

	/**
	 * Selection 0 or 1 shows that slot's selected image, 2 selects both and also entry 3, and -1
	 * hides the container.
	 */
	public static void updateSlots(int selection, Entity node) {
		for(int index = 0; index < 2; ++index) {
			boolean selected;
			if(selection != index && selection != 2) {
				selected = false;
			} else {
				selected = true;
			}

			GameScreen.setVisible(selected, ((Entity[]) node.refs[2])[index]);
			Entity normal = ((Entity[]) node.refs[1])[index];
			boolean unselected;
			if(!selected) {
				unselected = true;
			} else {
				unselected = false;
			}

			GameScreen.setVisible(unselected, normal);
		}

		boolean bothSelected;
		if(selection == 2) {
			bothSelected = true;
		} else {
			bothSelected = false;
		}

		GameScreen.setVisible(bothSelected, ((Entity[]) node.refs[2])[3]);
		Entity normalBoth = ((Entity[]) node.refs[1])[3];
		boolean notBoth;
		if(!bothSelected) {
			notBoth = true;
		} else {
			notBoth = false;
		}

		GameScreen.setVisible(notBoth, normalBoth);
		Entity container = (Entity) node.refs[0];
		boolean hasSelection;
		if(selection != -1) {
			hasSelection = true;
		} else {
			hasSelection = false;
		}

		GameScreen.setVisible(hasSelection, container);
	}

	public static boolean isSlotReady(int index, Entity node) {
		Entity slot = ((Entity[]) node.refs[2])[index];
		boolean reversed;
		if(ActorMotion.getFlags(slot) < 0) {
			reversed = true;
		} else {
			reversed = false;
		}

		// A reversed slot is ready once values[2] drops to 0 or below; otherwise it must reach its
		// threshold in refs[3].
		return (reversed ? (slot.values[2] > 0 ? false : true) : slot.values[2] >= ((int[]) node.refs[3])[index]) ? true : false;
	}

	public static void setFlag2(boolean enabled, Entity node) {
		if(enabled) {
			Blitter.writeByte((byte) 1, node);
		} else {
			Blitter.writeByte((byte) 0, node);
		}

	}

	public static void copyData(Entity source, Entity destination, Entity target) {
		if(target.dirty != 0) {
			Quaternion.decompress(thesimspool.pixelFormat(source), Quaternion.getSize(source), (byte[]) source.refs[0], (byte[]) destination.refs[0], target);
		} else {
			ActorMotion.store((byte[]) source.refs[0], (byte[]) destination.refs[0], target);
		}

		// The source buffer reference in target is dropped once the data has been copied or
		// decompressed.
		target.refs[0] = null;
	}

	public static short getEndIndex(Entity node) {
		// layer is the first index and flag the count, so 5 and 3 give 7; a count of 0 gives one
		// below the start.
		return (short) (node.layer + node.flag - 1);
	}

	public static void prepareFrame(Entity node) {
		ActorMotion.refreshSide(node);
		ActorMotion.bind((Entity) node.refs[23], (Entity) node.refs[20]);
		GameScreen.setVisible(true, (Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[5]).refs[3]);
		Blitter.applyFrame((byte) 0, node);
		ActorMotion.setEnabled(false, (Entity) node.refs[20]);
	}

	public static void readHeader(Entity source, short[] header) {
		// Masking with 255 reads each byte as unsigned, 0 to 255.
		header[0] = (short) (GameScreen.readByte(source) & 255);
		header[1] = (short) (GameScreen.readByte(source) & 255);
		header[2] = (short) (GameScreen.readByte(source) & 255);
	}

	public static Entity newBounds(Entity node) {
		int[] sizes = (int[]) node.refs[1];
		return (byte) node.dirty != 0 ? new Entity(sizes[0] + sizes[4], sizes[1] + sizes[5], sizes[2] + sizes[6], 132) : new Entity(sizes[0], sizes[1], sizes[2], 132);
	}

	public static void pushToQueue(Entity item, Entity queue) {
		// values[2] counts how many times this item has been pushed.
		item.values[2] = item.values[2] + 1;
		if((Entity) queue.refs[0] == null) {
			queue.refs[0] = item;
			queue.refs[1] = item;
		} else {
			// Each pushed item links back to the previous tail through refs[0]; refs[0] of the
			// queue is the oldest item, refs[1] the newest and values[0] the count.
			item.refs[0] = (Entity) queue.refs[1];
			queue.refs[1] = item;
		}

		queue.values[0] = queue.values[0] + 1;
	}

	// A card holds a command byte in weights[4] while it sits in the grid.
	public static boolean isSlotReady(Entity card) {
		return (byte) card.weights[4] != 0;
	}

	// The inverse of a unit rotation is its conjugate: w kept, the vector part negated.
	public static void invert(Quaternion out, Quaternion q) {
		out.w = q.w;
		out.x = -q.x;
		out.y = -q.y;
		out.z = -q.z;
	}

	// While an action keeps the game busy, each finished load is followed by a collection.
	public static void setBusy(boolean busy) {
		paused = busy;
	}

	// A screen is enabled once the button tree it takes into refs[1] (GameScreen.loadButtonTree) is loaded.
	public static boolean isEnabled(Entity screen) {
		return (Entity) screen.refs[1] != null && GameScreen.isAvailable((Entity) screen.refs[1]);
	}

	// Gives back the button tree that GameScreen.loadButtonTree took into refs[1] and refs[2].
	public static void releaseButtonTree(Entity screen) {
		if ((Entity) screen.refs[1] != null) {
			updateTimers((Entity) screen.refs[1], (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7]);
			screen.refs[1] = null;
		}
		screen.refs[2] = null;
	}

	// The colour state of the layers follows the rules in play (the depth of the current game).
	public static int getState() {
		return getDepth((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
	}

	// A text is linked to its layout once the line table (refs[4]) is built.
	public static boolean isLinked(Entity text) {
		return text.refs[4] != null;
	}

	/**
	 * Gives the new figure the three choices of the slot (int[3] of a code-262 record). A figure
	 * keeps its own choices in refs[7] (code 165) or refs[2] (code 18).
	 */
	public static void addNode(Entity choices, Entity node) {
		Entity own = (Entity) (node.mode == 18 ? node.refs[2] : node.refs[7]);
		int[] from = (int[]) choices.refs[0];
		System.arraycopy(from, 0, (int[]) own.refs[0], 0, from.length);
		own.dirty = 1;
	}

	// A model is placed as a copy of its template at the end of the parent's child list.
	public static Entity attachModel(Entity model, Entity parent) {
		Entity copy = Quaternion.duplicate(model);
		Quaternion.append(parent, copy);
		return copy;
	}

	// The list shows the text of the chosen item's label.
	public static void setLabel(Entity source, Entity label) {
		Quaternion.setText((ActorMotion) source.refs[3], label);
	}

	// The slot holds the entry found for it.
	public static void linkEntity(Entity slot, Entity entry) {
		slot.refs[0] = entry;
	}

	// The game type chosen in the menu is kept by the session (root.refs[9].refs[8]) in values[0],
	// where Quaternion.getValue reads it (see ActorMotion.initSlots).
	public static void setStage(int type, Entity game) {
		((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).values[0] = type;
	}

	// The game in memory is the saved one: it has a state (values[9] is no longer -1), was put
	// out of play as it was saved (status 2, Quaternion.flushEntry) and still has its players,
	// which the main menu (Blitter.buildItem -7, clearSlots) lets go; any other is read again.
	public static boolean isAssigned(Entity game) {
		return game.values[9] != -1 && !isNotTwo(game) && ((Entity[]) game.refs[4])[0] != null;
	}

	// A saved game goes on: its board is laid out again from the restored state.
	public static void beginAction(Entity owner) {
		GameScreen.animateBoard(Quaternion.getParent(owner));
	}

	// The confirmed game is set up as a new one, as command -99 sets one up: its players, its
	// pieces and the table racked for its rules.
	public static void confirm(Entity owner) {
		clearSlots(owner);
		ActorMotion.initSlots(Quaternion.getParent(owner));
		GameScreen.initChildren(Quaternion.getParent(owner));
		GameScreen.animateBoard(Quaternion.getParent(owner));
		Blitter.disposeAll(Quaternion.getParent(owner));
	}

	// The shot takes the direction (x, y, z in values) and is due to be taken again; its cue's
	// heading (refs[2], from which ActorMotion.invertOffset gives the direction back) turns from
	// the straight aim (-z) to it.
	public static void applyVector(Entity direction, Entity shot) {
		Quaternion.copyState(direction, (Entity) shot.refs[3]);
		Quaternion.setYaw(Blitter.angleBetween(GameScreen.obtain(0, 0, -65536), direction), shot);
		shot.dirty = 1;
	}

	// The computer skips the aiming display while the switch in level is set (commands -62 and -63).
	public static boolean isAutoShot() {
		return ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]).level != 0;
	}

	// Raises event bits in the game's values[6] and in its record of events (refs[7], values[5],
	// which ActorMotion.hasFlag reads: 4096 from the spin phase has a challenge's end lead to the
	// challenge list); level 0 has the status message built again.
	public static void setFlags(int bits, Entity game) {
		game.values[6] |= bits;
		((Entity) game.refs[7]).values[5] |= bits;
		game.level = 0;
	}

	// Asked by a phase as it is entered; the screen's pending phase (values[7]) and its state in the
	// screen switcher (values[3]) are not touched: the phase's own tick or routeByKind hands on.
	public static void schedule(int next, int phase, Entity menu) {
	}

	// A container shows one of its slots (weights[0]); a change has its view drawn again (weights[1]).
	public static void setActiveSlot(int slot, Entity container) {
		if (container.weights[0] != slot) {
			container.weights[0] = (short) slot;
			container.weights[1] = 1;
		}
	}

	// The pose a figure takes for a motion is kept in the motion's values[0]; 0 is the first one.
	public static byte getPose(Entity motion) {
		return (byte) motion.values[0];
	}

	// The frame class a source hands on (values[6]); above 1 it marks the target costly.
	public static int classifyFrame(Entity source) {
		return source.values[6];
	}

	// The game screen's table view (code 24) is drawn again, as a change of its shown slot has it.
	public static void updateView(Entity view) {
		view.weights[1] = 1;
	}

	/**
	 * A 3D view (code 54) draws its scene into its own rectangle: the scene's viewport corners
	 * (refs[1], code 210: refs[1] the top left, refs[0] the bottom right) are set from it in 16.16.
	 */
	public static void updateView(short x, short y, short width, short height, Entity view) {
		Entity scene = view;
		while (scene.mode == 54 || scene.mode == 143) {
			scene = (Entity) scene.refs[scene.mode == 54 ? 10 : 3];
		}
		Entity corners = (Entity) scene.refs[1];
		((Entity) corners.refs[1]).values[0] = x << 16;
		((Entity) corners.refs[1]).values[1] = y << 16;
		((Entity) corners.refs[0]).values[0] = (x + width) << 16;
		((Entity) corners.refs[0]).values[1] = (y + height) << 16;
	}
}
