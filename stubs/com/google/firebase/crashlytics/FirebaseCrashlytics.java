/* Stand-in for Firebase Crashlytics, which reports to Google's servers: it keeps what it is given. */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

  public String userId;
  public final Map<String, String> customKeys = new HashMap<>();
  public final List<String> logs = new ArrayList<>();
  public final List<Throwable> exceptions = new ArrayList<>();

  public static FirebaseCrashlytics getInstance() {
    return instance;
  }

  public void setUserId(String id) {
    userId = id;
  }

  public void setCustomKey(String key, String value) {
    customKeys.put(key, value);
  }

  public void log(String msg) {
    logs.add(msg);
  }

  public void recordException(Throwable throwable) {
    // A null throwable is kept in this stub, where Crashlytics ignores it with a warning.
    exceptions.add(throwable);
  }
}
