package lab.mars.windr.simUtility.component.uav

/**
 * 用于定义飞行器的控制参数
 */
class UAVFlightControllerParameters(

                // 绕右轴转动的角速度
                internal var angularVelocityOnPitch: Float = 0.1f,

                // 绕up轴转动的角速度
                internal var angularVelocityOnTurn: Float = 8F,

                // 最大俯仰角
                internal var maxPitchAngle: Float = 50F,

                // 接近目标的切换距离
                internal var approachingDistance: Float = 10f
)
