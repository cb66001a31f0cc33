/*
 * Source-only method marker with no members; it is dropped at compile time, so nothing can read it
 * at runtime.
 */
package lab.mars.sim.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
@Inherited
public @interface CalledBySingleThread {
}
