/*
 * Orders messages for actors on this mailbox so that TICK, ranked 0, is taken before PACKET_IN,
 * ranked 1, and before any other CountMessage, ranked 2. Lower ranks are dequeued first, so a
 * burst of packet-ins cannot delay the window advance.
 */
package com.hp.magellan.devicethrottling.actor;

import akka.actor.ActorSystem;
import akka.dispatch.PriorityGenerator;
import akka.dispatch.UnboundedPriorityMailbox;

import com.hp.magellan.devicethrottling.message.CountMessage;
import com.typesafe.config.Config;

public class PriorityMailbox extends UnboundedPriorityMailbox {
	
    public PriorityMailbox(ActorSystem.Settings settings, Config config) {
	    super(new PriorityGenerator() {
	    	
			@Override
	        public int gen(Object message) {
	          
	            CountMessage countMessage = (CountMessage)message;
	            
	            switch (countMessage) {
	              case TICK: return 0;
	              case PACKET_IN: return 1;
	              default: return 2;
	            }
	          }
	        });
  }
}
