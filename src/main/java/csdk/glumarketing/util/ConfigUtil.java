/*
 * Reads typed values from config maps and returns the caller's default when the map, the key or a
 * usable value is missing.
 */
package csdk.glumarketing.util;

import java.util.Map;

/**
 * Reads values from the marketing config maps; a missing map or value gives the default.
 */
public class ConfigUtil {
    private ConfigUtil() {
    }

    public static String getString(Map<String, ?> map, String key, String defaultValue) {
        Object value = map != null ? map.get(key) : null;
        return value != null ? value.toString() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, ?> map, String key, Map<String, Object> defaultValue) {
        Object value = map != null ? map.get(key) : null;
        // A present value that is not a Map also gives the default; the cast does not check key or
        // value types.
        return value instanceof Map ? (Map<String, Object>) value : defaultValue;
    }

    public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Strings go through Boolean.parseBoolean, so "TRUE" is true but "yes" is false, not the
        // default; numbers give the default.
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }
}
