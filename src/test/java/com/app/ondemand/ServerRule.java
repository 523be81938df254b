package com.app.ondemand;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.app.ondemand.api.Constant;
import com.app.ondemand.server.ApiServer;
import com.stripe.android.Stripe;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Runs the server replacement for one test, points Constant.BASE_URL at it and clears the
 * process-wide state that a test before may have left.
 */
public class ServerRule extends ExternalResource {

	public ApiServer server;

	@Override
	protected void before() throws Throwable {
		AppData.SETTINGS = null;
		AppData.LoginData.USER = null;
		AppData.LoginData.authToken = null;
		Stripe.setIssueTokens(false);
		server = ApiServer.start();
		Constant.BASE_URL = server.url();
	}

	@Override
	protected void after() {
		Stripe.setIssueTokens(false);
		server.stop();
	}

	/**
	 * Runs the main looper, where the server's answers arrive, until the condition holds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next activity that the app starts, waiting for it.
	 */
	public static Intent nextStartedActivity() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertNotNull(started[0]);
		return started[0];
	}
}
