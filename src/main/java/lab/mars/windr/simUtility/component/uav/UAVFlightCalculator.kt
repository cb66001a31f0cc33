/*
 * Turns pressed-key names into one frame of flight: doControl pitches the body axes, yaws them
 * about the world vertical, clears the keys, moves currentPosition along frontV, then
 * re-orthogonalizes and normalizes the axes. frontV, rightV, topV and currentPosition must be
 * assigned before the first doControl call. The private _bTOP is the body's up direction with roll
 * removed, and pitch limits are measured against it.
 */
package lab.mars.windr.simUtility.component.uav

import com.badlogic.gdx.math.Vector3
import lab.mars.windr.agentSimArch.game.Global
import lab.mars.windr.agentSimArch.utility.Mathf
import lab.mars.windr.agentSimArch.utility.VectorFactory

class UAVFlightCalculator(private val _parameters: UAVFlightControllerParameters) {

    private var _deltaTime: Float = 0f

    lateinit var frontV: Vector3
    lateinit var rightV: Vector3
    lateinit var topV: Vector3

    /**
     * Starts at world top; each adjustment makes it perpendicular to frontV and to the horizontal
     * part of rightV.
     */
    private var _bTOP = VectorFactory.worldTop()

    // 前进向量的大小（速度）
    var speed: Float = 0f

    // 位置坐标
    lateinit var currentPosition: Vector3

    // 外部导入的键盘信息
    private var keys: MutableSet<String> = HashSet()

    /**
     * Keeps the caller's set itself rather than a copy, so the clear in doControl empties it too
     * and each press acts for one frame only.
     */
    fun SetKeys(key: MutableSet<String>) {
        keys = key
    }

    private fun GetKey(key: String): Boolean {
        return keys.contains(key)
    }

    //俯仰
    private fun AirplanePitches() {
        //没到达俯仰的上下限
        if (VectorFactory.angle(_bTOP, topV) <= 100) {
            if (GetKey(UAVControllerStatics.PitchDownKey)) {
                // Beyond maxPitchAngle a step is allowed only while rightV's angle to the cross of
                // _bTOP and world top is under 90; the pitch-up branch tests the opposite side, so
                // at the limit only one direction stays open.
                if (VectorFactory.angle(_bTOP, VectorFactory.worldTop()) <= _parameters.maxPitchAngle || VectorFactory.angle(rightV, VectorFactory.cross(_bTOP, VectorFactory.worldTop())) < 90) {
                    // The lerp factor is deltaTime times angularVelocityOnPitch, e.g. 0.02 × 0.1 =
                    // 0.002 of the way toward frontV; the blend shortens vectors, which
                    // airplaneVectorAdjust later renormalizes.
                    _bTOP = VectorFactory.lerp(_bTOP, frontV, _deltaTime * _parameters.angularVelocityOnPitch)
                    topV = VectorFactory.lerp(topV, frontV, _deltaTime * _parameters.angularVelocityOnPitch)
                    frontV = VectorFactory.cross(rightV, topV)
                }
            }
            if (GetKey(UAVControllerStatics.PitchUpKey)) {
                if (VectorFactory.angle(_bTOP, VectorFactory.worldTop()) <= _parameters.maxPitchAngle || VectorFactory.angle(rightV, VectorFactory.cross(_bTOP, VectorFactory.worldTop())) > 90) {
                    _bTOP = VectorFactory.lerp(_bTOP, VectorFactory.worldZero().sub(frontV), _deltaTime * _parameters.angularVelocityOnPitch)
                    topV = VectorFactory.lerp(topV, VectorFactory.worldZero().sub(frontV), _deltaTime * _parameters.angularVelocityOnPitch)
                    frontV = VectorFactory.cross(rightV, topV)
                }
            }

        }

    }

