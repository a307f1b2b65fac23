/*
 * Stand-in for Firebase Dynamic Links, which resolves links on Google's servers: a pending task
 * completes with the link handed in through setLink, whenever that comes (null for none).
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDynamicLinks {
  private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();
  private static final List<TaskCompletionSource<PendingDynamicLinkData>> pending = new ArrayList<>();
  private static PendingDynamicLinkData resolved;
  private static boolean isResolved;

  public static FirebaseDynamicLinks getInstance() {
    return instance;
  }

  /** Hands in the link the service resolved: null when there is none. */
  public static synchronized void setLink(Uri link) {
    resolved = link == null ? null : new PendingDynamicLinkData(link);
    isResolved = true;
    for (TaskCompletionSource<PendingDynamicLinkData> source : pending) source.setResult(resolved);
    pending.clear();
  }

  /**
   * The intent is ignored in this stub, which takes the link only from setLink; the library reads
   * the link from the intent.
   */
  public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
    TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
    if (isResolved) source.setResult(resolved);
    else pending.add(source);
    return source.getTask();
  }
}
