/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.match;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A list of match fields; an empty match matches every flow. */
public class Match implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<MatchField> fields;

    public Match(MatchField... fields) {
        this.fields = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(fields)));
    }

    public List<MatchField> getMatchFields() {
        return fields;
    }

    /** True when every field of this match stands in the other, as a flow-stats request filters. */
    public boolean isSubsetOf(Match other) {
        return other.fields.containsAll(fields);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Match && fields.equals(((Match) o).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return "Match" + fields;
    }
}
