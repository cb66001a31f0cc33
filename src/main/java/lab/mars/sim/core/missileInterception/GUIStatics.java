/*
 * Defines constant strings and one float shared by the missile-interception scene. They cover
 * thread and executor names, identifiers for the GUI proxy, painter and coordinator, and file
 * paths of the sea, scene, ship, jet plane and missile models. They also hold the node names used
 * inside those models and the names of the radar, axis and border drawables.
 */
package lab.mars.sim.core.missileInterception;

public class GUIStatics {
    public final static String SimpleScenePainterThread = "simple scene thread";
    public final static String SimpleScenePainterExecutor = "exec";
    public final static String SimpleSceneGuiProxyID = "guiProxy";
    public final static String SimpleScenePainterID = "painter";
    /**
     * Despite the ID suffix, this holds an asset file path like the Path constants, while the node
     * inside that model is named by SimpleSceneSeaNodeID.
     */
    public final static String SimpleSceneSeaModelID = "assets/Sea.g3dj";
    public final static String SimpleSceneSeaNodeID = "Sea";
    public final static String SimpleSceneAssetsPath = "assets/scene2.g3dj";
    public final static String SimpleSceneShipAssetsPath = "assets/NewShip.g3dj";
    public final static String SimpleSceneUAVNodeName = "uav";
    public final static String SimpleSceneJetPlaneAssetsPath = "assets/JetPlane.g3dj";
    public final static String SimpleSceneJetPlaneNodeName = "JetPlane";
    public final static String SimpleSceneMissileAssetPath = "assets/Missile.g3dj";
    public final static String SimpleSceneMissileNodeName = "Missile";
    public final static String SimpleSceneShipNodeName = "NewShip";
    public final static String SimpleSceneMissileRadarName = "missile radar";
    public final static String SimpleSceneMissileRadarDrawableName = "radar drawable";
    public final static String SimpleSceneAxisName = "simple axis";
    public final static String SimpleSceneRadar3DBorderPointsName="3d border";
    public final static float GUIProxyTimeInterval = 1.0f;//timer interval
    public final static String GUICoordinatorID = "guiCoordinator";

}
