/*
 * Tests the Facebook backend with callback id 6. setUp gives the app id and auto-log settings,
 * starts the module and logs out, so each test begins logged out. Login runs through the activity
 * result: the module starts a login screen, and the test answers it with a result built by
 * LoginManager.loginResult. The outcome reaches scripts as login_result with a status and a
 * message, and later calls read the token and profile that login left.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;

import java.util.TreeMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class FacebookTest extends ModuleTestCase {
  private static final String F = "GodotFacebookBackend";

  @Before
  public void setUp() {
    settings("facebook/facebook_app_id", "42", "facebook/facebook_auto_log_enabled", "True");
    start(F);
    call(F, "setCallbackId", 6);
    // Logging out here means no test starts with a token.
    call(F, "logout");
  }

  /** Logs in and plays the login screen, which returns the given result. */
  private void login(int resultCode, Intent data) {
    // The cast makes the empty array one argument instead of spreading it as varargs.
    call(F, "login", (Object) new String[0]);
    Intent screen = shadowOf(godot).getNextStartedActivity();
    // An empty permission list still asks for public_profile.
    assertEquals("[public_profile]", screen.getStringArrayListExtra("permissions").toString());
    shadowOf(godot).receiveResult(screen, resultCode, data);
  }

  @Test
  public void loginGivesTokenAndProfileUntilLogout() {
    login(Activity.RESULT_OK, LoginManager.loginResult("tok", "u1", "Ada", "B", "King", "Ada King", "https://fb/ada"));
    // A good login gives status 0 and an empty message. Cancel gives 1 and failure gives 2, as the
    // next test shows.
    assertEquals("[6 login_result [0, ]]", GodotLib.calls.toString());
    assertTrue((Boolean) call(F, "isLoggedIn"));
    assertEquals("tok", call(F, "getToken"));
    assertEquals("u1", call(F, "getUserId"));
    Dictionary profile = (Dictionary) call(F, "getProfile");
    assertEquals("{firstName=Ada, id=u1, lastName=King, linkUri=https://fb/ada, middleName=B, name=Ada King, "
        + "pictureUri=https://graph.facebook.com/u1/picture?width=64&height=64}", new TreeMap<>(profile).toString());
    call(F, "logout");
    assertFalse((Boolean) call(F, "isLoggedIn"));
    assertNull(call(F, "getToken"));
  }

  @Test
  public void cancelledAndFailedLoginsAreReported() {
    login(Activity.RESULT_CANCELED, null);
    // RESULT_OK without data counts as a failure because no access token arrives.
    login(Activity.RESULT_OK, null);
    assertEquals("[6 login_result [1, ], 6 login_result [2, Login failed: no access token]]", GodotLib.calls.toString());
    assertFalse((Boolean) call(F, "isLoggedIn"));
  }

  @Test
  public void friendsCountReachesTheScript() throws Exception {
    login(Activity.RESULT_OK, LoginManager.loginResult("tok", "u1", "Ada", null, "King", "Ada King", "https://fb/ada"));
    GraphRequest.setMyFriends(new JSONArray("[{\"id\":\"u2\"},{\"id\":\"u3\"}]"));
    call(F, "getFriends", 10);
    idle();
    // Index 1 because login_result comes first. The count is the length of the friends array, here
    // 2.
    assertEquals("6 friends_list_result [2]", GodotLib.calls.get(1));
  }

  @Test
  public void missingProfileLinkAndFailedFriendsRequestDoNotCrash() {
    assertTrue(((Dictionary) call(F, "getProfile")).isEmpty());
    // Logged out, the friends request fails and its response has no JSON.
    call(F, "getFriends", 10);
    idle();
    // The failed request reports 0 friends instead of crashing.
    assertEquals("[6 friends_list_result [0]]", GodotLib.calls.toString());
    login(Activity.RESULT_OK, LoginManager.loginResult("tok", "u1", "Ada", null, "King", "Ada King", null));
    // With no link given at login, the profile holds no linkUri.
    assertNull(((Dictionary) call(F, "getProfile")).get("linkUri"));
  }

  @Test
  public void inviteOpensTheInviteScreen() {
    call(F, "inviteFriends", "https://game/app", "https://game/preview.png");
    Intent invite = shadowOf(godot).getNextStartedActivity();
    // The invite screen gets the app and preview links as extras.
    assertEquals(AppInviteDialog.ACTION_INVITE, invite.getAction());
    assertEquals("https://game/app", invite.getStringExtra("app_link_url"));
    assertEquals("https://game/preview.png", invite.getStringExtra("preview_image_url"));
  }

  @Test
  public void analyticsSettingsAndPurchases() {
    assertEquals("42", FacebookSdk.getApplicationId());
    assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
    call(F, "setAutoLogEventsEnabled", false);
    assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
    call(F, "setAnalyticsUserId", "u9");
    assertEquals("u9", AppEventsLogger.getUserID());
    call(F, "sendPurchaseEvent", "4.99", "USD", dict("item", "sword", "count", 2));
    assertEquals("[4.99 USD Bundle[{item=sword, count=2}]]", AppEventsLogger.purchases.toString());

    // After a restart with lowercase true, auto logging stays off.
    settings("facebook/facebook_auto_log_enabled", "true");
    start(F);
    assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
  }
}
