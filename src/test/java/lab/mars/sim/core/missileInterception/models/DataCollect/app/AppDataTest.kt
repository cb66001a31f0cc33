/*
 * Tests the app payloads. The radar test builds active-radar positioning data from a coordination
 * event. The dismiss test checks the dismiss data's byte layout. A third test round-trips values
 * through the DataSender stream helpers. The radar test starts a Game with one carrier agent and
 * registers an active radar event for the lead, so the generator can read the carrier position and
 * the frequency. The dismiss test compares against bytes built with ByteBuffer rather than with
 * the helpers under test.
 */
package lab.mars.sim.core.missileInterception.models.DataCollect.app

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import lab.mars.sim.core.missileInterception.agent.AgentStatics
import lab.mars.sim.core.missileInterception.models.DataSender.readByte
import lab.mars.sim.core.missileInterception.models.DataSender.readFloat
import lab.mars.sim.core.missileInterception.models.DataSender.readInt
import lab.mars.sim.core.missileInterception.models.DataSender.readLong
import lab.mars.sim.core.missileInterception.models.DataSender.writeByte
import lab.mars.sim.core.missileInterception.models.DataSender.writeFloat
import lab.mars.sim.core.missileInterception.models.DataSender.writeInt
import lab.mars.sim.core.missileInterception.models.DataSender.writeLong
import lab.mars.sim.core.missileInterception.script.ActiveRadarEvent
import lab.mars.sim.core.missileInterception.script.Config
import lab.mars.sim.core.missileInterception.script.CoordinationEvent
import lab.mars.sim.core.missileInterception.script.CoordinationType
import lab.mars.sim.core.missileInterception.script.EventTime
import lab.mars.sim.core.missileInterception.script.Frequency
import lab.mars.windr.agentSimArch.agent.Agent
import lab.mars.windr.agentSimArch.game.Game
import lab.mars.windr.agentSimArch.game.GameConfiguration
import lab.mars.windr.agentSimArch.state.State
import lab.mars.windr.agentSimArch.state.StateMap

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppDataTest {
    /**
     * With EventTime(10, 32), scans every 5 units fall at 10, 15, 20, 25 and 30. The next one, 35,
     * would pass 32.
     */
    private val event = CoordinationEvent(idx = 3, lead = 1, followers = arrayOf(2, 4), time = EventTime(10, 32))

    /** The expected bytes, written independently of the DataSender helpers. */
    private fun littleEndian(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    @Test
    fun `scan areas every 5 time units around the carrier on the lead's frequency`() {
        val carrier = object : Agent("Carrier1") {
            init {
                extendStateMap { StateMap(State(AgentStatics.GenericAgentStateName.CurrentPosition, Vector3(100f, 7f, 50f))) }
            }
        }
        // The game must be running for the generator to find the carrier. It is ended right after
        // the call, before the asserts.
        Game.start(GameConfiguration(0.1f) { arrayListOf<Agent>(carrier) }, false)
        val frequency = Frequency()
        // Registered under the lead's index 1. The asserts check that the same Frequency instance
        // reaches every area.
        Config.timeLine.currentActiveRadarEvents[1] = ActiveRadarEvent(frequency)

        // 42 is passed straight through to data.timeout.
        val data = generateActiveRadarPositioningData(event, 42uL)
        Game.end()

        assertEquals(listOf(10uL, 15uL, 20uL, 25uL, 30uL), data.scanAreas.map { it.at })
        for (area in data.scanAreas) {
            // Each center must lie within 1 unit of the carrier's (x, z) of (100, 50), at height
            // 0.
            assertTrue(Vector2(area.center.x, area.center.z).dst(100f, 50f) <= 1f)
            assertEquals(0f, area.center.y)
            assertSame(frequency, area.frequencies)
        }
        assertEquals(42uL, data.timeout)
        assertArrayEquals(arrayOf(2, 4), data.followerIdx)

        // Lead 2 has no active radar event, so generation throws NullPointerException.
        assertThrows(NullPointerException::class.java) {
            generateActiveRadarPositioningData(CoordinationEvent(4, 2, arrayOf(), EventTime(0, 5)), 1uL)
        }
        // A value that is not an ActiveRadarEvent under the lead makes generation fail with
        // ClassCastException.
        Config.timeLine.currentActiveRadarEvents[2] = "not a radar event"
        assertThrows(ClassCastException::class.java) {
            generateActiveRadarPositioningData(CoordinationEvent(4, 2, arrayOf(), EventTime(0, 5)), 1uL)
        }
    }

    @Test
    fun `dismiss data is the header, the indices, the follower count and the followers, little-endian`() {
        // Six ints of 4 bytes each make the 24 bytes: type ordinal, event index 3, lead 1,
        // follower count 2, then followers 2 and 4.
        val expected = littleEndian(24) {
            putInt(CoordinationType.Dismiss.ordinal); putInt(3); putInt(1); putInt(2); putInt(2); putInt(4)
        }
        assertArrayEquals(expected, generateDismissData(HashMap(), event).toByteArray())
        // Pins the layout itself: each int is written low byte first, and Dismiss's ordinal is 0.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0), expected)
    }

    @Test
    fun `the read helpers read back what the write helpers wrote`() {
        val out = ByteArrayOutputStream()
        // The helpers take several values and write each in turn: 1 byte, two 4-byte ints, three
        // 4-byte floats and one 8-byte long, 29 bytes in all.
        out.writeByte(-3)
        out.writeInt(1, -2)
        out.writeFloat(2.5f)
        out.writeFloat(-1f, 0.125f)
        out.writeLong(Long.MIN_VALUE + 7)
        val bytes = out.toByteArray()
        assertEquals(1 + 8 + 12 + 8, bytes.size)

        val input = ByteArrayInputStream(bytes)
        // Reads must follow the written order, with each read consuming exactly the width that was
        // written.
        assertEquals((-3).toByte(), input.readByte())
        assertEquals(1, input.readInt())
        assertEquals(-2, input.readInt())
        assertEquals(2.5f, input.readFloat())
        assertEquals(-1f, input.readFloat())
        assertEquals(0.125f, input.readFloat())
        assertEquals(Long.MIN_VALUE + 7, input.readLong())
    }
}
