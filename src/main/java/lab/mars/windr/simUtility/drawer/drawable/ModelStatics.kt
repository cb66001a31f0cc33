/*
 * Pairs each model asset file with the node name read from it. The UAV and the low-quality ship
 * share one scene file and differ only by node name.
 */
package lab.mars.windr.simUtility.drawer.drawable

object ModelStatics {
    val UAVModelFileName = "assets/models/scene2.g3dj"
    val UAVModelNodeName = "uav"
    val LowQualityShipModelFileName = "assets/models/scene2.g3dj"
    val LowQualityShipNodeName = "ship"
    val HighQualityShipModelFileName = "assets/models/NewShip.g3dj"
    val HighQualityShipNodeName = "NewShip"

    val CubeModelFileName = "assets/models/Cube.g3dj"
    val CubeModelNodeName = "Cube"

    val CylinderModelFileName = "assets/models/Cylinder.g3dj"
    val CylinderModelNodeName = "Cylinder"

    val SphereModelFileName = "assets/models/Sphere.g3dj"
    val SphereModelNodeName = "Sphere"

    val SeaPlaneModelFileName = "assets/models/Sea.g3dj"
    val SeaPlaneModelNodeName = "Sea"
}
