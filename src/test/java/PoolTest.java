import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A game of pool through the game's own code: the table of code 235 laid out as command -99 does,
 * the cue ball struck by action 34 and the balls moved by ActorMotion.advancePhysics (stepped by
 * GameScreen.waitFor, as a saved shot is finished).
 */
public class PoolTest {
    /**
     * The root (new Entity(136)) holds the session (code 212) in refs[9].refs[8]; its game (code
     * 53) is chosen in the menu (thesimspool.setStage, ActorMotion.selectOption) and set up as
     * ActorMotion.handleCommand(-99) sets it up. Kind 0 is a player (35) against the computer
     * (78), kind 2 practice; rules 0 is eight-ball.
     */
    static Entity newGame(int kind, int rules) {
        thesimspool.cameraNode = new Entity(120);
        Quaternion.setWindowSize(Quaternion.makeTriple(320, 240, 24));
        Entity session = (Entity) ((Entity) new Entity(136).refs[9]).refs[8];
        Entity game = (Entity) session.refs[0];
        thesimspool.setStage(kind, game);
        ActorMotion.selectOption(rules, game);
        ActorMotion.initSlots(game);
        GameScreen.initChildren(game);
        GameScreen.animateBoard(game);
        Blitter.disposeAll(game);
        return game;
    }

    static Blitter ball(int number, Entity game) {
        return ((Blitter[]) ((Entity) game.refs[5]).refs[0])[number];
    }

    // A shot after the break: the cue ball is not placed (values[9] 3) and the first ball is put at (x, z).
    static Entity openPlay(int number, int x, int z, int cueX, int cueZ) {
        Entity game = newGame(0, 0);
        ((Entity) game.refs[6]).values[9] = 3;
        ActorMotion.reset(x, z, ball(number, game));
        ActorMotion.reset(cueX, cueZ, ball(0, game));
        return game;
    }

    /**
     * The player in turn (game.refs[3]) strikes as action 34 does: the aim (x, z) and the spin
     * (values[4] and values[5]) of its cue motion (refs[0], code 134), with strength values[3].
     */
    static void strike(int x, int z, int power, int spinY, int spinX, Entity game) {
        Entity motion = (Entity) ((Entity) game.refs[3]).refs[0];
        ((Entity) motion.refs[3]).values[0] = x;
        ((Entity) motion.refs[3]).values[2] = z;
        motion.values[3] = power;
        motion.values[4] = spinY;
        motion.values[5] = spinX;
        play(game);
    }

    // Action 34 plays the cue motion of the player in turn. The figure already stands (pose 0).
    static void play(Entity game) {
        Entity actor = new Entity(game, 101);
        actor.weights[0] = 0;
        thesimspool.completeAction(0, new Entity(0, game, new Entity(game, 173), actor, 34));
    }

    // Runs the shot until every ball rests, as ActorMotion.writeState finishes one.
    static void settle(Entity game) {
        Entity physics = (Entity) game.refs[2];
        Entity replay = (Entity) physics.refs[11];
        for (int i = 0; physics.dirty == 0; i++) {
            assertTrue("balls still moving", i < 50);
            GameScreen.waitFor(500, physics);
            replay.values[2] = replay.values[1];
        }
    }

    // Frame f of the replay (code 73): ball i's next x, z and velocity x, z.
    static int[] frame(int f, int i, Entity game) {
        int[] ring = (int[]) ((Entity) ((Entity) game.refs[2]).refs[11]).refs[1];
        int at = 176 * f % 44000 + i * 11;
        return new int[] {ring[at], ring[at + 2], ring[at + 3], ring[at + 5]};
    }

