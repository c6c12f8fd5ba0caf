/*
 * Reads a long or String from SharedPreferences even when the value was stored under another type.
 * Each getter first asks for the wanted type. Only when that throws ClassCastException for a key
 * that exists does it try other getters in a fixed order, converting the first result that works.
 * Null prefs, a null key or an absent key give the default.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.SharedPreferences;

/*
 * A set of utility functions to help in the SharedPreferences handling.
 */
public class SharedPreferencesUtil
{
    /** Helper for SharePrefs - Get a Property long value, with default */
    public static long getPropertyLong(final SharedPreferences prefs, final String key, final long defaultValue)
    {
        // Null prefs or key short-circuit to the default, so callers need no null checks of their
        // own.
        if (prefs == null || key == null)
        {
            return defaultValue;
        }

        try
        {
            return prefs.getLong(key, defaultValue);
        }
        catch (ClassCastException cce)
        {
            if (prefs.contains(key))
            {
                // Try to handle some type conversion between int and long
                try
                {
                    // A stored int is widened, so 42 comes back as 42L; the default is cast to int
                    // only to fit getInt's signature, since the key is known to exist.
                    return prefs.getInt(key, (int) defaultValue);
                }
                catch (ClassCastException cce2)
                {
                    // Also handle enforced long value
                    try
                    {
                        // A String holding digits, such as "123", is parsed to 123L; a String that
                        // is not a number ends in NumberFormatException from Long.parseLong.
                        return Long.parseLong(prefs.getString(key, String.valueOf(defaultValue)));
                    }
                    catch (ClassCastException cce3)
                    {
                        // A float, a boolean or a string set stored under the key ends here, with
                        // the key named in the message.
                        throw new ClassCastException(String.format("Unsupported type for key=%s", key));
                    }
                }
            }
            return defaultValue;
        }
    }

    /** Helper for SharePrefs - Get Property String Value, with default */
    public static String getPropertyString(final SharedPreferences prefs, final String key, final String defaultValue)
    {
        if (prefs == null || key == null)
        {
            return defaultValue;
        }

        try
        {
            return prefs.getString(key, defaultValue);
        }
        catch (ClassCastException cce)
        {
            if (prefs.contains(key))
            {
                // Try to handle some type conversion
                try
                {
                    // Conversion tries int, long, float, then boolean, and the defaults in these
                    // calls are not reached because the key exists; a stored int 7 gives "7" and a
                    // stored true gives "true".
                    return String.valueOf(prefs.getInt(key, 0));
                }
                catch (ClassCastException cce2)
                {
                    try
                    {
                        return String.valueOf(prefs.getLong(key, 0));
                    }
                    catch (ClassCastException cce3)
                    {
                        try
                        {
                            return String.valueOf(prefs.getFloat(key, 0));
                        }
                        catch (ClassCastException cce4)
                        {
                            try
                            {
                                return String.valueOf(prefs.getBoolean(key, false));
                            }
                            catch (ClassCastException cce5)
                            {
                                // Of the types SharedPreferences can store, only a string set gets
                                // this far.
                                throw new ClassCastException(String.format("Unsupported type for key=%s", key));
                            }
                        }
                    }
                }
            }
            return defaultValue;
        }
    }
}
