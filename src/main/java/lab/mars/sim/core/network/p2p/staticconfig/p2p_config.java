/*
 * Reads a YAML file whose "cluster" key holds a list of single-pair ip-to-port maps, and builds
 * the sorted node table for a peer-to-peer net. An entry wrapped in a list marks the local node.
 * That node's position after sorting becomes this_idx. A missing file or malformed YAML prints the
 * error and yields null, and a cluster with no marked entry throws.
 */
package lab.mars.sim.core.network.p2p.staticconfig;

import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lab.mars.sim.core.util.IP_Port;

public class p2p_config {

    public IP_Port[] nodes;
    public int this_idx;

    public static p2p_config load(String filePath) {
        p2p_config config = new p2p_config();
        YamlReader reader = null;
        try {
            reader = new YamlReader(new FileReader(filePath));

            Object object = reader.read();
            Object ips = ((Map) object).get("cluster");
            ArrayList<IP_Port> list_node = new ArrayList<>();
            // These are single-element arrays so the forEach lambda below can change them, because
            // captured locals must be effectively final.
            final boolean[] isMe = {false};
            final IP_Port[] this_node = new IP_Port[1];
            for (Object o : (List) ips) {
                Map<String, String> ip_port;
                // Only the first map of a wrapped entry is read. Only its first pair becomes the
                // local node, because the flag is cleared after one use.
                if (o instanceof List) {
                    ip_port = (Map<String, String>) ((List) o).get(0);

                    isMe[0] = true;

                } else ip_port = (Map<String, String>) o;


                ip_port.forEach((ip, port) -> {
                    // Ports arrive as strings and are parsed here; a port that is not a number
                    // throws NumberFormatException, which this method does not catch.
                    IP_Port node = new IP_Port(ip, Integer.parseInt(port));
                    list_node.add(node);
                    if (isMe[0]) {
                        this_node[0] = node;
                        isMe[0] = false;
                    }
                });
            }
            if (this_node[0] == null) {
                throw new RuntimeException("local ip:port not specified!");
            }
            Collections.sort(list_node);
            config.this_idx = list_node.indexOf(this_node[0]);
            config.nodes = new IP_Port[list_node.size()];
            list_node.toArray(config.nodes);
            return config;
        } catch (FileNotFoundException | YamlException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

}
