/*
 * Fieldless marker message; its type alone starts one polling round.
 */
package com.hp.magellan.bandwidthmonitor.message;

import java.io.Serializable;

public class CollectByteCountsMsg implements Serializable {

    private static final long serialVersionUID = 1L;
}
