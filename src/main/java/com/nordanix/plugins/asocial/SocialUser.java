package com.nordanix.plugins.asocial;

/**
 * A player of a social network, as the game is told of one.
 */
public class SocialUser
{
}
