/*
 * Single-method consumer type that is also Serializable, so lambdas for it can be serialized.
 */
package lab.mars.sim.core.util;

import java.io.Serializable;

public interface SerializableConsumer<T> extends Serializable {
    void accept(T atom);
}
