public final class BufferHolder {
    public Entity normal;
    /**
     * The plane's offset along normal (16.16): a point lies on the inner side when its dot product
     * with normal is at most offset. It starts at zero and callers update it directly.
     */
    public int offset;

    public BufferHolder() {
        normal = new Entity(132);
        offset = 0;
    }
}
