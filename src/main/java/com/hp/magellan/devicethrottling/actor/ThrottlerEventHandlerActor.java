/*
 * Hands each ThrottlerEvent to the one ThrottlerListener this actor was built with, logging the
 * listener name and the event first; other messages go to unhandled. Because the callback runs
 * inside the actor, the listener receives events one at a time, in mailbox order.
 */
package com.hp.magellan.devicethrottling.actor;

import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.devicethrottling.ThrottlerEvent;
import com.hp.magellan.devicethrottling.ThrottlerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottlerEventHandlerActor extends UntypedActor {

	private static final Logger log = LoggerFactory.getLogger(ThrottlerEventHandlerActor.class);
	
	private ThrottlerListener listener;

	/**
	 * Constructor. 
	 *
	 * 
	 * @param listener Throttler Listener
	 */
	public ThrottlerEventHandlerActor(ThrottlerListener listener) {
		this.listener = listener;
	}
	
    public static Props props(final ThrottlerListener listener) {
      return Props.create(new Creator<ThrottlerEventHandlerActor>() {
    	  private static final long serialVersionUID = 1L;

      public ThrottlerEventHandlerActor create() throws Exception {
        return new ThrottlerEventHandlerActor(listener);
      }});
    }
	
	@Override
	public void onReceive(Object message) throws Exception {
		
		if (message instanceof ThrottlerEvent) {
			
			ThrottlerEvent event = (ThrottlerEvent) message;
			
			log.info("Notifying throttler listener {} about new event: {}", listener.getName(), event);
			
			// Catching Throwable keeps a failing listener from failing this actor, so later events
			// are still delivered.
			try {
				
				listener.event(event);
				
			} catch (Throwable e) {
				log.error("Error from throttler listener.", e);
			}
			
		} else {
			
			log.debug("message unhandled");
			unhandled(message);
		}		
	}
}
