/*
 * Makes each YLogger around the java.util.logging logger named after the class's full name.
 */
package csdk.glucustomersupport.util.log;

import java.util.logging.Logger;

public class YLoggerFactory {
    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(Logger.getLogger(cls.getName()));
    }
}
