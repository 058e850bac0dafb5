package com.hp.magellan.flow;

import com.hp.magellan.api.FlowClassService;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.match.OxmFieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the FlowClassService.
 * Manages flow registration and retrieval of priority.
 */
@Component
public class FlowClassManager implements FlowClassService {
    
    /**
     * Keeps three indexes of registered classes (by id, by app id, by key) that register and
     * unregister update together; the plain maps are not synchronized.
     */
    private final static Logger log = LoggerFactory.getLogger(FlowClassManager.class);
    
    /** Registered flow classes by app ID */
    private Map<String, FlowClass> registeredClassesByAppId = new HashMap<String, FlowClass>();
    
    /** Registered flow classes by ID */
    private Map<String, FlowClass> registeredClassesById = new HashMap<String, FlowClass>();
    
    /** Flow class listener */
    private Set<FlowClassListener> listeners = new HashSet<FlowClassListener>();
    
    /** Dynamic classes */
    private Map<FlowClassKey, FlowClass> dynamicClasses = new HashMap<FlowClassKey, FlowClass>();
    
    
    /** Default service class */
    private FlowClass magellanClass;
    private FlowClass stealClass;
    
    /** Dynamic class suffix */
    private final static String SUFFIX = ".dyn_";
    
    /** Dynamic class index number */
    private static int DYN_IDX = 1;

    /** Controller Service interface */
    @Autowired
    private ControllerService controllerService;

    @PostConstruct
    public void start(){
        log.info("Magellan Flow Class Manager started.");
        
        FlowClasses steal = FlowClasses.MAGELLAN_STEAL;
        // The steal class is registered only in hybrid mode; otherwise stealClass stays null and
        // getDefaultStealClass returns null.
        if (controllerService.isHybridMode()){
	        FlowClassRegistrator stealRegistrator =
	                new FlowClassRegistrator(steal.getClassId(), MAGELLAN_KEY, 
	                                         steal.getClassDesc())
	                .lowerIds("com.hp.sdn.l2.path", "com.hp.sdn.l3.path")
	                .higherIds("com.hp.sdn.arp.copy")
	                .fields(OxmBasicFieldType.ETH_TYPE)
	                .actions(FlowClass.ActionClass.STEAL);
	        stealClass = registerFlowClass(stealRegistrator);
        }
        
        // The forward class ranks above the steal class id even when the steal class was not
        // registered.
        FlowClasses magellan = FlowClasses.MAGELLAN_FORWARD;
        FlowClassRegistrator mangellanRegistrator =
                new FlowClassRegistrator(magellan.getClassId(), MAGELLAN_KEY, 
                                         magellan.getClassDesc())
                .lowerIds("com.hp.sdn.l2.path", "com.hp.sdn.l3.path", steal.getClassId())
                .fields(OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST,
                        OxmBasicFieldType.TCP_DST, OxmBasicFieldType.TCP_SRC, OxmBasicFieldType.IP_PROTO)
                .actions(FlowClass.ActionClass.FORWARD);
        magellanClass = registerFlowClass(mangellanRegistrator);
    }
    
    @PreDestroy
    public void stop(){
        log.info("Magellan Flow Class Manager stoped.");
        // Copied first because unregisterFlowClass removes entries from dynamicClasses while this
        // loop runs.
        Collection<FlowClass> classes = new ArrayList<FlowClass>(dynamicClasses.values());
        // Every class registered through this manager, including the two defaults, is stored in
        // dynamicClasses and so is unregistered here.
        for (FlowClass flowClass : classes) {
            log.info("Unregistering flow class {}.", flowClass.id());
            unregisterFlowClass(flowClass);
        }
    }
    
    /**
     * Retrieves the flow class based on the given app Id
     *
     * @param appId app Id to search
     * @return a registered flow class for the given app Id or null
     */
    @Override
    public FlowClass getFlowClassByAppId(String appId) {
        // Guards the lookup explicitly so a null app id always yields null.
        if (appId == null)
            return null;
        
        return registeredClassesByAppId.get(appId);
    }
    
    /**
     * Retrieves the default flow class for Magellan
     *
     * @return a flow class for Magellan default operation
     */
    @Override
    public FlowClass getDefaultFlowClass() {
        return magellanClass;
    }
    
    /**
     * Retrieves the default flow class for Steal operation
     *
     * @return a flow class for Steal operations
     */
    @Override
    public FlowClass getDefaultStealClass() {
        return stealClass;
    }
    
