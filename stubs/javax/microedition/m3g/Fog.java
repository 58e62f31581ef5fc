// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Fog {
    public static final int EXPONENTIAL = 80;
    public static final int LINEAR = 81;

    float density = 1f;
    int color;
    int mode = LINEAR;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setColor(int rgb) {
        color = rgb;
    }
}
