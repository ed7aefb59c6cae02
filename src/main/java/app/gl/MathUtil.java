/*
 * Random integer helpers built on Math.random, cast to int.
 */
package app.gl;

public abstract class MathUtil {

    /**
     * For non-negative min the result lies in [min, max): randomRange(2, 5) gives 2, 3 or 4.
     */
    public static int randomRange(int min, int max) {
        return (int) (min + Math.random() * (max - min));

    }

    public static int randomInclusive(int min, int max) {
        return (int) (min + Math.random() * (max - min + 1));

    }
}
