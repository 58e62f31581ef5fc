import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Job 10: settings and progress kept in RMS record stores and read back at the next start. The
 * stores are MicroEmulator's (javax.microedition.rms over its MemoryRecordStoreManager).
 */
public class SaveTest {
    private MicroEmulator saved;
    private final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();

    @Before
    public void setUp() {
        saved = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRecordStoreManager") ? stores : null;
                    }
                }));
    }

    @After
    public void tearDown() {
        MIDletBridge.setMicroEmulator(saved);
        thesimspool.phase = 0;
    }

    // One start of the game, as startGame builds it: the camera node with the MIDlet, then the
    // root, whose state (refs[9]) holds the players' tables (refs[4]), the settings (refs[19]),
    // the statistics (refs[9]) and the rest.
    private static Entity start() {
        thesimspool.cameraNode = new Entity(120);
        thesimspool.cameraNode.refs[4] = new thesimspool();
        Quaternion.setWindowSize(Quaternion.makeTriple(320, 240, 24));
        thesimspool.currentObject = new Entity(136);
        return (Entity) thesimspool.currentObject.refs[9];
    }

    // The loading sequence (state.refs[1]) from its stage 3: both players' stores are read, the
    // newer one is kept and the records are filled from it.
    private static void load(Entity state) {
        Entity sequence = (Entity) state.refs[1];
        sequence.values[0] = 3;
        thesimspool.update(sequence);
    }

    private static Entity table(Entity state) {
        return (Entity) ((Entity) state.refs[4]).refs[0];
    }

    @Test
    public void settingsAndStatisticsSurviveARestart() {
        Entity state = start();
        Entity settings = (Entity) state.refs[19];
        settings.layer = 0;
        settings.dirty = 1;
        settings.values[0] = 1234;
        ((int[]) ((Entity) state.refs[9]).refs[0])[5] = 77;
        ((Entity) state.refs[9]).values[2] = -9;
        // The exit path saves (destroyApp and GameScreen.exitApp both run it).
        Blitter.initEntity(thesimspool.currentObject);

        state = start();
        settings = (Entity) state.refs[19];
        assertEquals(1, settings.layer);
        load(state);
        assertEquals(0, settings.layer);
        assertEquals(1, settings.enabled);
        assertEquals(1, settings.dirty);
        assertEquals(1234, settings.values[0]);
        assertEquals(77, ((int[]) ((Entity) state.refs[9]).refs[0])[5]);
        assertEquals(-9, ((Entity) state.refs[9]).values[2]);
    }

    @Test
    public void aDamagedSaveFallsBackToTheOlderOne() throws Exception {
        Entity state = start();
        // No store yet: nothing is read and none is made.
        load(state);
        assertEquals(0, table(state).values[1]);
        assertEquals(null, RecordStore.listRecordStores());
        ((Entity) state.refs[19]).values[0] = 1;
        Blitter.initEntity(thesimspool.currentObject);
        // A game that was loaded saves again, into the other store and with the next version.
        state = start();
        load(state);
        assertEquals(1, table(state).values[1]);
        assertEquals(1, ((Entity) state.refs[19]).values[0]);
        ((Entity) state.refs[19]).values[0] = 2;
        Blitter.initEntity(thesimspool.currentObject);
        assertEquals(2, RecordStore.listRecordStores().length);
        // One byte of the newer save changed after its checksum was taken: it is refused and the
        // older one is read.
        RecordStore store = RecordStore.openRecordStore(ActorMotion.decodeString((ActorMotion) table(state).refs[1]), false);
        byte[] data = store.getRecord(store.getNextRecordID() - 1);
        data[data.length - 1] ^= 1;
        store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
        store.closeRecordStore();
        state = start();
        load(state);
        assertEquals(1, table(state).values[1]);
        assertEquals(1, ((Entity) state.refs[19]).values[0]);
    }

    /**
     * The MIDlet started as the README starts it, with MicroEmulator's file record stores: the
     * sound question's answer, set with a soft key, is written at the exit (destroyApp) and read
     * back at the next start's loading stage 3, before the question is asked again.
     */
    @Test
    public void aSettingChangedBeforeAnExitStandsAtTheNextStart() throws Exception {
        int[] keys = {-7, -6};
        for (int run = 0; run < 3; run++) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                    "--rms", "file", "thesimspool", "--propertiesjad", "thesimspool.jad"});
            thesimspool midlet = thesimspool.app;
            try {
                assertEquals(183, StartTest.waitFor(183, 5000).mode);
                Entity sound = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                if (run > 0) {
                    assertEquals(run == 1 ? 0 : 1, sound.flag);
                }
                if (run < 2) {
                    StartTest.key(keys[run]);
                    assertEquals(run, sound.flag);
                }
            } finally {
                midlet.destroyApp(true);
                midlet.gameThread.join(5000);
            }
        }
    }
}
