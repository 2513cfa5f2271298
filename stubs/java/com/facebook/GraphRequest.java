// Stand-in for the Facebook SDK's com.facebook.GraphRequest, answered in-process on the main
// looper: "me" from the signed-in profile (the requested "fields" it knows: id, name, picture);
// any other path with what setAnswer gave for it, else an unknown-path error. A token that is not
// the current one gets an invalid-token error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, String> answers = new HashMap<>();
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** The JSON the Graph API holds at graphPath (the test's or example's own data). */
    public static void setAnswer(String graphPath, String json) {
        answers.put(graphPath, json);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Null is stored as given, so a later error would read "null /path"; the SDK's setter falls
     * back to GET on null.
     */
    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * The tag is dropped; the SDK's GraphRequest keeps it and returns it from getTag.
     */
    public void setTag(Object tag) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer()));
    }

    private GraphResponse answer() {
        try {
            // Unlike the SDK, which sends any token to the server, this compares by reference with
            // the current token, so an equal copy is rejected.
            if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || accessToken.isExpired()) {
                return new GraphResponse(null, new FacebookException("Invalid OAuth access token."));
            }
            if (graphPath.equals("me") && Profile.getCurrentProfile() != null) {
                Profile profile = Profile.getCurrentProfile();
                List<String> fields = Arrays.asList(parameters.getString("fields", "id,name").split(","));
                JSONObject me = new JSONObject();
                if (fields.contains("id")) me.put("id", profile.getId());
                if (fields.contains("name")) me.put("name", profile.getName());
                if (fields.contains("picture")) {
                    String url = profile.getProfilePictureUri(50, 50).toString();
                    me.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
                }
                return new GraphResponse(me, null);
            }
            String json = answers.get(graphPath);
            if (json == null) {
                return new GraphResponse(null, new FacebookException(httpMethod + " /" + graphPath + ": Unknown path components"));
            }
            return new GraphResponse(new JSONObject(json), null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }
}
