/*
 * Checks that SharedPreferencesUtil reads a value whatever type it was stored as. getPropertyLong
 * widens ints and parses numeric strings, and getPropertyString turns ints, longs and booleans
 * into text. A missing key or null preferences gives the default for longs, and a null key gives
 * the default for strings.
 */
package com.nordanix.plugins.ajavatools.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest
{
    @Test
    public void convertsBetweenStoredTypes()
    {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
        prefs.edit().putInt("int", 5).putString("text", "42").putBoolean("flag", true).putLong("long", 7L).commit();

        // The int 5 comes back as 5L, the string "42" parses to 42L and the long 7 stays 7L.
        assertEquals(5L, SharedPreferencesUtil.getPropertyLong(prefs, "int", -1));
        assertEquals(42L, SharedPreferencesUtil.getPropertyLong(prefs, "text", -1));
        assertEquals(7L, SharedPreferencesUtil.getPropertyLong(prefs, "long", -1));
        // A missing key or null preferences gives the default -1.
        assertEquals(-1L, SharedPreferencesUtil.getPropertyLong(prefs, "missing", -1));
        assertEquals(-1L, SharedPreferencesUtil.getPropertyLong(null, "int", -1));

        assertEquals("5", SharedPreferencesUtil.getPropertyString(prefs, "int", "x"));
        assertEquals("7", SharedPreferencesUtil.getPropertyString(prefs, "long", "x"));
        assertEquals("true", SharedPreferencesUtil.getPropertyString(prefs, "flag", "x"));
        // A null key gives the default.
        assertEquals("x", SharedPreferencesUtil.getPropertyString(prefs, null, "x"));
    }

    @Test(expected = ClassCastException.class)
    public void aBooleanHasNoLongForm()
    {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("flag", true).commit();
        // A boolean has no long form, so this read throws ClassCastException instead of returning
        // the default.
        SharedPreferencesUtil.getPropertyLong(prefs, "flag", 0);
    }
}
