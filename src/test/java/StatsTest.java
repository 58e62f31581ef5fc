import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 15: the statistics and the awards, reached from the main menu with keys.
 */
public class StatsTest {

    // The text a figure of the statistics screen shows (package 70, entry 4 + 6r + k).
    static String figure(Entity screen, int r, int k) {
        Entity text = (Entity) ((Object[]) ((Entity) screen.refs[2]).refs[3])[4 + 6 * r + k];
        return ActorMotion.decodeString((ActorMotion) text.refs[3]);
    }

    // From the main menu, the option that many rows down.
    static Entity openFromMainMenu(int row, int mode) throws Exception {
        for (int i = 0; i < row; i++) {
            StartTest.key(-2);
        }
        StartTest.key(-5);
        return StartTest.waitFor(mode, 5000);
    }

    /**
     * The main menu's Statistics (94) opened and left, a game against the computer (eight-ball)
     * lost by the 8 pocketed before its group, then the statistics again: the eight-ball row, which
     * kept the highlight, shows one game, no win, 0 percent at once, also after a new start (record
     * stores kept in files, as the window start keeps them); each row's figures come as the down
     * key reaches it, and the right soft key returns to the main menu.
     */
    @Test
    public void theStatisticsShowTheGamesPlayedBeforeANewStart() throws Exception {
        PoolTest.clearStores();
        thesimspool running = PoolTest.startKeepingRecords();
        StartTest.toMainMenu();
        assertEquals("0", figure(openFromMainMenu(5, 94), 0, 0));
        StartTest.key(-7);
        StartTest.waitFor(208, 5000);
        for (int i = 0; i < 5; i++) {
            StartTest.key(-1);
        }
        Entity screen = PoolTest.toNewGameAgainstTheComputerFromMainMenu();
        Entity game = (Entity) screen.refs[14];
        // The break pockets the 1, which keeps the turn; the 8 then pocketed loses the game.
        PoolTest.waitForAim(screen);
        PoolTest.strikeIntoPocket(1, game, screen);
        for (int i = 0; i < 300 && screen.values[5] == 5; i++) {
            Thread.sleep(50);
        }
        PoolTest.waitForAim(screen);
        PoolTest.strikeIntoPocket(8, game, screen);
        StartTest.waitFor(75, 30000);
        StartTest.key(-5);
        StartTest.waitFor(208, 15000);
        screen = openFromMainMenu(5, 94);
        assertEquals("1", figure(screen, 0, 0));
        GameScreen.exitApp(running);
        running.gameThread.join(10000);

        running = PoolTest.startKeepingRecords();
        try {
            StartTest.toMainMenu();
            screen = openFromMainMenu(5, 94);
            assertEquals(94, screen.mode);
            String[][] shown = new String[3][];
            for (int r = 0; r < 3; r++) {
                shown[r] = new String[] {figure(screen, r, 0), figure(screen, r, 1), figure(screen, r, 2)};
                StartTest.key(-2);
            }
            assertEquals("1 0 0", shown[0][0] + " " + shown[0][1] + " " + shown[0][2]);
            assertEquals("0 0 0", shown[1][0] + " " + shown[1][1] + " " + shown[1][2]);
            assertEquals("0 0 0", shown[2][0] + " " + shown[2][1] + " " + shown[2][2]);
            StartTest.key(-7);
            assertEquals(208, StartTest.waitFor(208, 5000).mode);
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
            PoolTest.clearStores();
        }
    }

    /**
     * The main menu's Awards (64) shows the awards earned: an award marked in the statistics
     * (refs[0], where GameScreen.unlock marks it) or a row of wins reached (refs[9]) is shown, the
     * others are not; the right soft key returns to the main menu.
     */
    @Test
    public void theAwardsShowTheAwardsEarned() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            StartTest.toMainMenu();
            Entity stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            ((int[]) stats.refs[0])[2] = 1;
            // The tenth win's award (Quaternion.updateStats): row 0 of refs[9], seen.
            ((int[][]) stats.refs[9])[0][0] = 2;
            Entity screen = openFromMainMenu(6, 64);
            assertEquals(64, screen.mode);
            Entity panel = (Entity) screen.refs[18];
            String shown = "";
            for (int i = 1; i <= 14; i++) {
                shown += thesimspool.isVisible2(Quaternion.getNodeAt(i, panel)) ? "1" : "0";
            }
            assertEquals("00100000000100", shown);
            StartTest.key(-7);
            assertEquals(208, StartTest.waitFor(208, 5000).mode);
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }
}
