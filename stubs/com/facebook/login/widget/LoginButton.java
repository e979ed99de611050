// Stand-in for the Facebook SDK's LoginButton: a plain button; a click does what the layout or the app assigns (onLoginFBClick).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
    }

    /** The button does not log in by itself, so it has no use for the permissions. */
    public void setReadPermissions(String... permissions) {
    }
}
