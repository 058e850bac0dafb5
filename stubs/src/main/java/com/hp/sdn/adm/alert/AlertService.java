/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.alert;

import com.hp.sdn.Severity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Keeps the registered topics and every alert posted. */
public class AlertService {
    private final Map<String, AlertTopic> topics = new ConcurrentHashMap<>();
    private final List<Alert> alerts = new CopyOnWriteArrayList<>();

    public AlertTopic getTopic(String id) {
        return topics.get(id);
    }

    public AlertTopic registerTopic(String id, String origin, String description) {
        AlertTopic topic = new AlertTopic(id, origin, description);
        topics.put(id, topic);
        return topic;
    }

    public void post(Severity severity, AlertTopic topic, String origin, String message) {
        alerts.add(new Alert(severity, topic, origin, message));
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    @Data
    @AllArgsConstructor
    public static class Alert {
        private final Severity severity;
        private final AlertTopic topic;
        private final String origin;
        private final String message;
    }
}
