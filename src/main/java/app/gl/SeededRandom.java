package app.gl;

/**
 * A fixed sequence of non-negative ints: every new instance repeats the same values, so a level
 * that advances it the same number of times always draws the same numbers.
 */
public class SeededRandom {
    public long seed = 1;

    public int next() {
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int) (seed >>> 17);
    }
}
