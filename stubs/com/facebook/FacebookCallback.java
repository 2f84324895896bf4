// Stand-in for com.facebook.FacebookCallback of the Facebook Login SDK (a sign-in service that
// cannot be had here): how a login ends.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
