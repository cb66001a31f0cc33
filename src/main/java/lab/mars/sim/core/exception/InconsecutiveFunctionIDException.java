/*
 * Unchecked error stating that function ids must be consecutive and naming the id that was
 * skipped.
 */
package lab.mars.sim.core.exception;

public class InconsecutiveFunctionIDException extends RuntimeException {
    public InconsecutiveFunctionIDException(int skipped_id) {
        super("function id should be consecutive, but id=" + skipped_id + " is skipped!");
    }
}
