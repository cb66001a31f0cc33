/*
 * Calls an object's functions by numeric index, bi returning a result and uni returning none; the
 * batch forms pass the whole callable to a serializable lambda.
 */
package lab.mars.sim.core;

import lab.mars.sim.core.util.SerializableConsumer;
import lab.mars.sim.core.util.SerializableFunction;

public interface callable {
    @SuppressWarnings("unchecked")
    <ReturnType> ReturnType call_bi(int function_idx, Object... param);

    void call_uni(int function_idx, Object... param);

    @SuppressWarnings("unchecked")
    <ReturnType> ReturnType call_batch_bi(SerializableFunction<callable, ReturnType> call);

    void call_batch_uni(SerializableConsumer<callable> call);
}
