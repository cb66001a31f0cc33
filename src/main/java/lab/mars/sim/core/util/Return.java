/*
 * Two-state enum with the constants Finish and NotFinish.
 */
package lab.mars.sim.core.util;

public enum Return {
    Finish, NotFinish
}
