// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

/** Keeps its vertices' components (shorts, componentCount a vertex). */
public class VertexArray {
    final short[] values;
    final int componentCount;

    public VertexArray(int vertexCount, int componentCount, int componentSize) {
        values = new short[vertexCount * componentCount];
        this.componentCount = componentCount;
    }

    public void set(int firstVertex, int vertexCount, short[] values) {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, vertexCount * componentCount);
    }
}
