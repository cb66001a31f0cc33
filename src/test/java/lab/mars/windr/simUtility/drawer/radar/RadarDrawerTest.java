/*
 * Feeds a RadarDrawer a state map holding one radar agent's effective area and checks the mesh it
 * publishes. The first update builds the mesh at the area's transform, and a later update moves
 * the same mesh to the new transform. Once the area is null, the mesh is removed from the shared
 * map.
 */
package lab.mars.windr.simUtility.drawer.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lab.mars.sim.core.graphics.MeshDrawable;
import lab.mars.sim.core.util.Return;
import lab.mars.windr.agentSimArch.state.StateMap;
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName;
import lab.mars.windr.simUtility.model.radar.RadarEffectiveArea;

import org.junit.jupiter.api.Test;

class RadarDrawerTest {

    @Test
    void a_radar_s_mesh_follows_its_area_and_goes_with_it() {
        RadarEffectiveArea area = new RadarEffectiveArea();
        // Two small rings suffice, because the test checks only where the mesh is placed, not its
        // shape.
        area.setRadarEffectiveArea(List.of(List.of(new Vector3(), new Vector3(0, 1, 0)), List.of(new Vector3(), new Vector3(1, 0, 0))));
        area.setTransform(new Vector3(5, 6, 7), new Quaternion(Vector3.Y, 90));
        StateMap<Enum<?>, ?> radarStates = new StateMap<>();
        radarStates.put(SimUtilityAgentStateName.RadarEffectiveArea, area);
        // A mutable HashMap is used because the drawer writes its mesh into the same map it reads
        // the agent states from.
        Map<String, Object> states = new HashMap<>(Map.of("radar", radarStates));
        RadarDrawer drawer = new RadarDrawer("radar", stateMap -> Color.GREEN);

        assertEquals(Return.NotFinish, drawer.update(states, 0.1f, 0));
        MeshDrawable mesh = (MeshDrawable) states.get("radarradarDrawable");
        assertEquals(new Vector3(5, 6, 7), mesh.translation);
        assertEquals(new Quaternion(Vector3.Y, 90), mesh.rotation);

        area.setTransform(new Vector3(8, 0, 0), new Quaternion());
        drawer.update(states, 0.1f, 0);
        assertSame(mesh, states.get("radarradarDrawable"), "the mesh is built once and moved");
        assertEquals(new Vector3(8, 0, 0), mesh.translation);

        // Nulling the area inside the agent's state map, without touching the outer map, is what
        // makes the drawer drop its mesh.
        radarStates.put(SimUtilityAgentStateName.RadarEffectiveArea, (Object) null);
        drawer.update(states, 0.1f, 0);
        assertFalse(states.containsKey("radarradarDrawable"));
    }
}
