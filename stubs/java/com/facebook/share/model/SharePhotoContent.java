// Stand-in for the Facebook SDK's SharePhotoContent: photos to share.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public final class SharePhotoContent extends ShareContent {
    private final ArrayList<Uri> photos;

    private SharePhotoContent(ArrayList<Uri> photos) {
        this.photos = photos;
    }

    @Override
    public void putInto(Intent intent) {
        intent.putParcelableArrayListExtra("photos", photos);
    }

    public static final class Builder {
        private final ArrayList<Uri> photos = new ArrayList<Uri>();

        public Builder addPhoto(SharePhoto photo) {
            // Keeps only the URI, while the SDK keeps the photo itself.
            photos.add(photo.getImageUrl());
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<Uri>(photos));
        }
    }
}
