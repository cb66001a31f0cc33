/*
 * Keeps objects and their contacts in two concurrent maps keyed by object id, all within one
 * process. add builds the object, wraps it in a local_contact and stores both. find reads
 * contacts, the package-level get reads objects for local_contact, and remove drops both entries.
 * start and stop do no work and only report success.
 */
package lab.mars.sim.core.network.local;

import java.util.Map;

import lab.mars.sim.core.net;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.util.SerializableSupplier;

import org.jctools.maps.NonBlockingHashMap;

public class local_net extends net {

    private Map<object.id, contact> contacts = new NonBlockingHashMap<>();
    private Map<object.id, object> objects = new NonBlockingHashMap<>();

    public local_net(net.id id) {
        super(id);
    }

    object get(object.id object_id) {
        return objects.get(object_id);
    }

    @Override
    public contact find(object.id object_id) {
        return contacts.get(object_id);
    }

    @Override
    public <ReturnType> ReturnType add(SerializableSupplier<? extends object> _object, Object... config) {
        object o = _object.create();
        contact c = new local_contact(o.id, this.id, o);
        // An object whose id is already present silently replaces both existing map entries.
        contacts.put(o.id, c);
        objects.put(o.id, o);
        // The caller's ReturnType has to fit a contact, or the unchecked cast fails where the
        // result is used.
        return (ReturnType) c;
    }

    @Override
    public Boolean remove(contact contactToRemove) {
        // The result reflects only the contacts map, so removing an id that was never added
        // returns false.
        objects.remove(contactToRemove.object_id);
        return contacts.remove(contactToRemove.object_id) != null;
    }

    @Override
    public Boolean start(Object... config) {
        return true;
    }

    @Override
    public Boolean stop() {
        return true;
    }
}
