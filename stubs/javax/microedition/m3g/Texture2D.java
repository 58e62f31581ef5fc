// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

/** Blend functions are 224 (FUNC_ADD) to 228 (FUNC_REPLACE); filters are 208 to 210. */
public class Texture2D extends Transformable {
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    Image2D image;
    int blending = 227;
    int blendColor;
    int wrappingS = WRAP_REPEAT;
    int wrappingT = WRAP_REPEAT;
    int levelFilter = 208;
    int imageFilter = 209;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public int getBlending() {
        return blending;
    }

    public void setBlendColor(int rgb) {
        blendColor = rgb;
    }

    public int getBlendColor() {
        return blendColor;
    }

    public void setWrapping(int wrapS, int wrapT) {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }

    public int getWrappingS() {
        return wrappingS;
    }

    public int getWrappingT() {
        return wrappingT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
