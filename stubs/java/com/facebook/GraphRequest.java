package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request: the Graph API is not rebuilt and nothing goes to
 * the network. {@link #executeAsync} answers later on the main looper from what the stand-in
 * holds: "me" is the local user ({@link #LOCAL_USER_ID}, {@link #LOCAL_USER_NAME}, and
 * {@link #LOCAL_USER_EMAIL} if the token holds "email"), only the fields asked for ("fields",
 * default "id,name"); "me/likes" and "me/friends" are empty lists ({"data":[]}). Without a current
 * token, or for any other path, the answer is an error.
 */
public class GraphRequest {
    public static final String LOCAL_USER_ID = "1";
    public static final String LOCAL_USER_NAME = "Local Player";
    public static final String LOCAL_USER_EMAIL = "local.player@example.invalid";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    JSONObject json = response.getJSONObject();
                    callback.onCompleted(json != null ? json.optJSONArray("data") : null, response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    /**
     * Returns nothing, where the SDK returns a GraphRequestAsyncTask; the answer is built locally
     * and posted to the main looper.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null || AccessToken.getCurrentAccessToken() == null) {
            return new GraphResponse(null, new FacebookRequestError("no current access token"));
        }
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        // Any POST or DELETE fails here; the SDK would send it to the Graph API.
        if (httpMethod != HttpMethod.GET) {
            return new GraphResponse(null, new FacebookRequestError("stand-in answers GET only: " + path));
        }
        try {
            switch (path) {
                case "me":
                    return new GraphResponse(me(), null);
                case "me/likes":
                case "me/friends":
                    return new GraphResponse(new JSONObject().put("data", new JSONArray()), null);
                default:
                    return new GraphResponse(null, new FacebookRequestError("unknown path: " + path));
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }

    private JSONObject me() throws JSONException {
        String fields = parameters.getString("fields", "id,name");
        JSONObject user = new JSONObject();
        for (String field : fields.split(",")) {
            switch (field.trim()) {
                case "id":
                    user.put("id", LOCAL_USER_ID);
                    break;
                case "name":
                    user.put("name", LOCAL_USER_NAME);
                    break;
                case "email":
                    if (accessToken.getPermissions().contains("email")) {
                        user.put("email", LOCAL_USER_EMAIL);
                    }
                    break;
                default:
                    break; // a field the local user does not have
            }
        }
        return user;
    }
}
