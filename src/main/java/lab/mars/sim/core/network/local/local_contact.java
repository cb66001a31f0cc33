/*
 * Contact for an object kept in the same process by a local_net, passing each call straight to
 * that object's own call methods. The object reference is transient; when it is missing,
 * localizable fetches it from the local_net by object_id.
 */
package lab.mars.sim.core.network.local;

import lab.mars.sim.core.callable;
import lab.mars.sim.core.net;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.util.SerializableConsumer;
import lab.mars.sim.core.util.SerializableFunction;

public class local_contact extends contact {

    private transient object o;

    public local_contact(object.id object_id, net.id net_id, object o) {
        super(object_id, net_id);
        this.o = o;
    }

    @Override
    protected boolean localizable() {
        if (o != null) {
            return true;
        } else {
            // The net has to be found first because the object is looked up inside it, and the
            // cast requires net_id to name a local_net.
            if (!super.localizable()) {
                return false;
            }
            // If the net no longer holds this id, o stays null and the public call in contact
            // throws the not-localized exception.
            o = ((local_net) net).get(object_id);
            return o != null;
        }
    }

    @Override
    protected <ReturnType> ReturnType _call_bi(int function_idx, Object... param) {
        return o.call_bi(function_idx, param);
    }

    @Override
    public void _call_uni(int function_idx, Object... param) {
        o.call_uni(function_idx, param);
    }

    @Override
    protected <ReturnType> ReturnType _call_batch_bi(SerializableFunction<callable, ReturnType> call) {
        return o.call_batch_bi(call);
    }

    @Override
    protected void _call_batch_uni(SerializableConsumer<callable> call) {
        o.call_batch_uni(call);
    }
}
