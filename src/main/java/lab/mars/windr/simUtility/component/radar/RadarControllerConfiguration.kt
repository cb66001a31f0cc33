/*
 * Holds the constants the radar controller reads to compute antenna gain, maximum range and the
 * angular sampling step of the detection outline.
 */
package lab.mars.windr.simUtility.component.radar

class RadarControllerConfiguration {
    internal var K = 1.0F
    internal var L = 3.0F
    /**
     * Angle step in degrees between samples; it must be positive for the sampling loop to end.
     */
    internal var deltaTheta = 1.0F
    internal var relativeTargetRCS = 2.0F
    internal var sideLobeSize = 3.0F

    constructor()

    constructor(sideLobeSize: Float) {
        this.sideLobeSize = sideLobeSize

    }

    constructor(K: Float, L: Float, deltaTheta: Float, relativeTargetRCS: Float, sideLobeSize: Float) {
        this.K = K
        this.L = L
        this.deltaTheta = deltaTheta
        this.relativeTargetRCS = relativeTargetRCS
        this.sideLobeSize = sideLobeSize
    }
}
