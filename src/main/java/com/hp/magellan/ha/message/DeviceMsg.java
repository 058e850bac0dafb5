package com.hp.magellan.ha.message;

import com.hp.of.lib.dt.DataPathId;

import java.io.Serializable;

import lombok.Getter;

/**
 * Message including a dpid and a bit that can signal to create
 * or stop a device actor responsible for the dpid.
 */
public class DeviceMsg implements Serializable{
    private static final long serialVersionUID = 4535729716555670636L;

    /**
     * CREATE starts a device actor for the dpid; STOP stops it.
     */
    public enum Request{
        CREATE, STOP
    }

    @Getter
    private DataPathId dpid;

    @Getter
    private Request request;

    public DeviceMsg(DataPathId dpid, Request request){
        this.dpid = dpid;
        this.request = request;
    }
    /**
     * Leaves dpid null; toString then prints "dpid: null".
     */
    public DeviceMsg(Request request){
        this.request = request;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("{dpid: ").append(dpid).append(", request: ").append(request).append("}");
        return sb.toString();
    }
}
