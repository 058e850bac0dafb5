/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl;

import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmFieldType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Describes a flow class and registers it with the controller, which gives its priority and cookie. */
public class FlowClassRegistrator {
    final String id;
    final String key;
    final String description;
    final Set<String> lowerIds = new LinkedHashSet<>();
    final Set<String> higherIds = new LinkedHashSet<>();
    final Set<OxmFieldType> fields = new LinkedHashSet<>();
    final Set<FlowClass.ActionClass> actions = new LinkedHashSet<>();

    public FlowClassRegistrator(String id, String key, String description) {
        this.id = id;
        this.key = key;
        this.description = description;
    }

    public FlowClassRegistrator lowerIds(String... ids) {
        lowerIds.addAll(Arrays.asList(ids));
        return this;
    }

    public FlowClassRegistrator higherIds(String... ids) {
        higherIds.addAll(Arrays.asList(ids));
        return this;
    }

    public FlowClassRegistrator fields(OxmFieldType... types) {
        fields.addAll(Arrays.asList(types));
        return this;
    }

    public FlowClassRegistrator actions(FlowClass.ActionClass... classes) {
        actions.addAll(Arrays.asList(classes));
        return this;
    }

    public FlowClass register(ControllerService controllerService) {
        return controllerService.registerFlowClass(this);
    }
}
