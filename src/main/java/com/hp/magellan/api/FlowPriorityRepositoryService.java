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
     * @param app      app name.
     * @param priority internal priority.
     */
    void registerAppPriority(String app, Integer priority) throws InvalidParamaterException;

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
     * @param priority internal priority.
     * @return app name.
     */
    String getAppIdByPriority(Integer priority);

}
