package com.nordanix.plugins.ajavatools;

/**
 * Receives the button of an alert shown by {@link AJTUI}.
 */
public interface AlertCallback
{
    /**
     * @param buttonId
     *            - {@link android.content.DialogInterface#BUTTON_POSITIVE}, BUTTON_NEGATIVE or
     *            BUTTON_NEUTRAL; a cancel is reported as BUTTON_NEGATIVE
     */
    void onAlertButtonClicked(int buttonId);
}
