/*
 * A ConcurrentHashMap of States keyed by each state's own name. Its helpers add a state, or wrap
 * raw data in a plain State, and return the map for chaining.
 */
package lab.mars.windr.agentSimArch.state;

import java.util.concurrent.ConcurrentHashMap;

public class StateMap<E extends Enum, S extends State>
        extends ConcurrentHashMap<Enum, State>
{
    /**
     * A later state with a duplicate name replaces the earlier one.
     */
    public StateMap(State... states)
    {
        super(states.length);
        for(State state : states) put(state);
    }

    @SuppressWarnings("unchecked")
    public <C> State<C>get(Enum key)
    {
        return super.get(key);
    }

    public StateMap<E, S> put(State value)
    {
        super.put(value.getName(), value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <C> StateMap<E, S> put(Enum name, C data)
    {
        super.put(name, new State(name, data));
        return this;
    }
}
