// Stand-in for the Facebook SDK's AppInviteContent: an app link and its preview image.
package com.facebook.share.model;

public final class AppInviteContent {
    private AppInviteContent() {
    }

    public static final class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            // Drops the link and the image, which the SDK's content keeps.
            return new AppInviteContent();
        }
    }
}
