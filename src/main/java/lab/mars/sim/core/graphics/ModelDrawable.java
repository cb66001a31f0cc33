/*
 * Base drawable that StaticModelDrawable extends; both of its fields are marked deprecated.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.ModelInstance;

public class ModelDrawable extends Drawable {
    @Deprecated
    ModelInstance modelInstance = null;
    @Deprecated
    public final Attributes material = new Attributes();
}
