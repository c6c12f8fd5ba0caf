// Stand-in for the Facebook SDK's ShareContent: what a share dialog shares.
package com.facebook.share.model;

import android.content.Intent;

public abstract class ShareContent {
    /** Puts the content into the share screen's intent. */
    public abstract void putInto(Intent intent);
}
