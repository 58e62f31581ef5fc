/**
 * The six frustum planes of a scene view: near, far, left, right, up and down at indices 0 to 5.
 */
public final class Bounds {
    public BufferHolder[] planes;

    public Bounds() {
        planes = new BufferHolder[6];
        for (int i = 0; i < 6; i++) {
            planes[i] = new BufferHolder();
        }
    }
}
