package com.hp.magellan.api;

import com.hp.magellan.exception.business.InvalidParamaterException;

/**
 * Flow priority service. Provides registration and mapping app id
 * to flow priority.
 */
public interface FlowPriorityRepositoryService {

    /**
     * Registers priority by app id.
     *
     * @param app app name.
     * @param i   internal priority.
     */
    void registerAppPriority(String app, Integer i) throws InvalidParamaterException;

    /**
     * Unregisters priority.
     *
     * @param app app name.
     */
    void unregisterAppPriority(String app);

    /**
     * Returns application priority by app name (id).
     *
     * @param app app name.
     * @return internal priority.
     */
    Integer getPriorityByAppId(String app);

    /**
     * Returns application id.
     *
     * @param i internal priority.
     * @return app name.
     */
    String getAppIdByPriority(Integer i);

}
