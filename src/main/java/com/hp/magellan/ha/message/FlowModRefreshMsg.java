package com.hp.magellan.ha.message;

import akka.actor.Cancellable;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;

/**
 * FlowModRefreshMsg is a wrapper of FlowModMsg that also has
 * a scheduler associated to it, for refreshing messages.
 *
 */
public class FlowModRefreshMsg extends FlowModMsg{
    private static final long serialVersionUID = -1617509213443773756L;

    /**
     * Transient, so a copy received from another node has no timer.
     */
    private transient Cancellable timer;

    /**
     * Copies only the fields, not the timer; isRefreshable also folds in the hard-timeout check.
     */
    public FlowModRefreshMsg(FlowModMsg msg){
        this(msg.getFlowMod(), msg.getDpid(), msg.getAppId(), msg.isRefreshable());
    }

    public FlowModRefreshMsg(OfmFlowMod flowMod, DataPathId dpid, String appId, boolean refreshable){
        super(flowMod, dpid, appId, refreshable);
    }

    public void setTimer(Cancellable timer){
        this.timer = timer;
    }

    public Cancellable getTimer(){
        return timer;
    }
}
