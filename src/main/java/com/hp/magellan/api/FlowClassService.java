package com.hp.magellan.api;

import com.hp.magellan.flow.FlowClassKey;
import com.hp.magellan.flow.FlowClassListener;
import com.hp.magellan.flow.PriorityCookie;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmFieldType;

import java.util.Collection;
import java.util.Set;

/**
 * This service is fabric to register flow classes to overlay.
 */
public interface FlowClassService {

    /**
     * Shared key name; callers on both the registering and looking-up side must use this same
     * string to find the same entry.
     */
    String MAGELLAN_KEY = "MAGELLAN_KEY";
    /**
     * Low 32 bits of a flow cookie, 0xFFFFFFFF. Masking a cookie with this keeps only the lower
     * word, so values can be compared against a 32-bit marker.
     */
    long COOKIE_MASK = 4294967295L;
    /**
     * Marker value for flows owned by this system. It is below COOKIE_MASK, so it survives masking
     * unchanged; compare it against (cookie & COOKIE_MASK), not against the full cookie.
     */
    long MAGELLAN_COOKIE = 3467427567L;

    /**
     * @param app identifier.
     *
     * @return flow class.
     */
    FlowClass getFlowClassByAppId(String app);

    /**
     * @return default flow class.
     */
    FlowClass getDefaultFlowClass();

    /**
     * @param id of the flow class.
     *
     * @return flow class.
     */
    FlowClass getFlowClassById(String id);

    /**
     * Registers flow priority.
     *
     * @param registrator flow class registrator.
     * @return priority.
     */
    FlowClass registerFlowClass(FlowClassRegistrator registrator);

    /**
     * Registers flow priority.
     *
     * @param registrator flow class registrator.
     * @param app         app name.
     * @return priority.
     */
    FlowClass registerFlowClass(FlowClassRegistrator registrator, String app);

    /**
     * Registers flow priority.
     *
     * @param registrator flow class registrator.
     * @param app         app name.
     * @param key         flows class key.
     * @return priority.
     */
    FlowClass registerFlowClass(FlowClassRegistrator registrator, String app, FlowClassKey key);

    /**
     * Unregisters flow priority.
     *
     * @param fc flow class.
     */
    void unregisterFlowClass(FlowClass fc);

    /**
     * Unregisters flow priority.
     *
     * @param fc  flow class.
     * @param app app name.
     */
    void unregisterFlowClass(FlowClass fc, String app);

    /**
     * Adds class listener.
     *
     * @param listener flow class listener.
     */
    void addFlowClassListener(FlowClassListener listener);

    /**
     * Removes class listener.
     *
     * @param listener flow class listener.
     */
    void removeFlowClassListener(FlowClassListener listener);

    /**
     * Checks if address is within magellan priority range.
     *
     * @param address of flow priority.
     * @return true if value is magellan system priority.
     */
    boolean isMagellanPriority(int address);

    /**
     * Returns actual flow priority by class id.
     *
     * @param flowClassId flow class id.
     * @return priority.
     */
    int getActualPriorityByClassId(String flowClassId);

    /**
     * Gives priority cookie by flow class.
     *
     * @param fc flow class.
     * @return priority cookie.
     */
    PriorityCookie getPriorityCookieByFlowClass(FlowClass fc);

    /**
     * Gives priority cookie by flow class id.
     *
     * @param id flow class id.
     * @return cookie.
     */
    PriorityCookie getPriorityCookieByClassId(String id);

    /**
     * List of registered flow classes.
     *
     * @return flow classes.
     */
    Collection<FlowClass> getRegisteredFlowClasses();

    /**
     * @param app    identifier.
     * @param fields flow class fields.
     *
     * @return new priority cookie.
     */
    PriorityCookie getDynamicPriorityCookieByAppId(String app, Set<OxmFieldType> fields);

    /**
     * @param app    identifier.
     * @param fc     flow class.
     * @param fields flow class fields.
     *
     * @return new priority cookie.
     */
    PriorityCookie getDynamicPriorityCookieByAppId(String app, FlowClass fc, Set<OxmFieldType> fields);

    /**
     * @return flow class.
     */
    FlowClass getDefaultStealClass();
}
