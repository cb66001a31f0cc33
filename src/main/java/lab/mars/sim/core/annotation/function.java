/*
 * Runtime method annotation giving the function id that object uses as the call index, and
 * optionally the name of an executor field.
 */
package lab.mars.sim.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface function {
    int id();

    String executor() default "";
}
