/*
 * Unchecked error whose message names the given executor field and states that only one default
 * executor is allowed.
 */
package lab.mars.sim.core.exception;

import java.lang.reflect.Field;

public class DuplicatedDefaultExecutorException extends RuntimeException {
    public DuplicatedDefaultExecutorException(Field exec_field) {
        super(exec_field + ": there should be only one default executor !");
    }
}
