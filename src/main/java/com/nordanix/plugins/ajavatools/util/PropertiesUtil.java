/*
 * Turns the meta-data map into a Properties table, so values can be looked up by string key as
 * text.
 */
package com.nordanix.plugins.ajavatools.util;

import com.nordanix.plugins.acustomersupport.util.Common;

import java.util.Map;
import java.util.Properties;

/**
 * The project properties are the manifest's application meta-data, read as strings.
 */
public class PropertiesUtil
{
    private PropertiesUtil()
    {
    }

    /**
     * @param config
     *            - The meta-data from {@link InternalUtil#loadConfig}
     * @return every entry, its value as a string (a number or boolean as its text)
     */
    public static Map<Object, Object> getProperties(Map<String, Object> config)
    {
        Properties properties = new Properties();
        // A null config gives an empty table instead of failing.
        if (config != null)
        {
            for (Map.Entry<String, Object> entry : config.entrySet())
            {
                // setProperty takes only strings, so each value is converted first; for example an
                // Integer 5 is stored as "5".
                properties.setProperty(entry.getKey(), Common.str(entry.getValue()));
            }
        }
        return properties;
    }
}
