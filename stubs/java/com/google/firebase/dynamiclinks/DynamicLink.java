// Stand-in for Firebase Dynamic Links' DynamicLink and its builders. The long link is the domain prefix with the
// deep link and the parameters as query parameters; its short link, which the service would store, is the domain
// prefix with a path made from the long link's SHA-256. A link without a deep link or an https domain prefix fails,
// and so does any while the device has no network (the service makes short links on its server).
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private final Uri.Builder params = new Uri.Builder();

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * Only the minimum version goes in, as amv; the real builder also sets apn to the app's
         * package name, which this AndroidParameters never holds.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            params.appendQueryParameter("amv", String.valueOf(parameters.minimumVersion));
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            add("ibi", parameters.bundleId);
            add("isi", parameters.appStoreId);
            add("imv", parameters.minimumVersion);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            add("st", parameters.title);
            add("sd", parameters.description);
            add("si", parameters.imageUrl == null ? null : parameters.imageUrl.toString());
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || domainUriPrefix == null || !domainUriPrefix.startsWith("https://")) {
                return FirebaseDynamicLinks.answer(null, new IllegalArgumentException("A link and an https domain prefix are needed"));
            }
            NetworkInfo network = ActivityThread.currentApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return FirebaseDynamicLinks.answer(null, new IOException("No network to reach the Dynamic Links service"));
            }
            String query = params.build().getEncodedQuery();
            String longLink = domainUriPrefix + "/?link=" + Uri.encode(link.toString()) + (query == null ? "" : "&" + query);
            // The service picks a random suffix, but here the path depends only on the long link,
            // so equal long links always get equal short links; the first 9 hash bytes make 12
            // URL-safe Base64 characters without padding.
            final Uri shortLink = Uri.parse(domainUriPrefix + "/" + shortPath(longLink));
            return FirebaseDynamicLinks.answer(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            }, null);
        }

        private void add(String key, String value) {
            if (value != null) {
                params.appendQueryParameter(key, value);
            }
        }

        private static String shortPath(String longLink) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(longLink.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(Arrays.copyOf(hash, 9), Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AndroidParameters {
        final int minimumVersion;

        AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }

    public static final class IosParameters {
        final String bundleId;
        final String appStoreId;
        final String minimumVersion;

        IosParameters(String bundleId, String appStoreId, String minimumVersion) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private final String bundleId;
            private String appStoreId;
            private String minimumVersion;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId, minimumVersion);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
