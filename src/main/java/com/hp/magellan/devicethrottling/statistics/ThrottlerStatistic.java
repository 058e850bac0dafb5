package com.hp.magellan.devicethrottling.statistics;

import com.hp.magellan.persistence.annotations.Column;
import com.hp.magellan.persistence.annotations.Index;
import com.hp.magellan.persistence.annotations.PartitionKey;
import com.hp.of.lib.dt.DataPathId;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How often a device was throttled in one interval; stored with id as partition key and an index
 * on dpid.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Entity(name = "throttlerstatistic")
@Data
@NoArgsConstructor
public class ThrottlerStatistic implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ThrottlerStatisticDAO.create assigns this, and updates and deletes select rows by it.
     */
    @Column(name = "id", type = "uuid")
    @PartitionKey(name = "id")
    private UUID id;

    @Column(name = "dpid", type = "varchar")
    @Index(name = "dpid")
    private DataPathId dpid;

    @Column(name = "numberOfEvents", type = "int")
    private Integer numberOfEvents;

    /**
     * Epoch milliseconds of the interval the events were counted in.
     */
    @Column(name = "time", type = "bigint")
    private Long time;

    /**
     * Lombok's equals asks the other object's canEqual, so a subclass overriding this can refuse
     * equality with a plain ThrottlerStatistic.
     */
    public boolean canEqual(Object other) {
        return other instanceof ThrottlerStatistic;
    }
}
