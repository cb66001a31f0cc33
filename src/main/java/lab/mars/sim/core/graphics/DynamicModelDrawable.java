/*
 * Keeps a ModelBuilder callback alongside the inherited ModelDrawable state; the constructor only
 * stores it.
 */
package lab.mars.sim.core.graphics;

import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;

import java.util.function.Consumer;

public class DynamicModelDrawable extends ModelDrawable {
    final Consumer<ModelBuilder> builder;

    public DynamicModelDrawable(Consumer<ModelBuilder> builder) {
        this.builder = builder;
    }
}
