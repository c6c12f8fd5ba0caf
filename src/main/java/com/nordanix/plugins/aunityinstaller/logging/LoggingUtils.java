/*
 * Sets the java.util.logging root logger and each of its handlers to the same level, so loggers
 * that inherit from root print or drop messages accordingly.
 */
package com.nordanix.plugins.aunityinstaller.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The slf4j output goes to java.util.logging (slf4j-jdk14); this sets how much of it is written.
 */
public class LoggingUtils
{
    private LoggingUtils()
    {
    }

    /**
     * @param debug
     *            - true writes everything down to trace; false only warnings and errors
     */
    public static void initLoggers(boolean debug)
    {
        // Handlers filter on their own, so both the logger and its handlers must change for debug
        // output to appear.
        Level level = debug ? Level.ALL : Level.WARNING;
        Logger root = LogManager.getLogManager().getLogger("");
        root.setLevel(level);
        for (Handler handler : root.getHandlers())
        {
            handler.setLevel(level);
        }
    }
}