    //转向
    private fun airplaneTurns() {
        var xx: Float
        var zz: Float
        if (GetKey(UAVControllerStatics.TurnRightKey)) {
            // degrees to radians
            val X = _deltaTime * _parameters.angularVelocityOnTurn * Mathf.Deg2Rad

            // Rotates (x, z) about world Y and leaves y unchanged; with angularVelocityOnTurn 8
            // and deltaTime 0.02 the angle is 0.16 degrees, about 0.0028 rad.
            xx = _bTOP.x * Mathf.cos(X) - _bTOP.z * Mathf.sin(X)
            zz = _bTOP.x * Mathf.sin(X) + _bTOP.z * Mathf.cos(X)
            _bTOP = Vector3(xx, _bTOP.y, zz)

            xx = frontV.x * Mathf.cos(X) - frontV.z * Mathf.sin(X)
            zz = frontV.x * Mathf.sin(X) + frontV.z * Mathf.cos(X)
            frontV = Vector3(xx, frontV.y, zz)

            xx = rightV.x * Mathf.cos(X) - rightV.z * Mathf.sin(X)
            zz = rightV.x * Mathf.sin(X) + rightV.z * Mathf.cos(X)
            rightV = Vector3(xx, rightV.y, zz)

            xx = topV.x * Mathf.cos(X) - topV.z * Mathf.sin(X)
            zz = topV.x * Mathf.sin(X) + topV.z * Mathf.cos(X)
            topV = Vector3(xx, topV.y, zz)
        }
        if (GetKey(UAVControllerStatics.TurnLeftKey)) {
            // The negated angle turns the other way, so holding both keys cancels the turn.
            val X = -_deltaTime * _parameters.angularVelocityOnTurn * Mathf.Deg2Rad

            xx = _bTOP.x * Mathf.cos(X) - _bTOP.z * Mathf.sin(X)
            zz = _bTOP.x * Mathf.sin(X) + _bTOP.z * Mathf.cos(X)
            _bTOP = Vector3(xx, _bTOP.y, zz)

            xx = frontV.x * Mathf.cos(X) - frontV.z * Mathf.sin(X)
            zz = frontV.x * Mathf.sin(X) + frontV.z * Mathf.cos(X)
            frontV = Vector3(xx, frontV.y, zz)

            xx = rightV.x * Mathf.cos(X) - rightV.z * Mathf.sin(X)
            zz = rightV.x * Mathf.sin(X) + rightV.z * Mathf.cos(X)
            rightV = Vector3(xx, rightV.y, zz)

            xx = topV.x * Mathf.cos(X) - topV.z * Mathf.sin(X)
            zz = topV.x * Mathf.sin(X) + topV.z * Mathf.cos(X)
            topV = Vector3(xx, topV.y, zz)
        }
    }

    //对机体三维向量作适当调整
    private fun airplaneVectorAdjust() {
        // Rebuilds the frame: front from right×top, right from top×front, and _bTOP from front and
        // rightV flattened onto the horizontal; all four are then normalized.
        frontV = VectorFactory.cross(rightV, topV)
        rightV = VectorFactory.cross(topV, frontV)
        _bTOP = VectorFactory.cross(frontV, Vector3(rightV.x, 0f, rightV.z))
        topV = VectorFactory.normalize(topV)
        frontV = VectorFactory.normalize(frontV)
        rightV = VectorFactory.normalize(rightV)
        _bTOP = VectorFactory.normalize(_bTOP)
    }

    //对机体的位置作最终更新
    private fun airplaneFinalUpdate() {
        // The step is speed times frame time along frontV, e.g. speed 10 at 0.02 gives 0.2; this
        // runs before the axes are renormalized.
        currentPosition = VectorFactory.add(currentPosition, VectorFactory.mul(frontV, speed * Global.getDeltaTime()))
    }

    fun doControl() {
        _deltaTime = Global.getDeltaTime()
        //俯仰
        AirplanePitches()
        //转向机体
        airplaneTurns()
        //清空按键
        keys.clear()
        //最终更新
        airplaneFinalUpdate()
        //向量调整
        airplaneVectorAdjust()
    }
}
