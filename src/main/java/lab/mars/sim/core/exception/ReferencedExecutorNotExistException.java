/*
 * Unchecked error naming a method and the executor name it references, stating that no such
 * executor exists.
 */
package lab.mars.sim.core.exception;

import java.lang.reflect.Method;

public class ReferencedExecutorNotExistException extends RuntimeException {
    public ReferencedExecutorNotExistException(Method method, String ref_exec) {
        super(method + ": executor " + ref_exec + " doesn't exist!");
    }
}
