/*
 * Lists the coordination kinds; Dismiss is the only constant.
 */
package lab.mars.sim.core.missileInterception.script

enum class CoordinationType {
    Dismiss
}
