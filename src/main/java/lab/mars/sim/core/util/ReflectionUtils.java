package lab.mars.sim.core.util;

import java.util.function.Consumer;

import lab.mars.sim.core.object;

public class ReflectionUtils {
    public static void doWithClassHierarchy(Class startClz, Consumer<Class<?>> clz) {
        Class<?> parentClz = startClz;
        do {
            clz.accept(parentClz);
            parentClz = parentClz.getSuperclass();
        } while (parentClz != null && object.class.isAssignableFrom(parentClz));
    }

}
