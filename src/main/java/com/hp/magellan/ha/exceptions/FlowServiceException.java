package com.hp.magellan.ha.exceptions;

import com.hp.device.DeviceException;
import com.hp.magellan.ha.message.FlowModResultMsg;

import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * FlowServiceException is thrown when a flow mod wasnt successfully sent to at least one of the devices
 * for which it was intended.
 *
 * It contains the device exceptions collected from the failed flow mod request.
 */
@EqualsAndHashCode
@ToString
public class FlowServiceException extends RuntimeException {

    /**
     * Thrown unchecked so callers need not declare it.
     */
    private static final long serialVersionUID = -1063378208925244455L;

    @Getter
    @Setter
    private List<DeviceException> causes;

    /**
     * The failures are copied into a new list, so later changes to the result message do not
     * change causes.
     */
    public FlowServiceException(FlowModResultMsg msg){
        super("the flow mod request failed");
        causes = new LinkedList<>(msg.getFailures());
    }
}
