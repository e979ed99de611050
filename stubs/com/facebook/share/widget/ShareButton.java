// Stand-in for the Facebook SDK's ShareButton: a plain button; sharing to Facebook is a service that isn't here.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {
    private ShareLinkContent mShareContent;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Share");
        }
    }

    public void setShareContent(ShareLinkContent shareContent) {
        mShareContent = shareContent;
    }
}
