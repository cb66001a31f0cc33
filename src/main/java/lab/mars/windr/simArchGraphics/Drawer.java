/*
 * Drawing callback that GUICoordinator runs with each frame's states; returning NotFinish marks
 * the frame unfinished.
 */
package lab.mars.windr.simArchGraphics;

import java.util.Map;

import lab.mars.sim.core.util.Return;

public interface Drawer
{
    Return initial(Map<String, Object> states, float deltaTime, float time);

    Return update(Map<String, Object> states, float deltaTime, float time);
}
