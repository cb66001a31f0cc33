/*
 * Turns a string back into a state value for State.deserialize.
 */
package lab.mars.windr.agentSimArch.state.serializer;

public interface IDeserialize<C>
{
    C deserialize(String data);
}
