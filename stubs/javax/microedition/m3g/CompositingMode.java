// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

/** Blending modes are 64 (ALPHA) to 68 (REPLACE); 68 is the default. */
public class CompositingMode {
    int blending = 68;
    float alphaThreshold;
    boolean alphaWriteEnabled = true;
    boolean colorWriteEnabled = true;
    boolean depthTestEnabled = true;
    boolean depthWriteEnabled = true;
    float depthOffsetFactor, depthOffsetUnits;

    public void setBlending(int mode) {
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWriteEnabled = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWriteEnabled = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
