/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl;

public class ErrorEvent {
    private final String text;

    public ErrorEvent(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }
}
