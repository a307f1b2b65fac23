/*
 * Signs the player in to Google Play Games and reports a server auth code, player ID and display
 * name to a script callback. retrieveServerAuthCode tries a silent sign-in first and falls back to
 * the sign-in activity. That activity's result returns through onMainActivityResult. Both routes
 * end in handleSignInTask, which makes a single server_auth_code_retrieved call through
 * onServerAuthCodeRetrieved. The sign-in client is kept between calls until disconnect or activity
 * destruction drops it, and signOut uses it when it is present.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GodotGoogleServices extends Godot.SingletonBase {
	private Godot godot;
	private GoogleSignInClient signInClient;
	private int authCallbackId;
	/**
	 * Holds the last reported code. It is null before any attempt and an empty string after a
	 * failed one.
	 */
	private String serverAuthCode;

	static public Godot.SingletonBase initialize(Activity p_activity) {
		return new GodotGoogleServices((Godot)p_activity);
	}

	public GodotGoogleServices(Godot p_activity) {
		godot = p_activity;

		registerClass("GodotGoogleServices", new String[] {
			"retrieveServerAuthCode",
			"getServerAuthCode",
			"disconnect",
			"signOut",
		});
	}

	@Override
	protected void onMainDestroy() {
		disconnect();
	}

	/**
	 * On success it fetches the current Games player, so the callback can also carry the player ID
	 * and name. A failed sign-in or player lookup reports false with three empty strings.
	 */
	private void handleSignInTask(Task<GoogleSignInAccount> task) {
		if (task != null && task.isSuccessful()) {
			GoogleSignInAccount signInAccount = task.getResult();
			// Declared final so the player listener below can capture it.
			final String serverAuthCode = signInAccount.getServerAuthCode();
			Log.d("GodotGoogleServices", "Games sign in successful. Retrieving player ID...");

			PlayersClient playerClient = Games.getPlayersClient(godot, signInAccount);
			playerClient.getCurrentPlayer().addOnCompleteListener(godot, new OnCompleteListener<Player>() {
				@Override
				public void onComplete(Task<Player> task) {
					if (task.isSuccessful()) {
						Log.d("GodotGoogleServices", "Successfully retrieved Games Player instance");
						Player player = task.getResult();
						onServerAuthCodeRetrieved(true, serverAuthCode, player.getPlayerId(), player.getDisplayName());
					} else {
						Log.e("GodotGoogleServices", "Failed to retrieve Games player ID.");
						onServerAuthCodeRetrieved(false, "", "", "");
					}
				}
			});
		} else {
			Log.e("GodotGoogleServices", "Sign in failed: " + (task == null || task.getException() == null ? "<no exception>" : task.getException().toString()));
			onServerAuthCodeRetrieved(false, "", "", "");
		}
	}

	/**
	 * Tags the sign-in activity so its result can be recognized. The switch ignores results with
	 * any other request code.
	 */
	private final static int RC_SIGN_IN = 34572;

	protected void onMainActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case RC_SIGN_IN:
			Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInTask(signInAccountTask);
			break;
		}
	}

	/**
	 * The callback id is stored before sign-in starts, so a second call made before the first
	 * finishes sends both results to the newest id. The client is built only with the first
	 * webClientId; later ids have no effect until disconnect clears the client.
	 */
	public void retrieveServerAuthCode(String webClientId, int callbackId) {
		authCallbackId = callbackId;

		if (signInClient == null) {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
				.requestServerAuthCode(webClientId, /* forceCodeForRefreshToken: */ false)
				.build();
			signInClient = GoogleSignIn.getClient(godot, gso);
		}

		// First, try to sign in into Games silently...
		signInClient.silentSignIn().addOnCompleteListener(godot, new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				if (task.isSuccessful()) {
					Log.d("GodotGoogleServices", "retrieveServerAuthCode silent invoked");
					handleSignInTask(task);
				} else {
					// Otherwise, run the login UI
					godot.runOnUiThread(new Runnable() { public void run() {
						Log.d("GodotGoogleServices", "retrieveServerAuthCode ui invoked");
						Intent signInIntent = signInClient.getSignInIntent();
						godot.startActivityForResult(signInIntent, RC_SIGN_IN);
					}});
				}
			}
		});
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}

	/**
	 * Only drops the client reference without signing out. The next retrieveServerAuthCode builds
	 * a new client.
	 */
	public void disconnect() {
		signInClient = null;
	}

	private void onServerAuthCodeRetrieved(boolean is_success, String code, String player_id, String name) {
		serverAuthCode = code;
		GodotLib.calldeferred(authCallbackId, "server_auth_code_retrieved", new Object[] { is_success, code, player_id, name });
	}

	/**
	 * Runs on the UI thread. With no client it does nothing, and the sign-out outcome is only
	 * logged, never reported to the script.
	 */
	public void signOut() {
		godot.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("GodotGoogleServices", "signOut invoked");
				if (signInClient == null) {
					Log.d("GodotGoogleServices", "signInClient is null, no need to sign out");
					return;
				}
				signInClient.signOut()
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						public void onComplete(Task<Void> task) {
							Log.d("GodotGoogleServices", "SignOut successful = " + task.isSuccessful());
						}
					});
			}});
	}
}
