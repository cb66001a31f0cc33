/*
 * Key names and angle threshold used by the autopilot; all are mutable globals.
 */
package lab.mars.windr.simUtility.component.uav

object UAVControllerStatics {
    var PitchUpKey = "k"
    var PitchDownKey = "i"
    var TurnLeftKey = "u"
    var TurnRightKey = "o"
    var RollLeftKey = "j"
    var RollRightKey = "l"

    var MaxApproximatelyEqualAngleDiff = 0.1f
}
