package com.hp.magellan.ha.message;

/**
 * Signals an actor to stop itself.
 *
 */
public class KillMsg {
    /**
     * A single shared instance; the mailbox matches on type, so every KillMsg gets the same top
     * priority.
     */
    private static KillMsg INSTANCE = new KillMsg();
    private KillMsg(){}

    public static KillMsg getInstance(){
        return INSTANCE;
    }
}
