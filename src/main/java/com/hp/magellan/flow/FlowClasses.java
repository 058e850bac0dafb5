package com.hp.magellan.flow;

import java.util.HashSet;
import java.util.Set;

/**
 * List of current classes supported by Magellan
 *
 */
public enum FlowClasses {

    /**
     * Declaration order is priority order, lowest first; getHigherIds and getLowerIds depend on
     * it, so insert new constants at the intended rank.
     */
    MAGELLAN_STEAL("com.hp.magellan.steal", "Used to steal IPv4 traffic for inspection"),
    SLB_ARP_STEAL("com.hp.slb.arp.steal", "Used to steal ARP Request traffic for inspection"),
    MAGELLAN_FORWARD("com.hp.magellan.fwd", "General usage for Magellan modules"),
    HERACLES_VLAN_TS("com.hp.hrcl.vlan.ts", "Used by Heracles to redirect traffic from VLANs to Full Inline Inspection"),
    HERACLES_NODE_TS("com.hp.hrcl.node.ts", "Used by Heracles to redirect traffic from Nodes to New Device Onbarding"),
    FIREWALL_DROP("com.hp.fw.drop", "Used by Firewall Service to drop flows"),
    IPSSERVICE_BLOCK("com.hp.ipsservice.drop", "Used by Ipsservice to drop flows from malicious nodes"),
    FIREWALL_ALLOW("com.hp.fw.allow", "Used by Firewall Service to configured allow and whitelist flows");

    private String classId;
    private String classDesc;
    
    private FlowClasses(String classId, String classDesc) {
        this.classId = classId;
        this.classDesc = classDesc;
    }
    
    public String getClassId() {
        return this.classId;
    }
    
    public String getClassDesc() {
        return this.classDesc;
    }
    
    /**
     * Retrieves higher priority flow classes that must be considered when
     * creating a new class using the provided classId as a base.
     * @param classId base flow class ID
     * @return Set of higher priority flow class IDs
     */
    public static Set<String> getHigherIds(String classId) {
        
        Set<String> higherIds = new HashSet<String>();
        
        FlowClasses[] classes = FlowClasses.values();
        boolean include = false;
        
        for (FlowClasses flowClass : classes) {
            
            // Constants are declared from lowest to highest priority.
            if (flowClass.getClassId().equals(classId)) {
                // The base class itself is excluded; only constants declared after it are added.
                include = true;
            } else if (include) {
                higherIds.add(flowClass.getClassId());
            }
        }
        
        // An id not in the enum yields an empty set.
        return higherIds;
    }
    
    /**
     * Retrieves lower priority flow classes that must be considered when creating
     * a new class using the provided classId as a base.
     * @param classId base flow class ID
     * @return Set of lower priority flow class IDs
     */
    public static Set<String> getLowerIds(String classId) {
        
        Set<String> lowerIds = new HashSet<String>();
        
        FlowClasses[] classes = FlowClasses.values();
        // Starts including at the first constant and stops after the base class, so the base class
        // itself is part of its lower set.
        boolean include = true;
        
        for (FlowClasses flowClass : classes) {
            
            // Constants are declared from lowest to highest priority.
            if (include) {
                lowerIds.add(flowClass.getClassId());
            }
            
            if (flowClass.getClassId().equals(classId)) {
                // For an id not in the enum every constant is returned, e.g. a dynamic class id
                // gets all eight.
                include = false;
            }
        }
        
        return lowerIds;
    }
    
    /**
     * Retrieves FlowClasses information for a given classId
     * @param classId target classId
     * @return FlowClass
     */
    public static FlowClasses getFlowClassInfo(String classId) {
        
        FlowClasses[] classes = FlowClasses.values();
        
        for (FlowClasses flowClass : classes) {

            if (flowClass.getClassId().equals(classId)) {
                return flowClass;
            }
        }
        
        // Returns null, not an exception, for ids outside the enum such as dynamic class ids.
        return null;
    }
}
