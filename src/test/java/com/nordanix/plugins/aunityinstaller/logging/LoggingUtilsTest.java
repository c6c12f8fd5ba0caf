/*
 * Checks that LoggingUtils.initLoggers switches a logger between levels: true enables trace, and
 * false turns info off but keeps warn. The logger is fetched once before both calls, so the change
 * must reach a logger that already exists.
 */
package com.nordanix.plugins.aunityinstaller.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class LoggingUtilsTest
{
    @Test
    public void switchesBetweenDebugAndQuiet()
    {
        Logger log = LoggerFactory.getLogger("com.nordanix.blammo.Blammo");
        LoggingUtils.initLoggers(true);
        assertTrue(log.isTraceEnabled());
        LoggingUtils.initLoggers(false);
        assertFalse(log.isInfoEnabled());
        assertTrue(log.isWarnEnabled());
    }
}
