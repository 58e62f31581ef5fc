import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Job 12: the buy and more-games links. The MIDlet's properties are those of the project's
 * thesimspool.jad; MicroEmulator's host (MIDletBridge) is one that records each platformRequest
 * and notifyDestroyed instead of handing them to a browser.
 */
public class LinksTest {
    private final Hashtable props = new Hashtable();
    private final Vector calls = new Vector();
    private boolean handled;
    private MicroEmulator saved;
    private thesimspool midlet;

    @Before
    public void setUp() throws Exception {
        BufferedReader jad = new BufferedReader(new FileReader("thesimspool.jad"));
        for (String line; (line = jad.readLine()) != null;) {
            int colon = line.indexOf(':');
            props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        jad.close();
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        saved = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        String name = m.getName();
                        if (name.equals("getAppProperty")) {
                            return props.get(a[0]);
                        }
                        if (name.equals("getRecordStoreManager")) {
                            return stores;
                        }
                        if (name.equals("platformRequest")) {
                            calls.addElement(a[0]);
                            return Boolean.valueOf(handled);
                        }
                        if (name.equals("notifyDestroyed")) {
                            calls.addElement(name);
                        }
                        return null;
                    }
                }));
    }

    // A start as startGame builds it: the camera node with the MIDlet, then the root.
    private void start() {
        midlet = new thesimspool();
        thesimspool.cameraNode = new Entity(120);
        thesimspool.cameraNode.refs[4] = midlet;
        Quaternion.setWindowSize(Quaternion.makeTriple(320, 240, 24));
        thesimspool.currentObject = new Entity(136);
    }

    @After
    public void tearDown() {
        MIDletBridge.setMicroEmulator(saved);
    }

    /**
     * The MIDlet started as the README starts it, on the shipped archive: a new user reaches the
     * main menu and chooses More games, which opens the game catalog (108). Its rows are the games
     * the JAD names; the down key chooses the second game, whose name and text show, the right
     * key its More games, and FIRE asks; yes ends the game, which requests the JAD's
     * MG_CATURI_2 address (the chosen game's suffix) through platformRequest, which the host
     * here records.
     */
    @Test
    public void theCatalogsMoreGamesRequestsTheChosenGamesAddressAsTheGameEnds() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            assertEquals(208, StartTest.toMainMenu().mode);
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { MicroEmulator.class }, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                calls.addElement(a[0]);
                            }
                            return m.invoke(host, a);
                        }
                    }));
            for (int i = 0; i < 4; i++) {
                StartTest.key(-2);
            }
            StartTest.key(-5);
            Entity catalog = StartTest.waitFor(108, 5000);
            assertEquals(108, catalog.mode);
            Object[] entries = (Object[]) ((Entity) catalog.refs[2]).refs[3];
            assertEquals("Pool", ActorMotion.decodeString((ActorMotion) ((Entity) entries[9]).refs[3]));
            StartTest.key(-2);
            assertEquals("Pool 2", ActorMotion.decodeString((ActorMotion) ((Entity) entries[9]).refs[3]));
            assertEquals(2, ((Entity) entries[4]).values[1]);
            StartTest.key(-4);
            StartTest.key(-5);
            assertEquals(62, StartTest.waitFor(62, 5000).mode);
            StartTest.key(-6);
            running.gameThread.join(5000);
            assertTrue(running.destroyed);
            assertEquals("http://localhost:8080/catalog2", calls.elementAt(0));
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }

    @Test
    public void withoutBrowserLaunchEnabledNothingIsRequested() {
        // The card's command then does nothing and the game runs on.
        props.put("Browser-Launch-Enabled", "0");
        start();
        ActorMotion.executeCommand(-22, new Entity(10));
        assertFalse(ActorMotion.launchBrowser("MG_CATURI_", false, midlet));
        props.remove("Browser-Launch-Enabled");
        assertFalse(ActorMotion.launchBrowser("MG_CATURI_", false, midlet));
        assertEquals(0, calls.size());
        assertFalse(midlet.destroyed);
        assertFalse(midlet.loaded);
    }

    @Test
    public void aDirectLaunchExitsOnlyWhenTheDeviceTakesTheRequest() {
        start();
        assertTrue(ActorMotion.launchBrowser("MG_BUYURI_", false, midlet));
        assertEquals("http://localhost:8080/buy", calls.elementAt(0));
        assertEquals(1, calls.size());
        assertFalse(midlet.destroyed);
        handled = true;
        assertTrue(ActorMotion.launchBrowser("MG_CATURI_", false, midlet));
        assertEquals("http://localhost:8080/catalog", calls.elementAt(1));
        // The exit itself requests nothing more: no link was stored for it.
        assertEquals("notifyDestroyed", calls.elementAt(2));
        assertEquals(3, calls.size());
        assertTrue(midlet.destroyed);
    }
}
