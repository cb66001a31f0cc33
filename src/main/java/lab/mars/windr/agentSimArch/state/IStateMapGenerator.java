/*
 * Supplies a runner's initial or extra states; Runner also accepts a null result.
 */
package lab.mars.windr.agentSimArch.state;

public interface IStateMapGenerator
{
    StateMap<Enum, State> generateStateMap();
}
