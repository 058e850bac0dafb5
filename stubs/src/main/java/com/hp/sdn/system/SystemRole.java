/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.system;

public enum SystemRole {
    LEADER, MEMBER, STANDALONE
}
