/*
 * Create, update, delete and the finders pass straight through to ThrottlerStatisticDAO.
 * mostOftenThrottledDpid instead loads every stored statistic and ranks datapaths by their summed
 * event counts.
 */
package com.hp.magellan.devicethrottling.statistics;

import com.hp.magellan.api.ThrottlerStatisticService;
import com.hp.of.lib.dt.DataPathId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("throttlerStatisticService")
public class ThrottlerStatisticServiceImpl implements ThrottlerStatisticService {

    @Autowired
    private ThrottlerStatisticDAO throttlerStatisticDAO;

    @Override
    public ThrottlerStatistic create(ThrottlerStatistic statistic) {
        return throttlerStatisticDAO.create(statistic);
    }

    @Override
    public ThrottlerStatistic update(ThrottlerStatistic statistic) {
        return throttlerStatisticDAO.update(statistic);
    }

    @Override
    public void delete(String id) {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, before the
        // DAO is reached.
        throttlerStatisticDAO.delete(UUID.fromString(id));
    }

    @Override
    public List<ThrottlerStatistic> getAll() {
        return throttlerStatisticDAO.findAll();
    }

    @Override
    public List<ThrottlerStatistic> getByDpid(String dpid) {
        return throttlerStatisticDAO.findByDpid(dpid);
    }

    /**
     * One entry per dpid with its events added up, most first.
     */
    @Override
    public List<ThrottlerStatistic> mostOftenThrottledDpid(int limit) {
        // LinkedHashMap keeps first-seen order, and List.sort is stable, so dpids with equal
        // totals stay in the order getAll returned them.
        Map<DataPathId, ThrottlerStatistic> byDpid = new LinkedHashMap<>();
        for (ThrottlerStatistic statistic : getAll()) {
            ThrottlerStatistic sum = byDpid.get(statistic.getDpid());
            if (sum == null) {
                sum = new ThrottlerStatistic();
                sum.setDpid(statistic.getDpid());
                sum.setNumberOfEvents(0);
                byDpid.put(statistic.getDpid(), sum);
            }
            // Rows (A,3), (B,5), (A,4) give A=7 and B=5; a limit of 1 then returns only A.
            sum.setNumberOfEvents(sum.getNumberOfEvents() + statistic.getNumberOfEvents());
        }
        List<ThrottlerStatistic> leaders = new ArrayList<>(byDpid.values());
        leaders.sort((a, b) -> b.getNumberOfEvents() - a.getNumberOfEvents());
        // subList returns a view of leaders, not a copy; a limit above the dpid count yields every
        // dpid.
        return leaders.subList(0, Math.min(limit, leaders.size()));
    }
}
