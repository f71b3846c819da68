/*
 * Wraps twitter4j OAuth sign-in and status posting behind static state that every call shares.
 * Callers must call setActivity and then initializeTwitter before anything else, because the
 * preferences and the Twitter client are built from the stored activity. oauthlogin either reuses
 * a token pair saved in default shared preferences, or fetches a request token in the background
 * and opens the sign-in page in a browser. The browser's redirect comes back as an Intent handed
 * to dealWithTwitterResponse, which exchanges the verifier for an access token and saves it.
 * Posting runs in background tasks that report the outcome through toasts.
 */
package com.calnotor.fody.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterManager {

	// Constants
	private static final String PREF_ACCESS_TOKEN = "twitter_access_token";
	private static final String PREF_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String CALLBACK_URL = "fody-android-tweet-to-twitter:///";
	private static final String TAG = "TwitterManager";
	// Variables
	private static SharedPreferences mPrefs;
	private static Twitter mTwitter;
	private static TwitterLoginCallback lCallback;
	private static TwitterHandleResponseCallback hrCallback;
	private static RequestToken mReqToken;
	private static Activity activity;

	/**
	 * Stores the callback in a static field so that the later asynchronous steps (request token,
	 * redirect handling) can report to it. The branch depends only on whether the access-token key
	 * exists in preferences, not on whether that token is still valid.
	 */
	public static void oauthlogin(TwitterLoginCallback cb) {
		lCallback = cb;
		if (mPrefs.contains(PREF_ACCESS_TOKEN)) {
			Log.i(TAG, "Repeat User");
			loginAuthorisedUser();
		} else {
			Log.i(TAG, "New User");
			loginNewUser();
		}
	}

	/**
	 * Must run after setActivity, since the default preferences are looked up from the stored
	 * activity.
	 */
	public static void initializeTwitter() {
		// Shared Preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Twitter4j
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}
	
	public static void setActivity(Activity act) {
		activity = act;
	}

	/**
	 * doInBackground makes the network call off the UI thread and signals failure with the
	 * sentinel "fail". onPostExecute runs on the UI thread, where starting the browser activity is
	 * allowed. The request token is kept in mReqToken because authoriseNewUser needs it to finish
	 * the exchange.
	 */
	public static void loginNewUser() {
		TwitterTask task = new TwitterTask("") {
			@Override
			protected String doInBackground(String... params) {
				Log.i(TAG, "Request App Authentication");
				try {
					mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (TwitterException e) {
					e.printStackTrace();
					return "fail";
				}
				return "";
			}
			@Override
			protected void onPostExecute(String result) {
				// Without a request token there is no page to sign in on.
				if (result.equals("fail")) {
					lCallback.onLoginFail();
					return;
				}
				Log.i(TAG, "Starting Webview to login to twitter");
				String url = mReqToken.getAuthenticationURL();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	/**
	 * Restores the saved token pair without any network call and reports success at once; a
	 * missing key makes getString return null for that part.
	 */
	public static void loginAuthorisedUser() {
		String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
		String secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);

		// Create the twitter access token from the credentials we got before
		AccessToken at = new AccessToken(token, secret);

		mTwitter.setOAuthAccessToken(at);
		lCallback.onLoginSuccess();
	}
	
	/**
	 * Lets the caller learn when a redirect has been handled, whether sign-in succeeded, failed or
	 * was cancelled.
	 */
	public interface TwitterHandleResponseCallback {
		public void onComplete();
	}

	/**
	 * Intents with null data, or data not starting with the callback URL, are ignored and
	 * hrCallback is not called. A callback URI without an oauth_verifier parameter is treated as
	 * the user cancelling. Relies on lCallback having been set by an earlier oauthlogin.
	 */
	public static void dealWithTwitterResponse(Intent intent, TwitterHandleResponseCallback cb) {
		hrCallback = cb;
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			if (oauthVerifier == null) {
				lCallback.onLoginCancelled();
				hrCallback.onComplete();
				return;
			}
			authoriseNewUser(oauthVerifier);
		}
	}

	/**
	 * Uses mReqToken from loginNewUser in the same process. The access token is applied and
	 * persisted on the background thread before onPostExecute reports the outcome, and
	 * hrCallback.onComplete runs after both success and failure.
	 */
	public static void authoriseNewUser(final String oauthVerifier) {
		TwitterTask task = new TwitterTask("") {
			@Override
			protected String doInBackground(String... params) {
				try {
					AccessToken at = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier);

					mTwitter.setOAuthAccessToken(at);
					saveAccessToken(at);
				} catch (TwitterException e) {
					// Toasts must be shown on the UI thread
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
						}
					});
					return "fail";
				}
				return "";
			}
			@Override
			protected void onPostExecute(String result) {
				if (result.equals("fail")) {
					lCallback.onLoginFail();
				} else {
					lCallback.onLoginSuccess();
				}
				hrCallback.onComplete();
			}
		};
		task.execute();
	}

	/**
	 * The background step returns either "success" or error text, and onPostExecute compares the
	 * result against "success" to pick the toast.
	 */
	public static void tweetMessage(final String tweetText) {
		TwitterTask task = new TwitterTask("") {
			@Override
			protected String doInBackground(String... params) {
				String status = "success";
				try {
					mTwitter.updateStatus(tweetText);
				} catch (TwitterException e) {
					e.printStackTrace();
					status = (e.getErrorMessage() == null) ? "Undefined error" : e.getMessage();
				}
				return status;
			}
			@Override
			protected void onPostExecute(String result) {
				if (result.equals("success")) {
					Toast.makeText(activity, "Tweet successfully!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "Tweet error: " + result, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	/**
	 * A null file delegates to the text-only overload, which does not touch progressDialog.
	 */
	public static void tweetMessage(final File file, final String tweetText, final AlertDialog progressDialog) {
		if (file == null) {
			tweetMessage(tweetText);
			return;
		}
		TwitterTask task = new TwitterTask("") {
			@Override
			protected String doInBackground(String... params) {
				String status = "success";
				try {
					StatusUpdate statusUpdate = new StatusUpdate(tweetText);
					statusUpdate.setMedia(file);
					mTwitter.updateStatus(statusUpdate);
				} catch (TwitterException e) {
					Log.d(TAG, "Tweet error: " + e.getErrorMessage());
					status = (e.getErrorMessage() == null) ? "Undefined Exception" : e.getMessage();
				}
				return status;
			}
			@Override
			protected void onPostExecute(String result) {
				// Dismissed on the UI thread before either toast is shown.
				progressDialog.dismiss();
				if (result.equals("success")) {
					Toast.makeText(activity, "Tweet successfully!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "Tweet error: " + result, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	/**
	 * commit writes synchronously and is reached from authoriseNewUser's background thread. These
	 * are the keys that oauthlogin checks on the next sign-in.
	 */
	public static void saveAccessToken(AccessToken at) {
		String token = at.getToken();
		String secret = at.getTokenSecret();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREF_ACCESS_TOKEN, token);
		editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
		editor.commit();
	}
	
	/**
	 * Base for the anonymous tasks above; the constructor argument is ignored, and each subclass
	 * overrides doInBackground.
	 */
	public static class TwitterTask extends AsyncTask<String, String, String> {
		public TwitterTask(String url) {
		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}
	}

	public interface TwitterLoginCallback { // Interface for managing the different scenarios of logging into twitter
		public void onLoginSuccess();
		public void onLoginFail();
		public void onLoginCancelled();
	};
}
