/*
 * Single-method function type that is also Serializable, so lambdas for it can be serialized.
 */
package lab.mars.sim.core.util;

import java.io.Serializable;

public interface SerializableFunction<T, R> extends Serializable {

    R apply(T t);

}
