/*
 * Constants that bind Runner.update to function id 0 and to the executor field name.
 */
package lab.mars.windr.agentSimArch.runner;

public class RunnerStatics
{
    public static final int func_fixed_update_id = 0;

    static final String executor_name =
            "_internalExecutor";
}
