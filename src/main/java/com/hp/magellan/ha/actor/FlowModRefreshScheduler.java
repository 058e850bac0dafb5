package com.hp.magellan.ha.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.magellan.ha.message.FlowModRefreshMsg;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Keeps refreshable flows keyed by message hashCode and grouped by appId, with one pending
 * one-shot timer per flow. It is used only from its device actor's thread, so plain HashMaps are
 * enough.
 */
class FlowModRefreshScheduler {

  private static final Logger log = LoggerFactory.getLogger(FlowModRefreshScheduler.class);

  private static final Random rand = new Random();

  // key: hashcode, value: refresh flow mod message
  private final Map<Integer, FlowModRefreshMsg> flowCache = new HashMap<Integer, FlowModRefreshMsg>();

  // key: appId, value: refresh flow mod messages
  private final Map<String, HashMap<Integer, FlowModRefreshMsg>> appIdCache = new HashMap<String, HashMap<Integer, FlowModRefreshMsg>>();

  private final ActorRef device;

  private final ActorSystem system;

  /**
   * Constructs a scheduler for the specific device actor instance
   */
  public FlowModRefreshScheduler(ActorRef device, ActorSystem system) {
    this.device = device;
    this.system = system;
  }

  public static int randInt(int min, int max) {
    return rand.nextInt((max - min) + 1) + min;
  }

  /**
   * adds or updates the specified flow mod message in the cache of refresh flow mod messages
   */
  public FlowModRefreshMsg createOrUpdate(FlowModMsg msg) {
    FlowModRefreshMsg refreshFlowMod = update(msg);

    if (refreshFlowMod != null) {
      return refreshFlowMod;
    } else {
      // No, it is a new flow mod. Add it to the refresh cache
      log.debug("adding flow to refresh cache: {}", msg);
      refreshFlowMod = updateFlowCommand(new FlowModRefreshMsg(msg));
      // Key is the original message's hashCode, while updateSchedule and cancelSchedule look up
      // the stored refresh message's hashCode. Both must agree for scheduling to find the entry.
      int id = msg.hashCode();
      // Update flow ID Cache
      flowCache.put(id, refreshFlowMod);

      // Update application flow list cache
      String appId = refreshFlowMod.getAppId();
      if (!appIdCache.containsKey(appId)) {
        // Create a map to record the flow msg list
        // Caution: must use ConcurrentHashMap if use parallel stream to process the elements
        appIdCache.put(appId, new HashMap<Integer, FlowModRefreshMsg>());
      }
      // Record flow msg ID
      appIdCache.get(appId).put(id, refreshFlowMod);

      // Only new flows are scheduled here. Existing flows keep their running timer.
      updateSchedule(refreshFlowMod);
      return refreshFlowMod;
    }
  }

  private FlowModRefreshMsg update(FlowModMsg msg) {
    int id = msg.hashCode();
    FlowModRefreshMsg refreshFlowMod = flowCache.get(id);

    if (refreshFlowMod == null)
      return null; // this is a new refreshable flow mod

    // Update the flowmod
    log.debug("updating flow to refresh cache: {}", msg);
    OfmFlowMod fm = msg.getFlowMod();
    // Only the instructions are taken from the new message; a null list keeps the cached ones. The
    // command is forced to ADD so a refresh reinstalls the flow.
    return updateRefreshFlowMod(refreshFlowMod, fm.getInstructions());
  }

  /**
   * Removes specified flow mod from the cache of refresh flow mod messages
   */
  public void remove(FlowModMsg msg) {
    log.debug("removing flow from refresh cache: {}", msg);
    remove(msg.hashCode());
  }

  /**
   * Removes the flow mods belonging to a particular app
   * 
   * @param appId Application id
   */
  public void remove(String appId) {
    log.info("removing all flows from refresh cache with app id: {}", appId);

    if (!appIdCache.containsKey(appId))
      return; // Nothing to remove

    Map<Integer, FlowModRefreshMsg> flowsByAppId = appIdCache.get(appId);
    Set<Map.Entry<Integer, FlowModRefreshMsg>> entrySet = flowsByAppId.entrySet();

    Iterator<Map.Entry<Integer, FlowModRefreshMsg>> iterator = entrySet.iterator();

    while (iterator.hasNext()) {
      Map.Entry<Integer, FlowModRefreshMsg> flowEntry = iterator.next();
      Integer flowId = flowEntry.getKey();
      // Removes from both caches and cancels each timer, so a stale timer cannot re-send the
      // removed flow.
      FlowModRefreshMsg fm = this.flowCache.remove(flowId);
      iterator.remove();
      cancelSchedule(fm);
    }

    this.appIdCache.remove(appId);
  }

