/*
 * Holds the exact command lines the network service recognizes.
 */
package lab.mars.windr.simUtility.netConnectable

class NetInstructions {
    companion object Instance {
        val GetWeight = "get weight";
        val GetResult = "get result";
    }
}
