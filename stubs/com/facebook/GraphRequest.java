/*
 * Stand-in for the Facebook Graph API, which can't be had here: the friends request answers with
 * the friends handed in through setMyFriends, on the main thread; without a token or friends it
 * answers as offline, with no JSON.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
  private static JSONArray myFriends;

  private final AccessToken accessToken;
  private final GraphJSONArrayCallback callback;
  private Bundle parameters = new Bundle();

  public interface GraphJSONArrayCallback {
    void onCompleted(JSONArray objects, GraphResponse response);
  }

  private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
    this.accessToken = accessToken;
    this.callback = callback;
  }

  public static void setMyFriends(JSONArray friends) {
    myFriends = friends;
  }

  public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
    return new GraphRequest(accessToken, callback);
  }

  /**
   * Kept but never read, so fields and limits have no effect here.
   */
  public void setParameters(Bundle parameters) {
    this.parameters = parameters;
  }

  /**
   * Reads the token and friends when the call is made, not when it is answered; the JSON holds
   * only data and summary.total_count.
   */
  public void executeAsync() {
    final JSONArray friends = accessToken == null ? null : myFriends;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        JSONObject json = null;
        if (friends != null) {
          try {
            json = new JSONObject().put("data", friends)
                .put("summary", new JSONObject().put("total_count", friends.length()));
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
        }
        callback.onCompleted(friends, new GraphResponse(json));
      }
    });
  }
}