    /**
     * Retrieves the flow class using it's ID
     *
     * @param classId flow class ID
     * @return a flow class with given ID
     */    
    @Override
    public FlowClass getFlowClassById(String classId) {
        return registeredClassesById.get(classId);
    }
    
    /**
     * Register a new Flow Class within the controller.
     *
     * @param registrator
     * @return FlowClass
     */
    @Override
    public FlowClass registerFlowClass(FlowClassRegistrator registrator) {
        return registerFlowClass(registrator, null, null);
    }
    
    /**
     * Register a new Flow Class within the controller with the associated appId
     *
     * @param registrator
     * @param appId
     * @return FlowClass
     */
    @Override
    public FlowClass registerFlowClass(FlowClassRegistrator registrator, String appId) {
        return registerFlowClass(registrator, appId, null);
    }
    
    /**
     * Register a new Flow Class within the controller with the associated appId.
     * It's possible to specify a custom FlowClassKey that will be used internally to
     * control the underlaying map.
     *
     * @param registrator
     * @param appId
     * @param key
     * @return FlowClass
     */
    @Override
    public FlowClass registerFlowClass(FlowClassRegistrator registrator, String appId, FlowClassKey key) {
        // The controller registration happens first; if it throws, none of the local maps are
        // changed.
        FlowClass flowClass = registrator.register(controllerService);
        registeredClassesById.put(flowClass.id(), flowClass);
        if (appId != null) {
            registeredClassesByAppId.put(appId, flowClass);
        }
        // Without a caller key, the class is stored under its own id and match fields, the same
        // key unregister rebuilds.
        if (key == null)
            key = new FlowClassKey(flowClass.id(), flowClass.matchFields());
        dynamicClasses.put(key, flowClass);
        // Listeners are notified only after all maps are updated, so they can already look the
        // class up.
        registerClassNotification(flowClass);
        return flowClass;
    }    

    /**
     * Unregister a Flow Class with the controller.
     *
     * @param flowClass
     */
    @Override
    public void unregisterFlowClass(FlowClass flowClass) {
        unregisterFlowClass(flowClass, null);
    }
    
    /**
     * Unregister a Flow Class with the controller, associated to a given appId
     *
     * @param flowClass
     * @param appId
     */
    @Override
    public void unregisterFlowClass(FlowClass flowClass, String appId) {
        // The class is removed from dynamicClasses under whatever key it was stored, its own or a
        // custom or lookup key.
        controllerService.unregisterFlowClass(flowClass, MAGELLAN_KEY);
        registeredClassesById.remove(flowClass.id());
        // The app id mapping is dropped only when the caller passes the app id it registered with.
        if (appId != null) {
            registeredClassesByAppId.remove(appId);
        }
        dynamicClasses.values().remove(flowClass);
        unregisterClassNotification(flowClass);
    }
    
