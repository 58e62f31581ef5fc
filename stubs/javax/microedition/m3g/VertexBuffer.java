// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

/** Keeps its positions with their scale and bias, and the colour of every vertex. */
public class VertexBuffer {
    VertexArray positions;
    float positionScale;
    float[] positionBias;
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
