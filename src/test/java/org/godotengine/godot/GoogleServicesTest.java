/*
 * Tests server auth code retrieval with callback id 11. retrieve asks for a code, runs the main
 * looper and takes the sign-in screen the module started, if there is one. The test answers that
 * screen with a result built by GoogleSignIn.signInResult, and the outcome reaches scripts as
 * server_auth_code_retrieved with a success flag and three strings.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GoogleServicesTest extends ModuleTestCase {
  private static final String G = "GodotGoogleServices";

  @Before
  public void setUp() {
    start(G);
  }

  /** Asks for the code, and returns the sign-in screen that was started, or null. */
  private ShadowActivity.IntentForResult retrieve(String webClientId) {
    call(G, "retrieveServerAuthCode", webClientId, 11);
    idle();
    return shadowOf(godot).getNextStartedActivityForResult();
  }

  @Test
  public void signInUiThenSilentSignInUntilSignOut() {
    ShadowActivity.IntentForResult screen = retrieve("web-1");
    assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
    // The result carries the code and two more strings, and all three are sent to the script after
    // true.
    shadowOf(godot).receiveResult(screen.intent, Activity.RESULT_OK, GoogleSignIn.signInResult("code-1", "p1", "Ada"));
    idle();
    assertEquals("code-1", call(G, "getServerAuthCode"));

    // While signed in, a second request starts no screen but still reports the same code. After
    // signOut the screen comes back.
    assertNull("signed in silently", retrieve("web-1"));
    call(G, "signOut");
    idle();
    assertNotNull("signed out", retrieve("web-1"));
    assertEquals("[11 server_auth_code_retrieved [true, code-1, p1, Ada], "
        + "11 server_auth_code_retrieved [true, code-1, p1, Ada]]", GodotLib.calls.toString());
  }

  @Test
  public void failedSignInSendsFalseWithEmptyStrings() {
    ShadowActivity.IntentForResult screen = retrieve("web-1");
    shadowOf(godot).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
    idle();
    // A cancelled result sends false with three empty strings, and the stored code becomes empty.
    assertEquals("[11 server_auth_code_retrieved [false, , , ]]", GodotLib.calls.toString());
    assertEquals("", call(G, "getServerAuthCode"));
  }

  @Test
  public void disconnectAlsoOnDestroyDropsTheClient() {
    retrieve("web-1");
    // The client built for web-1 is kept, so a web-2 request still uses web-1 until disconnect or
    // the activity's destroy drops it.
    assertEquals("web-1", retrieve("web-2").intent.getStringExtra("serverClientId"));
    call(G, "disconnect");
    assertEquals("web-2", retrieve("web-2").intent.getStringExtra("serverClientId"));
    controller.destroy();
    assertEquals("web-3", retrieve("web-3").intent.getStringExtra("serverClientId"));
  }
}
