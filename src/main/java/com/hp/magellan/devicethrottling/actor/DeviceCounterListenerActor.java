/*
 * Turns the periodic packet counts of one device into limit-breach reports. Each Counter message
 * is compared with the packet-in threshold, and a run of consecutive counts above it is tracked in
 * limitBreachCount. When the run reaches toleranceLimit, a PacketInLimit carrying the DPID, serial
 * number and last count goes to the throttler actor, and the run starts again. A DeviceMsg
 * replaces the threshold, also replaces the DPID for a CREATE request, and clears the run.
 */
package com.hp.magellan.devicethrottling.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.devicethrottling.message.Counter;
import com.hp.magellan.devicethrottling.message.DeviceMsg;
import com.hp.magellan.devicethrottling.message.PacketInLimit;
import com.hp.of.lib.dt.DataPathId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCounterListenerActor extends UntypedActor {

	private static final Logger log = LoggerFactory.getLogger(DeviceCounterListenerActor.class);

	private DataPathId dpid;
	private String serialNumber;
	private int packetInThreshold;
	private int toleranceLimit;
	private ActorRef deviceThrottler;
	/**
	 * Length of the current run of counts above the threshold; every path that ends a run resets
	 * it to zero.
	 */
	private int limitBreachCount = 0;

	  /**
	   * DeviceCounterListener constructor.
	   *
	   * @param dpid Device DPID.
	   * @param serialNumber Device Serial Number.
	   * @param packetInThreshold Device packet-in rate limit.
	   * @param toleranceLimit Device tolerance limit.
	   * @param deviceThrottler Device Throttler ActorRef.
	   */
	public DeviceCounterListenerActor(DataPathId dpid, String serialNumber, int packetInThreshold, 
			int toleranceLimit, ActorRef deviceThrottler) {
		
		this.dpid = dpid;
		this.serialNumber = serialNumber;
		this.packetInThreshold = packetInThreshold;
		this.toleranceLimit = toleranceLimit;
		this.deviceThrottler = deviceThrottler;
	}

	
    public static Props props(final DataPathId dpid, final String serialNumber, final int packetInThreshold, 
    		final int toleranceLimit, final ActorRef deviceThrottler) {
    	
      return Props.create(new Creator<DeviceCounterListenerActor>() {
    	  private static final long serialVersionUID = 1L;

      public DeviceCounterListenerActor create() throws Exception {
        return new DeviceCounterListenerActor(dpid, serialNumber, packetInThreshold, toleranceLimit, deviceThrottler);
      }});
    }
    
	@Override
	public void aroundPreStart() {

		log.info("Start <DeviceCounterListenerActor>. Packet-In Threshold: {} | DPID: {}", packetInThreshold, dpid);
	}
	
	@Override
	public void onReceive(Object message) throws Exception {
		
		if (message instanceof Counter){
	
			Counter counter = (Counter) message;
			
			// Tick count per seconds
			long tickCount = counter.getTickCount();
			
			// Strictly greater, so a count equal to the threshold is not a breach. With threshold
			// 100 and tolerance 4, the counts 150, 150, 90 clear the run. Four counts above 100 in
			// a row send one report on the fourth, and a fifth starts a new run at 1.
			if(tickCount > packetInThreshold){
				
				limitBreachCount++;
				
				if(limitBreachCount >= toleranceLimit){
					
					// Reset breach count.
					limitBreachCount = 0; 
					
					// Report to Device Throttler
					deviceThrottler.tell(new PacketInLimit(dpid, serialNumber, tickCount), getSelf());
				}
				
			} else {
				limitBreachCount = 0;
			}
			
		} else if (message instanceof DeviceMsg){
		
			DeviceMsg deviceMsg = (DeviceMsg) message;
			
			log.info("Packet in limit updated from {} to {} pkt/s.", packetInThreshold, deviceMsg.getPacketInLimit());
			packetInThreshold = deviceMsg.getPacketInLimit();
			// A device that connects again may do so under another DPID.
			if (DeviceMsg.Request.CREATE.equals(deviceMsg.getRequest())) {
				dpid = deviceMsg.getDpid();
			}

			// Clearing the run means counts measured under the old threshold do not add toward a
			// report under the new one.
			limitBreachCount = 0;
		} else {
			log.warn("message unhandled");
			unhandled(message);
		}		
	}
}
