// Stand-in for the Facebook SDK's ShareLinkContent: the link, title and description a ShareButton would share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class, which has getters such as getContentUrl, this stub keeps the values
 * without any getter.
 */
public final class ShareLinkContent {
    private final String mContentDescription;
    private final String mContentTitle;
    private final Uri mContentUrl;

    private ShareLinkContent(Builder builder) {
        mContentDescription = builder.mContentDescription;
        mContentTitle = builder.mContentTitle;
        mContentUrl = builder.mContentUrl;
    }

    public static final class Builder {
        private String mContentDescription;
        private String mContentTitle;
        private Uri mContentUrl;

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
