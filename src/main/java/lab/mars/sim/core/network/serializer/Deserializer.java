/*
 * Rebuilds objects from bytes; the stream overload returns null unless an implementation overrides
 * it.
 */
package lab.mars.sim.core.network.serializer;

import java.io.InputStream;

public interface Deserializer {
    /**
     * 反序列化
     */
    Object deserialize(byte[] object);

    default Object deserialize(InputStream input) {
        return null;
    }
}
