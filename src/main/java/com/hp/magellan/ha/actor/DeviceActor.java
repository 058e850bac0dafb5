/*
 * One actor per switch sends flow mods to it, tracks what it installed, waits for confirmations,
 * and keeps refreshable flows alive. A FlowModMsg gets its table id remapped, is recorded in mods
 * and is sent as a confirmed flow mod. The result future comes back to this actor as a FutureMsg
 * carrying the requester as sender. Handling that FutureMsg polls the future, re-queues it while
 * unsatisfied, and finally replies with a FlowModResultMsg. On success it also updates the refresh
 * scheduler, whose timers post FlowModRefreshMsg back here to resend and reschedule. Stopping, by
 * KillMsg or on a "not master" error, cancels all refresh timers and sends a strict delete for
 * every recorded flow.
 */
package com.hp.magellan.ha.actor;

import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.device.DeviceException;
import com.hp.magellan.api.FlowNotifierService;
import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.magellan.ha.message.FlowModRefreshMsg;
import com.hp.magellan.ha.message.FlowModResultMsg;
import com.hp.magellan.ha.message.FutureMsg;
import com.hp.magellan.ha.message.KillMsg;
import com.hp.magellan.ha.utils.TableIdUtils;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.DataPathMessageFuture;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageBatchFuture;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceActor extends UntypedActor {

    private static final Logger log = LoggerFactory.getLogger(DeviceActor.class);

    private final DataPathId dpid;

    private FlowModRefreshScheduler refresher;

    private ControllerService controllerService;

    private FlowNotifierService flowNotifierService;

    /**
     * Each flow mod sent whose command is not DELETE_STRICT is added here. A DELETE_STRICT removes
     * an equal entry. The list drives the cleanup deletes when the actor stops.
     */
    private final List<OfmFlowMod> mods = Collections.synchronizedList(new LinkedList<OfmFlowMod>());

    /**
     * Both values are in milliseconds. TIMEOUT is the accumulated wait after which polling uses
     * future.await instead of Thread.sleep; MIN_INTERVAL is the poll step once a wait has begun.
     */
    private static long TIMEOUT = 60000, MIN_INTERVAL = 10;

    /**
     * Total wait of the last flow mod that was confirmed after waiting; the first wait for the
     * next unsatisfied future is 90% of it.
     */
    private long lastDuration = MIN_INTERVAL;

    public static Props props(final DataPathId dataPathId, final ControllerService controllerService,
            final FlowNotifierService flowNotifierService) {
        return Props.create(new Creator<DeviceActor>() {

            private static final long serialVersionUID = 1L;

            @Override
            public DeviceActor create() throws Exception {
                return new DeviceActor(dataPathId, controllerService, flowNotifierService);
            }
        });
    }

    public DeviceActor(DataPathId dataPathId, ControllerService controllerService,
            FlowNotifierService flowNotifierService) {
        super();
        this.dpid = dataPathId;
        this.controllerService = controllerService;
        this.flowNotifierService = flowNotifierService;
    }

    @Override
    public void preStart() {
        // The refresher schedules messages back to this actor, so it must exist before any message
        // is handled, after a restart too.
        this.refresher = new FlowModRefreshScheduler(getSelf(), getContext().system());
    }

    /**
     * Each delete copies priority, cookie, table, buffer id and match, so it hits exactly the
     * installed entry. Sends are unconfirmed, and one failure is logged without stopping the loop.
     */
    private void forceDeleteFlowMod() {
        for (OfmFlowMod mod : this.mods) {
            OfmMutableFlowMod fm = (OfmMutableFlowMod) MessageFactory.create(mod.getVersion(),
                    mod.getType(), FlowModCommand.DELETE_STRICT);
            fm.priority(mod.getPriority());
            fm.cookie(mod.getCookie());
            fm.tableId(mod.getTableId());
            fm.bufferId(mod.getBufferId());
            fm.match(mod.getMatch());
            try {
                controllerService.sendFlowMod((OfmFlowMod) fm.toImmutable(), dpid);
            } catch (OpenflowException e) {
                log.error("Error sending flow mod [" + fm + "] to DPID " + dpid, e);
            }
        }
    }

    @Override
    public void aroundPostStop() {
        log.info("Device actor is being stopped: {}", getSelf().path());
        this.refresher.stop();
        forceDeleteFlowMod();
        log.info("Device actor was stopped.");
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof FlowModRefreshMsg) {
            // a refresh queued before its flow was deleted is dropped
            if (refresher.isCached((FlowModRefreshMsg) message)) {
                // rebuild the flow mod from a copy
                FlowModRefreshMsg refreshMsg = refresher.rebuildFlowMod((FlowModRefreshMsg) message);
                // send periodically refresh msg to switch
                sendFlowModRefresh(refreshMsg);
                // re-schedule next flow mod refresh
                refresher.updateSchedule(refreshMsg);
            }
        } else if (message instanceof FlowModMsg) {
            // send non-refresh flow to switch
            FlowModMsg flowModMsg = this.setTargetTableId((FlowModMsg) message);
            log.debug("Received FlowMod message {}.", flowModMsg);
            // The table id is remapped against the switch's current DataPathInfo on every message,
            // before the flow mod is recorded or sent.
            sendConfirmFlowMod(flowModMsg);
        } else if (message instanceof FutureMsg) {
            // process result message from flow mod
            FutureMsg futureMsg = (FutureMsg) message;
            boolean resultOk = handleSendFlowModResult(futureMsg);
            // update flow refresh scheduler.
            if (resultOk) {
                // A duration of 0 means the future was satisfied on its first check, so
                // lastDuration keeps its old value.
                if (futureMsg.getDuration() > 0) {
                    lastDuration = futureMsg.getDuration();
                }
                // The scheduler is updated only after the switch confirmed the flow mod.
                updateRefreshScheduler(futureMsg.getFlowModMsg());
            }
        } else if (message instanceof KillMsg) {
            // kill the actor: remove all actor stuff such as flows from switch
            log.info("Stopping device actor: {}", getSelf().path());
            // Stopping runs aroundPostStop, which removes this actor's flows from the switch.
            getContext().stop(getSelf());
        } else {
            unhandled(message);
        }
    }

    /*
     * Table id in the original flow mods might be the record from API table that shall map to the real hardware
     * defined by a particular driver.
     */
    private FlowModMsg setTargetTableId(FlowModMsg flowModMsg) {
        OfmFlowMod flowMod = flowModMsg.getFlowMod();
        flowMod = TableIdUtils.configTableId(flowMod, this.controllerService.getDataPathInfo(this.dpid));
        return new FlowModMsg(flowMod, flowModMsg.getDpid(), flowModMsg.getAppId(), flowModMsg.isRefreshable());
    }

    /**
     * mods is updated before sending, so a flow whose send fails is still recorded and gets
     * deleted when the actor stops.
     */
    private void sendConfirmFlowMod(FlowModMsg flowModMsg) {
        try {
            OfmFlowMod flowMod = flowModMsg.getFlowMod();
            if (flowMod.getCommand() != FlowModCommand.DELETE_STRICT) {
                mods.add(flowMod);
            } else {
                mods.remove(flowMod);
            }
            log.debug("Sending confirm flow mod {} to dpid {}", flowModMsg, this.dpid);
            MessageFuture future = this.controllerService.sendConfirmedFlowMod(flowMod, this.dpid);

            // The FutureMsg is told to self with the requester as sender, so the later reply
            // reaches the requester. Duration 0 marks the first check.
            getSelf().tell(new FutureMsg(flowModMsg, future, 0), getSender());
        } catch (Throwable e) {
            // The requester gets the error at once. handleFlowModError may then stop the actor.
            getSender().tell(new FlowModResultMsg(new DeviceException(this.dpid.toString(), e)), getSelf());
            handleFlowModError(e, flowModMsg);
        }
    }

    /**
     * Example starting with lastDuration 10: duration 0 gives a wait of 9 ms, and the duration
     * becomes 9. If the future is still unsatisfied, the message is re-queued and false is
     * returned without a reply. Later rounds wait 10 ms each (19, 29, and so on) until the sum
     * reaches 60000, after which future.await is used. Both waits block this actor's thread.
     */
    private boolean handleSendFlowModResult(FutureMsg futureMsg) throws Exception {
        FlowModMsg flowModMsg = futureMsg.getFlowModMsg();
        try {
            MessageFuture future = futureMsg.getMessageFuture();
            MessageFuture.Result flowResult = future.result();

            if (MessageFuture.Result.UNSATISFIED.equals(flowResult)) {
                long duration = futureMsg.getDuration();
                // sleep a while to wait for the future
                long sleepTime = duration>0?MIN_INTERVAL : (long) (lastDuration * 0.9);
                // Use future timeout
                if (duration >= TIMEOUT)
                    future.await(sleepTime);
                else
                    Thread.sleep(sleepTime);

                futureMsg.setDuration(duration + sleepTime);
                flowResult = future.result();

                if (MessageFuture.Result.UNSATISFIED.equals(flowResult)) {
                    // Re-send the future message again to check the result
                    getSelf().tell(futureMsg, getSender());
                    // The original sender will not be notified
                    return false;
                }
            }

            if (flowResult.isFailure()) {
                // A failed result is read as a batch future so that every failed message's problem
                // string goes into one exception. That exception is caught below and turned into
                // an error reply.
                MessageBatchFuture mbf = (MessageBatchFuture) future;
                List<DataPathMessageFuture> failedFutures = mbf.getFailedFutures();
                StringBuilder sb = new StringBuilder("Received error from controller service. Details: ");
                for (DataPathMessageFuture ff : failedFutures) {
                    sb.append("[").append(ff.problemString()).append("]");
                }
                throw new RuntimeException(sb.toString());
            }

            // The notifier is told before the requester; the sender here is the requester captured
            // in sendConfirmFlowMod.
            this.flowNotifierService.notifyFMExecuted(flowModMsg);
            getSender().tell(new FlowModResultMsg(), getSelf());

            return true;

        } catch (Throwable e) {
            // Any exception here will cause the messge be abandoned
            handleFlowModError(e, flowModMsg);
            getSender().tell(new FlowModResultMsg(new DeviceException(this.dpid.toString(), e)), getSelf());
            return false;
        }
    }

    /**
     * Refreshes are sent unconfirmed and nobody gets a reply. onReceive ignores the return value
     * and reschedules even after a failure.
     */
    private boolean sendFlowModRefresh(FlowModRefreshMsg flowModMsg) throws Exception {
        OfmFlowMod flowMod = flowModMsg.getFlowMod();
        try {
            log.debug("Sending flow mod refresh {} to dpid {}", flowModMsg, this.dpid);
            this.controllerService.sendFlowMod(flowMod, this.dpid);

            return true;
        } catch (Throwable e) {
            handleFlowModError(e, flowModMsg);
            return false;
        }
    }

    private void handleFlowModError(Throwable e, FlowModMsg flowModMsg) {
        this.flowNotifierService.notifyFMExecError(flowModMsg, e);
        log.error("Error sending flow mod [" + flowModMsg.getFlowMod() + "] to DPID " + this.dpid, e);
        // An error whose message contains "not master" stops this actor, and its recorded flows
        // are deleted from the switch.
        if (e.getMessage() != null && e.getMessage().contains("not master")) {
            log.error("Controller is no longer master for the device. Stoping device actor.");
            getContext().stop(getSelf());
        }
    }

    private void updateRefreshScheduler(FlowModMsg flowModMsg) {
        FlowModCommand command = flowModMsg.getFlowMod().getCommand();
        log.debug("Updating refresh scheduler. Flow command: {} | DPID: {}", command, this.dpid);
        // ADD and MODIFY_STRICT cache the flow only if it is refreshable; DELETE_STRICT drops it
        // from the cache.
        switch (command) {
        case ADD:
        case MODIFY_STRICT:
            if (flowModMsg.isRefreshable()) {
                this.refresher.createOrUpdate(flowModMsg);
            }
            break;
        case DELETE_STRICT:
            this.refresher.remove(flowModMsg);
            break;
        case MODIFY:
        case DELETE:
            // Those two are not supported yet
            throw new IllegalArgumentException("MODIFY/DELETE commands are not supported by the Refresh Cache");
        default:
            break;
        }
    }
}
