/*
 * Base class for simulation agents that keep named, typed values in a StateMap and read and write
 * them through getState and setState. Subclasses fill the map with extendStateMap and implement
 * update. When the version flag is off, setState writes directly into the runner's own map. When
 * it is on, the map's registration and every write are queued in StateChangeFactory and take
 * effect only when apply runs. All instances share one static cached thread pool as their
 * executor.
 */
package lab.mars.windr.agentSimArch.runner;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.object;
import lab.mars.sim.core.util.string_id;
import lab.mars.windr.agentSimArch.state.IStateMapGenerator;
import lab.mars.windr.agentSimArch.state.State;
import lab.mars.windr.agentSimArch.state.StateMap;

public abstract class Runner extends object
{
    private static Executor globalExecutor;

    static{
        System.out.println("cpu cores: "+Runtime.getRuntime().availableProcessors());
        globalExecutor = Executors.newCachedThreadPool();
    }

    private StateMap<Enum, State> _internalStateMap;

    private String _id;

    @executor
    private Executor _internalExecutor;

    private boolean _useVCS = false;

    public Runner(String id, boolean useVCSToSyncStateMapModification)
    {
        super(new string_id(id));
        _id = id;
        _useVCS = useVCSToSyncStateMapModification;

        // All runners share the static cached thread pool.
         _internalExecutor = globalExecutor;
    }

    /**
     * Extend the state map in {@code Runner} by passing the state
     * map generator instance into the input parameter.
     *
     * Elements with the same key as existing ones replace the old ones.
     *
     * @param stateMapGenerator {@code stateMapGenerator} instance that has
     *                          extra elements beyond the default
     *                          {@code Runner} internal state map.
     */
    protected void extendStateMap(IStateMapGenerator stateMapGenerator)
    {
        // The first call adopts the generator's map object itself, or an empty map when the
        // generator returns null. Later calls merge into that same object.
        if(_internalStateMap == null)
        {
            _internalStateMap = stateMapGenerator.generateStateMap();
            if(_internalStateMap == null)
                _internalStateMap = new StateMap<>();
        }
        else
        {
            _internalStateMap.putAll(stateMapGenerator.generateStateMap());
        }
        if(_useVCS)
        {
            // The lambda reads _internalStateMap only when apply runs. It registers this runner's
            // map under its id so that queued setState changes can find it.
            StateChangeFactory.record(s -> s.put(_id, _internalStateMap));
        }
    }

    public void willUpdate()
    {
    }

    public void updated()
    {
    }

    @function(id = RunnerStatics.func_fixed_update_id,
            executor = RunnerStatics.executor_name)
    protected abstract void update(Object arg)
            throws IllegalAccessException;

    public final String getID() {
        return _id;
    }

    @SuppressWarnings("unchecked")
    public <C> C getState(Runner who, Enum name)
    {
        // Reads the runner's own map directly, so in version mode a queued write stays invisible
        // until apply has run. An unknown name throws NullPointerException, and a mismatched C
        // fails with ClassCastException at the caller.
        State<C> state = _internalStateMap.get(name);
        return state.getValue();
    }

    public <C> C getState(Enum name)
    {
        return getState(this, name);
    }

    public <C> void setState(Enum name, C newValue)
    {
        setState(this, name, newValue);
    }

    @SuppressWarnings("unchecked")
    public <C> void setState(Runner who, Enum name, C newValue)
    {
        if(_useVCS)
        {
            // The lookup by id needs the registration recorded by extendStateMap to sit earlier in
            // the queue, which is first-in first-out.
            StateChangeFactory.record(s->
            {
                StateMap<Enum, State> internalStateMap = (StateMap<Enum, State>) s.get(_id);
                actualSetAction(internalStateMap, who, name, newValue);
            });
        }
        else
        {
            actualSetAction(_internalStateMap, who, name, newValue);
        }
    }

    @SuppressWarnings("unchecked")
    private <C> void actualSetAction(StateMap<Enum, State> internalStateMap,
                                     Runner who, Enum name, C newValue)
    {
        State<C> state = internalStateMap.get(name);
        state.setValue(newValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Runner runner = (Runner) o;

        return Objects.equals(_id, runner._id);
    }
}
