/*
 * A net subclass whose constructor passes its id to net. Its find, add, remove, start and stop
 * each return null with no other effect, so callers get null for whatever type they expect.
 */
package lab.mars.sim.core.network.tcp;

import lab.mars.sim.core.net;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.util.SerializableSupplier;

public class tcp_net extends net {


    public tcp_net(id net_id) {
        super(net_id);

    }

    @Override
    public <ReturnType> ReturnType find(object.id object_id) {

        return null;
    }

    @Override
    public <ReturnType> ReturnType add(SerializableSupplier<? extends object> _object, Object... config) {
        return null;
    }

    @Override
    public <ReturnType> ReturnType remove(contact contact) {
        return null;
    }

    @Override
    public <ReturnType> ReturnType start(Object... config) {
        return null;
    }

    @Override
    public <ReturnType> ReturnType stop() {
        return null;
    }
}
