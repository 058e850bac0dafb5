/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

public enum FlowModCommand {
    ADD, MODIFY, MODIFY_STRICT, DELETE, DELETE_STRICT
}
