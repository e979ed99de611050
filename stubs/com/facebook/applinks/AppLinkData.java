// Stand-in for the Facebook SDK's AppLinkData: the deferred app link is the Uri the facebook.deferredLink setting names, if any.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class AppLinkData {
    private final Uri mTargetUri;

    private AppLinkData(Uri targetUri) {
        mTargetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /** Answers later, like the real fetch: with the link, or with null when there is none. */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        String link = System.getProperty("facebook.deferredLink");
        final AppLinkData appLinkData = link == null || link.isEmpty() ? null : new AppLinkData(Uri.parse(link));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(appLinkData);
            }
        });
    }

    public Uri getTargetUri() {
        return mTargetUri;
    }
}
