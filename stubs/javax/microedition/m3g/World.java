// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }
}
