package com.hp.magellan.ha.message;

import com.hp.device.DeviceException;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * Message sent as a response to a FlowModMsg. It can be sent by
 * the destination DeviceActor as well as by other entities that aggregate
 * the results (i.e. the RequestActor).
 *
 */
@Data
@ToString
public class FlowModResultMsg implements Serializable {
    private static final long serialVersionUID = -6299798972621913221L;

    private boolean success;
    private List<DeviceException> failures;

    /**
     * Starts as a success; aggregate can only turn it to a failure.
     */
    public FlowModResultMsg() {
        success = true;
        failures = new LinkedList<>();
    }

    public FlowModResultMsg(DeviceException ex) {
        success = false;
        failures = new LinkedList<>();
        failures.add(ex);
    }

    /**
     * Failure wins: once any part fails the result stays failed, and all failures are kept.
     */
    public void aggregate(FlowModResultMsg msg) {
        failures.addAll(msg.getFailures());
        if (!msg.isSuccess()) {
            success = false;
        }
    }
}
