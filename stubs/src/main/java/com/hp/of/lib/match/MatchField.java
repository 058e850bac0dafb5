/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.match;

import java.io.Serializable;
import java.util.Objects;

/** One field of a match: its type and the value it must have. */
public class MatchField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final OxmFieldType fieldType;
    private final Serializable value;

    public MatchField(OxmFieldType fieldType, Serializable value) {
        this.fieldType = fieldType;
        this.value = value;
    }

    public OxmFieldType getFieldType() {
        return fieldType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatchField && fieldType.equals(((MatchField) o).fieldType)
                && Objects.equals(value, ((MatchField) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldType, value);
    }

    @Override
    public String toString() {
        return fieldType + "=" + value;
    }
}
