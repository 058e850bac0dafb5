package com.hp.magellan.flow;

import com.hp.magellan.api.FlowNotifierService;
import com.hp.magellan.ha.message.FlowModMsg;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class FlowNotifierServiceImpl implements FlowNotifierService {
    /**
     * Synchronized so add and remove are safe from several threads.
     */
    private Set<FlowModLifeCycleNotifier> fmNotifierSet 
    	= Collections.synchronizedSet(new HashSet<FlowModLifeCycleNotifier>());

    @Override
    public void addFlowModNotifier(FlowModLifeCycleNotifier flowNotifier){
        fmNotifierSet.add(flowNotifier);
    }

    @Override
    public void removeFlowModNotifier(FlowModLifeCycleNotifier flowNotifier){
        fmNotifierSet.remove(flowNotifier);
    }
    
    @Override
    public void notifyFMPreCreate(final FlowModMsg flowModMsg, boolean localOnly){
    	// Iterating a synchronized set is not itself locked; a concurrent add or remove during a
    	// notification can throw ConcurrentModificationException.
    	for (FlowModLifeCycleNotifier notifier : fmNotifierSet) {
    		// An exception from one notifier stops the loop, so the remaining notifiers are
    		// skipped.
    		notifier.preCreate(flowModMsg, localOnly);
		}   	
    }
    
    @Override
    public void notifyFMExecuted(final FlowModMsg flowModMsg){
    	for (FlowModLifeCycleNotifier notifier : fmNotifierSet) {
    		notifier.executed(flowModMsg);
		}     	
    }
    
    @Override
    public void notifyFMExecError(final FlowModMsg flowModMsg, Throwable e){
    	for (FlowModLifeCycleNotifier notifier : fmNotifierSet) {
    		notifier.executionError(flowModMsg, e);
		}     	
    }
}
