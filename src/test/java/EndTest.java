import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7, every game's end leads on: a two-player or a practice game decided goes to the after-game
 * menu (255, tag -47), whose options start a new game of the same kind or open the main menu.
 */
public class EndTest {
    // From the main menu with keys: Play, the kind of game that many rows down, eight-ball and the
    // tutorial lead to the game screen.
    static Entity toNewGame(int kind) throws Exception {
        StartTest.key(-5);
        StartTest.waitFor(127, 5000);
        for (int i = 0; i < kind; i++) {
            StartTest.key(-2);
        }
        StartTest.key(-5);
        StartTest.waitFor(251, 5000);
        StartTest.key(-5);
        StartTest.waitFor(97, 5000);
        StartTest.key(-5);
        return StartTest.waitFor(173, 15000);
    }

    // The break with the keys, then the 8 struck into a pocket by the player in turn: the game is
    // decided and leaves the game screen.
    static void playToTheEnd(Entity screen) throws Exception {
        Entity game = (Entity) screen.refs[14];
        PoolTest.waitForAim(screen);
        PoolTest.strikeAndWait(screen);
        // Practice ends once the table is cleared: the other balls are put in the ball return.
        for (int b = 1; b < 16 && Quaternion.getValue(game) == 2; b++) {
            if (b != 8) {
                PoolTest.ball(b, game).flags = 512;
            }
        }
        PoolTest.strikeIntoPocket(8, game, screen);
        for (int i = 0; i < 600 && StartTest.current() == screen; i++) {
            Thread.sleep(50);
        }
        assertEquals("the game is decided", 1, game.flag);
    }

    // Moves the highlight of a list screen's list (refs[18]; weights[3] of its items) to the row and
    // chooses it with FIRE.
    static void choose(int row, Entity screen) throws Exception {
        Entity[] items = (Entity[]) ((Entity) screen.refs[18]).refs[4];
        for (int i = 0; i < items.length && items[row].weights[3] == 0; i++) {
            StartTest.key(items[0].weights[3] != 0 ? -2 : -1);
        }
        StartTest.key(-5);
    }

    /**
     * A two-player game and a practice game, each played to its end with keys, reach the
     * after-game menu; its first option starts a new game of the same kind, its second the main
     * menu.
     */
    @Test
    public void twoPlayerAndPracticeGamesEndInTheAfterGameMenu() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            StartTest.toMainMenu();
            for (int kind = 1; kind <= 2; kind++) {
                Entity screen = toNewGame(kind);
                assertEquals(173, screen.mode);
                playToTheEnd(screen);
                Entity menu = StartTest.waitFor(255, 15000);
                assertEquals(255, menu.mode);
                choose(0, menu);
                screen = StartTest.waitFor(173, 15000);
                assertEquals("play again, kind " + kind, 173, screen.mode);
                Entity game = (Entity) screen.refs[14];
                assertEquals("a new game", 0, game.flag);
                assertEquals("of the same kind", kind, Quaternion.getValue(game));
                playToTheEnd(screen);
                choose(1, StartTest.waitFor(255, 15000));
                assertEquals(208, StartTest.waitFor(208, 15000).mode);
            }
            assertTrue("the game runs on", running.gameThread.isAlive());
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }

    /**
     * A game against the computer won with the tenth win earns an award: the award screen (250)
     * shows it and a key leads on to the main menu; a game then left from its menu returns to the
     * main menu.
     */
    @Test
    public void aWinThatEarnsAnAwardShowsTheAwardScreen() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            Entity screen = PoolTest.toNewGameAgainstTheComputer();
            Entity game = (Entity) screen.refs[14];
            Entity player = ((Entity[]) game.refs[4])[0];
            Entity stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            ((int[]) stats.refs[3])[0] = 9;
            // The break, then the player's next turn.
            PoolTest.waitForAim(screen);
            StartTest.key(-5);
            StartTest.key(-5);
            StartTest.key(-5);
            for (int i = 0; i < 20 && screen.values[5] != 5; i++) {
                Thread.sleep(50);
            }
            for (int i = 0; i < 1200 && game.flag == 0 && (game.refs[3] != player || screen.values[5] != 5 && screen.values[5] != 3); i++) {
                Thread.sleep(50);
            }
            assertEquals(0, game.flag);
            PoolTest.waitForAim(screen);
            // The player's group (the solids) cleared: on the 8, which wins.
            player.values[0] = 0;
            ((Entity[]) game.refs[4])[1].values[0] = 1;
            for (int b = 1; b <= 7; b++) {
                PoolTest.ball(b, game).flags = 512;
            }
            ((Entity) game.refs[6]).level = 1;
            PoolTest.strikeIntoPocket(8, game, screen);
            Entity award = StartTest.waitFor(250, 20000);
            assertEquals(250, award.mode);
            assertEquals("the tenth win", 10, ((int[]) stats.refs[3])[0]);
            // Shown under the screen's panel: row 0's first award (entry 14 of its package), which
            // is then seen.
            assertSame(award.refs[5], ((Entity) Blitter.nextOrAt(14, (Entity) award.refs[2])).refs[1]);
            assertEquals(2, ((int[][]) stats.refs[9])[0][0]);
            assertEquals(-1, Blitter.findRow(stats));
            // Its right soft key opens the main menu.
            StartTest.key(-7);
            assertEquals(208, StartTest.waitFor(208, 15000).mode);
            // A new game against the computer, left from its menu with an award not yet seen (as
            // one earned as the game is left), returns to the main menu and marks it seen.
            choose(0, StartTest.current());
            choose(0, StartTest.waitFor(127, 5000));
            choose(0, StartTest.waitFor(251, 5000));
            choose(1, StartTest.waitFor(71, 5000));
            StartTest.waitFor(97, 5000);
            StartTest.key(-5);
            screen = StartTest.waitFor(173, 15000);
            PoolTest.waitForAim(screen);
            ((int[][]) stats.refs[9])[0][1] = 1;
            ((int[]) stats.refs[8])[0] = 1;
            PoolTest.confirmInGameMenu(1);
            assertEquals(208, StartTest.waitFor(208, 15000).mode);
            assertEquals(2, ((int[][]) stats.refs[9])[0][1]);
            assertTrue("the game runs on", running.gameThread.isAlive());
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }
}
