/*
 * Turns objects into bytes; the stream overload does nothing unless overridden.
 */
package lab.mars.sim.core.network.serializer;

import java.io.OutputStream;

public interface Serializer {
    /**
     * 序列化
     */
    byte[] serialize(Object object);

    default void serialize(Object obj, OutputStream outputStream) {

    }
}
