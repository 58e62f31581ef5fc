// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class PolygonMode {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;

    int culling = CULL_BACK;
    int shading = SHADE_SMOOTH;
    boolean twoSidedLightingEnabled;
    boolean localCameraLightingEnabled;
    boolean perspectiveCorrectionEnabled;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLightingEnabled = enable;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLightingEnabled = enable;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrectionEnabled = enable;
    }
}
