/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;

public interface AppEventListener {
    void handleAppEvent(ApplicationEventType event, Application app);
}
