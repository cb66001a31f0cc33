/*
 * Draws a radar coverage mesh for each listed agent from the RadarEffectiveArea that a provider
 * reads out of that agent's StateMap. The MeshDrawable is stored back into the same shared state
 * map under a key made of the agent id, an optional suffix and a fixed tail. Because of this it
 * persists between updates and its shape is built only once. Later updates only move and rotate
 * it. When the provider returns null the stored drawable is removed, and a new one is built the
 * next time an area is returned.
 */
package lab.mars.windr.simUtility.drawer.radar

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.math.Vector3

import lab.mars.sim.core.graphics.DrawablePartBuilder
import lab.mars.sim.core.graphics.MeshDrawable
import lab.mars.sim.core.util.Return
import lab.mars.windr.agentSimArch.state.StateMap
import lab.mars.windr.simArchGraphics.Drawer
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName
import lab.mars.windr.simUtility.model.radar.RadarEffectiveArea
import lab.mars.windr.simUtility.utility.IStateProvider

class RadarDrawer : Drawer {
    /**
     * Every id here must map to a StateMap in the state passed to update, or the cast there fails.
     */
    private var _agentIdsList: MutableList<String>? = null
    private lateinit var _colorProvider: IStateProvider<Color, StateMap<*, *>>
    private lateinit var _effectiveAreaProvider: IStateProvider<RadarEffectiveArea, StateMap<*, *>>
    /**
     * Goes between the id and the fixed tail. With id "uav1" and suffix "Long" the key is
     * "uav1LongradarDrawable". With no suffix the key is "uav1radarDrawable".
     */
    private var suffix: String? = null

    /**
     * Needs no setup and reports itself finished at once.
     */
    override fun initial(states: Map<String, Any?>, stepDuration: Float, remainingDuration: Float): Return = Return.Finish

    @Suppress("UNCHECKED_CAST")
    override fun update(state: MutableMap<String, Any?>, stepDuration: Float, remainingDuration: Float): Return {
        for (id in _agentIdsList!!) {
            val thisAgentStateMap = state[id] as StateMap<*, *>
            val thisRadarArea = _effectiveAreaProvider.provide(thisAgentStateMap)
            if (null == thisRadarArea) {
                // Dropping the key means a stale mesh stops being drawn, and the branch below
                // rebuilds it later.
                state.remove(if (suffix == null) id + RadarDrawableSuffix else id + suffix + RadarDrawableSuffix)
                continue
            }
            // Treated as rows of Vector3 rings. Each pair of neighbouring rows is stitched into
            // quads.
            val borderPoints3D = thisRadarArea.allRoundPoints
            var radarDrawable = state[if (suffix == null) id + RadarDrawableSuffix else id + suffix + RadarDrawableSuffix] as MeshDrawable?
            if (radarDrawable == null) {
                radarDrawable = MeshDrawable()
                state[if (suffix == null) id + RadarDrawableSuffix else id + suffix + RadarDrawableSuffix] = radarDrawable
                // The mesh is built only when the drawable is first created. It therefore keeps
                // the colour and border points from that moment. Later changes to the area's shape
                // do not reshape it.
                radarDrawable.rebuildShape { builder: DrawablePartBuilder ->
                    val color = _colorProvider.provide(thisAgentStateMap)
                    val m = Material(BlendingAttribute())
                    builder.newPart()
                    // The loops stop one short so that i + 1 and j + 1 stay in range. The next row
                    // must have at least as many points as this one. Four rows of five points give
                    // 3 × 4 = 12 quads, each drawn as four triangles.
                    for (i in 0 until borderPoints3D.size - 1) {
                        val singleBorder = borderPoints3D[i] as List<Vector3>
                        val nextSingleBorder = borderPoints3D[i + 1] as List<Vector3>
                        for (j in 0 until singleBorder.size - 1) {
                            val pj = singleBorder[j]
                            val pj1 = singleBorder[j + 1]
                            val pnj = nextSingleBorder[j]
                            val pnj1 = nextSingleBorder[j + 1]
                            // 每个四边形按正反两种绕序各画一次，使两面都可见
                            if (j > singleBorder.size / 2) {
                                builder.setMaterial(m).color(color).triangle_filled(pj.x, pj.y, pj.z, pj1.x, pj1.y, pj1.z, pnj.x, pnj.y, pnj.z).triangle_filled(pnj.x, pnj.y, pnj.z,
                                        pj1.x, pj1.y, pj1.z, pnj1.x, pnj1.y, pnj1.z)
                                builder.setMaterial(m).color(color).triangle_filled(pnj.x, pnj.y, pnj.z, pj1.x, pj1.y, pj1.z, pj.x, pj.y, pj.z).triangle_filled(pnj1.x, pnj1.y, pnj1.z, pj1.x,
                                        pj1.y, pj1.z, pnj.x, pnj.y, pnj.z)
                            } else {
                                builder.setMaterial(m).color(color).triangle_filled(pj1.x, pj1.y, pj1.z, pj.x, pj.y, pj.z, pnj.x, pnj.y, pnj.z).triangle_filled(pnj.x, pnj.y, pnj.z,
                                        pnj1.x, pnj1.y, pnj1.z, pj1.x, pj1.y, pj1.z)
                                builder.setMaterial(m).color(color).triangle_filled(pnj.x, pnj.y, pnj.z, pj.x, pj.y, pj.z, pj1.x, pj1.y, pj1.z).triangle_filled(pj1.x, pj1.y, pj1.z, pnj1.x,
                                        pnj1.y, pnj1.z, pnj.x, pnj.y, pnj.z)
                            }
                        }
                    }
                }
            }
            // Applied on every update, so the mesh follows the radar even though it is never
            // rebuilt.
            val radarPosition = thisRadarArea.position
            val radarRotation = thisRadarArea.rotation
            radarDrawable.translation.set(radarPosition)
            radarDrawable.rotation.set(radarRotation)
        }
        // Never finishes, so it runs on every step.
        return Return.NotFinish
    }