    @Test
    public void struckBallMovesSlowsBouncesAndStops() {
        Entity strong = openPlay(1, 8000, 8000, 41615, 124845);
        strike(0, 65536, 49152, 0, 0, strong);
        Entity game = openPlay(1, 8000, 8000, 41615, 124845);
        strike(0, 65536, 16384, 0, 0, game);
        Blitter cue = ball(0, game);
        assertEquals(0, cue.translateX);
        assertTrue(cue.translateZ > 0);
        assertTrue("stronger shot is faster", ball(0, strong).translateZ > cue.translateZ * 2);
        settle(game);
        Entity replay = (Entity) ((Entity) game.refs[2]).refs[11];
        int previous = Integer.MAX_VALUE;
        boolean back = false;
        for (int f = 1; f <= replay.values[1]; f++) {
            int[] at = frame(f, 0, game);
            assertTrue(at[1] < 166461 - 2327 + 66);
            if (!back && at[3] < 0) {
                back = true;
                previous = -at[3];
            } else {
                int speed = back ? -at[3] : at[3];
                assertTrue("slows in frame " + f, speed <= previous);
                previous = speed;
            }
        }
        assertTrue("off the cushion", back);
        assertEquals(0, cue.translateZ);
        assertEquals(1, cue.flags);
        assertTrue(cue.frame < 160000 && cue.frame > 124845);
    }

    @Test
    public void cueBallHitsAnotherBallAndSpinChangesItsPath() {
        int[] rest = new int[2];
        for (int k = 0; k < 2; k++) {
            Entity game = openPlay(1, 41615, 100000, 41615, 124845);
            strike(0, -65536, 32768, 0, k == 0 ? 60000 : -60000, game);
            settle(game);
            Entity progress = (Entity) game.refs[6];
            assertEquals("first ball hit", 1, progress.values[4]);
            assertTrue(progress.values[0] > 0);
            assertTrue(progress.layer != 0);
            assertTrue("the hit ball moved on", ball(1, game).frame < 80000);
            rest[k] = ball(0, game).frame;
        }
        assertTrue("draw stops the cue ball", rest[0] > 100000);
        assertTrue("follow runs on", rest[1] < 90000);
    }

    /**
     * Straight shots from 20000 in front of each pocket (refs[2] of the table: the mouth's middle in
     * group and frame, the jaw ends in top and left), soft and at full strength, settle: at the
     * mouth the cue ball goes down (flags 2048), off a jaw it ends at rest on the table or down.
     * The full-strength shot from (10000, 10000) into pocket 0 once spun for ever between its jaws.
     */
    @Test(timeout = 20000)
    public void straightShotsAtPocketJawsAndMouthsSettle() {
        shoot(10000, 10000, -46341, -46341, 65536, true);
        Blitter[] pockets = (Blitter[]) ((Entity) newGame(0, 0).refs[5]).refs[2];
        for (int i = 0; i < 6; i++) {
            Blitter p = pockets[i];
            int[] aim = {p.group, p.frame, p.top.sourceY, p.top.sourceZ, p.left.sourceY, p.left.sourceZ};
            double dx = 41615 - p.group, dz = 83230 - p.frame;
            double d = Math.sqrt(dx * dx + dz * dz);
            int x = p.group + (int) (dx * 20000 / d), z = p.frame + (int) (dz * 20000 / d);
            for (int t = 0; t < 6; t += 2) {
                double ax = aim[t] - x, az = aim[t + 1] - z;
                double len = Math.sqrt(ax * ax + az * az);
                for (int power = 16384; power <= 65536; power += 49152) {
                    shoot(x, z, (int) (ax * 65536 / len), (int) (az * 65536 / len), power, t == 0);
                }
            }
        }
    }

    // The cue ball is struck from (x, z), the rack in place; no ball may be left moving, in a pocket's air or under the table.
    static void shoot(int x, int z, int aimX, int aimZ, int power, boolean down) {
        Entity game = newGame(0, 0);
        ((Entity) game.refs[6]).values[9] = 3;
        Blitter cue = ball(0, game);
        ActorMotion.reset(x, z, cue);
        strike(aimX, aimZ, power, 0, 0, game);
        settle(game);
        String shot = "from " + x + ", " + z + " to " + aimX + ", " + aimZ + " at " + power;
        for (int i = 0; i < 16; i++) {
            assertEquals(shot + ": ball " + i, 0, ball(i, game).flags & 350);
        }
        if (down) {
            assertEquals(shot, 2048, cue.flags);
        } else if (cue.flags != 2048) {
            assertTrue(shot, cue.group >= 2327 && cue.group <= 80904 && cue.frame >= 2327 && cue.frame <= 164134);
        }
    }

