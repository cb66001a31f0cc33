/*
 * Kryo-backed serializer that writes each object together with its class, so the bytes decode
 * without a type hint. Each thread uses its own configured Kryo. Every method prints failures and
 * returns null, or nothing, instead of throwing.
 */
package lab.mars.sim.core.network.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.ClosureSerializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.SerializedLambda;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoSerializer implements SerialDeserializer {

    /**
     * Kryo instances are not thread-safe, so each thread lazily builds its own with identical
     * settings.
     */
    protected static final ThreadLocal<Kryo> kryo = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.getFieldSerializerConfig().setSerializeTransient(false);
        // Classes without a no-argument constructor are created through Objenesis instead of
        // failing.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        // These registrations let serializable lambdas be written and read back through Kryo's
        // closure support.
        kryo.register(SerializedLambda.class);
        kryo.register(ClosureSerializer.Closure.class, new ClosureSerializer());
        return kryo;
    });


    @Override
    public Object deserialize(byte[] bytes) {
        try (Input input = new Input(bytes)) {
            return kryo.get().readClassAndObject(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The caller's stream stays open, and no byte past the object is taken from it.
     */
    @Override
    public Object deserialize(InputStream stream) {
        Input input = new Input(stream) {
            @Override
            protected int fill(byte[] buffer, int offset, int count) {
                // The stream is asked for at most one byte per refill, so Input's buffer never
                // reads ahead past the object's last byte.
                return super.fill(buffer, offset, Math.min(count, 1));
            }
        };
        try {
            return kryo.get().readClassAndObject(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] serialize(Object object) {
        // Starts with a 4096-byte buffer and, with -1 as the limit, grows without bound; toBytes
        // returns only the bytes written.
        try (Output output = new Output(4096, -1)) {
            kryo.get().writeClassAndObject(output, object);
            return output.toBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The caller's stream is flushed and stays open.
     */
    @Override
    public void serialize(Object obj, OutputStream outputStream) {
        // The Output is flushed but never closed, because closing it would also close the caller's
        // stream.
        Output output = new Output(outputStream);
        try {
            kryo.get().writeClassAndObject(output, obj);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
