import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Eight-ball rules: a shot played on the table of PoolTest, then judged as the result screen
 * (code 268, thesimspool.advanceState2) judges it: ActorMotion.computeFlags on the game's record
 * (code 89), Quaternion.prepare and the game-over flag.
 */
public class RulesTest {
    /** Bits of the judgement (values[3]) and of the reasons (values[5]). */
    static final int KEEP = 1, PASS = 2, WIN = 4, LOSS = 8, SOLIDS = 0x20, IN_HAND = 0x100;

    static Entity judge(Entity game) {
        PoolTest.settle(game);
        // The archive's cheat code 1 (code 178) is read by every judgement; it has not been typed.
        ((Entity[]) ((Entity) Blitter.getCurrent().refs[9]).refs[3])[1] = new Entity(178);
        Entity record = (Entity) game.refs[6];
        if ((ActorMotion.computeFlags(record) & (WIN | LOSS)) != 0) {
            thesimspool.setFlag(true, game);
        }
        Quaternion.prepare(game);
        return record;
    }

    static Entity player(int number, Entity game) {
        return ((Entity[]) game.refs[4])[number];
    }

    @Test
    public void potOnTheOpenTableGivesTheGroupsAndKeepsTheTurn() {
        assertEquals(0, thesimspool.groupOf(1));
        assertEquals(0, thesimspool.groupOf(7));
        assertEquals(-1, thesimspool.groupOf(8));
        assertEquals(1, thesimspool.groupOf(9));
        assertEquals(1, thesimspool.groupOf(15));
        Entity game = PoolTest.openPlay(1, 8000, 9000, 20000, 19000);
        PoolTest.strike(-52750, -38888, 32768, 0, 0, game);
        Entity record = judge(game);
        assertEquals(KEEP | SOLIDS, record.values[3]);
        assertEquals("the player in turn takes the solids", 0, player(0, game).values[0]);
        assertEquals(1, player(1, game).values[0]);
        assertEquals("no cue ball to place", 3, record.values[9]);
        assertFalse(Blitter.isClear(0, record));
        for (int i = 2; i <= 7; i++) {
            PoolTest.ball(i, game).flags = 512;
        }
        assertTrue(Blitter.isClear(0, record));
        assertFalse(Blitter.isClear(1, record));
    }

    @Test
    public void missPassesTheTurnAndScratchIsAFoul() {
        Entity game = PoolTest.openPlay(1, 20000, 100000, 20000, 124845);
        PoolTest.strike(0, -65536, 9000, 0, 0, game);
        Entity record = judge(game);
        assertEquals(1, record.values[4]);
        assertEquals(PASS, record.values[3] & (KEEP | PASS | IN_HAND));

        game = PoolTest.openPlay(1, 60000, 100000, 20000, 19000);
        PoolTest.strike(-47434, -45220, 12000, 0, 0, game);
        record = judge(game);
        assertTrue("cue ball potted", ((boolean[]) record.refs[0])[0]);
        assertEquals(PASS | IN_HAND, record.values[3] & (KEEP | PASS | IN_HAND));
        assertEquals("scratch and no ball hit", 0x30, record.values[5]);
        assertEquals("the next player places the cue ball", 1, record.values[9]);
        assertEquals(0, game.flag);
    }

    /**
     * With two players (kinds 0 and 1) a miss hands the turn over as action 72 starts the next
     * one: the other player is in turn, the pass is shown (screen 4 of the global state's
     * refs[0]) and the game screen (code 173) shows that player on its plates (values[6], marked
     * dirty for its tick). The turn banner, a timeline (code 137) in slot 2 of the screens record,
     * is what the archive would leave there.
     */
    @Test
    public void missHandsTheTurnToTheOtherPlayer() {
        for (int kind = 0; kind < 2; kind++) {
            Entity game = PoolTest.newGame(kind, 0);
            ((Entity) game.refs[6]).values[9] = 3;
            Entity state = (Entity) Blitter.getCurrent().refs[9];
            ((Entity[]) ((Entity) state.refs[0]).refs[2])[2] = new Entity(137);
            PoolTest.strike(0, 65536, 16384, 0, 0, game);
            assertEquals(PASS, judge(game).values[3] & (KEEP | PASS));
            Entity screen = new Entity(game, 173);
            Entity actor = new Entity(game, 101);
            actor.weights[0] = 0;
            thesimspool.completeAction(0, new Entity(0, game, screen, actor, 72));
            assertSame(player(1, game), game.refs[3]);
            assertEquals(4, ((Entity) state.refs[0]).values[0]);
            assertEquals(1, screen.values[6]);
            assertEquals(1, screen.dirty);
        }
    }

    @Test
    public void eightWinsOnlyOnceTheGroupIsCleared() {
        for (int cleared = 0; cleared < 2; cleared++) {
            Entity game = PoolTest.openPlay(8, 8000, 9000, 20000, 19000);
            player(0, game).values[0] = 0;
            player(1, game).values[0] = 1;
            Entity record = (Entity) game.refs[6];
            for (int i = 1; i <= 7 && cleared == 1; i++) {
                PoolTest.ball(i, game).flags = 512;
            }
            // As the turn starts (action 72): the player is on the 8 once the group is cleared.
            record.level = (short) (Blitter.isClear(0, record) ? 1 : 0);
            PoolTest.strike(-52750, -38888, 32768, 0, 0, game);
            judge(game);
            assertTrue(((boolean[]) record.refs[0])[8]);
            assertEquals(cleared == 1 ? WIN : LOSS, record.values[3] & (WIN | LOSS));
            assertEquals(cleared == 1 ? 0x100 : 0x200, record.values[5] & 0x300);
            assertEquals(1, game.flag);
        }
    }