    /**
     * Add a flow class listener.
     * @param listener
     */
    @Override
    public void addFlowClassListener(FlowClassListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Remove a flow class listener.
     * @param listener
     */
    @Override
    public void removeFlowClassListener(FlowClassListener listener) {
        listeners.remove(listener);
    }
    
    private void registerClassNotification(FlowClass flowClass){
        for (FlowClassListener listener : listeners) {
            listener.registerEvent(flowClass);
        }
    }
    
    private void unregisterClassNotification(FlowClass flowClass){
        for (FlowClassListener listener : listeners) {
            listener.unregisterEvent(flowClass);
        }        
    }
    
    @Override
    public boolean isMagellanPriority(int priority){
        // Matches on actualPriority, the value the controller assigned, not the requested
        // priority.
        for (FlowClass flowClass : registeredClassesById.values()) {
            if (flowClass != null) {
                if (priority == flowClass.actualPriority())
                    return true;
            }            
        }
        return false;
    }

	@Override
	public int getActualPriorityByClassId(String classId) {
		FlowClass flowClass = getFlowClassById(classId);
		// An unknown class id gives a null class and this line throws NullPointerException.
		return flowClass.actualPriority();
	}
    
    
    /**
     * Retrieves the priority cookie for a given flow class.
     * @return priority cookie
     */
    @Override
    public PriorityCookie getPriorityCookieByFlowClass(FlowClass flowClass) {
    	long baseCookie = flowClass.baseCookie();
    	// Uses the class's priority rather than actualPriority, unlike isMagellanPriority.
    	int priority = flowClass.priority();
    	
    	log.info("Flow class ID: {} / Priority: {} / Base cookie: {}", flowClass.id(), priority, baseCookie);
    	
    	return new PriorityCookie(priority, baseCookie);
    }
    
    /**
     * Retrieves the priority cookie for a given flow class ID.
     * @return priority cookie
     */
    @Override
    public PriorityCookie getPriorityCookieByClassId(String classId) {
        FlowClass flowClass = getFlowClassById(classId);
        return getPriorityCookieByFlowClass(flowClass);
    }
    
    /**
     * Returns all registered flow classes.
     *
     * @return Collection of flow classes
     */
    @Override
    public Collection<FlowClass> getRegisteredFlowClasses() {
        // Returns the live map view, so it reflects later registrations and unregistrations.
        return dynamicClasses.values();
    }
    
    /**
     * Retrieves the priority cookie for a given appId. Uses the default flow class
     * if no flow class is registered for this appId.
     * 
     * @param appId
     * @param fields
     * @return
     */
    @Override
    public PriorityCookie getDynamicPriorityCookieByAppId(String appId, Set<OxmFieldType> fields) {
        // Falls back to the forward class, which is null if start has not run.
        return getDynamicPriorityCookieByAppId(appId, getDefaultFlowClass(), fields);
    }
    
    /**
     * Retrieves the dynamic flow class for a given appId. Uses the default flow class
     * if no flow class is registered for this appId or one is provided.
     * 
     * @param appId
     * @param fields
     * @param defaultClass
     * @return
     */
    private FlowClass getDynamicClass(String appId, Set<OxmFieldType> fields, FlowClass defaultClass) {
        
        // Select a fixed class
        FlowClass flowClass = getFlowClassByAppId(appId);

        // Uses default priority when no class is available
        if (flowClass == null) {
            log.info("Flow class for App ID [{}] not found. Using default/provided flow class", appId);
            // A null default with no app class leads to a NullPointerException on the id lookup
            // below.
            flowClass = defaultClass;
        } else {
            log.info("Flow class for App ID [{}] found: {}", appId, flowClass.id());
        }
        
        // Search for existing dynamic class
        FlowClassKey key = new FlowClassKey(flowClass.id(), fields);
        FlowClass dynamicClass = dynamicClasses.get(key);

        // Creates a new dynamic class
        if (dynamicClass == null) {
            dynamicClass = createDynamicClass(key, flowClass, fields);
        }   
        return dynamicClass;
    }
    
    /**
     * Generates a new dynamic class based on an existing flow class.
     * 
     * @param key
     * @param flowClass
     * @param fields
     * @return
     */
    private FlowClass createDynamicClass(FlowClassKey key, FlowClass flowClass, Set<OxmFieldType> fields) {
        
        // Combines the enum's declared ordering with the base class's own neighbours, so the
        // dynamic class sits next to its base.
        Set<String> lowerIds = FlowClasses.getLowerIds(flowClass.id());
        lowerIds.addAll(flowClass.lowerIds());
        
        Set<String> higherIds = FlowClasses.getHigherIds(flowClass.id());
        higherIds.addAll(flowClass.higherIds());
        
        Set<FlowClass.ActionClass> actions = flowClass.actions();
        
        log.info("Creating dynamic class for base flow class ID [{}].", flowClass.id());
        FlowClassRegistrator registrator =
                new FlowClassRegistrator(flowClass.id() + SUFFIX + DYN_IDX++, 
                                         MAGELLAN_KEY, 
                                                 "Dynamic flow class based on class " + flowClass.id())
                .actions(actions.toArray(new FlowClass.ActionClass[actions.size()]))
                .fields(fields.toArray(new OxmFieldType[fields.size()]))
                .higherIds(higherIds.toArray(new String[higherIds.size()]))
                .lowerIds(lowerIds.toArray(new String[lowerIds.size()]));
        // Stored under the lookup key, so the next getDynamicClass call for this base class and
        // field set finds it.
        return registerFlowClass(registrator, null, key);
    }
    
    /**
     * Retrieves the priority cookie for a given appId. Uses the provided default flow class
     * if no flow class is registered for this appId.
     * 
     * @param defaultClass if a flow class is not available at the appId
     * @param appId the appId
     * @return
     */
    @Override
    public PriorityCookie getDynamicPriorityCookieByAppId(String appId, FlowClass defaultClass, Set<OxmFieldType> fields) {
        
        FlowClass dynamicClass = getDynamicClass(appId, fields, defaultClass);
        return getPriorityCookieByFlowClass(dynamicClass);
    }
}
