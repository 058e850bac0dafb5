package com.hp.magellan.devicethrottling;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Address;
import akka.actor.Deploy;
import akka.actor.Kill;
import akka.actor.Props;
import akka.remote.RemoteScope;

import com.hp.magellan.api.ThrottlerStatisticService;
import com.hp.magellan.config.SystemConfig;
import com.hp.magellan.devicethrottling.actor.DeviceThrottlerActor;
import com.hp.magellan.devicethrottling.actor.ThrotllerStatisticsActor;
import com.hp.magellan.devicethrottling.actor.ThrottlerEventHandlerActor;
import com.hp.magellan.devicethrottling.message.DeviceMsg;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitEvent;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitListener;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitService;
import com.hp.magellan.exception.business.IllegalOperationException;
import com.hp.magellan.ha.DistributedService;
import com.hp.magellan.ha.MagellanSystem;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.ip.IpAddress;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThrottlerServiceImpl implements ThrottlerService, DeviceLimitListener {

	private static final Logger log = LoggerFactory.getLogger(ThrottlerServiceImpl.class);

	/**
	 * Keyed by listener name; the name is also part of the handler actor's name.
	 */
	private Map<String, ActorRef> eventHandlers = new HashMap<>();
	private Map<DataPathId, DataPathInfo> monitoredDevices = new HashMap<>();
	private Map<DataPathId, Integer> packetInPercentage = new HashMap<>();

	@Autowired
	private MagellanSystem mySystem;

	@Autowired
	private DistributedService distributedService;

	private ActorRef deviceSystemActor = null;

	@Autowired
	private PacketListenerImpl packetListenerImpl;

	private ActorRef throttlerStatistics;

	@Autowired
	private ThrottlerStatisticService throttlerStatisticService;

	@Autowired
	private DeviceLimitService deviceLimitService;

	@Autowired
	private ControllerService controllerService;

	@Autowired
	private SystemInformationService systemInformationService;

	/**
	 * Used when no stored limit applies.
	 */
	private final int DEFAULT_LIMIT = 1000;

	@PostConstruct
	public void start() {

		// Creates device throttler actors system to monitor all devices.
		createDeviceThrottlerActor();

		// Creates throttler statistic capture actor.
		throttlerStatistics = mySystem.getSystem()
				.actorOf(ThrotllerStatisticsActor.props(throttlerStatisticService), "throttlerStatistics");

		// Registered last, so limit change events only arrive after both actors exist.
		deviceLimitService.addListener(this);

	}

	private void createDeviceThrottlerActor() {

		Props deviceThrottlerProps = DeviceThrottlerActor.props(this, packetListenerImpl);

		// When teamed, deploy the actor with a remote scope bound to the local
		// address; otherwise deploy it locally.
		if (distributedService.isTeamed()) {
			// In a team the actor is deployed on this node's own address, on the configured Akka
			// port.
			IpAddress localAddress = systemInformationService.getSystem().address();
			deviceThrottlerProps = deviceThrottlerProps
					.withDeploy(new Deploy(new RemoteScope(new Address("akka.tcp", mySystem.getSystem().name(),
							localAddress.toString(), SystemConfig.port()))));
		}

		deviceSystemActor = mySystem.getSystem().actorOf(deviceThrottlerProps, "devicethrottleractor");
	}

	@PreDestroy
	public void stop() {
		deviceLimitService.removeListener(this);
	}

	@Override
	public void addListener(ThrottlerListener listener) {

		if (listener == null) {
			throw new IllegalArgumentException("ThrottlerListener cannot be null.");
		}

		String name = listener.getName();
		if (name == null) {
			throw new IllegalArgumentException("ThrottlerListener name is required.");
		}
		// Checked before creating the actor, since an actor name can only be used once.
		if (eventHandlers.containsKey(name)) {
			throw new IllegalArgumentException("ThrottlerListener name is duplicated.");
		}

		// Create an actor to deliver events to the listener.
		ActorRef handlerActor = mySystem.getSystem()
				.actorOf(ThrottlerEventHandlerActor.props(listener), "throttlereventhandler." + name);
		eventHandlers.put(name, handlerActor);
	}

	@Override
	public void removeListener(ThrottlerListener listener) {
		// The same name used at registration identifies the handler to kill.
		String name = listener.getName();

		if (!eventHandlers.containsKey(name)) {
			throw new IllegalArgumentException("Listener not found.");
		}

		ActorRef handlerActor = eventHandlers.remove(name);
		handlerActor.tell(Kill.getInstance(), ActorRef.noSender());

	}

	public void notifyListeners(ThrottlerEvent event) {

		// A serial number can be shared by several dpids, so each matching monitored device gets
		// its own event with its dpid filled in.
		if (event.getDpid() == null) {
			String serialNumber = event.getSerialNumber();
			// The event only carries a serial number, so fire it for every
			// monitored device with that serial number
			for (DataPathInfo dpInfo : monitoredDevices.values()) {
				if (dpInfo.serialNumber().equals(serialNumber)) {
					fireThrottlerEvent(new ThrottlerEvent(dpInfo.dpid(), serialNumber));
				}
			}
		} else {
			// The event already identifies the device
			fireThrottlerEvent(event);
		}
	}

	private void fireThrottlerEvent(ThrottlerEvent event) {
		// Each listener has its own actor, so a slow listener does not delay the others.
		Collection<ActorRef> actors = eventHandlers.values();
		for (ActorRef handlerActor : actors) {
			handlerActor.tell(event, ActorRef.noSender());
		}

		// Notifies statistic handler
		throttlerStatistics.tell(event, ActorRef.noSender());
	}

	@Override
	public void startMonitorDevice(DataPathId dpid) {
		// 100 percent means the full configured limit.
		startMonitorDevice(dpid, 100);
	}

	@Override
	public void startMonitorDevice(DataPathId dpid, Integer limitPercentage) {

		if (limitPercentage <= 0 || limitPercentage > 100) {
			limitPercentage = 100;
		}

		log.info("Creating device counter for dpid {}.", dpid);

		// Get device info
		DataPathInfo dpInfo = controllerService.getDataPathInfo(dpid);

		// Find device manufacturer
		DeviceLimit.Manufacturer dpManufacturer;

		// The manufacturer selects which stored limits apply and whether the serial number is
		// used.
		dpManufacturer = DeviceLimit.Manufacturer.getByManufacturerDesc(dpInfo.manufacturerDescription());

		log.info("Device manufacturer: " + dpManufacturer);

		// Find device family
		DeviceLimit.Family dpFamily = getFamily(dpInfo, dpManufacturer);
		log.info("Device family: " + dpFamily);

		// Get packet-in limit according to device manufacturer, family
		// and model. Most specific limit should be considered. It means that if
		// the model is informed,
		// then we consider the limit set for that model, otherwise family limit
		// if it was informed,
		// otherwise manufacturer limit if it was informed.

		int packetInLimit = getPacketInLimit(dpManufacturer, dpFamily,
				dpInfo.hardwareDescription(), limitPercentage);
		
		log.info("Packet-in limit/threshold considered {} (pkt/s).", packetInLimit);

		// Creates the actor. If device belongs to HP, then use its serial number to
		// identify it.
		String serialNumber = null;
		// Only HP devices are tracked by serial number; others use a null serial number.
		if (DeviceLimit.Manufacturer.HP.equals(dpManufacturer)) {
			serialNumber = dpInfo.serialNumber();
		}
		deviceSystemActor.tell(new DeviceMsg(dpid, serialNumber, DeviceMsg.Request.CREATE, packetInLimit),
				ActorRef.noSender());

		// Recorded after the create message so limit updates can find the device and its
		// percentage.
		monitoredDevices.put(dpid, dpInfo);
		packetInPercentage.put(dpid, limitPercentage);
	}

	private int getPacketInLimit(DeviceLimit.Manufacturer manufacturer, DeviceLimit.Family family, String model,
			int limitPercentage) {
		// Most specific limit should be considered. It means that if
		// the model is informed,
		// then we consider the limit set for that model, otherwise family limit
		// if it was informed,
		// otherwise manufacturer limit if it was informed.
		int packetInLimit = DEFAULT_LIMIT;
		// HP limits are chosen by family and model; other manufacturers use the first stored
		// limit.
		if (DeviceLimit.Manufacturer.HP.equals(manufacturer)) {
			List<DeviceLimit> limits = deviceLimitService.getByManufacturerAndFamily(manufacturer.toString(),
					family.toString());
			if (!limits.isEmpty()) {
				boolean gotModel = false;
				String lastModelMatched = "";

				for (DeviceLimit limit : limits) {

					// A limit without a model applies until any model matches, after which it is
					// ignored.
					if (limit.getModel() == null && !gotModel) {
						packetInLimit = limit.getPacketInLimit();
					} else {
						// The model string is used as a regular expression, so a model like "59"
						// matches "5920" and any text containing it.
						if (model != null && model.matches("(.*)" + limit.getModel() + "(.*)")) {
							gotModel = true;
							// It means that a super series should not be
							// considered instead of a specific series
							// but only: E.g. 5900 = 5920, 5930
							if (limit.getModel().length() > lastModelMatched.length()) {
								lastModelMatched = limit.getModel();
								packetInLimit = limit.getPacketInLimit();
							}
						}
					}
				}
			}
		} else {
			List<DeviceLimit> limits = deviceLimitService.getByManufacturer(manufacturer.toString());
			if (!limits.isEmpty()) {
				packetInLimit = limits.get(0).getPacketInLimit();
			}
		}
		// Integer arithmetic truncates, e.g. 1000 * 75 / 100 = 750 and 15 * 33 / 100 = 4.
		return packetInLimit * limitPercentage / 100;
	}

	private DeviceLimit.Family getFamily(DataPathInfo dpInfo, DeviceLimit.Manufacturer dpManufacturer) {
		DeviceLimit.Family family = null;
		// Matched case-insensitively anywhere in the hardware description.
		Pattern arubaLcPat = Pattern.compile(
				"VMC|Aruba7005|Aruba7008|Aruba7010|Aruba7024|Aruba7030|Aruba7205|Aruba7210|Aruba7220|Aruba7240",
				Pattern.CASE_INSENSITIVE);
		Matcher arubaLcMat = arubaLcPat.matcher(dpInfo.hardwareDescription());
		if (DeviceLimit.Manufacturer.HP.equals(dpManufacturer)) {
			// Find device family
			if (dpInfo.softwareDescription().contains("Comware Software")) {
				family = DeviceLimit.Family.COMWARE;
			} else {
				if (arubaLcMat.find()) {
					family = DeviceLimit.Family.ARUBALC;
				} else {
					family = DeviceLimit.Family.PROVISION;
				}
			}
		} else {
			// Non-HP devices always fall into the OTHER family.
			family = DeviceLimit.Family.OTHER;
		}
		return family;
	}

	@Override
	public void stopMonitorDevice(DataPathId dpid) {
		log.info("Stopping device counter for dpid {}.", dpid);

		// Throw exception if not monitoring, informing that no message will be
		// sent to the
		// actor
		if (monitoredDevices.containsKey(dpid)) {
			// The entry is removed before the serial scan so the device does not match itself.
			packetInPercentage.remove(dpid);
			DataPathInfo dpInfo = monitoredDevices.remove(dpid);
			String serialNumber = null;
			boolean notFound = true;
			if (dpInfo != null) {
				// Get the manufacturer
				DeviceLimit.Manufacturer dpManufacturer = DeviceLimit.Manufacturer
						.getByManufacturerDesc(dpInfo.manufacturerDescription());
				if (DeviceLimit.Manufacturer.HP.equals(dpManufacturer)) {
					serialNumber = dpInfo.serialNumber();
					// Check if there are other devices with same serial
					for (DataPathInfo dpi : monitoredDevices.values()) {
						if (dpi.serialNumber().equals(serialNumber)) {
							notFound = false;
							break;
						}
					}
				}
			}
			// Only remove the device if there is no other device with the same
			// serial number OR it is not an HP device
			if (notFound) {
				deviceSystemActor.tell(new DeviceMsg(dpid, serialNumber, DeviceMsg.Request.STOP, 0),
						ActorRef.noSender());
			}

		} else {
			throw new IllegalOperationException("Cannot stop monitoring the device because it is not being monitored.");
		}
	}

	@Override
	public void event(DeviceLimitEvent event) {
		DeviceLimit deviceLimit = event.getDeviceLimit();

		// Update local actors limits
		updateDevicesLimit(deviceLimit);

		// Check if is a team and then send message to update remote actors
		// limits
		if (distributedService.isTeamed()) {
			IpAddress localAddress = systemInformationService.getSystem().address();
			Collection<SystemInformation> systems = systemInformationService.getActiveSystems();
			for (SystemInformation sysInfo : systems) {
				IpAddress targetAddress = sysInfo.address();
				// Skips this node, which was already updated above.
				if (!targetAddress.equals(localAddress)) {
					ActorSelection remoteActor = mySystem.actorSelection(getRemoteActorPath(targetAddress.toString()));
					remoteActor.tell(deviceLimit, ActorRef.noSender());
				}
			}
		}

	}

	public void updateDevicesLimit(DeviceLimit deviceLimit) {
		DeviceLimit.Manufacturer manufacturer = deviceLimit.getManufacturer();
		DeviceLimit.Family family = deviceLimit.getFamily();
		int packetInLimit;
		for (DataPathInfo dpInfo : monitoredDevices.values()) {
			DeviceLimit.Manufacturer dpManufacturer = DeviceLimit.Manufacturer
					.getByManufacturerDesc(dpInfo.manufacturerDescription());
			// Only devices whose manufacturer matches the changed limit are recomputed.
			if (manufacturer.equals(dpManufacturer)) {
				// Unboxes the stored percentage; every monitored dpid has one, added in
				// startMonitorDevice.
				int limitPercentage = packetInPercentage.get(dpInfo.dpid());
				if (DeviceLimit.Manufacturer.HP.equals(manufacturer)) {
					DeviceLimit.Family dpFamily = getFamily(dpInfo, manufacturer);
					if (family.equals(dpFamily)) {
						// Update the limit of the actor identified by the
						// device serial number.
						packetInLimit = getPacketInLimit(dpManufacturer, dpFamily, dpInfo.hardwareDescription(),
								limitPercentage);
						// HP actors are addressed by serial number, so all dpids sharing it get
						// the update.
						sendPacketInLimitUpdate(null, dpInfo.serialNumber(), packetInLimit);
					}
				} else {
					// Non-HP devices ignore family and model, so nulls are passed.
					packetInLimit = getPacketInLimit(dpManufacturer, null, null, limitPercentage);
					sendPacketInLimitUpdate(dpInfo.dpid(), null, packetInLimit);
				}
			}
		}
	}

	private void sendPacketInLimitUpdate(DataPathId dpid, String serialNumber, int packetInLimit) {
		DeviceMsg deviceMsg = new DeviceMsg(dpid, serialNumber, DeviceMsg.Request.UPDATE, packetInLimit);
		deviceSystemActor.tell(deviceMsg, ActorRef.noSender());
	}

	private String getRemoteActorPath(String address) {
		// The path uses the actor name given in createDeviceThrottlerActor and the configured
		// port; both must stay in step.
		return "akka.tcp://mysystem@" + address + ":" + SystemConfig.port()
				+ "/user/devicethrottleractor";
	}
}
