import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 5 and 6: the settings' Language and Reset rows, reached with keys on the MIDlet started as
 * the README starts it, with MicroEmulator's file record stores kept from start to start.
 */
public class SettingsTest {
    // The text of the label at entry index of the screen's package.
    static String text(int index, Entity screen) {
        Entity label = (Entity) ((Object[]) ((Entity) screen.refs[2]).refs[3])[index];
        return ActorMotion.decodeString((ActorMotion) label.refs[3]);
    }

    // The game started with Force-Locale set to the language, record stores kept in files.
    static thesimspool start(String language) throws Exception {
        // Each start is a new program: the locale it caches starts empty.
        thesimspool.phase = 0;
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                "--rms", "file", "thesimspool", "--propertiesjad", LocaleTest.jad(language)});
        for (int i = 0; i < 200 && StartTest.current() == null; i++) {
            Thread.sleep(50);
        }
        return thesimspool.app;
    }

    static void stop(thesimspool midlet) throws Exception {
        midlet.destroyApp(true);
        midlet.gameThread.join(5000);
        thesimspool.phase = 0;
    }

    // From the main menu, with keys: Settings, then the row that many down.
    static Entity settingsRow(int row, int mode) throws Exception {
        StartTest.key(-2);
        StartTest.key(-5);
        StartTest.waitFor(245, 5000);
        for (int i = 0; i < row; i++) {
            StartTest.key(-2);
        }
        StartTest.key(-5);
        return StartTest.waitFor(mode, 5000);
    }

    /**
     * Where the locale leaves the language to the user (Force-Locale menu), the first start asks
     * for it: German, chosen with keys, gives the questions and pages their German texts, and the
     * next start keeps it without asking. There the settings' Language row turns it to English.
     */
    @Test
    public void aLanguageChosenWithKeysHoldsOnTheScreensAndAtTheNextStart() throws Exception {
        PoolTest.clearStores();
        thesimspool midlet = start("menu");
        try {
            assertEquals(154, StartTest.waitFor(154, 5000).mode);
            StartTest.key(-5);
            assertEquals("Ton an?", text(3, StartTest.waitFor(183, 5000)));
            assertEquals(208, StartTest.toMainMenu().mode);
            Entity help = settingsRow(1, 133);
            assertEquals("Hilfe", text(3, help));
            assertEquals("Versenke deine Kugeln, dann die 8.", text(4, help));
            StartTest.key(-7);
            StartTest.waitFor(245, 5000);
            StartTest.key(-7);
            StartTest.waitFor(208, 5000);
            StartTest.key(-7);
            assertEquals("Spiel beenden?", text(3, StartTest.waitFor(62, 5000)));
            StartTest.key(-6);
            midlet.gameThread.join(5000);
        } finally {
            stop(midlet);
        }
        midlet = start("menu");
        try {
            assertEquals("Ton an?", text(3, StartTest.waitFor(183, 5000)));
            assertEquals(4, thesimspool.getCurrentValue());
            StartTest.toMainMenu();
            assertEquals(154, settingsRow(0, 154).mode);
            StartTest.key(-2);
            StartTest.key(-5);
            StartTest.waitFor(245, 5000);
            assertEquals(5, thesimspool.getCurrentValue());
            StartTest.key(-2);
            StartTest.key(-5);
            assertEquals("Help", text(3, StartTest.waitFor(133, 5000)));
        } finally {
            stop(midlet);
        }
    }

    /**
     * A game against the computer left by the exit is kept. At the next start the settings' Reset
     * asks its own question, whose yes wipes the statistics and the kept game, saves them and asks
     * for a new player's name; against the computer then offers no game to take up, and the start
     * after reads the wiped records.
     */
    @Test
    public void theResetWipesTheStatisticsAndTheKeptGame() throws Exception {
        PoolTest.clearStores();
        thesimspool midlet = PoolTest.startKeepingRecords();
        Entity screen = PoolTest.toNewGameAgainstTheComputer();
        PoolTest.waitForPhase(5, screen);
        PoolTest.confirmInGameMenu(2);
        midlet.gameThread.join(10000);

        thesimspool.phase = 0;
        midlet = PoolTest.startKeepingRecords();
        Entity state = (Entity) Blitter.getCurrent().refs[9];
        Entity kept = ActorMotion.childAt(2, (Entity) state.refs[4]);
        try {
            StartTest.toMainMenu();
            assertEquals(0x8000000, kept.values[1] & 0x8000000);
            ((int[]) ((Entity) state.refs[9]).refs[0])[5] = 77;
            Entity question = settingsRow(3, 62);
            assertEquals("Erase all progress?", text(3, question));
            StartTest.key(-6);
            assertEquals(112, StartTest.waitFor(112, 5000).mode);
            assertEquals(0, ((int[]) ((Entity) state.refs[9]).refs[0])[5]);
            assertEquals(0, kept.values[1] & 0x8000000);
            StartTest.key('a');
            StartTest.key(-5);
            StartTest.waitFor(75, 5000);
            StartTest.key(-5);
            StartTest.waitFor(208, 5000);
            // Play, then against the computer.
            StartTest.key(-1);
            StartTest.key(-5);
            StartTest.waitFor(127, 5000);
            StartTest.key(-5);
            assertEquals(251, StartTest.waitFor(251, 5000).mode);
        } finally {
            stop(midlet);
        }

        thesimspool.phase = 0;
        midlet = PoolTest.startKeepingRecords();
        try {
            StartTest.waitFor(183, 5000);
            state = (Entity) Blitter.getCurrent().refs[9];
            assertEquals(0, ((int[]) ((Entity) state.refs[9]).refs[0])[5]);
            assertFalse((ActorMotion.childAt(2, (Entity) state.refs[4]).values[1] & 0x8000000) != 0);
        } finally {
            stop(midlet);
        }
    }
}
