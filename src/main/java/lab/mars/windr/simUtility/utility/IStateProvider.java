/*
 * Callback that reads a result of type RET from a holder.
 */
package lab.mars.windr.simUtility.utility;

public interface IStateProvider<RET, HOLDER>
{
    RET provide(HOLDER holder);
}
