package com.nordanix.plugins.ainapppurchase;

/**
 * Reads one property of the in-app purchase configuration.
 */
public interface PropertiesReader {

    /**
     * @return the value, or null when it is not available
     */
    String getProperty(String key);
}
