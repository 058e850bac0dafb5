/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.observer;

public interface Listener<E> {
    void handleEvent(E event);
}
