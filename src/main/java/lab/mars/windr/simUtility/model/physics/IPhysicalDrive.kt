/*
 * State applier for Bullet rigid bodies, implemented by Force, Impulse and Mass.
 */
package lab.mars.windr.simUtility.model.physics

import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody
import lab.mars.windr.simUtility.utility.IStateApplier

interface IPhysicalDrive : IStateApplier<btRigidBody>
