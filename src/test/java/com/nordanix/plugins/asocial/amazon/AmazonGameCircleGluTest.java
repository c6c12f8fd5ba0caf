/*
 * Checks that AmazonGameCircleGlu, after Init with a supplier that returns null and a callbacks
 * object with no overrides, answers every query with an empty or sentinel value, even after a sync
 * with data.
 */
package com.nordanix.plugins.asocial.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonGameCircleGluTest {
    @Test
    public void gameCircleAnswersWithNoData() {
        AmazonGameCircleGlu.Init(() -> null, new AmazonGameCircleCallbacks() { }, 0, true);
        AmazonGameCircleGlu.sync("dev", new byte[] { 1 });
        // Raw data comes back as null, while server data comes back as an empty array, so callers
        // must handle both forms of "nothing".
        assertNull(AmazonGameCircleGlu.getRawData());
        assertArrayEquals(new byte[0], AmazonGameCircleGlu.getServerData());
        assertEquals("", AmazonGameCircleGlu.getDeveloperString());
        // Leaderboard score and rank use -1 as "none", while names and ids use the empty string
        // rather than null.
        assertEquals(-1, AmazonGameCircleGlu.getLeaderboardScore(0));
        assertEquals(-1, AmazonGameCircleGlu.getLeaderboardRank(0));
        assertEquals("", AmazonGameCircleGlu.getLeaderboardPlayerName(0));
        assertEquals("", AmazonGameCircleGlu.getLeaderboardPlayerId(0));
    }
}
