/**
 * A rotation in fixed point (w = 1 << 28 with x, y and z at 0 is the identity), and the holder of
 * many static helpers that work on the game's records.
 */
public class Quaternion {
    public int w;
    public int x;
    public int y;
    public int z;
}
