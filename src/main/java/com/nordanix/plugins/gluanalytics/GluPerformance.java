/*
 * Logs at info level the milliseconds between the process start and this call, both read from the
 * elapsed-realtime clock, which keeps counting through deep sleep.
 */
package com.nordanix.plugins.gluanalytics;

import android.os.Process;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performance samples, written to the log.
 */
public class GluPerformance
{
    private static final Logger log = LoggerFactory.getLogger(GluPerformance.class);

    private GluPerformance()
    {
    }

    /**
     * Logs how long the process took from its start to the game's launch.
     */
    public static void perfSampleLogLaunchOverhead()
    {
        log.info("Launch overhead: {} ms", SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
    }
}
