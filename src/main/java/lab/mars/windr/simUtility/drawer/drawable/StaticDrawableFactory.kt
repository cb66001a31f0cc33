/*
 * Creates static model drawables by passing a file path and node name from ModelStatics into the
 * StaticModelDrawable constructor. Every call builds a new instance, so callers own what they
 * receive. No state is kept between calls.
 */
package lab.mars.windr.simUtility.drawer.drawable

import lab.mars.sim.core.graphics.StaticModelDrawable

object StaticDrawableFactory {
    fun newUAV() = StaticModelDrawable(ModelStatics.UAVModelFileName,
            ModelStatics.UAVModelNodeName)

    /**
     * Takes the ship node from the shared scene file. newShip below takes its node from a separate
     * file instead.
     */
    fun newOldShip() = StaticModelDrawable(ModelStatics.LowQualityShipModelFileName,
            ModelStatics.LowQualityShipNodeName)

    fun newShip() = StaticModelDrawable(ModelStatics.HighQualityShipModelFileName,
            ModelStatics.HighQualityShipNodeName)

    fun newCube() = StaticModelDrawable(ModelStatics.CubeModelFileName,
            ModelStatics.CubeModelNodeName)

    fun newSphere() = StaticModelDrawable(ModelStatics.SphereModelFileName,
            ModelStatics.SphereModelNodeName)

    fun newCylinder() = StaticModelDrawable(ModelStatics.CylinderModelFileName,
            ModelStatics.CylinderModelNodeName)

    fun newSeaPlane() = StaticModelDrawable(ModelStatics.SeaPlaneModelFileName,
            ModelStatics.SeaPlaneModelNodeName)
}
