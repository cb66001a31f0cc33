/*
 * Checks that Logger, set up with two in-memory PrintStreams, prefixes info lines with the time
 * they were written, sends error text to the error stream, and puts a blank line after each entry.
 */
package lab.mars.windr.agentSimArch.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LoggerTest {

    @Test
    void each_line_carries_the_time_it_was_written() throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream(), error = new ByteArrayOutputStream();
        // Both PrintStreams autoflush, so the written bytes are already in the buffers when they
        // are read.
        Logger.setup(new LoggerConfiguration(new PrintStream(info, true), new PrintStream(error, true), false, true));
        Logger.info("first");
        // Waiting over one second makes the two prefixes differ even if the time shown has only
        // whole-second precision.
        Thread.sleep(1100);
        Logger.info("second");
        Logger.error("broken");

        String[] lines = info.toString(StandardCharsets.UTF_8).split("\n");
        assertTrue(lines[0].endsWith("first") && lines[2].endsWith("second"));
        // Removing the message leaves only each line's time prefix; the second entry is lines[2]
        // because lines[1] is the blank line.
        String firstTime = lines[0].replace("first", ""), secondTime = lines[2].replace("second", "");
        assertNotEquals(firstTime, secondTime);
        assertTrue(error.toString(StandardCharsets.UTF_8).contains("broken"));
        assertEquals("", lines[1], "each entry is followed by a blank line");
    }
}
