package com.hp.magellan.api;

/**
 * Flow priority service. Provides mapping app id to flow priority.
 */
public interface FlowPriorityService {

    /**
     * Returns application priority by app name (id).
     *
     * @param app app name.
     * @return internal priority.
     */
    Integer getPriorityByAppId(String app);

    /**
     * Returns cookie by application id.
     *
     * @param app app name.
     * @return cookie.
     */
    Long getCookieByAppId(String app);
}
