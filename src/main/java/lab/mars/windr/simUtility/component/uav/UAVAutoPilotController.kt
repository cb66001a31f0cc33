/*
 * Steers a UAV toward a target point on each refresh. It reads the transform, speed and target
 * from the providers, picks turn and pitch keys by comparing the UAV's local axes with the
 * direction to the target, and passes the keys to UAVFlightCalculator. It then writes the
 * calculator's position and orientation back through the applier. start seeds the calculator's
 * position and axes from the agent's transform, and refresh relies on that.
 */
package lab.mars.windr.simUtility.component.uav

import com.badlogic.gdx.math.Matrix3
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3

import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.agentSimArch.utility.QuaternionFactory
import lab.mars.windr.agentSimArch.utility.VectorFactory
import lab.mars.windr.simUtility.component.LocalTransform
import lab.mars.windr.simUtility.component.MovementController
import lab.mars.windr.simUtility.utility.IStateApplier
import lab.mars.windr.simUtility.utility.IStateProvider

class UAVAutoPilotController(
        id: String,
        parameters: UAVFlightControllerParameters,
        transformProvider: IStateProvider<LocalTransform, Agent>,
        transformApplier: IStateApplier<LocalTransform>,
        private val _targetProvider: IStateProvider<Vector3, Agent>,
        private val _reachInform: IStateApplier<Boolean>?,
        private val _speedProvider: IStateProvider<Float, Agent>) : MovementController(id, transformProvider, transformApplier) {

    /**
     * Distance at or below which the target counts as reached and steering stops.
     */
    private val _approachDistance: Float = parameters.approachingDistance

    private var _nextTarget: Vector3? = null


    private val _uavFlightCalculator: UAVFlightCalculator = UAVFlightCalculator(parameters)


    /**
     * Keys gathered during one control pass; cleared after the calculator has run, so each refresh
     * starts empty.
     */
    private val _updateKeySet = HashSet<String>()

    /**
     * Set only in refresh, so autoTurn and autoPitch need refresh to have run first.
     */
    private var _curPosition: Vector3? = null

    private var _providedTransform: LocalTransform? = null

    /**
     * Uses only the horizontal part of the target offset (projected off the top axis). It adds a
     * turn key only when the angle to front exceeds MaxApproximatelyEqualAngleDiff.
     */
    private fun autoTurn() {
        val top = _uavFlightCalculator.topV
        val target = _nextTarget!!
        val current = _curPosition!!
        val targetDelta = VectorFactory.projectOnPlane(VectorFactory.subtract(target, current), top)
        val front = _uavFlightCalculator.frontV
        val right = _uavFlightCalculator.rightV
        val angle = VectorFactory.angle(front, targetDelta)
        if (angle > UAVControllerStatics.MaxApproximatelyEqualAngleDiff) {
            // An angle to the right axis above 90 selects TurnRightKey; 90 or less selects
            // TurnLeftKey.
            if (VectorFactory.angle(targetDelta, right) > 90) {
                _updateKeySet.add(UAVControllerStatics.TurnRightKey)
            } else {
                _updateKeySet.add(UAVControllerStatics.TurnLeftKey)
            }
        }
    }

    /**
     * Compares front and target directions inside the plane normal to the right axis, after
     * normalizing both. Example: front (0,0,1) and target direction (0,0.6,0.8) give delta
     * (0,0.6,-0.2), length about 0.63 > 0.1, and y > 0, so PitchUpKey.
     */
    private fun autoPitch() {
        val curPosition = _curPosition
        var frontV = _uavFlightCalculator.frontV
        var targetDelta = _nextTarget
        val rightV = _uavFlightCalculator.rightV
        targetDelta = VectorFactory.subtract(targetDelta, curPosition)
        frontV = VectorFactory.projectOnPlane(frontV, rightV)
        targetDelta = VectorFactory.projectOnPlane(targetDelta, rightV)
        frontV = VectorFactory.normalize(frontV)
        targetDelta = VectorFactory.normalize(targetDelta)
        val delta = VectorFactory.subtract(targetDelta, frontV)
        if (delta.len() > 0.1f) {
            if (delta.y > 0) {
                _updateKeySet.add(UAVControllerStatics.PitchUpKey)
            } else {
                _updateKeySet.add(UAVControllerStatics.PitchDownKey)
            }
        }
    }

    private fun autoFollowPath() {
        val target = _nextTarget!!
        val current = _curPosition!!
        // Within approach distance no keys are added, so the calculator still runs but without
        // steering input.
        if (VectorFactory.distance(target, current) > _approachDistance) {
            autoTurn()
            autoPitch()
        } else
        //reach
            _reachInform?.apply(bindAgent, true)
    }

    /**
     * The order matters: keys are collected, handed over, applied by doControl, and only then
     * cleared.
     */
    private fun control() {
        if (_nextTarget == null)
            throw  RuntimeException("next target cannot be null")
        autoFollowPath()
        _uavFlightCalculator.SetKeys(_updateKeySet)
        _uavFlightCalculator.doControl()
        _updateKeySet.clear()
    }

    // rotation taking the world axes onto the UAV's current local axes
    private fun calculateFinalMatrix(): Matrix3 {
        val Front = VectorFactory.worldFront()
        val Right = VectorFactory.worldRight()
        val Top = VectorFactory.worldTop()

        val rightV = _uavFlightCalculator.rightV
        val topV = _uavFlightCalculator.topV
        val frontV = _uavFlightCalculator.frontV

        // libGDX Matrix3 reads the array column-major, so each axis triple becomes one column.
        val worldTransformMatrix = Matrix3(floatArrayOf(Right.x, Right.y, Right.z,
                Top.x, Top.y, Top.z,
                Front.x, Front.y, Front.z))

        val localTransformMatrix = Matrix3(floatArrayOf(rightV.x, rightV.y, rightV.z,
                topV.x, topV.y, topV.z,
                frontV.x, frontV.y, frontV.z))

        // Multiplying by the inverse of the world-axis matrix maps each world axis onto the
        // matching local axis.
        return localTransformMatrix.mul(worldTransformMatrix.inv())
    }

    private fun syncNewTransform() {
        val newPosition = _uavFlightCalculator.currentPosition
        val newMatrix = calculateFinalMatrix()
        val newRotation = Quaternion()
        newRotation.setFromMatrix(newMatrix)

        val newTransform = LocalTransform(newPosition, newRotation)
        transformApplier!!.apply(bindAgent, newTransform)
    }

    override fun start() {
        _providedTransform = transformProvider!!.provide(bindAgent)
        _uavFlightCalculator.speed = _speedProvider.provide(bindAgent)
        _uavFlightCalculator.currentPosition = _providedTransform!!.worldPosition
        _nextTarget = _targetProvider.provide(bindAgent)

        var currentRotation = _providedTransform!!.worldRotation

        // Local axes come from rotating the world axes by the agent's current rotation.
        _uavFlightCalculator.frontV = QuaternionFactory.transform(VectorFactory.worldFront(), currentRotation)
        _uavFlightCalculator.rightV = QuaternionFactory.transform(VectorFactory.worldRight(), currentRotation)
        _uavFlightCalculator.topV = QuaternionFactory.transform(VectorFactory.worldTop(), currentRotation)
    }

    override fun refresh() {
        _providedTransform = transformProvider!!.provide(bindAgent)
        _uavFlightCalculator.speed = _speedProvider.provide(bindAgent)
        _curPosition = _providedTransform!!.worldPosition
        val newTarget = _targetProvider.provide(bindAgent)
        // With a Float.MIN_VALUE tolerance, almost any change replaces the target.
        if (!newTarget.epsilonEquals(_nextTarget, Float.MIN_VALUE))
            _nextTarget = newTarget
        control()
        // Runs after control so the transform written out reflects this step's movement.
        syncNewTransform()
    }
}
