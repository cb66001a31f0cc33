/*
 * Contact for an object that lives on the node named by server_addr. Each call form first checks
 * whether that node is this one. If it is, the call runs directly on the object found in
 * sim.local_net. Otherwise it goes through multicast_net.send_call_request, and bidirectional
 * calls return the pending async produced there instead of the real result.
 */
package lab.mars.sim.core.network.p2p.multicast;

import lab.mars.sim.core.callable;
import lab.mars.sim.core.net;
import lab.mars.sim.core.network.contact;
import lab.mars.sim.core.object;
import lab.mars.sim.core.sim;
import lab.mars.sim.core.util.IP_Port;
import lab.mars.sim.core.util.SerializableConsumer;
import lab.mars.sim.core.util.SerializableFunction;

public class multicast_contact extends contact {

    
    public final IP_Port server_addr;

    public multicast_contact(object.id object_id, net.id net_id, IP_Port server_addr) {
        super(object_id, net_id);
        this.server_addr = server_addr;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <ReturnType> ReturnType _call_bi(int function_idx, Object... param) {
        multicast_net m_net = (multicast_net) net;
        if (server_addr.equals(m_net.this_addr())) {
            // Locally the callable's own result is returned, so the same call can give a plain
            // value here and an async for a remote object.
            return sim.local_net.find(object_id).call_bi(function_idx, param);
        } else {
            return m_net.send_call_request(server_addr, object_id, c -> {
                return c.call_bi(function_idx, param);
            });
        }
    }

    @Override
    public void _call_uni(int function_idx, Object... param) {
        multicast_net m_net = (multicast_net) net;
        if (server_addr.equals(m_net.this_addr())) {
            sim.local_net.find(object_id).call_uni(function_idx, param);
        } else {
            // The consumer overload is chosen, so no async id is assigned and nothing is sent
            // back.
            m_net.send_call_request(server_addr, object_id, c -> {
                c.call_uni(function_idx, param);
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <ReturnType> ReturnType _call_batch_bi(SerializableFunction<callable, ReturnType> call) {
        multicast_net m_net = (multicast_net) net;
        if (server_addr.equals(m_net.this_addr())) {
            return sim.local_net.find(object_id).call_batch_bi(call);
        } else {
            return m_net.send_call_request(server_addr, object_id, call);
        }
    }

    @Override
    protected void _call_batch_uni(SerializableConsumer<callable> call) {
        multicast_net m_net = (multicast_net) net;
        if (server_addr.equals(m_net.this_addr())) {
            sim.local_net.find(object_id).call_batch_uni(call);
        } else {
            m_net.send_call_request(server_addr, object_id, call);
        }
    }

}
