import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The computer player (code 78, the second player of a game against the computer) chooses its
 * shot in thesimspool.update and plays it through action 34 (PoolTest.play).
 */
public class OpponentTest {
    /**
     * The computer is in turn with its group; its accuracy table (refs[2], from the archive) holds
     * a low and a high percentage for each level (values[2]).
     */
    static Entity computer(int group, int low, int high, Entity game) {
        Entity computer = ((Entity[]) game.refs[4])[1];
        game.refs[3] = computer;
        computer.values[0] = group;
        Entity accuracy = new Entity(123);
        accuracy.refs[0] = new int[] {low, high, low, high, low, high, low, high};
        computer.refs[2] = accuracy;
        return computer;
    }

    @Test
    public void computerChoosesAPotAndPlaysIt() {
        Entity game = PoolTest.openPlay(1, 8000, 9000, 20000, 19000);
        Entity computer = computer(0, 100, 100, game);
        thesimspool.update(computer);
        Entity shot = (Entity) computer.refs[3];
        assertEquals("a shot is stored", 1, shot.dirty);
        assertEquals("ball 1", 1, shot.level);
        assertEquals("corner pocket 0", 0, shot.flag);
        assertTrue("score " + shot.values[3], shot.values[3] > 45875);
        assertFalse(ActorMotion.isBetter(shot.values[3], shot));
        Entity motion = (Entity) computer.refs[0];
        assertTrue(shot.values[2] > 0 && shot.values[2] <= 65536);
        assertEquals("strength from the shot", shot.values[2], motion.values[3]);
        assertEquals("no miss at full accuracy", 0, motion.values[1]);
        PoolTest.play(game);
        PoolTest.settle(game);
        assertTrue("ball 1 potted", ((boolean[]) ((Entity) game.refs[6]).refs[0])[1]);
        assertFalse(((boolean[]) ((Entity) game.refs[6]).refs[0])[0]);
    }
}
