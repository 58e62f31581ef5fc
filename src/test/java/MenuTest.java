import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6, menus and screens: options selected and highlighted, screens pushed and popped, and
 * their text: a text record (code 202) is laid out in lines by
 * ActorMotion.layoutText, measured by GameScreen.measureText and drawn glyph by glyph by
 * GameScreen.drawEntity. The font is built as GameScreen.readTrack and Blitter.readValue build it:
 * a code-69 record (glyph height and line gap, a short per character slot giving the glyph), and a
 * sprite sheet (an image and eight shorts per glyph: source x, y, width, height, offset x, y,
 * advance, full height).
 */
public class MenuTest {
    private static final int WHITE = 0xFFFFFF;

    @BeforeClass
    public static void startEmulator() throws Exception {
        StartTest.startStopped();
    }

    // Glyphs A (0) and B (1): 4 by 6 pixels, drawn 1 right of the pen, advance 5. Space (2) draws
    // nothing and advances 3. Every other character has no glyph.
    private static Entity font() {
        Entity metrics = new Entity(69);
        ((byte[]) metrics.refs[0])[0] = 6;
        ((byte[]) metrics.refs[0])[1] = 2;
        short[] map = new short[256];
        for (int i = 0; i < 256; i++) {
            map[i] = 255;
        }
        map['A'] = 0;
        map['B'] = 1;
        map[' '] = 2;
        metrics.refs[1] = map;
        Entity sheet = new Entity(21);
        sheet.refs[1] = new short[] {0, 0, 4, 6, 1, 0, 5, 6, 5, 0, 4, 6, 1, 0, 5, 6, 0, 0, 0, 0, 0, 0, 3, 6};
        Entity picture = new Entity(207);
        Image glyphs = Image.createImage(9, 6);
        Graphics g = glyphs.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 9, 6);
        picture.refs[3] = glyphs;
        sheet.refs[0] = picture;
        Entity font = new Entity(21);
        font.refs[0] = metrics;
        font.refs[1] = sheet;
        return font;
    }

    private static Entity text(String s, int x, int y, int width) {
        Entity text = new Entity(202);
        text.refs[2] = font();
        text.refs[3] = Quaternion.fromString(s);
        text.level = (short) x;
        text.layer = (short) y;
        text.enabled = (short) width;
        return text;
    }

    // A render target drawing into a fresh 48 by 32 image, clipped to clipTop and below.
    private static Entity target(Image screen, int clipTop) {
        Entity target = new Entity(new int[] {48, 32, 24}, 107);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 48, 32);
        target.refs[11] = g;
        thesimspool.setBounds((short) 0, (short) clipTop, (short) 48, (short) (32 - clipTop), target);
        return target;
    }

    // The row y of the image as '#' (lit) and '.' from x 0 to 47.
    private static String row(Image image, int y) {
        int[] rgb = new int[48];
        image.getRGB(rgb, 0, 48, 0, y, 48, 1);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 48; i++) {
            s.append((rgb[i] & WHITE) == WHITE ? '#' : '.');
        }
        return s.toString();
    }

    @Test
    public void textIsLaidOutMeasuredAndDrawn() {
        Entity text = text("AB AB AB", 2, 3, 12);
        text.slot = 1;
        text.index = 1;
        ActorMotion.layoutText(text);
        // Three lines of "AB" (10 pixels: the trailing space and the last glyph's spare advance
        // do not count), 8 pixels apart, 22 high.
        assertEquals(3, text.weights[0]);
        assertArrayEquals(new short[] {0, 3, 6, 8}, (short[]) text.refs[4]);
        assertArrayEquals(new short[] {10, 10, 10}, (short[]) text.refs[5]);
        assertEquals(22, text.flag);
        Image screen = Image.createImage(48, 32);
        GameScreen.drawEntity(target(screen, 0), text);
        // Centred in 12 from x 2: A on 3 to 6, B on 9 to 12; lines from y 3, 11 and 19, 6 high.
        String ab = lit(new int[] {3, 6, 9, 12});
        assertEquals(ab, row(screen, 3));
        assertEquals(ab, row(screen, 8));
        assertEquals(ab, row(screen, 11));
        assertEquals(ab, row(screen, 24));
        assertEquals(lit(new int[0]), row(screen, 9));
        assertEquals(lit(new int[0]), row(screen, 25));

        // On one line the whole text is measured and drawn, aligned right in 44.
        Entity single = text("AB AB AB", 0, 0, 44);
        single.index = 2;
        ActorMotion.layoutText(single);
        GameScreen.measureText(true, single);
        assertEquals(1, single.weights[0]);
        assertEquals(40, ((short[]) single.refs[5])[0]);
        screen = Image.createImage(48, 32);
        GameScreen.drawEntity(target(screen, 0), single);
        assertEquals(lit(new int[] {4, 7, 10, 13, 19, 22, 25, 28, 34, 37, 40, 43}), row(screen, 0));
    }

    @Test
    public void breaksUnmappedGlyphsAndClip() {
        // A line feed breaks the line whatever the room; in CR LF the CR is skipped.
        Entity text = text("AB\nAB", 0, 0, 100);
        text.slot = 1;
        ActorMotion.layoutText(text);
        assertArrayEquals(new short[] {0, 3, 5}, (short[]) text.refs[4]);
        text = text("AB\r\nAB", 0, 0, 100);
        text.slot = 1;
        ActorMotion.layoutText(text);
        assertArrayEquals(new short[] {0, 4, 6}, (short[]) text.refs[4]);

        // A character the font has no glyph for takes no room and draws nothing; trailing ones are
        // not measured.
        text = text("A?B?", 0, 0, 48);
        GameScreen.measureText(true, text);
        assertEquals(10, ((short[]) text.refs[5])[0]);
        Image screen = Image.createImage(48, 32);
        GameScreen.drawEntity(target(screen, 0), text);
        assertEquals(lit(new int[] {0, 3, 6, 9}), row(screen, 2));

        // Lines wholly above the target's clip are skipped, the one it cuts is drawn below it.
        text = text("AB AB AB", 0, 3, 12);
        text.slot = 1;
        ActorMotion.layoutText(text);
        screen = Image.createImage(48, 32);
        GameScreen.drawEntity(target(screen, 12), text);
        assertEquals(lit(new int[0]), row(screen, 11));
        assertEquals(lit(new int[] {0, 3, 6, 9}), row(screen, 12));
        assertEquals(lit(new int[] {0, 3, 6, 9}), row(screen, 19));
        // An empty text, or one without a font, draws nothing.
        screen = Image.createImage(48, 32);
        Entity empty = text("", 0, 0, 48);
        empty.refs[5] = new short[1];
        GameScreen.drawEntity(target(screen, 0), empty);
        Entity fontless = text("AB", 0, 0, 48);
        fontless.refs[2] = null;
        GameScreen.drawEntity(target(screen, 0), fontless);
        assertEquals(lit(new int[0]), row(screen, 0));
    }

    // A root as startGame builds it, after the window size is set.
    private static Entity root() {
        thesimspool.cameraNode = new Entity(120);
        Quaternion.setWindowSize(Quaternion.makeTriple(320, 240, 24));
        Quaternion.setWindowSize(Quaternion.makeTriple(320, 240, 24));
        return new Entity(136);
    }

    // Presses and releases the action as the key path does (thesimspool.setSelected).
    private static void press(int action, Entity root) {
        thesimspool.setSelected(action, false, root);
        thesimspool.setSelected(action, true, root);
    }

    // The highlight (weights[3]) of each option, as '1' or '0'.
    private static String highlights(Entity[] options) {
        String s = "";
        for (int i = 0; i < options.length; i++) {
            s += options[i].weights[3];
        }
        return s;
    }

    /**
     * A vertical menu as Blitter.initFromResources reads it from the archive: a list (code 224) of
     * enabled options (code 155) in its view (code 19), on the wrapper (code 231) of a screen
     * under the root. Steps are the list's own key handling (Blitter.handleEvent, selectPage).
     */
    @Test
    public void optionsAreSelectedHighlightedAndSkippedWhenDisabled() {
        Entity root = root();
        Entity wrapper = new Entity(231);
        wrapper.refs[4] = new Entity(244);
        Entity list = new Entity(224);
        Entity view = new Entity(19);
        Quaternion.setParentLink(root, wrapper);
        Quaternion.setParentLink(wrapper, list);
        Quaternion.setParentLink(list, view);
        thesimspool.setBounds((short) 0, (short) 0, (short) 100, (short) 60, view);
        Entity[] options = new Entity[3];
        for (int i = 0; i < 3; i++) {
            options[i] = new Entity(155);
            Quaternion.setParentLink(view, options[i]);
            thesimspool.setBounds((short) 0, (short) (20 * i), (short) 100, (short) 20, options[i]);
            options[i].weights[1] = 1;
        }
        list.refs[4] = options;
        list.values[1] = 3;
        list.refs[7] = view;
        list.weights[1] = 1;
        // The first option is selected as the menu opens: highlighted, and the focus is on it.
        GameScreen.selectPage(0, true, true, true, list);
        assertEquals("100", highlights(options));
        assertSame(options[0], root.refs[4]);
        // Down (action 2) and up (1) move the selection, its highlight and the focus.
        press(2, root);
        assertEquals(1, list.values[2]);
        assertEquals("010", highlights(options));
        assertSame(options[1], root.refs[4]);
        press(1, root);
        assertEquals("100", highlights(options));
        // A disabled option is passed over; without wrap (weights[3]) the ends hold, with it the
        // selection goes round.
        ActorMotion.setWidgetEnabled(false, options[1]);
        press(2, root);
        assertEquals(2, list.values[2]);
        assertEquals("001", highlights(options));
        press(2, root);
        assertEquals(2, list.values[2]);
        list.weights[3] = 1;
        press(2, root);
        assertEquals(0, list.values[2]);
        assertSame(options[0], root.refs[4]);
    }

    // The highlight (weights[3]) of each item of a list screen's list (refs[18]).
    private static String highlights(Entity screen) {
        Entity list = (Entity) screen.refs[18];
        String s = "";
        for (int i = 0; i < list.values[1]; i++) {
            s += ((Entity[]) list.refs[4])[i].weights[3];
        }
        return s;
    }

    /**
     * A new user, on the archive the project ships: the sound question's left soft key switches
     * sound on and closes it; the splash and the title close themselves; on the player's screen
     * FIRE with no name shows a message whose back returns to the screen, drawn again, and a name
     * typed leads to the main menu, where up and down move the highlight, FIRE on an option opens
     * its screen and the back soft key returns.
     */
    @Test
    public void aNewUserReachesTheMainMenuAndItsScreensWithKeys() throws Exception {
        thesimspool midlet = StartTest.startRunning();
        try {
            // Each question shows its own text, by id from the localised package 79L.
            assertEquals("Sound on?", SettingsTest.text(3, StartTest.waitFor(183, 5000)));
            Entity sound = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
            sound.flag = 0;
            StartTest.key(-6);
            assertEquals(1, sound.flag);
            assertEquals(244, StartTest.waitFor(244, 3000).mode);
            assertEquals(28, StartTest.waitFor(28, 5000).mode);
            Entity player = StartTest.waitFor(112, 5000);
            assertEquals(112, player.mode);
            // FIRE with no name shows the message page (133); its right soft key returns to the
            // player's screen, whose panel is shown and painted again (its green background, record
            // 58), and the letters as they are typed (the name input at 80, 65).
            StartTest.key(-5);
            assertEquals(133, StartTest.waitFor(133, 5000).mode);
            StartTest.key(-7);
            assertSame(player, StartTest.waitFor(112, 5000));
            Thread.sleep(300);
            assertTrue(thesimspool.isVisible2((Entity) player.refs[18]));
            assertEquals(0x006040, StartTest.pixel(5, 5));
            StartTest.key('b');
            Thread.sleep(300);
            assertEquals(0xFFFFFF, StartTest.pixel(82, 70));
            StartTest.key('o');
            StartTest.key('b');
            StartTest.key(-5);
            assertEquals(75, StartTest.waitFor(75, 5000).mode);
            StartTest.key(-5);
            Entity menu = StartTest.waitFor(208, 5000);
            assertEquals(208, menu.mode);
            assertEquals("1000000", highlights(menu));
            // Play, Computer and Eight-ball lead to the computer's character; the right soft keys
            // go back the same way.
            StartTest.key(-5);
            Entity kinds = StartTest.waitFor(127, 5000);
            StartTest.key(-5);
            Entity rules = StartTest.waitFor(251, 5000);
            StartTest.key(-5);
            assertEquals(71, StartTest.waitFor(71, 5000).mode);
            StartTest.key(-7);
            assertSame(rules, StartTest.waitFor(251, 5000));
            StartTest.key(-7);
            assertSame(kinds, StartTest.waitFor(127, 5000));
            StartTest.key(-7);
            assertSame(menu, StartTest.waitFor(208, 5000));
            StartTest.key(-2);
            assertEquals("0100000", highlights(menu));
            StartTest.key(-2);
            StartTest.key(-1);
            assertEquals("0100000", highlights(menu));
            // FIRE on Settings opens the settings screen; its back soft key returns.
            StartTest.key(-5);
            assertEquals(245, StartTest.waitFor(245, 5000).mode);
            StartTest.key(-7);
            assertSame(menu, StartTest.waitFor(208, 5000));
            assertEquals("0100000", highlights(menu));
            // Buy asks first; its back returns.
            StartTest.key(-2);
            StartTest.key(-2);
            StartTest.key(-5);
            assertEquals("Open the web page?", SettingsTest.text(3, StartTest.waitFor(62, 5000)));
            StartTest.key(-7);
            assertSame(menu, StartTest.waitFor(208, 5000));
            // The main menu's back asks before the game ends (question 62).
            StartTest.key(-7);
            assertEquals("Exit the game?", SettingsTest.text(3, StartTest.waitFor(62, 5000)));
            assertTrue(midlet.gameThread.isAlive());
            // Yes (the left soft key) ends the MIDlet.
            StartTest.key(-6);
            midlet.gameThread.join(5000);
            assertTrue(midlet.destroyed);
            assertFalse(midlet.gameThread.isAlive());
        } finally {
            midlet.destroyApp(true);
            midlet.gameThread.join(5000);
        }
    }

    // A row with the given inclusive ranges lit.
    private static String lit(int[] ranges) {
        char[] row = new char[48];
        java.util.Arrays.fill(row, '.');
        for (int i = 0; i < ranges.length; i += 2) {
            java.util.Arrays.fill(row, ranges[i], ranges[i + 1] + 1, '#');
        }
        return new String(row);
    }
}
