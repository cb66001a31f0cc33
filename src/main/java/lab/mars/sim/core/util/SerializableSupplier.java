/*
 * Single-method supplier type that is also Serializable, so lambdas for it can be serialized.
 */
package lab.mars.sim.core.util;

import java.io.Serializable;

public interface SerializableSupplier<T> extends Serializable {
    T create();
}
