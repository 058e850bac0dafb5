/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

/** The future of a message sent to one datapath. */
public class DataPathMessageFuture extends MessageFuture {
}
