/*
 * Pairs an item name with an integer amount of that item.
 */
package com.nordanix.plugins.aads;

/**
 * A reward granted by an ad network: an amount of an item.
 */
public interface Reward {
    String getItem();

    int getAmount();
}
