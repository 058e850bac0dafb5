package com.hp.magellan.devicethrottling.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorContext;
import akka.japi.Creator;

import com.hp.magellan.devicethrottling.PacketListenerImpl;
import com.hp.magellan.devicethrottling.ThrottlerEvent;
import com.hp.magellan.devicethrottling.ThrottlerServiceImpl;
import com.hp.magellan.devicethrottling.message.DeviceMsg;
import com.hp.magellan.devicethrottling.message.PacketInLimit;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit;
import com.hp.of.lib.dt.DataPathId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceThrottlerActor extends UntypedActor {
	
	private static final Logger log = LoggerFactory.getLogger(DeviceThrottlerActor.class);
	
	/**
	 * Four consecutive breaching ticks are needed before a device is reported, and each counter
	 * window has four slots.
	 */
	private final int toleranceLimit = 4;
	private final int slots = 4;
	
	private transient ThrottlerServiceImpl throttlerServiceImpl;
	private transient PacketListenerImpl packetListenerImpl;

  /**
   * DeviceThrottler constructor.
   *
   * @param throttlerServiceImpl Throttler service notified about limit breaches.
   * @param packetListenerImpl Packet listener keeping the device counter actors.
   */
	public DeviceThrottlerActor(ThrottlerServiceImpl throttlerServiceImpl, PacketListenerImpl packetListenerImpl) {
		this.throttlerServiceImpl = throttlerServiceImpl;
		this.packetListenerImpl = packetListenerImpl;
	}

	
    public static Props props(final ThrottlerServiceImpl throttlerServiceImpl, final PacketListenerImpl packetListenerImpl) {
    	
      return Props.create(new Creator<DeviceThrottlerActor>() {
    	  private static final long serialVersionUID = 1L;

      public DeviceThrottlerActor create() throws Exception {
        return new DeviceThrottlerActor(throttlerServiceImpl, packetListenerImpl);
      }});
    }
    
	@Override
	public void aroundPreStart() {

		log.info("Start <DeviceThrottlerActor>.");
	}
	
	@Override
	public void onReceive(Object message) throws Exception {
		
		if (message instanceof DeviceMsg) {
			
			DeviceMsg deviceMsg = (DeviceMsg) message;
			
			log.info("Received device message {}.", deviceMsg);
			
			DataPathId dpid = deviceMsg.getDpid();
			String serialNumber = deviceMsg.getSerialNumber();
			
			// The serial number is preferred over the DPID as the device key and as the actor name
			// suffix, so one device keeps a single counter across reconnections with a different
			// DPID.
			String sufix;
			if (serialNumber != null){
				sufix = serialNumber;
			} else {
				sufix = dpid.toString();
			}

			DeviceMsg.Request request = deviceMsg.getRequest();
			
			// Handle request for device addition.
			if (DeviceMsg.Request.CREATE.equals(request)){
	
				// Tries to get actor by serial number (or DPID)
				ActorRef deviceCounterActor = packetListenerImpl.getActorByDeviceId(sufix);

				// Child names must be unique under this actor, so new counter actors are created
				// only when the packet listener holds none for this key.
				if (deviceCounterActor == null) {
					
					UntypedActorContext context = getContext();
					
					ActorRef counterListener = context.actorOf(DeviceCounterListenerActor.props(dpid, serialNumber, 
							deviceMsg.getPacketInLimit(), toleranceLimit, getSelf()), "devicecounterlisteneractor" + sufix);

					// The listener is created first because the counter actor needs its ActorRef.
					// The counter runs on akka.prio-dispatcher so its mailbox orders TICK ahead of
					// PACKET_IN.
					deviceCounterActor = context.actorOf(DeviceCounterActor.props(slots, counterListener).withDispatcher("akka.prio-dispatcher"), "devicecounteractor" + sufix);

					packetListenerImpl.addActor(sufix, dpid, deviceCounterActor);
				} else {
					// This branch maps the new DPID to the existing counter actor without creating
					// actors again, and gives its listener the DPID and limit of this connection.
					packetListenerImpl.addActor(dpid, deviceCounterActor);
					getContext().actorSelection("devicecounterlisteneractor" + sufix).tell(deviceMsg, getSelf());
				}
				
			// Handle request for device update.
			} else if (DeviceMsg.Request.UPDATE.equals(request)){
				
				// The path assumes this actor lives at /user/devicethrottleractor. If nothing
				// exists at that path, the update is not delivered.
				ActorSelection actor = getContext().actorSelection("/user/devicethrottleractor/devicecounterlisteneractor" + sufix);
				
				actor.tell(deviceMsg, getSelf());

			// Handle request for device removal.
			} else {
				
				packetListenerImpl.removeActor(dpid);
				
			}			
		} else if (message instanceof PacketInLimit) {
		
			PacketInLimit limit = (PacketInLimit) message;
			
			log.info("Packet-In limit reached: {}", limit);

			// A device known by serial number is reported without a dpid, so that every monitored
			// dpid sharing that serial number gets the event.
			DataPathId eventDpid = limit.getSerialNumber() == null ? limit.getDpid() : null;
			throttlerServiceImpl.notifyListeners(new ThrottlerEvent(eventDpid, limit.getSerialNumber()));

		} else if (message instanceof DeviceLimit) {
			DeviceLimit deviceLimit = (DeviceLimit) message;
			throttlerServiceImpl.updateDevicesLimit(deviceLimit);
			
		} else {
			log.debug("message unhandled");
			unhandled(message);
		}		
	}
}
