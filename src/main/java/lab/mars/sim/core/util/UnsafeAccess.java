/*
 * Reads the private static theUnsafe field of sun.misc.Unsafe by reflection, once when the class
 * loads, and exposes it. Any failure aborts class initialisation.
 */
package lab.mars.sim.core.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class UnsafeAccess {
    public static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
