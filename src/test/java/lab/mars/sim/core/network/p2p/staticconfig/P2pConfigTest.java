/*
 * Checks that p2p_config.load turns a YAML cluster list into sorted IP_Port nodes and finds the
 * local entry, and that YamlParser.loadYAML fills a plain class's public fields. Each check first
 * writes its YAML into a JUnit temporary directory, so the loaders read a real file path.
 */
package lab.mars.sim.core.network.p2p.staticconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lab.mars.sim.core.util.IP_Port;
import lab.mars.sim.core.util.YamlParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class P2pConfigTest {

    /**
     * Target for loadYAML: it has public fields and no constructor, and the field names match the
     * YAML keys name, port and peers.
     */
    public static class Settings {
        public String name;
        public int port;
        public List<String> peers;
    }

    @Test
    void a_cluster_file_gives_the_sorted_nodes_and_the_index_of_the_marked_local_one(@TempDir Path dir) throws Exception {
        // The local node is marked by nesting it one list deeper ("- - "). The entries are written
        // as 9003, 9002, 9001, so the assertion below shows they were sorted.
        Path cluster = Files.writeString(dir.resolve("cluster.yml"), String.join("\n",
                "cluster:",
                "  - 127.0.0.1: 9003",
                "  - - 127.0.0.1: 9002",
                "  - 127.0.0.1: 9001",
                ""));
        p2p_config config = p2p_config.load(cluster.toString());
        assertArrayEquals(new IP_Port[]{new IP_Port("127.0.0.1", 9001), new IP_Port("127.0.0.1", 9002), new IP_Port("127.0.0.1", 9003)}, config.nodes);
        // The marked 9002 entry sits at index 1 of the sorted nodes.
        assertEquals(1, config.this_idx);

        Path unmarked = Files.writeString(dir.resolve("unmarked.yml"), "cluster:\n  - 127.0.0.1: 9001\n");
        // A file with no nested entry has no local node, so load throws a RuntimeException with
        // exactly this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> p2p_config.load(unmarked.toString()));
        assertEquals("local ip:port not specified!", e.getMessage());
    }

    @Test
    void a_settings_file_is_read_into_a_class(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("settings.yml"), "name: node\nport: 9001\npeers:\n  - a\n  - b\n");
        Settings settings = YamlParser.loadYAML(file.toString(), Settings.class);
        assertEquals("node", settings.name);
        assertEquals(9001, settings.port);
        assertEquals(List.of("a", "b"), settings.peers);
    }
}
