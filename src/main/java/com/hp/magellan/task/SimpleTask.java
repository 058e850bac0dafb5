/*
 * Base for tasks run as threads. run() tells every registered listener the task has started, calls
 * the subclass's execute(), and then tells them it has ended from a finally block, so onTaskEnded
 * fires even when a start callback or execute() throws. Exceptions from the start callbacks or
 * from execute() are logged with the identifier and are not rethrown. The task also carries an
 * identifier, a free-form property map and the ScheduledFuture handed to it by whoever scheduled
 * it.
 */
package com.hp.magellan.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The super class of task which provides life cycle callback listener to listen to the event
 * of thread start and end
 *
 */
public abstract class SimpleTask extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SimpleTask.class);

    private String identifier;

    protected List<Listener> listeners = new ArrayList<>();

    private ScheduledFuture<?> scheduled;

    protected Map<String, Object> props = new HashMap<>();

    @Override
    public void run() {
        try {
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback without a ConcurrentModificationException on the shared list.
            ArrayList<Listener> snapshotListeners = new ArrayList<>(listeners);
            for (Listener l : snapshotListeners) {
                l.onTaskStart(this);
            }
            execute();
        } catch (Exception e) {
            log.error("Error on running a job {}", identifier, e);
        } finally {
            // An exception thrown here by onTaskEnded is not caught and leaves run().
            ArrayList<Listener> snapshotListeners = new ArrayList<>(listeners);
            for (Listener l : snapshotListeners) {
                l.onTaskEnded(this);
            }
        }
    }

    public abstract void execute();

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void addScheduleFuture(ScheduledFuture<?> scheduled) {
        this.scheduled = scheduled;
    }

    public ScheduledFuture<?> getScheduledFuture() {
        return scheduled;
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public void setProp(String key, Object object) {
        props.put(key, object);
    }

    public Object getProp(String key) {
        return props.get(key);
    }

    /**
     * Listener interface for the task life cycle event
     *
     */
    public interface Listener {
        abstract public void onTaskStart(SimpleTask task);

        abstract public void onTaskEnded(SimpleTask task);
    }
}
