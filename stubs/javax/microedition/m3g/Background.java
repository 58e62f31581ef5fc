// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Background {
    boolean colorClearEnabled = true;
    boolean depthClearEnabled = true;

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }
}
