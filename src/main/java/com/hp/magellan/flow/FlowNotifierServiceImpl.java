/*
 * Fans out flow-mod lifecycle events to registered notifiers. Each notify method calls the
 * matching callback on every notifier in the set, in iteration order, on the caller's thread.
 */
package com.hp.magellan.flow;

import com.hp.magellan.api.FlowNotifierService;
import com.hp.magellan.ha.message.FlowModMsg;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.stereotype.Component;

@Component
public class FlowNotifierServiceImpl implements FlowNotifierService {
    /**
     * Copy-on-write so add and remove are safe from several threads, during a notification too.
     */
    private Set<FlowModLifeCycleNotifier> fmNotifierSet 
    	= new CopyOnWriteArraySet<FlowModLifeCycleNotifier>();

    @Override
    public void addFlowModNotifier(FlowModLifeCycleNotifier flowNotifier){
        // A notifier already present is not added again, since the set compares by equals.
        fmNotifierSet.add(flowNotifier);
    }

    @Override
    public void removeFlowModNotifier(FlowModLifeCycleNotifier flowNotifier){
        fmNotifierSet.remove(flowNotifier);
    }
    
    @Override
    public void notifyFMPreCreate(final FlowModMsg flowModMsg, boolean localOnly){
    	// The loop walks a snapshot, so a notifier removed mid-loop may still be called this
    	// round. An exception from one notifier stops the remaining ones.
    	for (FlowModLifeCycleNotifier notifier : fmNotifierSet) {
    		notifier.preCreate(flowModMsg, localOnly);
		}   	
    }
    
    @Override
    public void notifyFMExecuted(final FlowModMsg flowModMsg){
    	for (FlowModLifeCycleNotifier notifier : fmNotifierSet) {
    		// Each notifier receives the same message instance, so a change made by one is seen by
    		// the next.
    		notifier.executed(flowModMsg);
		}     	
    }
    
    @Override
    public void notifyFMExecError(final FlowModMsg flowModMsg, Throwable e){
    	for (FlowModLifeCycleNotifier notifier : fmNotifierSet) {
    		// The message and the error pass unchanged to every notifier.
    		notifier.executionError(flowModMsg, e);
		}     	
    }
}
