/*
 * Holds a static helper for JSONStringer that writes a key only when its value is present, so an
 * absent field leaves no key at all.
 */
package csdk.glucustomersupport.util;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonUtil {
    private JsonUtil() {
    }

    /**
     * Writes the key and its value into the open object; a null value is left out.
     */
    public static void optKeyValue(JSONStringer json, String key, Object value) throws JSONException {
        if (value != null) {
            json.key(key).value(value);
        }
    }
}
