/*
 * Marks an Executor field for runtime reflection; object registers it under its field name, and
 * Default makes it the fallback executor.
 */
package lab.mars.sim.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface executor {
    boolean Default() default false;
}
