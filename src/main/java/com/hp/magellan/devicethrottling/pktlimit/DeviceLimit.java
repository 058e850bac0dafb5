/*
 * Persistent entity holding the packet-in limit for one manufacturer, family and model
 * combination. The id column is the partition key, and manufacturer, family and model are each
 * indexed so that DeviceLimitDAOImpl can query by them. JAXB serializes the fields directly, and
 * Lombok supplies the accessors and a no-arguments constructor for the persistence and XML layers.
 */
package com.hp.magellan.devicethrottling.pktlimit;

import com.hp.magellan.persistence.annotations.Column;
import com.hp.magellan.persistence.annotations.Index;
import com.hp.magellan.persistence.annotations.PartitionKey;
import com.hp.magellan.persistence.annotations.Persistent;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Entity(name = "devicelimit")
@Persistent
@Data
@NoArgsConstructor
public class DeviceLimit implements Serializable {

    private static final long serialVersionUID = -8499524406280765458L;

    /**
     * Stays null until DeviceLimitDAOImpl.create assigns a random UUID, and update then uses it as
     * the row key.
     */
    @Column(name = "id", type = "uuid")
    @PartitionKey(name = "id")
    private UUID id;

    @Column(name = "manufacturer", type = "varchar")
    @Index(name = "manufacturer")
    private Manufacturer manufacturer;

    @Column(name = "family", type = "varchar")
    @Index(name = "family")
    private Family family;

    @Column(name = "model", type = "varchar")
    @Index(name = "model")
    private String model;

    /**
     * Boxed type, so a row read without this column can leave it null, while the constructor
     * always stores a value.
     */
    @Column(name = "packetInLimit", type = "int")
    private Integer packetInLimit;

    /**
     * Leaves id unset, so the object needs create() before update() can find its row.
     */
    public DeviceLimit(Manufacturer manufacturer, Family family, String model, int packetInLimit) {
        this.manufacturer = manufacturer;
        this.family = family;
        this.model = model;
        this.packetInLimit = packetInLimit;
    }

    public boolean canEqual(Object other) {
        return other instanceof DeviceLimit;
    }

    public enum Manufacturer {
        HP    ("HP"),
        ARUBA ("ARUBA"),
        NICIRA("NICIRA"),
        OTHER ("OTHER");

        private String description;

        Manufacturer(String desc) {
            this.description = desc;
        }

        /**
         * A case-insensitive exact match on HP, or any text that contains ARUBA after
         * upper-casing, both return HP rather than ARUBA. Text that contains NICIRA returns
         * NICIRA, and anything else, including null, returns OTHER; for example, "x-nicira-1"
         * upper-cases to contain NICIRA and returns NICIRA.
         */
        public static Manufacturer getByManufacturerDesc(String desc) {
            if (HP.description.equalsIgnoreCase(desc) ||
                    desc != null && desc.toUpperCase().contains(ARUBA.description)) {
                return HP;
            } else if (desc != null && desc.toUpperCase().contains(NICIRA.description)) {
                return NICIRA;
            }
            return OTHER;
        }
    }

    public enum Family {
        PROVISION,
        ARUBALC,
        COMWARE,
        OTHER
    }
}