    @Test
    public void ballDropsIntoPocket() {
        Entity game = openPlay(1, 8000, 9000, 20000, 19000);
        strike(-52750, -38888, 32768, 0, 0, game);
        settle(game);
        Entity progress = (Entity) game.refs[6];
        assertEquals("in the ball return", 512, ball(1, game).flags);
        assertTrue(((boolean[]) progress.refs[0])[1]);
        assertFalse(((boolean[]) progress.refs[0])[0]);
        assertEquals(1, progress.values[2]);
        assertEquals(1, ball(0, game).flags);
    }

    static void waitForPhase(int phase, Entity screen) throws InterruptedException {
        for (int i = 0; i < 100 && screen.values[5] != phase; i++) {
            Thread.sleep(50);
        }
        assertEquals(phase, screen.values[5]);
    }

    /**
     * Job 7 from the start: the main menu's Play, against the computer, eight-ball, the
     * computer's character and the tutorial lead to the game screen (173), whose game has been
     * set up by command -99 (a player and the computer, the balls racked) and whose phases run to
     * the player's turn; the keys then aim, set the spin and the strength and strike, and the
     * computer takes the next turn; the 8 pocketed after the break ends the game, which counts
     * in the statistics and returns to the main menu.
     */
    @Test
    public void aGameAgainstTheComputerStartsFromTheMainMenu() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            Entity screen = toNewGameAgainstTheComputer();
            Entity game = (Entity) screen.refs[14];
            assertEquals(2, game.values[7]);
            assertEquals(35, ((Entity[]) game.refs[4])[0].mode);
            assertEquals(78, ((Entity[]) game.refs[4])[1].mode);
            assertNotEquals("racked", ball(0, game).sourceZ, ball(1, game).sourceZ);
            // The start's scene, the turn's setup and its banner pass; the player's turn (164) comes.
            for (int i = 0; i < 200 && screen.values[5] != 5; i++) {
                Thread.sleep(50);
            }
            assertTrue("the game runs on", running.gameThread.isAlive());
            assertEquals(164, ((Entity[]) screen.refs[10])[screen.values[5]].mode);
            assertSame(((Entity[]) game.refs[4])[0], game.refs[3]);
            // A held left key turns the cue; FIRE leads to the spin, where the right key moves
            // the cue's tip, then to the strength, which swings until FIRE stops it.
            Entity cue = (Entity) ((Entity) game.refs[3]).refs[0];
            int heading = ((Quaternion) cue.refs[2]).y;
            thesimspool.renderer.keyPressed(-3);
            Thread.sleep(800);
            thesimspool.renderer.keyReleased(-3);
            assertNotEquals("the cue turns", heading, ((Quaternion) cue.refs[2]).y);
            StartTest.key(-5);
            waitForPhase(6, screen);
            StartTest.key(-4);
            assertEquals(6554, cue.values[4]);
            StartTest.key(-5);
            waitForPhase(8, screen);
            int strength = cue.values[3];
            Thread.sleep(300);
            assertNotEquals("the strength swings", strength, cue.values[3]);
            // The shot moves the balls; the turn then passes to the computer, which takes its
            // own shot.
            int cueBallZ = ball(0, game).sourceZ;
            StartTest.key(-5);
            boolean moved = false;
            for (int i = 0; i < 150 && !moved; i++) {
                moved = ball(0, game).sourceZ != cueBallZ;
                Thread.sleep(20);
            }
            assertTrue("the cue ball moved", moved);
            Entity computer = ((Entity[]) game.refs[4])[1];
            // A pocketed ball keeps the turn: the player shoots again, straight at full swing.
            for (int shot = 0; shot < 4 && game.refs[3] != computer; shot++) {
                for (int i = 0; i < 300 && game.refs[3] != computer && screen.values[5] != 5; i++) {
                    Thread.sleep(50);
                }
                if (game.refs[3] != computer) {
                    StartTest.key(-5);
                    waitForPhase(6, screen);
                    StartTest.key(-5);
                    waitForPhase(8, screen);
                    StartTest.key(-5);
                    Thread.sleep(500);
                }
            }
            assertSame(computer, game.refs[3]);
            Entity computerCue = (Entity) computer.refs[0];
            for (int i = 0; i < 300 && computerCue.values[3] == 0; i++) {
                Thread.sleep(50);
            }
            assertNotEquals("the computer strikes", 0, computerCue.values[3]);
            // The 8 pocketed after the break decides the game: set before pocket 5 in the player's
            // next turn and struck with the keys, it ends the game, which leaves the game screen.
            Entity player = ((Entity[]) game.refs[4])[0];
            Entity stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            int results = ((int[]) stats.refs[2])[0] + ((int[]) stats.refs[3])[0];
            for (int i = 0; i < 1200 && game.flag == 0 && (game.refs[3] != player || screen.values[5] != 5 && screen.values[5] != 3); i++) {
                Thread.sleep(50);
            }
            if (game.flag == 0) {
                waitForAim(screen);
                strikeIntoPocket(8, game, screen);
            }
            boolean decided = false;
            for (int i = 0; i < 600 && StartTest.current() == screen; i++) {
                decided |= game.flag != 0;
                Thread.sleep(50);
            }
            assertTrue("the game is decided", decided);
            assertEquals("a win or a loss counted", results + 1, ((int[]) stats.refs[2])[0] + ((int[]) stats.refs[3])[0]);
            // With nothing new won, the empty-selection screen (75, command -45) leads back to
            // the main menu with FIRE.
            StartTest.waitFor(75, 15000);
            StartTest.key(-5);
            StartTest.waitFor(208, 15000);
            assertTrue("the game runs on", running.gameThread.isAlive());
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }

    /**
     * A game against the computer left by the exit in its menu (91: Exit, yes saves it) is taken up
     * again after a new start: the kinds of game's "against the computer" (-40, -112) opens it where
     * it was, the player in turn with the balls where they stood; left from its menu, it is taken up
     * again in the same run.
     */
    @Test
    public void aGameLeftByTheExitIsTakenUpAgain() throws Exception {
        clearStores();
        thesimspool running = startKeepingRecords();
        Entity screen = toNewGameAgainstTheComputer();
        waitForPhase(5, screen);
        ActorMotion.reset(20000, 30000, ball(1, (Entity) screen.refs[14]));
        confirmInGameMenu(2);
        running.gameThread.join(10000);
        assertFalse("the exit ends the game", running.gameThread.isAlive());

        running = startKeepingRecords();
        try {
            StartTest.toMainMenu();
            StartTest.key(-5);
            StartTest.waitFor(127, 5000);
            StartTest.key(-5);
            screen = StartTest.waitFor(173, 15000);
            assertEquals(173, screen.mode);
            Entity game = (Entity) screen.refs[14];
            for (int i = 0; i < 300 && screen.values[5] != 5; i++) {
                Thread.sleep(50);
            }
            assertEquals(5, screen.values[5]);
            assertSame(((Entity[]) game.refs[4])[0], game.refs[3]);
            assertEquals(20000, ball(1, game).sourceY);
            assertEquals(30000, ball(1, game).sourceZ);
            // Left from its menu (Leave, yes: saved, and the main menu lets its players go), it is
            // taken up again in the same run, read from its save entry.
            confirmInGameMenu(1);
            StartTest.waitFor(208, 5000);
            StartTest.key(-5);
            StartTest.waitFor(127, 5000);
            StartTest.key(-5);
            screen = StartTest.waitFor(173, 15000);
            waitForPhase(5, screen);
            assertTrue("the game runs on", running.gameThread.isAlive());
            assertEquals(30000, ball(1, (Entity) screen.refs[14]).sourceZ);
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }

    // The record stores the window start keeps in files under ~/.microemulator are deleted: the
    // next start is a new user's.
    static void clearStores() {
        java.io.File[] suites = new java.io.File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            java.io.File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                if (stores[j].getName().endsWith(".rs")) {
                    stores[j].delete();
                }
            }
        }
    }

    // As the README's window start does, the record stores are kept in files from start to start
    // (under ~/.microemulator); the first start finds none.
    static thesimspool startKeepingRecords() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240", "--rms", "file",
                "thesimspool", "--propertiesjad", "thesimspool.jad"});
        for (int i = 0; i < 200 && StartTest.current() == null; i++) {
            Thread.sleep(50);
        }
        return thesimspool.app;
    }

    // From the start, with keys: Play, against the computer, eight-ball, the computer's character
    // and the tutorial lead to the game screen. On the computer's character a user's first key,
    // FIRE on the Opponent row, keeps the character its choice shows: the one the side has.
    static Entity toNewGameAgainstTheComputer() throws Exception {
        StartTest.toMainMenu();
        return toNewGameAgainstTheComputerFromMainMenu();
    }

    // The same from the main menu with Play highlighted.
    static Entity toNewGameAgainstTheComputerFromMainMenu() throws Exception {
        StartTest.key(-5);
        StartTest.waitFor(127, 5000);
        StartTest.key(-5);
        StartTest.waitFor(251, 5000);
        StartTest.key(-5);
        Entity screen = StartTest.waitFor(71, 5000);
        int character = Quaternion.getSide(screen).values[0];
        assertEquals(character, Quaternion.getNodeAt(1, GameScreen.getChildAt(0, (Entity) screen.refs[18])).values[2]);
        StartTest.key(-5);
        assertEquals(character, Quaternion.getSide(screen).values[0]);
        StartTest.key(-2);
        StartTest.key(-5);
        StartTest.waitFor(97, 5000);
        StartTest.key(-5);
        return StartTest.waitFor(173, 15000);
    }

    // Waits for a player's turn at the table: the aim (5), or the cue ball in hand after a foul (3),
    // which FIRE puts down where it lies.
    static void waitForAim(Entity screen) throws Exception {
        for (int i = 0; i < 300 && screen.values[5] != 5 && screen.values[5] != 3; i++) {
            Thread.sleep(50);
        }
        if (screen.values[5] == 3) {
            StartTest.key(-5);
            waitForPhase(5, screen);
        }
    }

    // A shot by keys (spin, strength, strike) as the cue stands; once the balls have run and the
    // shot is judged, the next player's turn at the table.
    static void strikeAndWait(Entity screen) throws Exception {
        StartTest.key(-5);
        StartTest.key(-5);
        StartTest.key(-5);
        for (int i = 0; i < 20 && screen.values[5] != 5; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 300 && screen.values[5] == 5; i++) {
            Thread.sleep(50);
        }
        waitForAim(screen);
    }

    // Sets the ball (the cue ball when 0) 8000 before pocket 5, the cue ball behind it, aims the
    // player in turn straight at the pocket and strikes with the keys.
    static void strikeIntoPocket(int number, Entity game, Entity screen) throws Exception {
        strikeIntoPocket(number, ((Blitter[]) ((Entity) game.refs[5]).refs[2])[5], game, screen);
    }

    static void strikeIntoPocket(int number, Blitter pocket, Entity game, Entity screen) throws Exception {
        double dx = 41615 - pocket.group, dz = 83230 - pocket.frame, d = Math.sqrt(dx * dx + dz * dz);
        ActorMotion.reset(pocket.group + (int) (dx * 20000 / d), pocket.frame + (int) (dz * 20000 / d), ball(0, game));
        ActorMotion.reset(pocket.group + (int) (dx * 8000 / d), pocket.frame + (int) (dz * 8000 / d), ball(number, game));
        Quaternion aim = new Quaternion(new Entity(0, 65536, 0, 132), (int) (Math.atan2(dx, dz) * 65536), 16);
        Quaternion cue = (Quaternion) ((Entity) ((Entity) game.refs[3]).refs[0]).refs[2];
        cue.x = aim.x;
        cue.y = aim.y;
        cue.z = aim.z;
        cue.w = aim.w;
        ((Entity) ((Entity) game.refs[3]).refs[0]).dirty = 1;
        StartTest.key(-5);
        waitForPhase(6, screen);
        StartTest.key(-5);
        waitForPhase(8, screen);
        Thread.sleep(700);
        StartTest.key(-5);
    }

    // The right soft key opens the game's menu (91); the option that many rows down asks its
    // question (62), which FIRE answers yes.
    static void confirmInGameMenu(int row) throws Exception {
        StartTest.key(-7);
        StartTest.waitFor(91, 5000);
        for (int i = 0; i < row; i++) {
            StartTest.key(-2);
        }
        StartTest.key(-5);
        StartTest.waitFor(62, 5000);
        StartTest.key(-5);
    }
}
