/*
 * Three-way sign of a float that treats magnitudes up to 1e-9 as zero.
 */
package lab.mars.sim.core.util;

public class MathUtils {
    public static final float epsilon = 1.e-9f;

    public static int sign(float floatNum) {
        if (Math.abs(floatNum) <= epsilon) return 0;
        return floatNum < 0 ? -1 : 1;
    }

}
