/*
 * Starts a game whose state is a NetConnectionState built on Distance, with agents n1, n2 and n3,
 * then queries it over a line-based TCP connection on local port 10000. Each command line gets one
 * reply line: JSON weights, JSON lists of connectable agents, or an error text for an unknown
 * command.
 */
package lab.mars.windr.simUtility.netConnectable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lab.mars.windr.Wait;
import lab.mars.windr.agentSimArch.agent.Agent;
import lab.mars.windr.agentSimArch.game.Game;
import lab.mars.windr.agentSimArch.game.GameConfiguration;
import lab.mars.windr.agentSimArch.game.Global;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NetConnectionStateTest {

    /**
     * Agents n1, n2, n3 on a line: the weight is their distance, and neighbours connect.
     */
    static class Distance implements WeightCalculator {
        @Override
        public float calculate(Agent firstAgent, Agent secondAgent) {
            // Uses only the character at index 1 of each id, so n1 and n3 give |'1' - '3'| = 2.
            return Math.abs(firstAgent.getID().charAt(1) - secondAgent.getID().charAt(1));
        }

        @Override
        public boolean dealWeight(float weight) {
            // Only weight 1, meaning neighbours, passes; n1 and n3 at weight 2 do not connect.
            return weight < 1.5f;
        }
    }

    @Test
    void a_client_gets_the_weights_and_the_connectable_lists_as_json() throws Exception {
        Game.start(new GameConfiguration(0.1f, new NetConnectionState(new Distance()),
                () -> new ArrayList<>(List.of(new Agent("n1") {}, new Agent("n2") {}, new Agent("n3") {}))), false);
        Wait.until(() -> Global.now() > 1);
        try (Socket socket = new Socket("127.0.0.1", 10000)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

            out.println("get weight");
            JSONObject weights = new JSONObject(in.readLine());
            assertEquals(2.0, weights.getJSONObject("n1").getDouble("n3"));
            assertEquals(1.0, weights.getJSONObject("n3").getDouble("n2"));
            // n2's object holds only n1 and n3, so no agent is paired with itself.
            assertEquals(2, weights.getJSONObject("n2").length());

            out.println("get result");
            JSONObject connectable = new JSONObject(in.readLine());
            // n1's only neighbour is n2, and n2 lists both of its neighbours in id order.
            assertEquals(List.of("n2"), connectable.getJSONArray("n1").toList());
            assertEquals(List.of("n1", "n3"), connectable.getJSONArray("n2").toList());

            out.println("get everything");
            assertEquals("invalid command", in.readLine());
        }
        Game.end();
    }
}
