import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Job 5: the language from the Force-Locale property or the device's microedition.locale, through
 * ActorMotion.getLocale, GameScreen.parseLocaleCode and ActorMotion.findTableEntry. The MIDlet's
 * properties come from MicroEmulator's host (MIDletBridge), here one that answers from a table.
 */
public class LocaleTest {
    private final Hashtable props = new Hashtable();
    private MicroEmulator saved;
    private String savedLocale;

    @Before
    public void setUp() {
        saved = MIDletBridge.getMicroEmulator();
        savedLocale = System.getProperty("microedition.locale");
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getAppProperty") ? props.get(a[0]) : null;
                    }
                }));
        // As startGame builds it: the camera node holds the MIDlet in refs[4].
        thesimspool.cameraNode = new Entity(120);
        thesimspool.cameraNode.refs[4] = new thesimspool();
    }

    @After
    public void tearDown() {
        MIDletBridge.setMicroEmulator(saved);
        if (savedLocale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", savedLocale);
        }
        thesimspool.phase = 0;
    }

    private short locale(String force, String device) {
        props.remove("Force-Locale");
        if (force != null) {
            props.put("Force-Locale", force);
        }
        if (device == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", device);
        }
        thesimspool.phase = 0;
        return ActorMotion.getLocale();
    }

    @Test
    public void deviceLocaleChoosesTheLanguageAndIsKept() {
        assertEquals(4, locale(null, "de-DE"));
        // Resolved once: a later change of the device locale does not count.
        System.setProperty("microedition.locale", "fr");
        assertEquals(4, ActorMotion.getLocale());
        assertEquals(4, thesimspool.phase);
    }

    @Test
    public void everyLanguageAndRegionMapsToItsTableEntry() {
        assertEquals(5, locale(null, "en"));
        // en-GB (4101) and en-US (8197) share the low bits of en and fall back to its entry.
        assertEquals(5, locale(null, "en_GB"));
        assertEquals(5, locale(null, "EN-us"));
        assertEquals(8, locale(null, "fr-FR"));
        assertEquals(6, locale(null, "es"));
        assertEquals(9, locale(null, "it IT"));
        // Unknown, too short or absent: 2, the language menu.
        assertEquals(2, locale(null, "pt-BR"));
        assertEquals(2, locale(null, "e"));
        assertEquals(2, locale(null, null));
    }

    @Test
    public void forceLocaleOverridesTheDeviceAndAutoFallsBack() {
        assertEquals(9, locale("it", "de"));
        assertEquals(2, locale("menu", "de"));
        // A Force-Locale that names no language leaves the choice to the device.
        assertEquals(6, locale("xx", "es"));
        // "auto-" prefers the device and takes the code after the prefix only when the device's
        // language is unknown.
        assertEquals(4, locale("auto-fr", "de"));
        assertEquals(8, locale("auto-fr", "pt"));
        assertEquals(2, locale("auto-zz", "pt"));
    }

    // The record the registry (state.refs[7]) holds for a package.
    private static int recordOf(int slot) {
        Entity registry = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
        return ((Entity) ((Entity[]) registry.refs[1])[slot].refs[0]).level;
    }

    // A copy of the JAD with Force-Locale set to the language.
    static String jad(String language) throws Exception {
        java.io.File jad = new java.io.File("target/" + language + ".jad");
        java.io.FileOutputStream out = new java.io.FileOutputStream(jad);
        out.write(("Force-Locale: " + language + "\n" + new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("thesimspool.jad")), "UTF-8")).getBytes("UTF-8"));
        out.close();
        return jad.getPath();
    }

    /**
     * The MIDlet started as the README starts it, with MicroEmulator's file record stores, on
     * copies of the JAD with Force-Locale set. The settings' Phone language row (item 7) is set
     * with keys and the game left through the main menu's exit question. On, the phone's language
     * becomes the game's at the next start; off, the game keeps the language it had: the
     * localised packages (78L) are read in English (record 83) or in German (82).
     */
    @Test
    public void thePhoneLanguageSettingDecidesTheLanguageOfTheNextStart() throws Exception {
        String[] jads = {jad("en"), jad("en"), jad("de"), jad("de")};
        int[] choice = {-3, -4, -3, 0};
        int[] record = {0, 83, 83, 82};
        for (int run = 0; run < 4; run++) {
            // Each start is a new program: the locale it caches (thesimspool.phase) starts empty.
            thesimspool.phase = 0;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                    "--rms", "file", "thesimspool", "--propertiesjad", jads[run]});
            thesimspool midlet = thesimspool.app;
            try {
                assertEquals(183, StartTest.waitFor(183, 5000).mode);
                if (run > 0) {
                    assertEquals(record[run], recordOf(78));
                }
                if (choice[run] == 0) {
                    break;
                }
                assertEquals(208, StartTest.toMainMenu().mode);
                StartTest.key(-2);
                StartTest.key(-5);
                assertEquals(245, StartTest.waitFor(245, 5000).mode);
                for (int i = 0; i < 7; i++) {
                    StartTest.key(-2);
                }
                StartTest.key(choice[run]);
                StartTest.key(-5);
                assertEquals(choice[run] == -3 ? 1 : 0, ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]).flag);
                StartTest.key(-7);
                StartTest.waitFor(208, 5000);
                StartTest.key(-7);
                assertEquals(62, StartTest.waitFor(62, 5000).mode);
                StartTest.key(-6);
                midlet.gameThread.join(5000);
            } finally {
                midlet.destroyApp(true);
                midlet.gameThread.join(5000);
            }
        }
    }

    @Test
    public void noMidletReadsAsAnAbsentProperty() {
        thesimspool.cameraNode.refs[4] = null;
        assertEquals(8, locale("it", "fr"));
    }
}
