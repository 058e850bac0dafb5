/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.instr;

import java.io.Serializable;

public abstract class Instruction implements Serializable {
    private static final long serialVersionUID = 1L;
}
