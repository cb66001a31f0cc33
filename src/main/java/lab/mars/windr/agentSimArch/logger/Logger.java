/*
 * Static logging helper that writes messages, each preceded by a time header, to an information
 * stream and an error stream. Every public method builds a message string and passes it through
 * async_write to log, which prints the header with printTime and then the message, all on the
 * caller's thread. The streams and the two time flags are static fields shared by all callers.
 * Calling setup replaces them for every later message; before that, output goes to System.out and
 * System.err with both times shown.
 */
package lab.mars.windr.agentSimArch.logger;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lab.mars.sim.core.annotation.executor;
import lab.mars.windr.agentSimArch.game.Global;

public final class Logger {

    private static PrintStream _infoWriter = System.out;
    private static PrintStream _errorWriter = System.err;
    private static final int logger_function = 0;
    private static final String logger_executor_name = "_internalExecutor";
    private static boolean _printSimulationTime = true;
    private static boolean _printSystemTime = true;

    private static Logger _instance = new Logger();

    @executor
    Executor _internalExecutor = Executors.newSingleThreadExecutor();

    /**
     * With both flags on, the wall-clock date and " @ " plus Global.now() share one line ending in
     * a newline. With only the system time on, no newline is printed, so the message continues on
     * the same line. With only the simulation time on, the line starts with " @ ".
     */
    private static void printTime(PrintStream writer) {
        if (_printSystemTime) {
            writer.print(Calendar.getInstance().getTime());
        }
        if (_printSimulationTime) {
            writer.println(" @ " + Global.now());
        }
    }

    /**
     * Both streams must be non-null, because they are stored as given and every later message is
     * written to them.
     */
    public static void setup(LoggerConfiguration configuration)
    {
        _infoWriter = configuration._infoWriter;
        _errorWriter = configuration._errorWriter;
        _printSimulationTime = configuration._printSimulationTime;
        _printSystemTime = configuration._printSystemTime;
    }

    /**
     * Delegates straight to log, so the write happens on the caller's thread and no executor is
     * involved.
     */
    private static void async_write(PrintStream writer, String content) {
        log(writer, content);
    }

    /**
     * Write an information into the writer.
     * @param object The information object.
     */
    public static void info(Object object) {
        // The object must be non-null because toString is called on it. The added newline plus
        // println in log leaves a blank line after each message.
        async_write(_infoWriter, object.toString() + "\n");
    }

    public static void internalException(Exception exp)
    {
        // The text is the message followed by one tab-indented "at" line per stack frame, in the
        // style of a printed stack trace. A null message appears as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append(
                "SIMULATION ARCHITECTURE INTERNAL EXCEPTION, INFORM TQW IMMEDIATELY\n");
        sb.append(exp.getMessage()+"\n");
        StackTraceElement [] trace = exp.getStackTrace();
        for(StackTraceElement traceElement : trace)
            sb.append("\tat " + traceElement + "\n");
        async_write(_errorWriter, sb.toString());
    }

    public static void internalInfo(String message) {
        async_write(_infoWriter, "INTERNAL INFO: "+message+"\n");
    }

    /**
     * Write an error into the writer.
     * @param object The information object.
     */
    public static void error(Object object) {
        async_write(_errorWriter, object.toString() + "\n");
    }

    /**
     * The header and the message reach the stream through separate calls, so writes from other
     * threads can fall between them.
     */
    private static void log(PrintStream writer, String message) {
        printTime(writer);
        writer.println(message);
    }
}
