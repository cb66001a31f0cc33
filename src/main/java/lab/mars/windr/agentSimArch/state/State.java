/*
 * A named, mutable value cell stored in a StateMap. It can carry a serializer and a deserializer
 * that convert the value to and from a string.
 */
package lab.mars.windr.agentSimArch.state;

import lab.mars.windr.agentSimArch.state.serializer.IDeserialize;
import lab.mars.windr.agentSimArch.state.serializer.ISerialize;

public final class State<C>
{
    private Enum _name;
    private C _value;
    private ISerialize<C> _serializer;
    private IDeserialize<C> _deserializer;

    /**
     * Leaves both converters null, so serialize returns null and deserialize does nothing.
     */
    public State(Enum name, C value)
    {
        _name = name;
        _value = value;
        _serializer = null;
        _deserializer = null;
    }

    public State(Enum name, C value, ISerialize<C> serializer, IDeserialize<C> deserializer)
    {
        _name = name;
        _value = value;
        _serializer = serializer;
        _deserializer = deserializer;
    }

    public Enum getName()
    {
        return _name;
    }

    public C getValue()
    {
        return _value;
    }

    public void setValue(C newValue)
    {
        _value = newValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        State state = (State) o;

        // Equality and hashCode both use the name and the value, so the value must be non-null,
        // and the hash changes after setValue.
        if (!_name.equals(state._name)) return false;
        return _value.equals(state._value);
    }

    @Override
    public int hashCode() {
        int result = _name.hashCode();
        result = 31 * result + _value.hashCode();
        return result;
    }

    public String serialize()
    {
        return _serializer == null ? null : _serializer.serialize(_value);
    }

    public void deserialize(String data)
    {
        if(_deserializer != null)
            _value = _deserializer.deserialize(data);
    }
}
