/*
 * Three parameterless actions; DebugUtilStub implements them as no-ops.
 */
package com.nordanix.plugins.ajavatools;

/**
 * Utility methods intended only for debugging.
 */
public interface IDebugUtil
{
    void listAllSignatures();

    void pullInternalData();

    void pushInternalData();
}
