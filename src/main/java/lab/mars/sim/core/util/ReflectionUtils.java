/*
 * Applies an action to a class and then to each superclass while that superclass is still an
 * object subtype; the start class is always visited.
 */
package lab.mars.sim.core.util;

import java.util.function.Consumer;

import lab.mars.sim.core.object;

public class ReflectionUtils {
    public static void doWithClassHierarchy(Class startClz, Consumer<Class<?>> action) {
        Class<?> parentClz = startClz;
        do {
            action.accept(parentClz);
            parentClz = parentClz.getSuperclass();
        } while (parentClz != null && object.class.isAssignableFrom(parentClz));
    }

}
