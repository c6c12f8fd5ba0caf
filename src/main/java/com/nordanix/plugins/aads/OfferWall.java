package com.nordanix.plugins.aads;

/**
 * Opens an offer wall, optionally preferring a given placement unit.
 */
public interface OfferWall
{
    /**
     * Launch the offer wall.
     */
    public void launchOfferWall();

    /**
     * Launch the picked offer wall.
     * @param placementUnit placement unit of preference
     */
    public void launchOfferWall(final String placementUnit);
}
