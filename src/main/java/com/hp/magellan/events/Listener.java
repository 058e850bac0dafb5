/*
 * Base for observers of values of type T: listen and mute add or remove this instance on an Event,
 * and subclasses implement update.
 */
package com.hp.magellan.events;

public abstract class Listener<T> {
    
    public void listen(Event<T> event) {
        event.addListener(this);
    }
    
    public void mute(Event<T> event) {
        event.removeListener(this);
    }
    
    public abstract void update(T object);
}
