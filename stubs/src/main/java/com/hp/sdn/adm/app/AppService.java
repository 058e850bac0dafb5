/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps each application's state and tells the listeners of application events. */
public class AppService {
    private final Map<String, Application.State> states = new ConcurrentHashMap<>();
    private final List<AppEventListener> listeners = new CopyOnWriteArrayList<>();

    public Application.State state(String appId) {
        return states.getOrDefault(appId, Application.State.INSTALLED);
    }

    public void setState(String appId, Application.State state) {
        states.put(appId, state);
    }

    public void addAppEventListener(AppEventListener listener) {
        listeners.add(listener);
    }

    public void removeAppEventListener(AppEventListener listener) {
        listeners.remove(listener);
    }

    public void fireEvent(ApplicationEventType event, String appId) {
        for (AppEventListener l : listeners) {
            l.handleAppEvent(event, new Application(appId));
        }
    }
}
