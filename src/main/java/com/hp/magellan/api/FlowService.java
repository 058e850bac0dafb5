package com.hp.magellan.api;

import com.hp.magellan.ha.message.FlowModMsg;

import java.util.concurrent.Future;

/**
 * This interface is a top level interface for a flow service.
 */
public interface FlowService {

    /**
     * Sends flow mod for the bridge using selector and table.
     *
     * @param fm flow mod.
     * @return object.
     */
    Future<Object> sendFlowMod(FlowModMsg fm);

    /**
     * Sends flow mod for the bridge using selector and table.
     *
     * @param fm          flow mod.
     * @param sendBarrier if true, flowmodmsg will send a barrier
     *                    to the target flowModMsg where that flowmod msg is setup.
     * @return object.
     */
    Future<Object> sendFlowMod(FlowModMsg fm, boolean sendBarrier);
}
