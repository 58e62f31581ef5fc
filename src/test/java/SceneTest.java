import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 13: a 3D view (code 54) wraps a scene (143, holding the camera scene 22 that thesimspool.initScene
 * fills). Its meshes are culled against the camera's frustum, queued in the render target and handed
 * to Graphics3D (the stand-in in stubs/ keeps its state and draws nothing).
 */
public class SceneTest {
    private static final int PI = 205887;

    @BeforeClass
    public static void startEmulator() throws Exception {
        StartTest.startStopped();
    }

    @After
    public void release() {
        Blitter.releaseGraphics(new Entity(88));
    }

    private static Object g3d(String field) throws Exception {
        Field f = Graphics3D.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(Graphics3D.getInstance());
    }

    private static float[] matrix(Transform t) {
        float[] m = new float[16];
        t.get(m);
        return m;
    }

    // A mesh node (code 116) with its appearance, vertices and bounding sphere (radius 1) at x, y, z.
    private static Entity mesh(int x, int y, int z) {
        Entity mesh = new Entity(116);
        mesh.refs[1] = new Entity(9);
        mesh.refs[6] = new Entity(200);
        mesh.refs[4] = new Entity(21);
        Entity sphere = new Entity(209);
        Blitter.setScale(1 << 16, sphere);
        Entity centre = (Entity) sphere.refs[0];
        centre.values[0] = x << 16;
        centre.values[1] = y << 16;
        centre.values[2] = z << 16;
        mesh.refs[5] = sphere;
        return mesh;
    }

    // A box node culled by its corners (level 1), from x, y, z to x + 2, y + 2, z + 2.
    private static Entity box(int x, int y, int z) {
        Entity box = new Entity(116);
        box.level = 1;
        box.refs[2] = new Entity(new Entity(x << 16, y << 16, z << 16, 132),
                new Entity(x + 2 << 16, y + 2 << 16, z + 2 << 16, 132), 182);
        return box;
    }

    private static Entity screenTarget(int x, int y, int width, int height) {
        Entity target = new Entity(new int[] {320, 240, 24}, 107);
        target.refs[11] = thesimspool.renderer.graphics;
        thesimspool.setBounds((short) x, (short) y, (short) width, (short) height, target);
        return target;
    }

    @Test
    public void viewDrawsItsMeshThroughTheCamera() throws Exception {
        Entity view = new Entity(54);
        view.enabled = 320;
        view.flag = 240;
        view.refs[6] = mesh(0, 0, -10);
        // The camera stands 5 units back on z and looks down -z.
        Blitter.queueEvent(new Entity(0, 0, 5 << 16, 132), new Quaternion(), view);
        Entity target = screenTarget(10, 20, 200, 100);
        GameScreen.drawEntity(target, view);

        // The mesh went to the queue, which renderScene drew and emptied.
        assertEquals(-1, target.values[2]);
        assertEquals(0, ((Entity[]) target.refs[0])[0].values[1]);
        // The camera took the view's pose, the projection of its frustum and the target's clip as
        // its viewport.
        Entity camera = (Entity) ((Entity) view.refs[10]).refs[3];
        assertSame(camera.refs[35], g3d("camera"));
        assertEquals(5f, matrix((Transform) g3d("cameraTransform"))[11], 0.001f);
        assertEquals(10, g3d("viewportX"));
        assertEquals(20, g3d("viewportY"));
        assertEquals(200, g3d("viewportWidth"));
        assertEquals(100, g3d("viewportHeight"));
        Graphics g = thesimspool.renderer.graphics;
        assertEquals(10, g.getClipX());
        assertEquals(20, g.getClipY());
        assertEquals(200, g.getClipWidth());
        assertEquals(100, g.getClipHeight());
        // A lone view gives its target back.
        assertFalse(thesimspool.targetBound);
        assertNull(g3d("target"));
    }

    @Test
    public void culledMeshesBindNothing() throws Exception {
        Entity view = new Entity(54);
        view.enabled = 320;
        view.flag = 240;
        view.refs[6] = mesh(0, 0, 20);
        Blitter.queueEvent(new Entity(0, 0, 5 << 16, 132), new Quaternion(), view);
        Graphics3D.getInstance().setViewport(0, 0, 1, 1);
        Entity target = screenTarget(0, 0, 320, 240);
        GameScreen.drawEntity(target, view);
        // Behind the camera: nothing queued, so the target is neither bound nor drawn.
        assertEquals(-1, target.values[2]);
        assertFalse(thesimspool.targetBound);
        assertEquals(1, g3d("viewportWidth"));
        // The same mesh in front, inside a translation node that moves it there.
        Entity move = new Entity(203);
        ((Entity) move.refs[2]).values[2] = -30 << 16;
        move.layer = 0;
        move.refs[1] = mesh(0, 0, 20);
        view.refs[6] = move;
        GameScreen.drawEntity(target, view);
        assertEquals(320, g3d("viewportWidth"));
    }

