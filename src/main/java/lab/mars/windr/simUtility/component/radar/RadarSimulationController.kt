/*
 * Models a radar's detection volume as the collision body of the agent it is bound to. Each
 * refresh reads the agent's radar model. When the radar is on and no area is stored, it solves a
 * range formula over beam angles for an outline, sweeps that outline into rings of 3D points, and
 * installs their convex hull as the collision shape. While on, it also publishes a copy of the
 * area at the current world transform. When off, it clears the area, swaps in a zero-radius sphere
 * and re-arms the hull build.
 */
package lab.mars.windr.simUtility.component.radar

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape
import com.badlogic.gdx.physics.bullet.collision.btConvexHullShape
import com.badlogic.gdx.physics.bullet.collision.btSphereShape

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.agentSimArch.utility.Mathf
import lab.mars.windr.agentSimArch.utility.VectorFactory
import lab.mars.windr.simUtility.agent.SimUtilityAgentStateName
import lab.mars.windr.simUtility.component.LocalTransform
import lab.mars.windr.simUtility.component.physics.CollisionController
import lab.mars.windr.simUtility.component.physics.CollisionListener
import lab.mars.windr.simUtility.model.radar.Radar
import lab.mars.windr.simUtility.model.radar.RadarEffectiveArea
import lab.mars.windr.simUtility.utility.IStateApplier
import lab.mars.windr.simUtility.utility.IStateProvider
import kotlin.math.cos
import kotlin.math.sin

/**
 * Nullable providers and appliers may be passed as null; init replaces each null one with a
 * default.
 */
