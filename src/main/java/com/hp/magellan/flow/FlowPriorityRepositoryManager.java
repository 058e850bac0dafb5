/*
 * Keeps an in-memory registry of which application owns which flow priority, together with named
 * priority ranges reserved for subsystems; one range, for Sentinel, is set up at startup. init
 * must run before any other method, because it creates both maps. Registration validates the app
 * id and priority against the existing entries and the reserved ranges before storing them.
 * Lookups go from app to priority, or from a priority back to the owning app or reserving
 * subsystem, and throw EntityNotFoundException when nothing matches.
 */
package com.hp.magellan.flow;

import com.hp.magellan.api.FlowPriorityRepositoryService;
import com.hp.magellan.exception.EntityNotFoundException;
import com.hp.magellan.exception.business.InvalidParamaterException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.math.IntRange;
import org.apache.commons.lang.math.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("flowPriorityRepositoryService")
public class FlowPriorityRepositoryManager implements FlowPriorityRepositoryService {

    private static final Logger log = LoggerFactory.getLogger(FlowPriorityRepositoryManager.class);

    /**
     * Maps a subsystem name to its reserved priority range; it is filled only in init and only
     * read afterwards.
     */
    private Map<String, Range> reservedPriorities;

    /**
     * One entry per app; validate keeps both keys and values unique, so each priority belongs to
     * at most one app.
     */
    private Map<String, Integer> appPriorities;

    // Priority Range
    private static final Integer SENTINEL_BASE_PRIORITY = 33000;

    /**
     * IntRange bounds are inclusive, so the 1000 priorities 33000 through 33999 are reserved.
     */
    private static final Integer SENTINEL_TOP_PRIORITY = 33999;

    @PostConstruct
    public void init() {
        // Concurrent map because apps register and unregister at runtime; registration holds the
        // lock from its uniqueness check to the store.
        appPriorities = new ConcurrentHashMap<>();
        reservedPriorities = new HashMap<>();
        registerReservedPriorities();
    }

    /**
     * Register Priorities to an application
     * @param appId
     * @param priority
     */
    @Override
    public synchronized void registerAppPriority(String appId, Integer priority) throws InvalidParamaterException {
        validate(appId, priority);
        log.debug("[MAGELLAN] - Adding priority {} for AppId {}", priority, appId);
        appPriorities.put(appId, priority);
    }

    /**
     * Unregisters Priorities by an application
     * @param appId
     */
    @Override
    public void unregisterAppPriority(String appId) {
        // A null appId makes the ConcurrentHashMap throw NullPointerException here rather than
        // EntityNotFoundException; the same holds in getPriorityByAppId.
        if (!appPriorities.containsKey(appId)) {
            log.error("\n[MAGELLAN] App Id not found!.");
            throw new EntityNotFoundException("App Id: " + appId);
        }
        appPriorities.remove(appId);
    }

    /**
     * Gets a priority registered by a given App Id
     * @param appId
     * @return
     */
    @Override
    public Integer getPriorityByAppId(String appId) {
        if (!appPriorities.containsKey(appId)) {
            log.error("\n[MAGELLAN] App Id not found!.");
            throw new EntityNotFoundException("App Id: " + appId);
        }

        Integer priority = appPriorities.get(appId);
        log.debug("[MAGELLAN] - Getting priority {} by AppId {}", priority, appId);
        return priority;
    }

    /**
     * Gets an App Id who registered a given priority
     * @param priority
     * @return
     */
    @Override
    public String getAppIdByPriority(Integer priority) {
        String appId = null;
        // Scans every entry because the map is keyed by app; since validate keeps priorities
        // unique, at most one app can match.
        for(Map.Entry<String, Integer> registeredPriority : appPriorities.entrySet()){
            if (registeredPriority.getValue().equals(priority)) {
                appId = registeredPriority.getKey();
            }
        }

        // Reserved ranges are checked after apps and replace any result, so 33010 maps to
        // Sentinel; registration rejects reserved priorities, so the two loops never both match.
        for(Map.Entry<String, Range> reservedPriority : reservedPriorities.entrySet()){
            Range reservedRange = reservedPriority.getValue();
            if (reservedRange.containsInteger(priority)) {
                appId = reservedPriority.getKey();
            }
        }

        // A priority held by neither an app nor a reserved range, for example an unassigned 500,
        // throws rather than returning null.
        if (appId==null) {
            log.error("\n[MAGELLAN] Priority not found!.");
            throw new EntityNotFoundException("Priority: " + priority);
        }
        return appId;
    }

    /**
     * Validates if the given priority is available and it can be registered by a given App Id
     * @param appId
     * @param priority
     * @throws InvalidParamaterException
     */
    private void validate(String appId, Integer priority) throws InvalidParamaterException {
        // Checks run in this order and the first failure wins: missing appId, non-positive
        // priority, appId already registered, priority held by another app, priority inside a
        // reserved range.
        if (appId==null || appId.isEmpty()) {
            log.error("\n[MAGELLAN] The App Id is required to register a Priority.");
            throw new InvalidParamaterException("The App Id is required to register a Priority.");
        }

        // Zero and negative values are rejected along with null, so the smallest priority that can
        // be registered is 1.
        if (priority==null || priority <= 0) {
            log.error("\n[MAGELLAN] The Priority is required to register a Priority.");
            throw new InvalidParamaterException("The Priority is required to register a Priority.");
        }

        if (appPriorities.containsKey(appId)) {
            log.error("\n[MAGELLAN] This App Id is already been used.");
            throw new InvalidParamaterException("This App Id is already been used.");
        }

        if (appPriorities.containsValue(priority)) {
            // The holder is found only for the log line; the exception message does not name it.
            String appIdWithPriority = "";
            for(String key : appPriorities.keySet()){
                if(appPriorities.get(key).equals(priority)){
                    appIdWithPriority = key;
                    break;
                }
            }

            log.error("\n[MAGELLAN] This Priority is already been used by {}", appIdWithPriority);
            throw new InvalidParamaterException("This Priority is already been used.");
        }

        // Example: 33500 lies in the Sentinel range, so registration fails with "This Priority is
        // reserved by Sentinel", while 32999 and 34000 pass this check.
        Range reservedRange = getReservedRange(priority);
        if (reservedRange != null) {
            String reservedAppId = null;

            // Recovers the reserving subsystem's name by matching the range back to its key.
            for(Map.Entry<String, Range> reservedPriority : reservedPriorities.entrySet()) {
                if (reservedRange.equals(reservedPriority.getValue())){
                    reservedAppId = reservedPriority.getKey();
                }
            }

            log.error("\n[MAGELLAN] This Priority is reserved by {}.", reservedAppId);
            throw new InvalidParamaterException("This Priority is reserved by " + reservedAppId);
        }
    }

    /**
     * Register default priorities to subsystems
     */
    private void registerReservedPriorities() {
        IntRange range = new IntRange(SENTINEL_BASE_PRIORITY, SENTINEL_TOP_PRIORITY);
        reservedPriorities.put("Sentinel", range);
    }

    /**
     * Gets an Reserved Ranged if the given priority is on range of the reserved priorities
     * @param priority
     * @return
     */
    private Range getReservedRange(Integer priority) {
        for(Range range : reservedPriorities.values()) {
            // Returns the first range that contains the priority, or null when none does.
            if (range.containsInteger(priority)) {
                return range;
            }
        }
        return null;
    }
}
