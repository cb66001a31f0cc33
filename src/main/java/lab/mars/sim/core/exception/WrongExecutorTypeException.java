/*
 * Unchecked error naming a field and stating that executor fields must be subclasses of
 * java.util.concurrent.Executor.
 */
package lab.mars.sim.core.exception;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

public class WrongExecutorTypeException extends RuntimeException {
    public WrongExecutorTypeException(Field exec_field) {
        super(exec_field + ": executor field should be subclass of " + Executor.class);
    }
}
