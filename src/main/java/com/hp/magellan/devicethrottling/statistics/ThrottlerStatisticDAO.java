/*
 * Thin Cassandra access for throttler statistics, passing CQL selections with their bind values to
 * CassandraBaseDAO.
 */
package com.hp.magellan.devicethrottling.statistics;

import com.hp.magellan.config.SystemConfig;
import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Repository;

/**
 * Stores throttler statistics; each one expires SystemConfig.expireTime() minutes after it is
 * created.
 */
@Repository("throttlerStatisticDAO")
public class ThrottlerStatisticDAO extends CassandraBaseDAO<ThrottlerStatistic> {

    public ThrottlerStatistic create(ThrottlerStatistic statistic) {
        // Every create sets a fresh random id, replacing any id the caller set, and returns the
        // same object.
        statistic.setId(UUID.randomUUID());
        // The TTL is in seconds, so minutes are multiplied by 60: an expireTime of 30 gives 1800.
        super.insertWithTtl(statistic, SystemConfig.expireTime() * 60);
        return statistic;
    }

    public ThrottlerStatistic update(ThrottlerStatistic statistic) {
        super.update(statistic, "id = ?", statistic.getId());
        return statistic;
    }

    public void delete(UUID id) {
        super.delete("id = ?", id);
    }

    public List<ThrottlerStatistic> findAll() {
        return super.findList(null);
    }

    public List<ThrottlerStatistic> findByDpid(String dpid) {
        return super.findList("dpid = ?", dpid);
    }
}
