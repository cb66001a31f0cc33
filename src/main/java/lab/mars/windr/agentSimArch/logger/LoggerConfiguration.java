/*
 * Holds the two output streams and the two time-printing flags that Logger.setup copies into
 * Logger's static fields. Its fields are package-private, so only this package reads them.
 */
package lab.mars.windr.agentSimArch.logger;

import java.io.PrintStream;

public class LoggerConfiguration
{
    PrintStream _infoWriter;
    PrintStream _errorWriter;
    boolean _printSimulationTime;
    boolean _printSystemTime;

    public LoggerConfiguration(PrintStream infoWriter, PrintStream errorWriter,
                               boolean printSimulationTime, boolean printSystemTime) {
        _infoWriter = infoWriter;
        _errorWriter = errorWriter;
        _printSimulationTime = printSimulationTime;
        _printSystemTime = printSystemTime;
    }
}
