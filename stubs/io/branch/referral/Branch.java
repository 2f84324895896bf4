// Stand-in for io.branch.referral.Branch of the Branch deep-linking SDK. The served
// io.branch.sdk.android:library 5.0.0 has these members, but its POM needs firebase-appindexing and
// installreferrer (not served by Maven Central), and a session needs a Branch key and Branch's
// servers, which cannot be had here. A session's referring params are therefore the query
// parameters of the link it is given (none without a link), with no error, on the main thread. Only
// the members the app calls.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Branch() {
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** The link is not resolved by a Branch server: its own query parameters are the referring params. */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        if (callback != null) {
            HashMap<String, String> params = new HashMap<>();
            if (data != null) for (String name : data.getQueryParameterNames()) params.put(name, data.getQueryParameter(name));
            mainHandler.post(() -> callback.onInitFinished(new JSONObject(params), null));
        }
        return true;
    }
}
