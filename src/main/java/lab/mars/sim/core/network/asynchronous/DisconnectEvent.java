package lab.mars.sim.core.network.asynchronous;

/**
 * Instances of this class represent a disconnect event.
 */
public class DisconnectEvent {}
