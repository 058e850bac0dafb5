/*
 * Per-device actor that holds a map from BandwidthQuery to its last read byte count.
 * ReadByteCountMsg ADD puts a query with count 0, and REMOVE deletes it. On CollectByteCountsMsg
 * it sends one OpenFlow 1.3 flow-stats multipart request per query and waits for each reply. It
 * stores the first returned flow's byte count, then replies to the sender with a copy of the whole
 * map. The actor is blocked for the full round, so other messages wait until every query has been
 * read.
 */
package com.hp.magellan.bandwidthmonitor.actor;

import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.bandwidthmonitor.BandwidthQuery;
import com.hp.magellan.bandwidthmonitor.message.ByteCountListMsg;
import com.hp.magellan.bandwidthmonitor.message.CollectByteCountsMsg;
import com.hp.magellan.bandwidthmonitor.message.ReadByteCountMsg;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.mp.MBodyMutableFlowStatsRequest;
import com.hp.of.lib.mp.MultipartType;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.OfmMutableMultipartRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeviceFlowByteCounterActor extends UntypedActor {

    private ControllerService controllerService;
    /**
     * Holds 0 from ADD until a read succeeds; a query whose request fails or returns no flows
     * keeps its previous value.
     */
    private Map<BandwidthQuery, Long> flowQueries;

    private DeviceFlowByteCounterActor(ControllerService controllerService) {
        flowQueries = new HashMap<>();
        this.controllerService = controllerService;
    }

    public static Props props(final ControllerService controllerService) {
        return Props.create(new Creator<DeviceFlowByteCounterActor>() {

            private static final long serialVersionUID = 1L;

            @Override
            public DeviceFlowByteCounterActor create() throws Exception {
                return new DeviceFlowByteCounterActor(controllerService);
            }
        });
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof ReadByteCountMsg) {
            handleReadByteCount((ReadByteCountMsg) message);
        } else if (message instanceof CollectByteCountsMsg) {
            // Queries are read strictly one after another, since createResponse blocks on each
            // reply before the next request is sent.
            for (Map.Entry<BandwidthQuery, Long> entry : flowQueries.entrySet()) {
                createResponse(entry.getKey());
            }

            // Sends a copy, since later ADD or REMOVE messages and reads change the map.
            getSender().tell(new ByteCountListMsg(new HashMap<>(flowQueries)), getSelf());
        }
    }

    private void handleReadByteCount(ReadByteCountMsg msg) {
        // UPDATE matches neither branch and changes nothing. An ADD for a query already present
        // resets its count to 0, because put overwrites the value.
        if (ReadByteCountMsg.Type.REMOVE.equals(msg.getType())) {
            flowQueries.remove(msg.getQuery());
        } else if (ReadByteCountMsg.Type.ADD.equals(msg.getType())) {
            flowQueries.put(msg.getQuery(), 0L);
        }
    }

    /**
     * Builds the stats request from the query's match and optional output port, sends it to the
     * query's dpid, and writes the result back into flowQueries.
     */
    public void createResponse(BandwidthQuery query) {
        List<MBodyFlowStats> flowStatsList = new ArrayList<>();
        OfmMutableMultipartRequest multipartRequest = (OfmMutableMultipartRequest)
                MessageFactory.create(ProtocolVersion.V_1_3, MessageType.MULTIPART_REQUEST, MultipartType.FLOW);
        MBodyMutableFlowStatsRequest body = (MBodyMutableFlowStatsRequest) multipartRequest.getBody();
        // TableId.ALL asks for matching flows across every table of the device, not just table 0.
        body.tableId(TableId.ALL);

        if (query.getOutput() != null) {
            // The out-port filter is applied only when the query names an output; otherwise no
            // port restriction is set on the request.
            body.outPort(query.getOutput());
        }

        body.match(query.getMatch());
        DataPathId dpid = query.getDpid();

        try {
            MessageFuture future = controllerService.send(multipartRequest.toImmutable(), dpid);
            // Blocks the actor's thread until the device's answer arrives.
            future.await();

            // A device may answer with an error instead of the flow stats.
            if (future.result() == MessageFuture.Result.SUCCESS) {
                OfmMultipartReply reply = (OfmMultipartReply) future.reply();
                MBodyFlowStats.Array flowStats = (MBodyFlowStats.Array) reply.getBody();
                flowStatsList.addAll(flowStats.getList());
            } else {
                log.error("Flow stats request to {} failed: {}", dpid, future.problemString());
            }
        } catch (OpenflowException e) {
            // Send failures and interrupts are only logged; the stored count for the query stays
            // as it was.
            log.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        }

        // Only the first flow's byte count is kept. For example, if the match returns flows with
        // 100 and 250 bytes in that order, the stored value is 100, not 350.
        if (flowStatsList.size() > 0) {
            flowQueries.put(query, flowStatsList.get(0).getByteCount());
        }
    }
}
