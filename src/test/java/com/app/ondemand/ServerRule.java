package com.app.ondemand;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.server.ApiServer;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.GeoLocation;
import com.app.ondemand.utils.PrefUtils;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the server replacement for one test, points Constant.BASE_URL at it and clears the
 * process-wide state that a test before may have left, the location singleton included.
 */
public class ServerRule extends ExternalResource {

	public ApiServer server;

	@Override
	protected void before() throws Throwable {
		AppData.SETTINGS = null;
		AppData.LoginData.USER = null;
		AppData.LoginData.authToken = null;
		AppData.LoginData.setLatLong(0, 0);
		Field geoLocation = GeoLocation.class.getDeclaredField("sGeoLocation");
		geoLocation.setAccessible(true);
		geoLocation.set(null, null);
		Stripe.setIssueTokens(false);
		server = ApiServer.start();
		Constant.BASE_URL = server.url();
	}

	@Override
	protected void after() {
		// Closes a loading dialog that a test may have left open, and turns token issuing back
		// off.
		Alerts.Loading.dismiss();
		Stripe.setIssueTokens(false);
		server.stop();
	}

	/**
	 * Runs the main looper, where the server's answers arrive, until the condition holds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second limit. Each pass drains the main looper, then sleeps 5 ms so background
		// threads can post their answers.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// One more drain after success runs work posted in the same pass as the answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until an answer has closed the loading dialog, the dialog shown last.
	 */
	public static void waitForLoadingToClose() throws Exception {
		// Captured before waiting, so this must run right after the request that showed the
		// loading dialog; otherwise a later dialog is watched.
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !loading.isShowing();
			}
		});
	}

	/**
	 * The next activity that the app starts, waiting for it.
	 */
	public static Intent nextStartedActivity() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity consumes the intent, so the one found is kept in the
				// array.
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertNotNull(started[0]);
		return started[0];
	}

	/**
	 * The status and the body or error text of one call through the app's ApiHelper.
	 */
	public static class Answer implements HttpTask.HttpTaskHandler {
		public String status;
		public String body;

		@Override
		public void taskCompletedSuccessful(int statusCode, String result) {
			// body is assigned before status, since await() polls status alone.
			body = result;
			status = String.valueOf(statusCode);
		}

		@Override
		public void taskFailed(int statusCode, String error) {
			body = error;
			status = String.valueOf(statusCode);
		}

		public String[] await() throws Exception {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return status != null;
				}
			});
			return new String[] { status, body };
		}
	}

	/**
	 * Goes through the app's own ApiHelper, so it reaches Constant.BASE_URL. Returns {status,
	 * body}.
	 */
	public static String[] post(String path, JSONObject body) throws Exception {
		Answer answer = new Answer();
		ApiHelper.getInstance().apiPostConnect(RuntimeEnvironment.getApplication(), path, answer, body);
		return answer.await();
	}

	/**
	 * Registers an account with the password "secret1" and returns its token; a paid one has paid
	 * with a token that the Stripe stand-in issued at this call's own request.
	 */
	public static String account(String email, boolean paid) throws Exception {
		JSONObject user = new JSONObject().put("email", email).put("password", "secret1")
				.put("password_confirmation", "secret1").put("phone_number", "5550101").put("zip_code", "94401");
		String token = new JSONObject(post("/api/v1/app/registrations", new JSONObject().put("mobile_user", user))[1])
				.getJSONObject("mobile_user").getString("auth_token");
		if (paid) {
			final String[] cardToken = new String[1];
			// Issuing is on only around this createToken call, so a test's own payments are still
			// refused unless it turns issuing on.
			Stripe.setIssueTokens(true);
			// cardToken is read straight after createToken. It holds a token only if onSuccess ran
			// before createToken returned; it stays null after onError.
			new Stripe().createToken(new Card("4242424242424242", 12, 2030, null), "", new TokenCallback() {
				@Override
				public void onSuccess(Token result) {
					cardToken[0] = result.getId();
				}

				@Override
				public void onError(Exception error) {
				}
			});
			Stripe.setIssueTokens(false);
			post("/api/v1/app/registrations/update_payment", new JSONObject().put("auth_token", token)
					.put("mobile_user", new JSONObject().put("stripe_token", cardToken[0])));
		}
		return token;
	}

	/**
	 * Signs in and keeps the login as LoginActivity does; returns the server's answer.
	 */
	public static JSONObject login(String email) throws Exception {
		String result = post("/api/v1/app/sign_in",
				new JSONObject().put("login", email).put("password", "secret1"))[1];
		// Stores the raw sign-in answer under PREF_USER and the parsed user in AppData. The
		// password is set on the user from the known value.
		PrefUtils.putStringSharedPref(RuntimeEnvironment.getApplication(), AppData.PREF_USER, result);
		UserAndAppInfo user = UserAndAppInfo.parseJSONUser(result);
		user.password = "secret1";
		AppData.LoginData.setLoggedData(user);
		return new JSONObject(result);
	}

	/**
	 * A text view of the dialog shown last.
	 */
	public static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or it lacks that view.
		TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/**
	 * Taps the action of the dialog shown last.
	 */
	public static void clickAction() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dlgBtnAction).performClick();
	}
}
