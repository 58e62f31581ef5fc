import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6, the text of menus and screens: a text record (code 202) is laid out in lines by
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
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                "thesimspool", "--propertiesjad", "thesimspool.jad"});
        thesimspool midlet = thesimspool.app;
        for (int i = 0; i < 100 && (midlet.launchPending || thesimspool.renderer == null); i++) {
            Thread.sleep(50);
        }
        midlet.destroyApp(true);
        midlet.gameThread.join(5000);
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
