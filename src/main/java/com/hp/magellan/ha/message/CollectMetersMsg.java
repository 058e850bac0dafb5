package com.hp.magellan.ha.message;

import java.io.Serializable;

/**
 * Message directing the DeviceActor to collect meters.
 *
 */
public class CollectMetersMsg implements Serializable {
}
