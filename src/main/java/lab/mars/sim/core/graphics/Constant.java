/*
 * Constants for the drawing code: fixed ids for the drawable kinds, plus a package-visible empty
 * Material and zero-capacity arrays of parts and children that can serve as shared defaults.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.utils.Array;

public class Constant {
    public static final int DRAWABLE_UNIQUE_ID = -1;
    public static final int MESHDRAWABLE_UNIQUE_ID = 0;
    public static final int STATICMODELDRAWABLE_UNIQUE_ID = 1;

    static final Material emptyMaterial = new Material();
    static final Array<DrawablePart> emptyParts = new Array<>(0);
    static final Array<Drawable> emptyChildren = new Array<>(0);

}
