import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * Job 11: music and effects through the media API (MicroEmulator's Manager.createPlayer), sound
 * on and off. The sound options (state.refs[13], code 17) hold the channel (refs[0], code 23, from
 * the player pool) and the sound bank (refs[1]) that the archive fills.
 */
public class SoundTest {
    private static Entity start() {
        thesimspool.cameraNode = new Entity(120);
        thesimspool.cameraNode.refs[4] = new thesimspool();
        // The screen record comes first, as thesimspool.startGame makes it.
        Quaternion.setWindowSize(Quaternion.makeTriple(320, 240, 24));
        thesimspool.currentObject = new Entity(136);
        return (Entity) ((Entity) thesimspool.currentObject.refs[9]).refs[13];
    }

    // A sound of the bank (code 169 with its source, code 239) as the archive gives it: the data
    // is empty here, which MicroEmulator's MIDI player accepts. Track 4 is the first entry of
    // the bank's list in refs[0] (tracks 4 to 6), as a loaded tree (168 over 230) holds it.
    private static Entity bank(Entity options) {
        Entity sound = new Entity(169);
        ((Entity) sound.refs[0]).refs[0] = new byte[0];
        ((Entity) sound.refs[0]).refs[1] = "audio/midi";
        Entity list = new Entity(230);
        list.refs[3] = new Object[] { sound };
        Entity slot = new Entity(168);
        slot.refs[0] = list;
        ((Entity) options.refs[1]).refs[0] = slot;
        return (Entity) sound.refs[0];
    }

    // The Player of the sound the channel holds (the channel's sound, refs[0], keeps it in its
    // source's refs[2]), or null.
    private static Player playing(Entity options) {
        Entity sound = (Entity) ((Entity) ((Entity) options.refs[0]).refs[0]).refs[0];
        return sound == null ? null : (Player) sound.refs[2];
    }

    /**
     * A new user, on the archive the project ships, reaches the settings with keys: on the Sound
     * row right picks Off and FIRE switches sound off; left picks On and FIRE switches it on and
     * starts the menu's music (track 3 of package 6); Off again stops it.
     */
    @Test
    public void theSettingsSoundRowSwitchesTheMenusMusicOffAndOn() throws Exception {
        thesimspool midlet = StartTest.startRunning();
        try {
            Entity options = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
            assertEquals(208, StartTest.toMainMenu().mode);
            StartTest.key(-2);
            StartTest.key(-5);
            assertEquals(245, StartTest.waitFor(245, 5000).mode);
            for (int i = 0; i < 4; i++) {
                StartTest.key(-2);
            }
            StartTest.key(-4);
            StartTest.key(-5);
            assertEquals(0, options.flag);
            StartTest.key(-3);
            StartTest.key(-5);
            assertEquals(1, options.flag);
            // The game thread starts the music as it takes the key; a busy machine may take a while.
            for (int i = 0; i < 40 && (playing(options) == null || playing(options).getState() != Player.STARTED); i++) {
                Thread.sleep(50);
            }
            Player music = playing(options);
            assertNotNull(music);
            assertEquals(Player.STARTED, music.getState());
            StartTest.key(-4);
            StartTest.key(-5);
            assertEquals(0, options.flag);
            assertEquals(Player.PREFETCHED, music.getState());
        } finally {
            midlet.destroyApp(true);
            midlet.gameThread.join(5000);
        }
    }

    @Test
    public void aTrackPlaysLoopedAtItsVolumeUntilSoundIsSwitchedOff() {
        Entity options = start();
        Entity source = bank(options);
        Entity channel = (Entity) ((Entity) options.refs[0]).refs[0];
        // As a screen's button sound is started (ActorMotion.notifyIfValid).
        ActorMotion.notifyIfValid(4, true, options);
        Player player = (Player) source.refs[2];
        assertEquals(Player.STARTED, player.getState());
        assertTrue(ActorMotion.isPlayerReady(channel));
        assertEquals(1, channel.dirty);

        // Sound off (command -84) stops the channel and rewinds it; nothing starts while off.
        GameScreen.setEnabled(false, null);
        assertEquals(Player.PREFETCHED, player.getState());
        assertFalse(ActorMotion.isPlayerReady(channel));
        ActorMotion.notifyIfValid(4, true, options);
        assertEquals(Player.PREFETCHED, player.getState());
        // Every path released the lock it took.
        assertEquals(0, thesimspool.lockCounts[0]);
    }

    @Test
    public void theVolumeReachesThePlayerScaledByTheMasterVolume() {
        Entity options = start();
        Entity source = bank(options);
        // A player whose volume control keeps the level it is given.
        final int[] level = { -1 };
        final Object control = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { VolumeControl.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("setLevel")) {
                            level[0] = ((Integer) a[0]).intValue();
                        }
                        return m.getReturnType() == int.class ? (Object) Integer.valueOf(level[0]) : null;
                    }
                });
        source.refs[2] = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class },
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("getControl")) {
                            return control;
                        }
                        return m.getReturnType() == int.class ? (Object) Integer.valueOf(0) : null;
                    }
                });
        ActorMotion.notifyIfValid(4, false, options);
        // Channel volume 255 at the pool's master volume 255 is the full level, 100.
        assertEquals(100, level[0]);
        Blitter.setVolume((short) 51, (Entity) options.refs[0]);
        assertEquals(20, level[0]);
        // The lock it took is released: the count is back at 0.
        assertEquals(0, thesimspool.lockCounts[0]);
        assertEquals(51, thesimspool.getSubtreeValue((Entity) options.refs[0]));
    }

    @Test
    public void withoutSoundDataNoPlayerIsMadeAndNothingBreaks() {
        Entity options = start();
        Entity source = new Entity(239);
        ActorMotion.loadPlayer(source);
        assertNull(source.refs[2]);
        // The settings loader sets the volume of the empty channel; the exit closes the pool.
        Blitter.setVolume((short) 255, (Entity) options.refs[0]);
        assertEquals(0, thesimspool.lockCounts[0]);
        assertEquals(255, thesimspool.getSubtreeValue((Entity) options.refs[0]));
        Quaternion.releaseAll(GameScreen.getBuffer());
        assertEquals(0, thesimspool.lockCounts[0]);
    }
}