class RadarSimulationController(id: String,
                                private val configuration: RadarControllerConfiguration,
                                localTransformProvider: IStateProvider<LocalTransform, Agent>,
                                private var radarModelApplier: IStateApplier<Radar>?,
                                private var radarModelProvider: IStateProvider<Radar, Agent>?,
                                private var radarAreaApplier: IStateApplier<RadarEffectiveArea>?,
                                private var radarAreaProvider: IStateProvider<RadarEffectiveArea, Agent>?,
                                collisionListener: CollisionListener) : CollisionController(id, collisionListener, localTransformProvider) {

    /**
     * Stays false after a hull is installed; refresh sets it back to true on switch-off, so the
     * next switch-on installs a new hull.
     */
    private var initialRadarShape = true


    /**
     * Calculate radar antenna gain Gt.
     *
     * @param radar Radar
     * @param theta angle
     * @return Gt
     */
    private fun calculatePositiveRadarGt(radar: Radar, theta: Float): Float {
        var ret = 0.0f
        val theta0_5 = radar.theta0_5
        // part is -(2θ/θ0.5)², so the main lobe is a Gaussian in θ: at θ = 0 the gain is 500, and
        // at θ = θ0.5/2 it is 500/e, about 184.
        val part = (-Math.pow((2 * theta / theta0_5).toDouble(), 2.0)).toFloat()
        ret = 500f * Math.exp(part.toDouble()).toFloat()
        // Unless the radar is main-lobe-only, three side-lobe bumps centred at 20, 40 and 60
        // degrees are added. Each is scaled by sideLobeSize, narrowed by K and divided by its own
        // constant.
        if (!radar.isMainLobeOnly) {
            ret = (ret
                    + configuration.sideLobeSize
                    * Mathf.exp(-configuration.K * Mathf.pow(2 * (theta - 20) / theta0_5, 2.0f))
                        / 140.0f + configuration.sideLobeSize
                        * Mathf.exp(-configuration.K * Mathf.pow(2 * (theta - 40) / theta0_5, 2.0f))
                        / 160.0f + configuration.sideLobeSize
                        * Mathf.exp(-configuration.K * Mathf.pow(2 * (theta - 60) / theta0_5, 2.0f))
                        / 180.0f)
        }

        return ret
    }

    /**
     * Calculate right part effective area border coordinates by degree theta and distance longEdge
     *
     * @param longEdge radar detect max distance r
     * @param theta    degree theta
     * @return point coordinates
     */
    private fun calculateCoordinates(
            longEdge: Float,
            theta: Float): Vector3 {
        // θ is measured from the y axis toward +x: θ = 0 gives (0, r, 0) and θ = 90 gives (r, 0,
        // 0).
        val x = (longEdge * sin(theta * Math.PI / 180)).toFloat()
        val y = (longEdge * cos(theta * Math.PI / 180)).toFloat()
        return Vector3(x, y, 0f)

    }

    /**
     * Based on border points of y-z plane, calculate and generate border coordinates of 3D radar area.
     *
     * @param _2dBorders border points on y-z plane
     * @return coordinates of 3D radar area.
     */
    private fun convertTo3DArea(_2dBorders: List<Vector3>): MutableList<List<Vector3>> {

        // Sweep angles 0, 10, …, 180 give 19 rings, each holding one rotated copy of every outline
        // point.
        val borderPoints3D = ArrayList<List<Vector3>>()
        var angle = 0.0f
        while (angle <= 180) {
            val singleBorderPoints = ArrayList<Vector3>()
            for (i in _2dBorders.indices) {
                val origin_pre = _2dBorders[i]
                // Rotating a copy keeps the input outline unchanged even if the rotation helpers
                // modify their argument.
                var pre_point = Vector3(origin_pre.x, origin_pre.y, origin_pre.z)
                pre_point = VectorFactory.rotateAroundTop(pre_point, angle)
                // After the per-ring sweep rotation, the same two fixed 90-degree turns reorient
                // every point.
                pre_point = VectorFactory.rotateAroundFront(pre_point, 90F)
                pre_point = VectorFactory.rotateAroundTop(pre_point, 90F)

                singleBorderPoints.add(pre_point)
            }
            borderPoints3D.add(singleBorderPoints)
            angle += 10F
        }
        // Only the first call after construction or switch-off builds and installs a hull from all
        // ring points; later calls just return the points.
        if (initialRadarShape) {
            val shape = btConvexHullShape()
            for (points in borderPoints3D) for (p in points) shape.addPoint(p)
            shape.optimizeConvexHull()
            swapShape(shape)
            initialRadarShape = false
            shape.initializePolyhedralFeatures()
        }
        return borderPoints3D
    }


    /**
     * A shape this controller made is freed once replaced; the object's own first one stays.
     */
    private fun swapShape(shape: btCollisionShape) {
        val replaced = collisionObject.body.collisionShape
        collisionObject.body.collisionShape = shape
        if (replaced !== collisionObject.collisionShape) replaced.dispose()
    }

    /*
    计算雷达探测理论最大作用距离
*/
    private fun calculatePositiveRadarEffectiveAreaWithoutJam(radar: Radar): MutableList<List<Vector3>> {

        // Each sample solves Rmax = (Pt·Gt(θ)·λ²·RCS / ((4π)³·K·L))^¼. For example, a fraction of
        // 16 gives Rmax = 2.
        val Pt = radar.pt
        val lambda = radar.lambda
        //木有干扰
        val _radarBorderArray = ArrayList<Vector3>()
        val rightPart = ArrayList<Vector3>()
        val leftPart = ArrayList<Vector3>()
        var theta = 0.0f
        // With the default 1-degree step, this samples θ = 0…89, which is 90 points per side.
        while (theta < 90) {
            // 12.566372 is 4π
            val part: Float = Pt * calculatePositiveRadarGt(radar, theta) * Mathf.pow(lambda.toFloat(), 2.0f) * configuration.relativeTargetRCS /
                    (Mathf.pow(12.566372f, 3.0f)
                            * configuration.K
                            * configuration.L)
            val Rmax: Float = Mathf.pow(part, 0.25f)
            val right: Vector3 = calculateCoordinates(Rmax, theta)
            // The left half mirrors the right across the y axis by negating x.
            val left = Vector3(-right.x, right.y, right.z)
            rightPart.add(right)
            leftPart.add(left)
            theta += configuration.deltaTheta
        }
        // Reversing the left half makes the outline run out along the right side from θ = 0 and
        // back along the left side to θ = 0. Both ends are therefore the same on-axis point.
        leftPart.reverse()
        //y-z平面上的雷达能量边界，按逆时针输入
        _radarBorderArray.addAll(rightPart)
        _radarBorderArray.addAll(leftPart)
        return convertTo3DArea(_radarBorderArray)

    }

    override fun refresh() {
        super.refresh()
        // Both providers are non-null here because init replaces any that were passed as null.
        val model = radarModelProvider!!.provide(bindAgent)
        var area: RadarEffectiveArea? = radarAreaProvider!!.provide(bindAgent)
        if (model.isOn) {

            val rotation = localTransform.worldRotation
            val position = localTransform.worldPosition
            // The outline and hull are computed only when no area is stored. Once stored, the area
            // is reused on later refreshes.
            if (area == null) {
                area = RadarEffectiveArea()
                area.radarEffectiveArea = calculatePositiveRadarEffectiveAreaWithoutJam(model)
                area.setTransform(position, rotation)
                radarAreaApplier!!.apply(bindAgent, area)
            }

            // Each refresh overwrites the stored area with a new object that holds the stored
            // area's all-round points and the current world position and rotation.
            val cpy = RadarEffectiveArea()
            cpy.radarEffectiveArea = area.getAllRoundPoints()
            cpy.setTransform(position, rotation)
            radarAreaApplier!!.apply(bindAgent, cpy)
        } else {
            // Switching off clears the area and swaps in a zero-radius sphere, once, so the radar
            // no longer registers collisions; the shape it replaces is freed.
            radarAreaApplier!!.apply(bindAgent, null)
            if (collisionObject.body.collisionShape !is btSphereShape)
                swapShape(btSphereShape(0f))
            // Re-arming this makes the next switch-on build a new hull, because the area was also
            // cleared.
            initialRadarShape = true
        }
    }

    /**
     * Any provider or applier passed as null is replaced by one that reads or writes the bound
     * agent's state under the matching state name.
     */
    init {

        if (radarAreaApplier == null)
            radarAreaApplier = object : IStateApplier<RadarEffectiveArea> {
                override fun apply(bindAgent: Agent, value: RadarEffectiveArea?) {
                    bindAgent.setState(SimUtilityAgentStateName.RadarEffectiveArea, value)
                }
            }
        if (radarAreaProvider == null)
            radarAreaProvider = object : IStateProvider<RadarEffectiveArea, Agent> {
                override fun provide(it: Agent): RadarEffectiveArea? {
                    // The nullable cast yields null when no area is stored, which refresh takes as
                    // the cue to compute one.
                    return bindAgent.getState(SimUtilityAgentStateName.RadarEffectiveArea) as RadarEffectiveArea?
                }
            }
        if (radarModelApplier == null)
            radarModelApplier = object : IStateApplier<Radar> {
                override fun apply(bindAgent: Agent, value: Radar) {
                    bindAgent.setState(SimUtilityAgentStateName.Radar, value)
                }
            }
        if (radarModelProvider == null)
            radarModelProvider = object : IStateProvider<Radar, Agent> {
                override fun provide(it: Agent): Radar {
                    // The non-null cast throws if the slot is empty or holds another type.
                    return bindAgent.getState(SimUtilityAgentStateName.Radar) as Radar
                }
            }
    }
}
