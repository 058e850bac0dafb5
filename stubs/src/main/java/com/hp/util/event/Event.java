/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.event;

/** Marker of an event. */
public interface Event {
}