    /**
     * Keeps the caller's list itself, so ids the caller adds later are drawn on the next update.
     */
    constructor(idList: MutableList<String>) {
        _agentIdsList = idList
        // By default the lobe is white, as DrawablePartBuilder draws when no colour is set.
        _colorProvider = IStateProvider { Color.WHITE }
        _effectiveAreaProvider = object : IStateProvider<RadarEffectiveArea, StateMap<*, *>> {
            override fun provide(currentState: StateMap<*, *>): RadarEffectiveArea? {
                return currentState.get<RadarEffectiveArea?>(SimUtilityAgentStateName.RadarEffectiveArea).value
            }
        }
    }

    /**
     * Draws one agent with a caller-chosen colour and the default area lookup, with no suffix.
     */
    constructor(id: String, radarColorProvider: IStateProvider<Color, StateMap<*, *>>) {
        _agentIdsList = ArrayList<String>()
        _agentIdsList!!.add(id)
        _colorProvider = radarColorProvider
        _effectiveAreaProvider = object : IStateProvider<RadarEffectiveArea, StateMap<*, *>> {
            override fun provide(currentState: StateMap<*, *>): RadarEffectiveArea? {
                return currentState.get<RadarEffectiveArea?>(SimUtilityAgentStateName.RadarEffectiveArea).value
            }
        }
    }

    /**
     * Distinct suffixes let several drawers on one agent keep separate drawables under different
     * keys. The caller also supplies the area source.
     */
    constructor(id: String, suffix: String, radarColorProvider: IStateProvider<Color, StateMap<*, *>>, effectiveAreaProvider: IStateProvider<RadarEffectiveArea, StateMap<*, *>>) {
        _agentIdsList = ArrayList<String>()
        _agentIdsList!!.add(id)
        _colorProvider = radarColorProvider
        _effectiveAreaProvider = effectiveAreaProvider
        this.suffix = suffix
    }

    companion object {
        /**
         * Appended to every drawable key in the state map.
         */
        private const val RadarDrawableSuffix = "radarDrawable"
    }
}
