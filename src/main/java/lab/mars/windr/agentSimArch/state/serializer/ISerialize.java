/*
 * Turns a state value into a string for State.serialize.
 */
package lab.mars.windr.agentSimArch.state.serializer;

public interface ISerialize<C>
{
    String serialize(C value);
}