    @Test
    public void frustumFollowsTheCamera() {
        Entity scene = (Entity) new Entity(54).refs[10];
        Blitter.queueEvent(new Entity(0, 0, 0, 132), new Quaternion(), scene);
        // In front, behind, beyond the far plane (200), off each side, and across the left plane.
        assertEquals(1, ActorMotion.classifyBox(scene, mesh(0, 0, -10)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(0, 0, 10)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(0, 0, -300)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(-20, 0, -10)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(20, 0, -10)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(0, 20, -10)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(0, -20, -10)));
        assertEquals(0, ActorMotion.classifyBox(scene, mesh(-10, 0, -10)));
        // Boxes test their corners against the same planes; a hidden node (layer 0) is culled.
        assertEquals(1, ActorMotion.classifyBox(scene, box(-1, -1, -11)));
        assertEquals(0, ActorMotion.classifyBox(scene, box(-11, -1, -11)));
        assertEquals(-1, ActorMotion.classifyBox(scene, box(-1, -1, 10)));
        Entity hidden = mesh(0, 0, -10);
        hidden.layer = 0;
        assertEquals(-1, ActorMotion.classifyBox(scene, hidden));

        // Turned half round about y, the camera sees what was behind it.
        Quaternion back = new Quaternion(new Entity(0, 1 << 16, 0, 132), PI, 16);
        Blitter.queueEvent(new Entity(0, 0, 0, 132), back, scene);
        assertEquals(1, ActorMotion.classifyBox(scene, mesh(0, 0, 10)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(0, 0, -10)));
        // Moved, it carries its planes along.
        Blitter.queueEvent(new Entity(0, 0, 300 << 16, 132), new Quaternion(), scene);
        assertEquals(1, ActorMotion.classifyBox(scene, mesh(0, 0, 250)));
        assertEquals(-1, ActorMotion.classifyBox(scene, mesh(0, 0, -10)));
    }

    @Test
    public void targetIsBoundOnceAndReleasedOnce() throws Exception {
        Entity scene = (Entity) new Entity(54).refs[10];
        Entity target = screenTarget(0, 0, 100, 50);
        GameScreen.prepareView(target, scene);
        target.dirty = 1;
        Blitter.bindRenderTarget(scene);
        assertTrue(thesimspool.targetBound);
        assertSame(thesimspool.renderer.graphics, g3d("target"));
        assertEquals(Boolean.TRUE, g3d("depthBufferEnabled"));
        // A second bind while bound keeps the first target; the scene's own release gives it back.
        GameScreen.prepareView(screenTarget(50, 50, 10, 10), scene);
        Blitter.bindRenderTarget(scene);
        assertEquals(100, thesimspool.renderer.graphics.getClipWidth());
        Blitter.releaseGraphics(scene);
        assertFalse(thesimspool.targetBound);
        assertNull(g3d("target"));
        Blitter.releaseGraphics(scene);
        assertFalse(thesimspool.targetBound);
    }

    @Test
    public void renderSceneBuildsTheProjectionOnce() throws Exception {
        Entity scene = (Entity) new Entity(54).refs[10];
        Entity camera = (Entity) scene.refs[3];
        Entity target = screenTarget(0, 0, 320, 240);
        GameScreen.prepareView(target, scene);
        Blitter.queueEvent(new Entity(0, 0, 0, 132), new Quaternion(), scene);
        // A translation node places the mesh; it waits in the queue with its matrix.
        Entity move = new Entity(203);
        Entity offset = (Entity) move.refs[2];
        offset.values[0] = 1 << 16;
        offset.values[1] = 2 << 16;
        offset.values[2] = -30 << 16;
        move.layer = 0;
        move.refs[1] = mesh(0, 0, 20);
        GameScreen.renderNode(scene, move);
        assertEquals(0, target.values[2]);
        Entity queued = ((Entity[]) ((Entity[]) target.refs[0])[0].refs[0])[0];
        int[] placed = ((Entity) queued.refs[1]).values;
        assertEquals(1 << 16, placed[0]);
        assertEquals(0, placed[1]);
        assertEquals(1 << 16, placed[3]);
        assertEquals(1 << 16, placed[5]);
        assertEquals(2 << 16, placed[7]);
        assertEquals(1 << 16, placed[10]);
        assertEquals(-30 << 16, placed[11]);
        ActorMotion.renderScene(target);
        // Near 0.05, far 200, the view plane 2 wide and 1.5 high at the near distance.
        float[] projection = matrix(projectionOf((Camera) camera.refs[35]));
        assertEquals(1f, projection[0], 0.001f);
        assertEquals(4f / 3f, projection[5], 0.001f);
        assertEquals(-1.0005f, projection[10], 0.001f);
        assertEquals(-0.1f, projection[11], 0.001f);
        assertEquals(-1f, projection[14], 0.001f);
        assertEquals(1, camera.level);
        // Cached: a changed near distance does not rebuild it until level is cleared.
        camera.values[1] = -1 << 16;
        GameScreen.renderNode(scene, mesh(0, 0, -10));
        ActorMotion.renderScene(target);
        assertEquals(-0.1f, matrix(projectionOf((Camera) camera.refs[35]))[11], 0.001f);
        // An empty queue touches nothing.
        Graphics3D.getInstance().setCamera(null, null);
        ActorMotion.renderScene(target);
        assertNull(g3d("camera"));
    }

