/*
 * Entry point that builds a GUICoordinator with the fixed id guiCoordinator.
 */
package lab.mars.windr.simArchGraphics;

import lab.mars.windr.agentSimArch.game.IVCSCommittee;

public class Graphics
{
    private Graphics()
    {
    }

    public static IVCSCommittee start(GUIConfiguration configuration)
    {
        return new GUICoordinator("guiCoordinator", configuration);
    }
}
