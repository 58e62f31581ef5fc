// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/**
 * The one Graphics3D: keeps the bound target, camera, lights and viewport, and a copy of the
 * transform of each thing handed to render since the target was bound (identity for a World);
 * render and clear draw nothing.
 */
public class Graphics3D {
    private static Graphics3D instance;

    Object target;
    boolean depthBufferEnabled;
    int hints;
    Camera camera;
    Transform cameraTransform;
    final Vector lights = new Vector();
    final Vector lightTransforms = new Vector();
    int viewportX, viewportY, viewportWidth, viewportHeight;
    final Vector renderedTransforms = new Vector();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
        renderedTransforms.removeAllElements();
        depthBufferEnabled = depthBuffer;
        this.hints = hints;
    }

    public void releaseTarget() {
        target = null;
    }

    /** The transform is copied; null stands for the identity. */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = copyOf(transform);
    }

    public void resetLights() {
        lights.removeAllElements();
        lightTransforms.removeAllElements();
    }

    /** Returns the index of the light; the transform is copied, null stands for the identity. */
    public int addLight(Light light, Transform transform) {
        lights.addElement(light);
        lightTransforms.addElement(copyOf(transform));
        return lights.size() - 1;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void clear(Background background) {
    }

    public void render(World world) {
        renderedTransforms.addElement(copyOf(null));
    }

    public void render(Node node, Transform transform) {
        renderedTransforms.addElement(copyOf(transform));
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
        renderedTransforms.addElement(copyOf(transform));
    }

    private static Transform copyOf(Transform t) {
        Transform copy = new Transform();
        if (t != null) {
            copy.set(t);
        }
        return copy;
    }
}
