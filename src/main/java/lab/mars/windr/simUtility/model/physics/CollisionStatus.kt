/*
 * Lists the three phases of a Collision: contact starts, persists, ends.
 */
package lab.mars.windr.simUtility.model.physics

enum class CollisionStatus {
    Start,
    Stay,
    End
}
