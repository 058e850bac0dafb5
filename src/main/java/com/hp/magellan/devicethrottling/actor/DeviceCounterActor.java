/*
 * Counts packet-in notifications for one device in a sliding window and reports a total on a fixed
 * cadence. Each PACKET_IN message bumps the window counter. A self-sent TICK is re-armed every
 * time it arrives; it reads the counter, advances the window and sends the result as a Counter
 * message to the listener actor given at construction. The tick chain starts in aroundPreStart,
 * and its pending timer is cancelled in aroundPostStop.
 */
package com.hp.magellan.devicethrottling.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.devicethrottling.SlidingWindowCounter;
import com.hp.magellan.devicethrottling.message.CountMessage;
import com.hp.magellan.devicethrottling.message.Counter;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class DeviceCounterActor extends UntypedActor {

	private static final Logger log = LoggerFactory.getLogger(DeviceCounterActor.class);
	 
	private int slots;
	private long tickInterval;
	private ActorRef counterListener;
	private SlidingWindowCounter counter = null;
	/**
	 * Holds only the most recently scheduled tick, since each tick is a one-shot timer replaced on
	 * every TICK.
	 */
	private transient Cancellable cancellable = null;
	
	/**
	 * Constructor. 
	 *
	 * 
	 * @param slots Sliding window slots.
	 * @param counterListener Device Counter Total Listener ActorRef
	 */
	public DeviceCounterActor(int slots, ActorRef counterListener) {
		
		this.slots = slots;
		// Integer division over one second: 4 slots give a 250 ms tick, a slots value of 0 throws
		// ArithmeticException, and more than 1000 slots gives 0 ms.
		this.tickInterval = 1000 / slots; // Tick Interval defined by msec. 

		this.counterListener = counterListener;
		
		counter = new SlidingWindowCounter(slots);
	}
	
	
    public static Props props(final int slots, final ActorRef counterListener) {
      return Props.create(new Creator<DeviceCounterActor>() {private static final long serialVersionUID = 1L;

      public DeviceCounterActor create() throws Exception {
        return new DeviceCounterActor(slots, counterListener);
      }});
    }
    
	@Override
	public void aroundPreStart() {
		super.aroundPreStart();
		
		log.info("Start <DeviceCounterActor>. Slots: {} | Tick Inteval: {} ms", slots, tickInterval);
		scheduleTick();
	}

	@Override
	public void aroundPostStop() {
		super.aroundPostStop();
		
		if (cancellable != null) {
			cancellable.cancel();
		}
	}
	
	private void scheduleTick() {
	    ActorSystem system = getContext().system();
	    FiniteDuration interval = Duration.create(tickInterval, TimeUnit.MILLISECONDS);

	    cancellable = system.scheduler().scheduleOnce(interval, getSelf(),
	        CountMessage.TICK, system.dispatcher(), null);
	}
	
	@Override
	public void onReceive(Object message) throws Exception {
		
		if(message instanceof CountMessage){
			
			CountMessage countMessage = (CountMessage)message;
			
			switch(countMessage){ 
			case PACKET_IN:
				counter.incrementCount();
				break;
			case TICK:			
				// Re-arming first keeps the next tick pending; without it the chain of one-shot
				// timers would stop after this tick.
				scheduleTick();
				Long count = counter.getCountsThenAdvanceWindow();
				
				counterListener.tell(new Counter(count), getSelf());		
				break;

			default:
				log.info("Default action");
				break;
			}

			
		} else {
			log.warn("message unhandled");
			unhandled(message);
		}
	}
}
