/*
 * Draws one texture as a UI element, stretched to a box whose position and size can change after
 * creation. The size starts at the texture's pixel size unless a constructor or updateTransform
 * sets it. The image owns its texture, including one passed in, and dispose releases it.
 */
package lab.mars.windr.simUtility.model.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import lab.mars.sim.core.graphics.UIElement

class UIImage(private val texture: Texture, x: Float, y: Float, depth: Int) : UIElement(x, y, depth) {
    private var width: Float = texture.width.toFloat()
    private var height: Float = texture.height.toFloat()

    fun updateTransform(x: Float, y: Float, width: Float, height: Float) {
        this.width = width
        this.height = height
        this.x = x
        this.y = y
    }

    override fun draw(batch: SpriteBatch) {
        batch.draw(texture, x, y, width, height)
    }

    fun dispose() {
        texture.dispose()
    }

    /**
     * The path is resolved against the application's internal files.
     */
    constructor(imageFilePath: String, x: Float, y: Float, depth: Int) : this(Texture(Gdx.files.internal(imageFilePath)), x, y, depth) {}

    /**
     * Width and height are set after delegation, so they replace the texture pixel size set by the
     * primary constructor.
     */
    constructor(imageFilePath: String, x: Float, y: Float, width: Float, height: Float, depth: Int) : this(Texture(Gdx.files.internal(imageFilePath)), x, y, depth) {
        this.height = height
        this.width = width
    }
}
