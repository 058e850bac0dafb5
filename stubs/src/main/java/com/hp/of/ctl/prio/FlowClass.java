/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl.prio;

import com.hp.of.lib.match.OxmFieldType;

import java.util.Set;

import lombok.AllArgsConstructor;

/** A registered flow class with the priority and base cookie that the controller gave it. */
@AllArgsConstructor
public class FlowClass {
    public enum ActionClass {
        FORWARD, STEAL, COPY, DROP
    }

    private final String id;
    private final String key;
    private final String description;
    private final Set<String> lowerIds;
    private final Set<String> higherIds;
    private final Set<OxmFieldType> matchFields;
    private final Set<ActionClass> actions;
    private final int priority;
    private final long baseCookie;

    public String id() {
        return id;
    }

    public String key() {
        return key;
    }

    public Set<String> lowerIds() {
        return lowerIds;
    }

    public Set<String> higherIds() {
        return higherIds;
    }

    public Set<OxmFieldType> matchFields() {
        return matchFields;
    }

    public Set<ActionClass> actions() {
        return actions;
    }

    public int priority() {
        return priority;
    }

    public int actualPriority() {
        return priority;
    }

    public long baseCookie() {
        return baseCookie;
    }
}
