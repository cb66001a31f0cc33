/*
 * Holds the settings that Physics applies when it builds the world.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.math.Vector3

class PhysicsConfiguration(val gravity: Vector3)