    @Test
    public void breakIsJudgedByTheRulesHoweverManyContacts() {
        Entity game = PoolTest.newGame(0, 0);
        thesimspool.cameraNode.values[0] = 5;
        assertEquals("the break", 2, ((Entity) game.refs[6]).values[9]);
        PoolTest.strike(0, -65536, 65536, 0, 0, game);
        // Three logged cue contacts: a count that must not be taken for the kind of game (3, a
        // challenge).
        game.values[0] = 3;
        Entity record = judge(game);
        assertEquals(0, Quaternion.getValue(game));
        int turn = record.values[3] & (KEEP | PASS);
        assertTrue(turn == KEEP || turn == PASS);
        assertEquals(0, record.values[3] & (WIN | LOSS));
        assertTrue("the break is over", record.values[9] != 2);
    }

    @Test
    public void nextTurnStartsAfreshAndItsShotPlays() {
        Entity game = PoolTest.newGame(2, 0);
        Entity record = (Entity) game.refs[6];
        record.values[9] = 3;
        ActorMotion.reset(41615, 100000, PoolTest.ball(1, game));
        PoolTest.strike(0, 65536, 16384, 0, 0, game);
        judge(game);
        ((Entity) game.refs[3]).values[0] = 1;
        for (int i = 9; i <= 15; i++) {
            PoolTest.ball(i, game).flags = 512;
        }
        Entity actor = new Entity(game, 101);
        actor.weights[0] = 0;
        thesimspool.completeAction(0, new Entity(0, game, new Entity(game, 173), actor, 72));
        assertEquals(0, record.values[3]);
        assertEquals("no ball hit yet", 18, record.values[4]);
        assertEquals("no ball of the group potted yet", 0, record.enabled);
        assertEquals("stripes cleared: on the 8", 1, record.level);
        assertEquals(0, game.values[0]);
        int cueZ = PoolTest.ball(0, game).frame;
        PoolTest.strike(0, -65536, 32768, 0, 0, game);
        assertTrue("the cue motion keeps its strength", PoolTest.ball(0, game).translateZ < -30000);
        PoolTest.settle(game);
        assertEquals("ball 1 hit", 1, record.values[4]);
        assertTrue(PoolTest.ball(1, game).frame < 90000);
        assertTrue(PoolTest.ball(0, game).frame < cueZ);
    }

    /**
     * Job 8 from the start: a two-player game reached through the menus with keys, where a shot
     * that pockets nothing hands the turn to the other player and a scratch gives the first the
     * cue ball in hand; the game's menu then leaves it, and it is not offered as a game against the
     * computer.
     */
    @Test
    public void aMissInATwoPlayerGameFromTheMenusHandsTheTurnOver() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            StartTest.toMainMenu();
            Entity screen = EndTest.toNewGame(1);
            Entity game = (Entity) screen.refs[14];
            assertEquals(35, player(1, game).mode);
            boolean missed = false;
            for (int shot = 0; shot < 5 && !missed; shot++) {
                PoolTest.waitForAim(screen);
                Entity shooter = (Entity) game.refs[3];
                int onTable = 0;
                for (int b = 1; b < 16; b++) {
                    onTable += (PoolTest.ball(b, game).flags & 0x1f) != 0 ? 1 : 0;
                }
                PoolTest.strikeAndWait(screen);
                int left = 0;
                for (int b = 1; b < 16; b++) {
                    left += (PoolTest.ball(b, game).flags & 0x1f) != 0 ? 1 : 0;
                }
                if (left == onTable) {
                    missed = true;
                    assertNotSame("the turn passes", shooter, game.refs[3]);
                }
            }
            assertTrue("a shot pocketed nothing", missed);
            // A scratch is a foul: the other player takes the cue ball in hand (phase 3) on the
            // table, moves it with a held key and puts it down with FIRE for the aim.
            PoolTest.waitForAim(screen);
            Entity scratching = (Entity) game.refs[3];
            PoolTest.strikeIntoPocket(0, game, screen);
            for (int i = 0; i < 300 && screen.values[5] != 3; i++) {
                Thread.sleep(50);
            }
            assertEquals("ball in hand", 3, screen.values[5]);
            assertNotSame(scratching, game.refs[3]);
            assertEquals("back on the table", 1, PoolTest.ball(0, game).flags);
            int x = PoolTest.ball(0, game).sourceY;
            thesimspool.renderer.keyPressed(-4);
            Thread.sleep(800);
            thesimspool.renderer.keyReleased(-4);
            assertTrue("moved by the key", PoolTest.ball(0, game).sourceY > x);
            StartTest.key(-5);
            PoolTest.waitForPhase(5, screen);
            // The right soft key opens the game's menu, whose "Leave the game" asks, and yes
            // leads back to the main menu.
            for (int i = 0; i < 300 && screen.values[5] != 5; i++) {
                Thread.sleep(50);
            }
            PoolTest.confirmInGameMenu(1);
            StartTest.waitFor(208, 15000);
            // Only a game against the computer is kept to be taken up again: "against the
            // computer" then starts a new one with the choice of rules.
            StartTest.key(-5);
            StartTest.waitFor(127, 5000);
            StartTest.key(-5);
            assertEquals(251, StartTest.waitFor(251, 5000).mode);
            assertTrue("the game runs on", running.gameThread.isAlive());
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }
}
