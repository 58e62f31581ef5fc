import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The computer player (code 78, the second player of a game against the computer) chooses its
 * shot in thesimspool.update and plays it through action 34 (PoolTest.play).
 */
public class OpponentTest {
    /**
     * The computer is in turn with its group; its accuracy table (refs[2], from the archive) holds
     * a low and a high percentage for each level (values[2]): level 0 always misses, level 1 never.
     */
    static Entity computer(int group, Entity game) {
        Entity computer = ((Entity[]) game.refs[4])[1];
        game.refs[3] = computer;
        computer.values[0] = group;
        Entity accuracy = new Entity(123);
        accuracy.refs[0] = new int[] {0, 0, 100, 100};
        computer.refs[2] = accuracy;
        return computer;
    }

    static Entity choose(int level, Entity computer) {
        computer.values[2] = level;
        thesimspool.update(computer);
        return (Entity) computer.refs[3];
    }

    static boolean potted(int number, Entity game) {
        return ((boolean[]) ((Entity) game.refs[6]).refs[0])[number];
    }

    @Test
    public void computerChoosesAPotByItsLevelAndPlaysIt() {
        Entity game = PoolTest.openPlay(1, 8000, 9000, 20000, 19000);
        thesimspool.cameraNode.values[0] = 1;
        Entity computer = computer(0, game);
        Entity motion = (Entity) computer.refs[0];
        choose(0, computer);
        assertEquals("level 0 misses", 16384, motion.values[2]);
        Entity shot = choose(1, computer);
        assertEquals("a shot is stored", 1, shot.dirty);
        assertEquals("ball 1", 1, shot.level);
        assertEquals("corner pocket 0", 0, shot.flag);
        assertTrue("score " + shot.values[3], shot.values[3] > 45875);
        assertFalse(ActorMotion.isBetter(shot.values[3], shot));
        assertTrue(shot.values[2] > 0 && shot.values[2] <= 65536);
        assertEquals("strength from the shot", shot.values[2], motion.values[3]);
        assertEquals("level 1 does not miss", 0, motion.values[2]);
        PoolTest.play(game);
        PoolTest.settle(game);
        assertTrue(potted(1, game));
        assertFalse(potted(0, game));
    }

    @Test
    public void computerPrefersTheStraighterPot() {
        // Ball 1 goes straight into corner pocket 5 from 0.6 m; ball 2 is nearer side pocket 2,
        // but at a cut of about 68 degrees.
        Entity game = PoolTest.openPlay(1, 59427, 118265, 41615, 83230);
        ActorMotion.reset(4500, 72500, PoolTest.ball(2, game));
        Entity shot = choose(1, computer(0, game));
        assertEquals(1, shot.level);
        assertEquals(5, shot.flag);
    }

    @Test
    public void computerPlaysCombinationsAndBanks() {
        // Ball 1 stands between the cue ball and ball 2, which lies before corner pocket 0.
        Entity game = PoolTest.openPlay(1, 16710, 18646, 26000, 29000);
        ActorMotion.reset(8000, 9000, PoolTest.ball(2, game));
        Entity shot = choose(1, computer(0, game));
        assertEquals(1, shot.level);
        PoolTest.play(game);
        PoolTest.settle(game);
        assertEquals(1, ((Entity) game.refs[6]).values[4]);
        assertTrue("ball 2 potted off ball 1", potted(2, game));

        // Ball 1 lies by the near cushion with the cue ball in front of it: no pot is straight.
        game = PoolTest.openPlay(1, 41500, 160000, 41615, 150000);
        Entity computer = computer(0, game);
        for (int pocket = 0; pocket < 6; pocket++) {
            assertFalse(ActorMotion.isPathClear(PoolTest.ball(0, game), PoolTest.ball(1, game),
                    ((Blitter[]) ((Entity) game.refs[5]).refs[2])[pocket], true, computer));
        }
        shot = choose(1, computer);
        assertEquals(1, shot.dirty);
        assertEquals(1, shot.level);
        assertEquals("banked into pocket 5", 5, shot.flag);
        assertTrue(shot.values[3] > 0);
        PoolTest.play(game);
        PoolTest.settle(game);
        assertEquals(1, ((Entity) game.refs[6]).values[4]);
        assertTrue(((Entity) game.refs[6]).values[1] > 0);
    }
    /**
     * Job 9 from the start: in a game against the computer reached through the menus with keys,
     * the player's scratch hands the computer its turn with balls 3 and 11 alone on the table; it
     * chooses one of them and strikes it.
     */
    @Test
    public void theComputerFromTheMenusChoosesABallOnTheTableAndStrikesIt() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            Entity screen = PoolTest.toNewGameAgainstTheComputer();
            Entity game = (Entity) screen.refs[14];
            for (int i = 0; i < 200 && screen.values[5] != 5; i++) {
                Thread.sleep(50);
            }
            for (int i = 1; i < 16; i++) {
                PoolTest.ball(i, game).flags = i == 3 || i == 11 ? 1 : 512;
            }
            ActorMotion.reset(41615, 83230, PoolTest.ball(3, game));
            ActorMotion.reset(20000, 60000, PoolTest.ball(11, game));
            // The computer's accuracy table (refs[2]) never lets it miss here, so that its shot
            // hits the ball it chose.
            Entity computer = ((Entity[]) game.refs[4])[1];
            Entity accuracy = new Entity(123);
            accuracy.refs[0] = new int[] {100, 100, 100, 100, 100, 100, 100, 100};
            computer.refs[2] = accuracy;
            PoolTest.strikeIntoPocket(0, game, screen);
            Entity cue = (Entity) computer.refs[0];
            for (int i = 0; i < 400 && (game.refs[3] != computer || cue.values[3] == 0); i++) {
                Thread.sleep(50);
            }
            assertNotEquals("the computer strikes", 0, cue.values[3]);
            int chosen = ((Entity) computer.refs[3]).level;
            assertTrue("ball " + chosen, chosen == 3 || chosen == 11);
            Blitter ball = PoolTest.ball(chosen, game);
            int x = chosen == 3 ? 41615 : 20000;
            for (int i = 0; i < 400 && ball.sourceY == x && ball.flags == 1; i++) {
                Thread.sleep(50);
            }
            assertTrue("the chosen ball is hit", ball.sourceY != x || ball.flags != 1);
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }
}
