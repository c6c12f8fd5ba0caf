package com.nordanix.plugins.asocial.amazon;

/**
 * What the game is told of Amazon GameCircle; AmazonGameCircleGlu tells it nothing.
 */
public interface AmazonGameCircleCallbacks
{
}
