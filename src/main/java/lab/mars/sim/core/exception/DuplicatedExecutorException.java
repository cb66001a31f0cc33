/*
 * Unchecked error whose message names two executor fields: first the duplicate definition, then
 * the earlier one it clashes with, cited after "see".
 */
package lab.mars.sim.core.exception;

import java.lang.reflect.Field;

public class DuplicatedExecutorException extends RuntimeException {
    public DuplicatedExecutorException(Field this_field, Field that_field) {
        super(this_field + ": duplicate definition of executor field! (see " + that_field + ")");
    }
}
