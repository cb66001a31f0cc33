/*
 * Joins Serializer and Deserializer so one object handles both directions.
 */
package lab.mars.sim.core.network.serializer;

public interface SerialDeserializer extends Serializer, Deserializer {

}
