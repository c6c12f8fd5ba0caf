/*
 * Three members: read the progress, ask whether it grows in steps, and set a new value.
 */
package com.nordanix.plugins.asocial;

/**
 * An achievement as the game sees it: progress in percent, 0 to 100.
 */
public interface Achievement
{
    public float getProgress();

    public boolean isIncremental();

    public void updateProgress(float progress);
}
