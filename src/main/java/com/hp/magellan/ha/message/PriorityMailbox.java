package com.hp.magellan.ha.message;

import akka.actor.ActorSystem;
import akka.dispatch.PriorityGenerator;
import akka.dispatch.UnboundedPriorityMailbox;

import com.typesafe.config.Config;

/**
 * Configuration for a mailbox to set a priority on
 * messages to/from an actor.
 *
 *  P0: KillMsg
 *  P1: FutureMsg
 *  P2: other
 *
 * Enable PriorityMailbox adding this line to application.conf
 *
 * akka {
 *   actor {
 *     default-mailbox {
 *       mailbox-type = "com.hp.magellan.ha.message.PriorityMailbox"
 *     }
 *   }
 * }
 */
public class PriorityMailbox extends UnboundedPriorityMailbox {
    public PriorityMailbox(ActorSystem.Settings settings, Config config){
        // Create a new PriorityGenerator, lower prio means more important
        super(new PriorityGenerator() {
            @Override
            public int gen(Object message) {
                // Lower numbers are dequeued first, so a KillMsg overtakes queued flow mods and
                // FutureMsgs come ahead of other messages.
                if (message instanceof KillMsg)
                    return 0;
                else if(message instanceof FutureMsg)
                    return 1;
                else
                    return 2;
            }
        });
    }
}
