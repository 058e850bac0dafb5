/*
 * Value key pairing a class ID with a set of match field types for hash lookups. A null set
 * becomes an empty one, so null and empty input give equal keys.
 */
package com.hp.magellan.flow;

import com.hp.of.lib.match.OxmFieldType;

import java.util.HashSet;
import java.util.Set;

public class FlowClassKey {
    
    private String classId;
    private Set<OxmFieldType> fields;
    
    public FlowClassKey(String classId, Set<OxmFieldType> fields) {
        this.classId = classId;
        // The given set is kept as is, not copied, so changing it after the key is stored in a map
        // changes its hash.
        this.fields = fields != null ? fields : new HashSet<OxmFieldType>();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FlowClassKey) {
            FlowClassKey key = (FlowClassKey) obj;
            // The same field set, as hashCode takes it.
            return classId.equals(key.classId) && fields.equals(key.fields);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Equal keys have equal IDs and equal sets, so the summed hashes agree with equals. A null
        // classId throws here.
        return classId.hashCode() + fields.hashCode();
    }
}
