import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable
{
    static GameScreen renderer;
    public boolean lightingEnabled;
    public static int optionCount;
    public String label;
    static float[] scratch;
    static Entity activeEntity;
    static Background background;
    static float[] ambientColor;
    public static Transform worldTransform;
    public static short phase;
    public static boolean enabled;
    private volatile boolean destroyed;
    public static int extraCount;
    static Entity[] entities;
    static Transform cameraTransform;
    public boolean needsResume;
    // True until the game thread has been launched.
    public boolean launchPending;
    static short[] indexBuffer;
    public boolean paused2;
    public static int spareCount;
    private boolean loaded;
    private static Object lock;
    public static int totalCount;
    static Entity currentObject;
    private long[] eventQueue;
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
    static int[] sortKeys;
    static short[] faceIndices;
    static int[] tableSizes;
    private static int lastIndex;
    /**
     * This initializer runs before the static block below, because static initializers run in
     * textual order.
     */
    static Quaternion[] cacheSlots = createRectPool(50);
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
    public static int currentState = -1;
    static int activeSlot;

    static
    {
        byte[] unusedFlags = { 1, -1, 1, 1, 1 };
        lock = new Object();
        tableSizes = new int[] { 16, 16, 10, 1, 7, 3, 2, 4, 5, 7, 3, 2, 3, 6, 4, 3 };
        worldTransform = new Transform();
        scratch = new float[16];
        intScratch = new int[8];
        Entity[] pool = new Entity[20];
        for (int i = 0; i < 20; i++) {
            pool[i] = new Entity(74);
        }
        actors = pool;
        lastIndex = -1;
        activeSlot = 1;
        sortKeys = new int[2];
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
        if ((this.gameThread == null) && (this.launchPending)) {
            this.gameThread = new Thread(this);
            cameraNode = new Entity(120);
            // Set before the thread starts so the thread sees the back-reference from its first
            // frame.
            cameraNode.refs[4] = this;
            Quaternion.enqueue(Quaternion.makeTriple(320, 240, 24));
            currentObject = new Entity(136);
            this.gameThread.start();
            return;
        }
        // Later starts after a suspend, or while busy, are turned into an event instead of a new
        // thread.
        if ((this.suspended) || (this.busy)) {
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
            Blitter.activateSlot(currentObject);
        }
    }
}