    /**
     * Job 13 from the start: on the game screen reached with keys, each frame binds the target and
     * hands the table's camera and the table's and the balls' meshes to Graphics3D, each ball where
     * the physics has it, before a shot and where they came to rest after it; the cue lies behind
     * the cue ball along the aim until the shot.
     */
    @Test
    public void aGameFromTheMenusHandsTheTableAndItsBallsToTheRenderer() throws Exception {
        thesimspool running = StartTest.startRunning();
        try {
            Entity screen = PoolTest.toNewGameAgainstTheComputer();
            Entity game = (Entity) screen.refs[14];
            PoolTest.waitForAim(screen);
            // The cue (the table view's flag 28, in the balls' group) is shown behind the cue
            // ball, opposite the aim, and follows it as a held key turns it.
            Entity cue = ((Entity[]) ((Entity) screen.refs[9]).refs[35])[28];
            Entity cueMotion = (Entity) ((Entity) game.refs[3]).refs[0];
            assertCueBehindTheCueBall(cue, cueMotion, game);
            // The camera stands behind the cue ball and looks down the aim: every ball is drawn,
            // the cue ball among them, and the cue.
            assertDrawnWhereTheyLie(16, game, cue);
            thesimspool.renderer.keyPressed(-3);
            Thread.sleep(800);
            thesimspool.renderer.keyReleased(-3);
            Thread.sleep(100);
            assertNotEquals(0, GameScreen.getRotation((Entity) cue.refs[1]).y);
            assertCueBehindTheCueBall(cue, cueMotion, game);
            StartTest.key(-5);
            PoolTest.waitForPhase(6, screen);
            StartTest.key(-5);
            PoolTest.waitForPhase(8, screen);
            StartTest.key(-5);
            // The shot is judged (12) once the balls have come to rest; the camera follows the
            // cue ball, so the balls still in its view are drawn where they stopped.
            for (int i = 0; i < 300 && screen.values[5] != 12; i++) {
                Thread.sleep(20);
            }
            assertEquals("the cue is put away", 0, ((Entity) ((Entity) cue.refs[1]).refs[1]).layer);
            assertDrawnWhereTheyLie(0, game, cue);
        } finally {
            running.destroyApp(true);
            running.gameThread.join(5000);
        }
    }

    private static void assertCueBehindTheCueBall(Entity cue, Entity cueMotion, Entity game) {
        assertEquals("shown", 1, ((Entity) ((Entity) cue.refs[1]).refs[1]).layer);
        int[] aim = ActorMotion.invertOffset(2, cueMotion).values;
        int[] place = ((Entity) cue.refs[2]).values;
        Blitter ball = PoolTest.ball(0, game);
        assertEquals(ball.sourceY - (int) ((long) aim[0] * 2327 >> 16), place[0], 2);
        assertEquals(ball.sourceZ - (int) ((long) aim[2] * 2327 >> 16), place[2], 2);
    }

    // The last whole frame drew, through a camera, the table (at the origin), at least that many
    // balls, each at the place of a ball on the table or lying in a pocket (2048: a cue ball
    // pocketed, until the next turn's setup puts it back), and the cue at its place while it is
    // shown.
    private static void assertDrawnWhereTheyLie(int least, Entity game, Entity cue) throws Exception {
        Object[] drawn = null;
        for (int i = 0; i < 40 && (drawn == null || drawn.length <= least); i++) {
            Thread.sleep(50);
            drawn = ((java.util.Vector) g3d("renderedTransforms")).toArray();
        }
        assertNotNull(g3d("camera"));
        int[] cuePlace = ((Entity) cue.refs[2]).values;
        boolean cueShown = ((Entity) ((Entity) cue.refs[1]).refs[1]).layer != 0;
        int balls = 0;
        boolean table = false, cueDrawn = false;
        for (int i = 0; i < drawn.length; i++) {
            float[] m = matrix((Transform) drawn[i]);
            int x = Math.round(m[3] * 65536), z = Math.round(m[11] * 65536);
            boolean found = false;
            for (int b = 0; b < 16; b++) {
                Blitter ball = PoolTest.ball(b, game);
                found |= (ball.flags & 0x81f) != 0 && Math.abs(ball.sourceY - x) < 2 && Math.abs(ball.sourceZ - z) < 2;
            }
            boolean atCue = Math.abs(cuePlace[0] - x) < 2 && Math.abs(cuePlace[2] - z) < 2;
            table |= x == 0 && z == 0;
            cueDrawn |= atCue;
            balls += found ? 1 : 0;
            assertTrue("drawn at " + x + ", " + z, found || atCue && cueShown || x == 0 && z == 0);
        }
        assertTrue("the table", table);
        assertTrue(balls + " balls", balls >= least);
        assertEquals("the cue", cueShown, cueDrawn);
    }

    private static Transform projectionOf(Camera camera) throws Exception {
        Field f = Camera.class.getDeclaredField("projection");
        f.setAccessible(true);
        return (Transform) f.get(camera);
    }
}
