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
     * @param fm        flow mod.
     * @param localOnly if true, the flow mod goes to this controller's device actors only
     *                  and is not forwarded to the other team members.
     * @return object.
     */
    Future<Object> sendFlowMod(FlowModMsg fm, boolean localOnly);
}
