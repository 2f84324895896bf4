// Stand-in for com.facebook.GraphRequest of the Facebook SDK (a service that cannot be had here):
// only the friends request the app makes. It answers with the friends a test's own call to
// setMyFriendsForTest handed it (each {"id", "name", "picture":{"data":{"url"}}}), and only for
// the current access token; with no current token, or none handed, the list is empty.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static JSONArray myFriends = new JSONArray();

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** For tests only: the friends the signed-in user has. */
    public static synchronized void setMyFriendsForTest(JSONArray friends) {
        myFriends = friends == null ? new JSONArray() : friends;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        JSONArray friends;
        synchronized (GraphRequest.class) {
            boolean signedIn = accessToken != null && accessToken == AccessToken.getCurrentAccessToken();
            friends = signedIn ? myFriends : new JSONArray();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("data", friends);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GraphResponse response = new GraphResponse(body);
        if (callback != null) callback.onCompleted(friends, response);
        return response;
    }
}
