/*
 * Stand-in for Firebase Instance ID, whose tokens come from Google's servers: the task gives the
 * token handed in through setToken, and fails as offline without one.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId instance = new FirebaseInstanceId();
  private static String token;

  public static FirebaseInstanceId getInstance() {
    return instance;
  }

  public static void setToken(String newToken) {
    token = newToken;
  }

  public Task<InstanceIdResult> getInstanceId() {
    return token == null
        ? Tasks.<InstanceIdResult>forException(new IOException("SERVICE_NOT_AVAILABLE"))
        : Tasks.forResult(new InstanceIdResult(token));
  }
}
