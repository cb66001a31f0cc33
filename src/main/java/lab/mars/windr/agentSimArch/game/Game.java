/*
 * Static entry point for controlling the simulation. start hands the configuration to Global,
 * which begins ticking; with block set, it then waits on sim.awaitTermination and logs an
 * interrupt instead of rethrowing it. end, pause, resume and restart forward to Global's signal
 * methods, and status decodes the ordinal that Global stores.
 */
package lab.mars.windr.agentSimArch.game;

import java.util.concurrent.atomic.AtomicInteger;

import lab.mars.sim.core.sim;
import lab.mars.windr.agentSimArch.logger.Logger;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * A static Class controls the whole Game
 *
 */
public class Game {
    /**
     * Holds a GameStatus ordinal so the status can be read and swapped atomically across threads;
     * the order of GameStatus constants must therefore not change.
     */
    static AtomicInteger gameStatus = new AtomicInteger(GameStatus.NotRunning.ordinal());

    public static void start(GameConfiguration configuration, boolean block) {
        Global.initialize(configuration);
        if(block) {
            try {
                sim.awaitTermination();
                System.out.println("block released");
            } catch (InterruptedException e) {
                Logger.internalException(e);
            }
        }
    }

    public static void start(String gameSavePath, boolean block) {
        throw new NotImplementedException();
    }

    public static void end() {
        Global.signalEnd();
    }

    public static void pause() {
        Global.signalPause();
    }

    public static void resume() {
        Global.signalResume();
    }

    public static GameStatus status() {
        return GameStatus.values()[gameStatus.get()];
    }

    public static void restart() {
        Global.signalRestart();
    }
}
