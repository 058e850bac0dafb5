package com.hp.magellan.api;

import com.hp.magellan.devicethrottling.statistics.ThrottlerStatistic;

import java.util.List;

/**
 * Service for throttler statistics.
 */
public interface ThrottlerStatisticService {
    /**
     * Creates a new throttler statistic object.
     *
     * @param statistic to create.
     * @return new created object.
     */
    ThrottlerStatistic create(ThrottlerStatistic statistic);

    /**
     * Updates throttler statistic.
     *
     * @param statistic statistic object to update.
     * @return updated statistic.
     */
    ThrottlerStatistic update(ThrottlerStatistic statistic);

    /**
     * Deletes a throttler statistic.
     *
     * @param id identifier of statistic.
     */
    void delete(String id);

    /**
     * Returns list of all throttler statistics.
     *
     * @return list of throttler statistic.
     */
    List<ThrottlerStatistic> getAll();

    /**
     * Returns list of throttler statistics by device id.
     *
     * @param dpid device id (s/n).
     * @return list of throttler statistics.
     */
    List<ThrottlerStatistic> getByDpid(String dpid);

    /**
     * Returns leaderboard about most often throttled devices.
     *
     * @param limit limit of the result list.
     * @return list of throttled devices.
     */
    List<ThrottlerStatistic> mostOftenThrottledDpid(int limit);
}
