/*
 * Static helpers over the libGDX Vector3 type, covering axis vectors, arithmetic, rotation about
 * the world axes, projection, interpolation and angles. Most helpers return a fresh vector and
 * leave their inputs unchanged. The helpers build on one another: projectOnPlane uses div, mul,
 * dot and subtract, and angle uses normalize.
 */
package lab.mars.windr.agentSimArch.utility;

import com.badlogic.gdx.math.Vector3;

public final class VectorFactory {
    private VectorFactory() {

    }

    public static Vector3 newVector3(float x, float y, float z) {
        return new Vector3(x, y, z);
    }

    public static Vector3 worldFront() {
        return new Vector3(0, 0, 1);
    }

    public static Vector3 worldRight() {
        return new Vector3(1, 0, 0);
    }

    public static Vector3 worldTop() {
        return new Vector3(0, 1, 0);
    }

    public static Vector3 worldZero() {
        return new Vector3(0, 0, 0);
    }

    public static float dot(Vector3 lhs, Vector3 rhs) {
        return lhs.x * rhs.x + lhs.y * rhs.y + lhs.z * rhs.z;
    }

    public static Vector3 mul(Vector3 vector, float scalar)
    {
        return new Vector3(vector.x * scalar, vector.y * scalar, vector.z * scalar);
    }


    public static Vector3 div(Vector3 vector, float scale) {
        return new Vector3(vector.x / scale, vector.y / scale, vector.z / scale);
    }

    /**
     * Subtracts the component along the normal, computing v − n·(n·v)/|n|². For v=(1,2,3) and
     * n=(0,2,0), c=(0,1,0) and tmp=2, so the result is (1,0,3). A zero-length normal gives NaN
     * components.
     */
    public static Vector3 projectOnPlane(Vector3 vector, Vector3 planeNormal) {
        Vector3 c = VectorFactory.div(planeNormal, planeNormal.len());
        float tmp = VectorFactory.dot(planeNormal, vector) / planeNormal.len();

        c = VectorFactory.mul(c, tmp);

        return VectorFactory.subtract(vector, c);
    }

    /**
     * The angle is in degrees. Rotating (1,0,0) by 90 gives approximately (0,0,1), and y is kept.
     */
    public static Vector3 rotateAroundTop(Vector3 originalPosition, float angle) {
        float xx = Mathf.cos(Mathf.radians(angle)) * originalPosition.x -
                Mathf.sin(Mathf.radians(angle)) * originalPosition.z;
        float zz = Mathf.sin(Mathf.radians(angle)) * originalPosition.x +
                Mathf.cos(Mathf.radians(angle)) * originalPosition.z;
        return new Vector3(xx, originalPosition.y, zz);
    }

    /**
     * Rotating (0,1,0) by 90 gives approximately (0,0,-1), and x is kept.
     */
    public static Vector3 rotateAroundRight(Vector3 originalPosition, float angle) {
        float yy = Mathf.cos(Mathf.radians(angle)) * originalPosition.y +
                Mathf.sin(Mathf.radians(angle)) * originalPosition.z;
        float zz = -Mathf.sin(Mathf.radians(angle)) * originalPosition.y +
                Mathf.cos(Mathf.radians(angle)) * originalPosition.z;
        return new Vector3(originalPosition.x, yy, zz);
    }

    public static Vector3 rotateAroundFront(Vector3 originalPosition, float angle) {
        float xx = Mathf.cos(Mathf.radians(angle)) * originalPosition.x +
                Mathf.sin(Mathf.radians(angle)) * originalPosition.y;
        float yy = -Mathf.sin(Mathf.radians(angle)) * originalPosition.x +
                Mathf.cos(Mathf.radians(angle)) * originalPosition.y;
        return new Vector3(xx, yy, originalPosition.z);
    }

    /**
     * worldRight crossed with worldTop gives (0,0,1), which is worldFront.
     */
    public static Vector3 cross(Vector3 lhs, Vector3 rhs) {
        return new Vector3(
                lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.z * rhs.x - lhs.x * rhs.z,
                lhs.x * rhs.y - lhs.y * rhs.x);
    }

    public static Vector3 lerp(Vector3 from, Vector3 to, float time) {
        // Clamping prevents extrapolation. From (0,0,0) to (10,0,0), time 0.25 gives (2.5,0,0),
        // and time 1.5 gives (10,0,0).
        time = Mathf.clamp(time, 0, 1);
        return new Vector3(
                from.x + (to.x - from.x) * time,
                from.y + (to.y - from.y) * time,
                from.z + (to.z - from.z) * time);
    }

    public static float distance(Vector3 from, Vector3 to) {
        Vector3 delta = VectorFactory.subtract(from, to);
        return delta.len();
    }

    /**
     * Treats newDirection as a target point and returns the unit vector from currentPosition
     * toward it. For example, target (3,4,0) from the origin gives (0.6,0.8,0). Coinciding points
     * return null, so callers must check.
     */
    public static Vector3 lookAt(Vector3 newDirection, Vector3 currentPosition) {
        Vector3 direction = new Vector3();
        direction.set(newDirection).sub(currentPosition).nor();
        if (!direction.isZero()) {
            return direction;
        }
        return null;
    }

    public static Vector3 translate(Vector3 a, Vector3 delta) {
        return new Vector3(a.x + delta.x, a.y + delta.y, a.z + delta.z);
    }

    /**
     * Extra vectors are summed in turn, so add((1,0,0),(0,1,0),(0,0,1)) gives (1,1,1).
     */
    public static Vector3 add(Vector3 a, Vector3 b, Vector3... vectors) {
        Vector3 sum = new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
        for (Vector3 v :
                vectors) {
            sum.set(new Vector3(sum.x + v.x, sum.y + v.y, sum.z + v.z));
        }
        return sum;
    }

    public static Vector3 subtract(Vector3 a, Vector3 b) {
        return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3 reverse(Vector3 v) {
        return new Vector3(-v.x, -v.y, -v.z);
    }

    public static float angle(Vector3 from, Vector3 to) {
        // Clamping the dot to [-1,1] keeps rounding from pushing acos out of range. A near-zero
        // input normalizes to zero, which makes the dot 0 and the result about 90.
        return Mathf.acos(Mathf.clamp(VectorFactory.normalize(from).dot(VectorFactory.normalize(to)), -1f, 1f)) * Mathf.Rad2Deg;
    }

    public static Vector3 middle(Vector3 left, Vector3 right) {
        return new Vector3((left.x + right.x) / 2f, (left.y + right.y) / 2f, (left.z + right.z) / 2f);
    }

    public static Vector3 normalize(Vector3 value) {
        float num = value.len();
        Vector3 result;
        // Lengths not above this threshold return the shared Vector3.Zero instance, so the result
        // must not be mutated.
        if (num > 9.99999974737875E-06) {
            result = new Vector3(value.x / num, value.y / num, value.z / num);
        } else {
            result = Vector3.Zero;
        }
        return result;
    }
}
