// Stand-in for Firebase Dynamic Links' ShortDynamicLink: a short link made by DynamicLink.Builder.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * The real interface also has getPreviewLink and getWarnings.
 */
public interface ShortDynamicLink {
    Uri getShortLink();
}
