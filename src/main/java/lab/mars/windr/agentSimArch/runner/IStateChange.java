/*
 * A deferred mutation that runs against the shared map of state maps, keyed by runner id.
 */
package lab.mars.windr.agentSimArch.runner;

import java.util.Map;

interface IStateChange
{
    void change(Map<String, Object> states);
}
