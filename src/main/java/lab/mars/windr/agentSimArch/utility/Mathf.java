package lab.mars.windr.agentSimArch.utility;

/**
 * Facing to the feature of visualisation, provide a collections of the functions
 * appearing in Unity3D.
 *
 * This class contains and collects a large number of numerical operations on
 * float value. Many static functions and data are listed.
 */
public class Mathf
{
    //! The infamous 3.14159265358979... value (Read Only).
    public static final float PI = 3.141593f;

    //! A representation of positive infinity (Read Only).
    public static final float Infinity = 1f / 0f;

    //! A representation of negative infinity (Read Only).
    public static final float NegativeInfinity = -1f / 0f;

    //! Degrees-to-radians conversion constant (Read Only).
    public static final float Deg2Rad = 0.01745329f;

    //! Radians-to-degrees conversion constant (Read Only).
    public static final float Rad2Deg = 57.29578f;

    /**
     * 1e-45f rounds to Float.MIN_VALUE, the smallest positive float.
     */
    public static final float Epsilon = 1e-45f;

    public static float acos(float f)
    {
        return (float)Math.acos(f);
    }

    public static float cos(float f)
    {
        return (float)Math.cos(f);
    }

    public static float tan(float f)
    {
        return (float)Math.tan(f);
    }

    /**
     * Converts degrees to radians.
     * @param angle Angle in degrees.
     * @return Angle in radians.
     */
    public static float radians(float angle) {
        // For example, 180 becomes PI and 90 becomes about 1.5708.
        return angle / 180f * PI;
    }

    /**
     * Converts radians to degrees.
     * @param angle Angle in radians.
     * @return Angle in degrees.
     */
    public static float degrees(float angle) {
        // For example, PI becomes 180.
        return angle / PI * 180f;
    }

    /**
     * Returns the sine of an angle.
     * @param f The angle as measured in radians.
     * @return The sine of f.
     */
    public static float sin(float f)
    {
        return (float)Math.sin(f);
    }

    /**
     * Returns the first value to nth power.
     * @param f The value the function will powered on.
     * @param n The nth power.
     * @return The value to nth power.
     */
    public static float pow(float f, float n)
    {
        return (float)Math.pow(f, n);
    }

    /**
     * Return a random float ranging from the specified range.
     * @param from The minimum of range.
     * @param to The maximum of range.
     * @return The random float value.
     */
    public static float random(float from, float to)
    {
        // Math.random is in [0, 1), so the result is in [from, to). If from > to the range is
        // reversed: (to, from].
        return (float)Math.random() * (to - from) + from;
    }

    /**
     * Return absolute value with the input.
     * @param num Any value.
     * @return The absolute value.
     */
    public static float abs(float num)
    {
        return Math.abs(num);
    }

    /**
     * Return e's idx power.
     * @param x The power.
     * @return The result.
     */
    public static float exp(float x)
    {
        return (float)Math.exp(x);
    }

    /**
     * Clamps the given value between the given minimum float and maximum float
     * values. Returns the given value if it is within the min and max range.
     * @param value The floating point value to restrict inside the range
     *              defined by the minimum and maximum values.
     * @param min The minimum floating point value to compare against.
     * @param max The maximum floating point value to compare against.
     * @return The float result between the minimum and maximum values.
     */
    public static float clamp(float value, float min, float max)
    {
        // A NaN value passes through unchanged, since both comparisons are false. If min > max,
        // values below min return min.
        if (value < min)
            value = min;
        else if (value > max)
            value = max;
        return value;
    }
}
