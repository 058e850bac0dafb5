package com.hp.magellan.events;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each value it is given to the update of every listener that listens to it.
 */
public class Event<T> {

    /**
     * Copy-on-write lets listeners change the set during update. A listener added twice is called
     * once.
     */
    private final Set<Listener<T>> listeners = new CopyOnWriteArraySet<>();

    public void addListener(Listener<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener<T> listener) {
        listeners.remove(listener);
    }

    public void update(T object) {
        for (Listener<T> listener : listeners) {
            listener.update(object);
        }
    }
}
