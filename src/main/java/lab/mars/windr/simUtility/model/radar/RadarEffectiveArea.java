/*
 * Holds the border rings as a list supplied by the caller, together with a position and a
 * rotation. setTransform copies its arguments into fields this object owns, but the getters return
 * those fields themselves. getAllRoundPoints returns the same list as getRadarEffectiveArea.
 */
package lab.mars.windr.simUtility.model.radar;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

/**
 * The space a radar covers: rings of 3D border points around the radar, placed by its position
 * and rotation.
 */
public class RadarEffectiveArea {
    private List<List<Vector3>> radarEffectiveArea;
    private final Vector3 position = new Vector3();
    private final Quaternion rotation = new Quaternion();

    public List<List<Vector3>> getRadarEffectiveArea() {
        return radarEffectiveArea;
    }

    public void setRadarEffectiveArea(List<List<Vector3>> radarEffectiveArea) {
        // The list is stored as given, so later changes the caller makes to it show up here.
        this.radarEffectiveArea = radarEffectiveArea;
    }

    public List<List<Vector3>> getAllRoundPoints() {
        return radarEffectiveArea;
    }

    public void setTransform(Vector3 position, Quaternion rotation) {
        this.position.set(position);
        this.rotation.set(rotation);
    }

    public Vector3 getPosition() {
        return position;
    }

    public Quaternion getRotation() {
        return rotation;
    }
}
