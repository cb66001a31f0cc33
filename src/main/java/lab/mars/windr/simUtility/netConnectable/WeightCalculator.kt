/*
 * Supplies each pair's weight and the rule deciding whether that weight connects the pair.
 */
package lab.mars.windr.simUtility.netConnectable

import lab.mars.windr.agentSimArch.agent.Agent

interface WeightCalculator {

    fun calculate(firstAgent: Agent, secondAgent: Agent): Float

    fun dealWeight(weight: Float): Boolean
}
