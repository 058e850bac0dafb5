/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.misc;

import java.util.Map;

/** Reads configuration properties, falling back to a default when absent or invalid. */
public final class ConfigUtils {
    private ConfigUtils() {
    }

    public static Integer readInt(Map<String, Object> config, String key, Validator<Integer> validator,
            Integer defaultValue) {
        Object value = config == null ? null : config.get(key);
        if (value == null) {
            return defaultValue;
        }
        Integer i;
        try {
            i = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return validator == null || validator.isValid(i) ? i : defaultValue;
    }

    public static String readString(Map<String, Object> config, String key, Validator<String> validator,
            String defaultValue) {
        Object value = config == null ? null : config.get(key);
        if (value == null) {
            return defaultValue;
        }
        String s = value.toString();
        return validator == null || validator.isValid(s) ? s : defaultValue;
    }
}
