/*
 * Reads config values as strings through toString, so an Integer 3 becomes "3"; a null map reads
 * as missing.
 */
package csdk.gluiap.util;

import java.util.Map;

/**
 * Reads values from the config maps that arrive with the bus events.
 */
public class ConfigUtil {
    private ConfigUtil() {
    }

    /**
     * The value under the key as a string; null when the map or the value is missing.
     */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map != null ? map.get(key) : null;
        return value != null ? value.toString() : null;
    }
}
