public final class BufferHolder {
    public Entity buffer;
    /**
     * Position within buffer; callers update it directly, starting from zero.
     */
    public int offset;

    public BufferHolder() {
        buffer = new Entity(132);
        offset = 0;
    }
}
