/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.match;

public interface OxmFieldType {
}
