/*
 * Unchecked error whose message gives a function id and the object class named as lacking a
 * function with that id.
 */
package lab.mars.sim.core.exception;

import lab.mars.sim.core.object;

public class FunctionNotExistException extends RuntimeException {
    public FunctionNotExistException(int function_idx, Class<? extends object> clz) {
        super("function with id=" + function_idx + " doesn't exist in " + clz);
    }
}
