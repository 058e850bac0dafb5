package com.hp.magellan.api;

import com.hp.magellan.flow.FlowModLifeCycleNotifier;
import com.hp.magellan.ha.message.FlowModMsg;

/**
 * Service for notification about any flow mod lifecycles.
 */
public interface FlowNotifierService {
    /**
     * Adds notifier for flow mod lifecycles.
     *
     * @param notifier to add.
     */
    void addFlowModNotifier(FlowModLifeCycleNotifier notifier);

    /**
     * Removes notifier for flow mod lifecycles.
     *
     * @param notifier to remove.
     */
    void removeFlowModNotifier(FlowModLifeCycleNotifier notifier);

    /**
     * Notifies about a flow mod before it has been created.
     *
     * @param fm        to notify about.
     * @param localOnly whether the flow mod goes to this controller's device actors only.
     */
    void notifyFMPreCreate(FlowModMsg fm, boolean localOnly);

    /**
     * Notifies about a flow mod after it has been successfully executed.
     *
     * @param fm to notify about.
     */
    void notifyFMExecuted(FlowModMsg fm);

    /**
     * Notifies about a flow mod after it produced an error during its execution.
     *
     * @param fm to notify about.
     * @param e  reason of the flow mod failure.
     */
    void notifyFMExecError(FlowModMsg fm, Throwable e);
}
