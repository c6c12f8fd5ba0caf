/*
 * The no-op IDebugUtil, so callers can invoke debug actions in any build without checking.
 */
package com.nordanix.plugins.ajavatools;

/**
 * The debug utilities of a release build: every call does nothing.
 */
class DebugUtilStub implements IDebugUtil
{
    @Override
    public void listAllSignatures()
    {
    }

    @Override
    public void pullInternalData()
    {
    }

    @Override
    public void pushInternalData()
    {
    }
}
