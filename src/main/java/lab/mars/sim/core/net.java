/*
 * Abstract network identified by a net.id, under which sim registers it: subclasses implement
 * start, stop, find by object id, add from a serializable supplier and remove by contact, each
 * returning a type chosen by the caller. The no-argument start and the supplier-only add pass a
 * null parameter array, not an empty one.
 */
package lab.mars.sim.core;

import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.util.SerializableSupplier;

public abstract class net {
    public final id id;

    public interface id {
    }

    public net(id id) {
        this.id = id;
    }

    public <ReturnType> ReturnType start() throws Exception {
        return start((Object[]) null);
    }

    @SuppressWarnings("unchecked")
    public abstract <ReturnType> ReturnType start(Object... params) throws Exception;

    @SuppressWarnings("unchecked")
    public abstract <ReturnType> ReturnType stop() throws Exception;

    @SuppressWarnings("unchecked")
    public abstract <ReturnType> ReturnType find(object.id object_id);

    public <ReturnType> ReturnType add(SerializableSupplier<? extends object> _object) {
        return add(_object, (Object[]) null);
    }

    @SuppressWarnings("unchecked")
    public abstract <ReturnType> ReturnType add(SerializableSupplier<? extends object> _object, Object... params);

    @SuppressWarnings("unchecked")
    public abstract <ReturnType> ReturnType remove(contact net_contact);
}
