/*
 * Callbacks for a flow-mod message before creation, after execution, and on execution failure.
 */
package com.hp.magellan.flow;

import com.hp.magellan.ha.message.FlowModMsg;

public interface FlowModLifeCycleNotifier {
	void preCreate(final FlowModMsg flowModMsg, boolean localOnly);
	void executed(final FlowModMsg flowModMsg);
	void executionError(final FlowModMsg flowModMsg, Throwable e);
}