  private void remove(int flowId) {
    if (!this.flowCache.containsKey(flowId))
      return; // nothing to remove

    FlowModRefreshMsg fm = this.flowCache.remove(flowId);
    // Assumes the app map exists for every cached flow, which createOrUpdate guarantees.
    this.appIdCache.get(fm.getAppId()).remove(flowId);
    cancelSchedule(fm);
  }

  /**
   * Whether the message is still the cached refresh of its flow; one whose flow was removed is not
   */
  public boolean isCached(FlowModRefreshMsg msg) {
    return flowCache.get(msg.hashCode()) == msg;
  }

  /**
   * Stops refresh flow mod scheduler
   */
  public void stop() {
    log.debug("stopping refresh scheduler");
    // cancel all schedule not being run yet.
    for (FlowModRefreshMsg msg : flowCache.values()) {
      cancelSchedule(msg);
    }
    flowCache.clear();
    appIdCache.clear();
  }

  /**
   * schedules the next FlowModRefreshMsg after a random delay of 40% to 60% of its hard timeout
   */
  public void updateSchedule(FlowModRefreshMsg msg) {
    int id = msg.hashCode();
    // Timers that fire after removal are not re-armed.
    if (!flowCache.containsKey(id))
      return; // no longer in the refresh cache

    // hardTimeout is in seconds and converted to ms. For example, 30 s gives 30000 ms and a delay
    // of 12000–18000 ms. A hard timeout of 0 gives an immediate, repeating refresh.
    int hardTimeout = msg.getFlowMod().getHardTimeout() * 1000;
    int min = (int) (hardTimeout * 0.4);
    int max = (int) (hardTimeout * 0.6);
    long delayPeriod = randInt(min, max);
    FiniteDuration delay = Duration.create(delayPeriod, TimeUnit.MILLISECONDS);

    // One-shot timer; the device actor re-schedules it after each refresh
    msg.setTimer(system.scheduler().scheduleOnce(delay, device, msg, system.dispatcher(), null));
  }

  /**
   * Cancels the refresh schedule of this FlowModRefreshMsg to the current DeviceActor
   */
  public void cancelSchedule(FlowModRefreshMsg msg) {
    // Throws if no timer was ever set on this message.
    msg.getTimer().cancel();
  }

  public FlowModRefreshMsg rebuildFlowMod(FlowModRefreshMsg msg) {
    OfmFlowMod copy = (OfmFlowMod) MessageFactory.copy(msg.getFlowMod());

    msg.setFlowMod(copy);
    return msg;
  }

  public FlowModRefreshMsg updateFlowCommand(FlowModRefreshMsg msg) {
    // Refreshes always re-send as ADD, whatever the original command was.
    OfmMutableFlowMod mutableCopy = (OfmMutableFlowMod) MessageFactory.mutableCopy(msg.getFlowMod());
    mutableCopy.command(FlowModCommand.ADD);
    msg.setFlowMod((OfmFlowMod) mutableCopy.toImmutable());
    return msg;
  }

  private FlowModRefreshMsg updateRefreshFlowMod(FlowModRefreshMsg msg, List<Instruction> instructions) {
    OfmMutableFlowMod mutableCopy = (OfmMutableFlowMod) MessageFactory.mutableCopy(msg.getFlowMod());
    mutableCopy.command(FlowModCommand.ADD);

    if (instructions != null) {

      // Reset the instructions
      mutableCopy.clearInstructions();

      for (Instruction i : instructions) {
        mutableCopy.addInstruction(i);
      }
    }
    msg.setFlowMod((OfmFlowMod) mutableCopy.toImmutable());

    return msg;
  }
}
