/*
 * Unchecked error reporting two methods that share one function id, with the second method cited
 * after "see".
 */
package lab.mars.sim.core.exception;

import java.lang.reflect.Method;

public class DuplicatedFunctionIDException extends RuntimeException {
    public DuplicatedFunctionIDException(Method this_method, Method that_method) {
        super(this_method + ": function id duplicates! (see " + that_method + ")");
    }
}
