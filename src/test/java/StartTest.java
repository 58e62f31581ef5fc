import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 1 to 4: the MIDlet started the way the README starts it (MicroEmulator's Headless, here in
 * this JVM, on the archive the project ships), its game thread's loop and loading, keys, pause and
 * resume, and exit.
 * Headless ends a destroyed MIDlet without System.exit, so every test starts a MIDlet of its own.
 */
public class StartTest {
    private thesimspool midlet;

    @Before
    public void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                "thesimspool", "--propertiesjad", "thesimspool.jad"});
        midlet = thesimspool.app;
        // The game thread makes its screen current, then clears launchPending.
        for (int i = 0; i < 100 && (midlet.launchPending || thesimspool.renderer.frame == 0); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void stop() throws Exception {
        midlet.destroyApp(true);
        midlet.gameThread.join(5000);
    }

    // The game's screen and records, made by the MIDlet started as the README starts it; its loop
    // is then stopped, so that only the test works on the records.
    static void startStopped() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                "thesimspool", "--propertiesjad", "thesimspool.jad"});
        thesimspool midlet = thesimspool.app;
        for (int i = 0; i < 100 && (midlet.launchPending || thesimspool.renderer == null); i++) {
            Thread.sleep(50);
        }
        midlet.destroyApp(true);
        midlet.gameThread.join(5000);
    }

    // The MIDlet started as the README starts it, once its loading has ended and its first screen
    // is current; the test ends it with destroyApp.
    static thesimspool startRunning() throws Exception {
        return startRunning("thesimspool.jad");
    }

    static thesimspool startRunning(String jad) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                "thesimspool", "--propertiesjad", jad});
        for (int i = 0; i < 200 && current() == null; i++) {
            Thread.sleep(50);
        }
        return thesimspool.app;
    }

    // The screen the switcher shows (refs[0] of the switcher, refs[1] of the router).
    static Entity current() {
        Entity root = Blitter.getCurrent();
        if (root == null || root.refs[9] == null || ((Entity) root.refs[9]).refs[6] == null) {
            return null;
        }
        return (Entity) ((Entity) ((Entity) ((Entity) root.refs[9]).refs[6]).refs[1]).refs[0];
    }

    // Waits until a screen of the mode is current, for at most the given time.
    static Entity waitFor(int mode, int millis) throws Exception {
        for (int i = 0; i < millis / 50 && (current() == null || current().mode != mode || current().values[3] != 3); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    // A new user's way from the sound question to the main menu: sound on (left soft key), the
    // splash and the title close themselves, a name is typed on the player's screen and FIRE
    // passes it and the arrival screen.
    static Entity toMainMenu() throws Exception {
        waitFor(183, 5000);
        key(-6);
        waitFor(112, 12000);
        key('b');
        key('o');
        key('b');
        key(-5);
        waitFor(75, 5000);
        key(-5);
        return waitFor(208, 5000);
    }

    // A key pressed and released on the canvas, as MicroEmulator sends it.
    static void key(int code) throws Exception {
        thesimspool.renderer.keyPressed(code);
        Thread.sleep(100);
        thesimspool.renderer.keyReleased(code);
        Thread.sleep(100);
    }

    // The colour the screen shows at x, y (the canvas's off-screen buffer, which the loop paints).
    static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) buffer.get(thesimspool.renderer)).getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    // The game time the loop has reached, after the loop has had time for a few more frames.
    private static int frameAfter(int millis) throws Exception {
        Thread.sleep(millis);
        return thesimspool.renderer.frame;
    }

    private static Entity root() {
        return Blitter.getCurrent();
    }

    @Test
    public void startRunsTheLoop() throws Exception {
        assertTrue(midlet.gameThread.isAlive());
        assertTrue(thesimspool.renderer.isShown());
        assertEquals(320, GameScreen.getData(thesimspool.activeEntity)[0]);
        assertEquals(240, GameScreen.getData(thesimspool.activeEntity)[1]);
        int frame = frameAfter(0);
        assertTrue("the loop does not tick", frameAfter(300) > frame);
        // The loading sequence (refs[1] of the global state) runs on the shipped archive to its
        // end, and the first screen the start command (-105) chooses becomes current: the sound
        // question (183), brought in by the screen switcher, with the key focus on its wrapper.
        Entity switcher = (Entity) ((Entity) ((Entity) root().refs[9]).refs[6]).refs[1];
        for (int i = 0; i < 100 && switcher.refs[0] == null; i++) {
            frameAfter(50);
        }
        assertNull(((Entity) root().refs[9]).refs[1]);
        Entity screen = (Entity) switcher.refs[0];
        assertEquals(183, screen.mode);
        assertEquals(3, screen.values[3]);
        assertSame(screen, ((Entity) root().refs[4]).refs[4]);
        // Its panel is painted from its record (package 57): the colour rectangle fills the canvas,
        frameAfter(300);
        assertEquals(0x004080, pixel(160, 120));
        // and its label is drawn in the archive's font, a white box a character.
        assertEquals(0xFFFFFF, pixel(143, 100));
        // A dirty rectangle, queued as showNotify queues the root's, is painted and the list emptied.
        GameScreen.releaseNode(root());
        assertTrue(thesimspool.activeEntity.values[3] > 0);
        frameAfter(300);
        assertEquals(0, thesimspool.activeEntity.values[3]);
        assertEquals(-1, thesimspool.activeEntity.values[0]);
        assertTrue(midlet.gameThread.isAlive());
    }

    @Test
    public void keysReachTheFocus() throws Exception {
        GameScreen screen = thesimspool.renderer;
        Entity codeEntry = (Entity) ((Entity) root().refs[9]).refs[2];
        // Key '0' is action 7: setSelected holds it, and its -120 event starts a code entry.
        screen.keyPressed('0');
        frameAfter(200);
        assertEquals(7, root().values[1]);
        assertEquals(7, codeEntry.values[0]);
        // Held past 500 ms, the action repeats: the repeat timer has left its fresh-press mark.
        frameAfter(600);
        assertNotEquals(Integer.MAX_VALUE, root().values[0]);
        screen.keyReleased('0');
        frameAfter(200);
        assertEquals(0, root().values[1]);
        assertEquals(0, codeEntry.values[0]);
        // The game actions and both soft keys (actions 5 and 6) go to the focus, the root.
        int[] keys = {-1, -2, -3, -4, -5, -6, -7, '#', 'a'};
        for (int i = 0; i < keys.length; i++) {
            screen.keyPressed(keys[i]);
            frameAfter(50);
            screen.keyReleased(keys[i]);
            frameAfter(50);
        }
        int frame = frameAfter(200);
        assertEquals(0, root().values[1]);
        assertTrue(frameAfter(200) > frame);
    }

    @Test
    public void hidingPausesAndShowingResumes() throws Exception {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form(""));
        int paused = frameAfter(300);
        assertTrue(midlet.paused2);
        assertEquals(paused, frameAfter(1200));
        display.setCurrent(thesimspool.renderer);
        // The clock does not count the pause: about 300 ms of game time, not 1500.
        int resumed = frameAfter(300);
        assertTrue(resumed > paused);
        assertTrue(resumed - paused < 1000);
    }

    @Test
    public void exitEndsTheLoop() throws Exception {
        GameScreen.exitApp(midlet);
        midlet.gameThread.join(5000);
        assertTrue(midlet.destroyed);
        assertFalse(midlet.gameThread.isAlive());
    }
}
