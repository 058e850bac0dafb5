/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.instr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Applies a list of actions, each described by text such as "output:3"; none means drop. */
public class InstrApplyActions extends Instruction {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> actions;

    public InstrApplyActions(String... actions) {
        this.actions = new ArrayList<>(Arrays.asList(actions));
    }

    public List<String> getActionList() {
        return actions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InstrApplyActions && actions.equals(((InstrApplyActions) o).actions);
    }

    @Override
    public int hashCode() {
        return actions.hashCode();
    }
}
