/*
 * Serves as a handle to an object living in some net, identified by the object's id and the net's
 * id. Each public call first runs localizable, which looks the net up through sim.find on first
 * use and caches it. It then passes the call to the matching abstract _call method. If the net
 * cannot be found, every call throws a RuntimeException instead.
 */
package lab.mars.sim.core.network;

import lab.mars.sim.core.callable;
import lab.mars.sim.core.net;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.SerializableConsumer;
import lab.mars.sim.core.util.SerializableFunction;

public abstract class contact implements callable {

    public final object.id object_id;
    public final net.id net_id;
    /**
     * Marked transient, so Java serialization skips it, and localizable looks it up again from
     * net_id whenever it is null.
     */
    protected transient net net;

    public contact(object.id object_id, net.id net_id) {
        this.object_id = object_id;
        this.net_id = net_id;
    }

    /**
     * A failed lookup leaves net null, so the next call tries sim.find again instead of
     * remembering the miss.
     */
    protected boolean localizable() {
        if (net == null) {
            net = sim.find(net_id);
        }
        return net != null;
    }

    /**
     * The bi forms return a result and the uni forms return nothing; the batch forms pass one
     * function over a callable instead of a function index and arguments.
     */
    protected abstract <ReturnType> ReturnType _call_bi(int function_idx, Object... param);

    protected abstract void _call_uni(int function_idx, Object... param);

    protected abstract <ReturnType> ReturnType _call_batch_bi(SerializableFunction<callable, ReturnType> call);

    protected abstract void _call_batch_uni(SerializableConsumer<callable> call);

    @Override
    public <ReturnType> ReturnType call_bi(int function_idx, Object... param) {
        if (localizable()) {
            return _call_bi(function_idx, param);
        } else {
            throw new RuntimeException("object cannot be localized!");
        }
    }

    @Override
    public void call_uni(int function_idx, Object... param) {
        if (localizable()) {
            _call_uni(function_idx, param);
        } else {
            throw new RuntimeException("object cannot be localized!");
        }
    }

    @Override
    public <ReturnType> ReturnType call_batch_bi(SerializableFunction<callable, ReturnType> call) {
        if (localizable()) {
            return _call_batch_bi(call);
        } else {
            throw new RuntimeException("object cannot be localized!");
        }
    }

    @Override
    public void call_batch_uni(SerializableConsumer<callable> call) {
        if (localizable()) {
            _call_batch_uni(call);
        } else {
            throw new RuntimeException("object cannot be localized!");
        }
    }
}
