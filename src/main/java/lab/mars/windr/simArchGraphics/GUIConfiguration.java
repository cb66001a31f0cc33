/*
 * Carries the drawer list and timing options that GUICoordinator copies into its own fields. The
 * playSpeedScalar field starts at -1, but every constructor sets it: to the given value or to 1.
 * The boolean constructors chain to the list-only one, so their speed is 1. syncWithSimulation is
 * stored as syncDraw.
 */
package lab.mars.windr.simArchGraphics;

import java.util.List;

public class GUIConfiguration
{
    List<Drawer> drawerList;
    float playSpeedScalar = -1;
    boolean syncDraw = false;
    boolean synchronizedTime = false;

    public GUIConfiguration(List<Drawer> drawerList)
    {
        this.drawerList = drawerList;
        this.playSpeedScalar = 1;
    }

    public GUIConfiguration(List<Drawer> drawerList, float playSpeedScalar)
    {
        assert playSpeedScalar >= 1;
        this.drawerList = drawerList;
        this.playSpeedScalar = playSpeedScalar;
    }

    public GUIConfiguration(List<Drawer> drawerList, boolean syncDraw)
    {
        this(drawerList);
        this.syncDraw = syncDraw;
        this.synchronizedTime = false;
    }

    public GUIConfiguration(List<Drawer> drawerList, boolean syncWithSimulation, boolean synchronizedTime)
    {
        this(drawerList);
        this.syncDraw = syncWithSimulation;
        this.synchronizedTime = synchronizedTime;
    }
}
