// Stand-in for the Facebook SDK's FacebookCallback: how a Facebook result is reported.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
