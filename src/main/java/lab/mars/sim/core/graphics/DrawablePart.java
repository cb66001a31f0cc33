/*
 * A plain holder that Drawable.set fills and getRenderables reads. A part whose enabled flag is
 * false yields no renderable.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;

/**
 * One drawn piece of a drawable: its vertices in a mesh and its material.
 */
public class DrawablePart {
    public Material material;
    public MeshPart meshPart;
    public boolean enabled = true;
}
