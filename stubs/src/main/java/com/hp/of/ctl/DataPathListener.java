/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl;

/** Hears datapaths (switches) connect and disconnect. */
public interface DataPathListener {
    void event(DataPathEvent event);
}
