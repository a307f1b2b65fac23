/*
 * Stand-in for Facebook's app invite dialog, whose screen belongs to Facebook: once the SDK is
 * initialized it starts the invite screen with the content's link and preview image.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
  public static final String ACTION_INVITE = "com.facebook.APP_INVITE";

  public static boolean canShow() {
    return FacebookSdk.isInitialized();
  }

  public static void show(Activity activity, AppInviteContent content) {
    activity.startActivity(new Intent(ACTION_INVITE).putExtra("app_link_url", content.getApplinkUrl())
        .putExtra("preview_image_url", content.getPreviewImageUrl()));
  }
}
