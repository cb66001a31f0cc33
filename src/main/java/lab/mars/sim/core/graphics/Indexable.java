/*
 * Declares one method, unique_id, returning an integer id for the object.
 */
package lab.mars.sim.core.graphics;

public interface Indexable {
    int unique_id();
}
