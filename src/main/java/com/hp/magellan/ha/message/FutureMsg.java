/*
 * Pairs a flow mod message with its send's message future and a duration; the priority mailbox
 * ranks it just below KillMsg.
 */
package com.hp.magellan.ha.message;

import com.hp.of.lib.msg.MessageFuture;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class FutureMsg implements Serializable{

    private static final long serialVersionUID = 4914076799158431420L;
    private FlowModMsg flowModMsg;
    private MessageFuture messageFuture;
    private long duration;
}
