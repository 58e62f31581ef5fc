// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format, width, height;
    byte[] pixels;

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /** The pixels are copied, so the caller's array is not kept. */
    public Image2D(int format, int width, int height, byte[] image) {
        this(format, width, height);
        pixels = (byte[]) image.clone();
    }
}
