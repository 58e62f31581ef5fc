import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 14, challenges: the kinds of game's Challenges option opens the challenge list (10, tag
 * -68), whose rows show their state (GameScreen.setState: 0 locked, 1 open, 2 done) and, as one
 * is chosen, its text in the message box (entry 122 + row of package 79L); an open row starts a
 * game of kind 3 with its own rules (4 + row) and rack; the game's end leads back to the list (tag
 * -25), the challenge met marked done and the next ones open, kept in the record stores.
 */
public class ChallengeTest {
    static Entity state(int row, Entity list) {
        return Quaternion.getNodeAt(2, GameScreen.getChildAt(row, (Entity) list.refs[18]));
    }

    static String text(Entity list) {
        return string((ActorMotion) ((Entity) ((Entity) list.refs[14]).refs[8]).refs[3]);
    }

    // Text 122 + row of the list's package 79L (records 87 to 91 by language).
    static String rowText(int row, Entity list) {
        return string((ActorMotion) Blitter.nextOrAt(122 + row, (Entity) ((Entity) list.refs[12]).refs[0]));
    }

    static String string(ActorMotion text) {
        return new String(text.buffer, 0, ActorMotion.cStringLength(text.buffer));
    }

    // From the main menu with keys: Play, then the kinds of game's fourth option.
    static Entity toChallengeList() throws Exception {
        StartTest.key(-5);
        StartTest.waitFor(127, 5000);
        for (int i = 0; i < 3; i++) {
            StartTest.key(-2);
        }
        StartTest.key(-5);
        return StartTest.waitFor(10, 5000);
    }

    // The chosen row starts its game through the tutorial; the player's turn comes.
    static Entity startChallenge() throws Exception {
        StartTest.key(-5);
        StartTest.waitFor(97, 5000);
        StartTest.key(-5);
        Entity screen = StartTest.waitFor(173, 15000);
        assertEquals(173, screen.mode);
        PoolTest.waitForAim(screen);
        assertEquals(5, screen.values[5]);
        return screen;
    }

    // The shot by keys (spin, strength, strike) is judged and the game ends on the challenge list.
    static Entity shoot(Entity screen) throws Exception {
        StartTest.key(-5);
        PoolTest.waitForPhase(6, screen);
        StartTest.key(-5);
        PoolTest.waitForPhase(8, screen);
        Thread.sleep(700);
        StartTest.key(-5);
        return StartTest.waitFor(10, 30000);
    }

    // The ball is set 8000 before the pocket numbered pocket (plusX), the cue ball behind it; the
    // cue is aimed straight at the pocket and struck with the keys, as PoolTest.strikeIntoPocket.
    static void strikeIntoPocket(int number, int pocket, Entity game, Entity screen) throws Exception {
        Blitter[] pockets = (Blitter[]) ((Entity) game.refs[5]).refs[2];
        Blitter to = pockets[0];
        for (int i = 0; i < pockets.length; i++) {
            to = pockets[i].plusX == pocket ? pockets[i] : to;
        }
        PoolTest.strikeIntoPocket(number, to, game, screen);
        StartTest.waitFor(10, 30000);
    }

    // The message box's label (record 3: at 10, 5 in its panel at 0, 200) is painted in the
    // archive's font, a white box a character.
    static boolean drawn() throws Exception {
        java.lang.reflect.Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) buffer.get(thesimspool.renderer)).getRGB(pixel, 0, 1, 12, 208, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0xFFFFFF;
    }

    static int ballsOnTable(Entity game) {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            count += (PoolTest.ball(i, game).flags & 2048) == 0 ? 1 : 0;
        }
        return count;
    }

    // The player's challenge level (slot 3 of its record's int table) opens the twelve challenges
    // in pairs; the top one, which the code cheat sets, opens them all.
    @Test
    public void theChallengeLevelOpensTheChallengesInTurn() {
        Entity player = new Entity(18);
        int[] levels = (int[]) player.refs[4];
        for (int level = 0; level < thesimspool.baseCount; level++) {
            levels[3] = level;
            for (int row = 0; row < 12; row++) {
                assertEquals("level " + level + ", row " + row, row < 2 * level + 2, GameScreen.isInRange(row, 3, 12, thesimspool.baseCount, player));
            }
        }
    }

    @Test
    public void aChallengeIsPlayedFromTheListAndMarkedDone() throws Exception {
        PoolTest.clearStores();
        thesimspool running = PoolTest.startKeepingRecords();
        StartTest.toMainMenu();
        Entity list = toChallengeList();
        assertEquals(10, list.mode);
        // A new player has the first two challenges open, the others locked.
        for (int row = 0; row < 12; row++) {
            assertEquals("row " + row, row < 2 ? 1 : 0, state(row, list).values[3]);
        }
        // The chosen row's text is shown; on a locked row the left soft key is off and FIRE
        // starts nothing.
        StartTest.key(-2);
        assertEquals(rowText(1, list), text(list));
        assertNotEquals(rowText(2, list), text(list));
        StartTest.key(-2);
        assertEquals(rowText(2, list), text(list));
        assertEquals(0, ((Entity) ((Entity) list.refs[4]).refs[0]).weights[1]);
        StartTest.key(-5);
        Thread.sleep(500);
        assertSame(list, StartTest.current());
        // The first challenge: rules 4, its rack of 7 balls. A shot that misses its goal is
        // judged lost, and the game leads back to the list (-25, its back key to the main menu),
        // the challenge open, not done.
        StartTest.key(-1);
        StartTest.key(-1);
        Entity screen = startChallenge();
        Entity game = (Entity) screen.refs[14];
        assertEquals(3, Quaternion.getValue(game));
        assertEquals(4, thesimspool.getDepth(game));
        assertEquals(thesimspool.tableSizes[4], ballsOnTable(game));
        list = shoot(screen);
        assertEquals(10, list.mode);
        assertEquals(0x20000, ((Entity) game.refs[6]).values[5] & 0x30000);
        assertEquals(-103, ((Entity) ((Entity) list.refs[3]).refs[0]).weights[4]);
        assertEquals(1, state(0, list).values[3]);
        Thread.sleep(500);
        assertEquals(rowText(0, list), text(list));
        assertTrue("the text is drawn", drawn());
        // Its goal: ball 4 into pocket 3, the cue ball touching no other ball. Set before that
        // pocket and struck straight with the keys, it wins the challenge: done, and the next
        // level's challenges open.
        StartTest.key(-5);
        screen = startChallenge();
        game = (Entity) screen.refs[14];
        strikeIntoPocket(4, 3, game, screen);
        list = StartTest.waitFor(10, 30000);
        assertEquals(10, list.mode);
        assertEquals(0x10000, ((Entity) game.refs[6]).values[5] & 0x30000);
        assertEquals(2, state(0, list).values[3]);
        assertEquals(1, state(3, list).values[3]);
        assertEquals(0, state(4, list).values[3]);
        // Kept after a new start: back to the main menu and out through the exit question.
        StartTest.key(-7);
        StartTest.waitFor(208, 5000);
        StartTest.key(-7);
        StartTest.waitFor(62, 5000);
        StartTest.key(-5);
        running.gameThread.join(10000);
        assertFalse(running.gameThread.isAlive());
        running = PoolTest.startKeepingRecords();
        try {
            StartTest.toMainMenu();
            list = toChallengeList();
            assertEquals(2, state(0, list).values[3]);
            assertEquals(1, state(3, list).values[3]);
            assertEquals(0, state(4, list).values[3]);
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }
}
