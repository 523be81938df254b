package com.app.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The start: Robolectric hosts the app. The server replacement runs, the launcher intent starts
 * SplashActivity, and the screen that the splash opens is printed with its visible texts and
 * buttons. Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public ServerRule rule = new ServerRule();

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement at " + rule.server.url());
		// Returns the intent the splash started, which names the next screen.
		Intent next = StartTest.launch();
		// The intent is passed along so its extras reach the built screen.
		final Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Waits for the banner so the printed screen is complete.
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) screen.findViewById(R.id.top_logo)).getDrawable() != null;
			}
		});
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown also checks parents, so a hidden group's children are skipped as well.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped. Buttons are TextViews too and get their own mark.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof Button ? "  [button] " : "  [text]   ") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
