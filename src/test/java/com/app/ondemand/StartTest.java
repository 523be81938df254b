/*
 * Robolectric tests of the start path. launch builds SplashActivity from the package's launcher
 * intent and returns the activity it started next, so each test checks where the app goes (landing
 * or search). The tests also check what settings the app saved and how the brand colour from those
 * settings tints the landing buttons. To steer a run, a test changes the server's settings object
 * or stops the server before launching; the server serves settings from that live object on every
 * request. SignupTest and UpdateInfoTest reuse launch to get the app's settings in place.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Paint;
import android.widget.Button;
import android.widget.TextView;

import com.app.ondemand.utils.PrefUtils;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public ServerRule rule = new ServerRule();

	/**
	 * Package-private and static, so the other test classes can run the same start first.
	 */
	static Intent launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		return ServerRule.nextStartedActivity();
	}

	@Test
	public void startLoadsAndSavesSettingsThenOpensLandingWithBrandButtons() throws Exception {
		Intent next = launch();

		assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(PrefUtils.getStringSharedPref(RuntimeEnvironment.getApplication(), AppData.PREF_SETTING, null));
		assertEquals("Monthly Membership", AppData.SETTINGS.mobile_setting.app_payment_type);

		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, next).setup().get();
		Button signup = (Button) landing.findViewById(R.id.signupButton);
		// The sign-up button keeps a light text colour whatever the brand colour is.
		assertEquals(0xFFFFF8E1, signup.getCurrentTextColor());
		// The brand colour #2E7D32, darkened by 10 on each channel.
		assertEquals(0xFF247328, fillColor(signup));
	}

	@Test
	public void aBrandColourWithAZeroChannelStaysThatColourDarkened() throws Exception {
		// Changed before launch, so the settings request made by the splash screen already gets
		// the new colour.
		rule.server.settings().getJSONObject("mobile_setting").put("brand_color", "#00838F");

		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, launch()).setup().get();
		// Each channel goes down by 10 and stops at zero rather than wrapping: 0x00 stays 0x00,
		// 0x83 becomes 0x79 and 0x8F becomes 0x85, which gives 0xFF007985.
		assertEquals(0xFF007985, fillColor((Button) landing.findViewById(R.id.signupButton)));
		assertEquals(0xFF007985, ((TextView) landing.findViewById(R.id.poweredByText)).getCurrentTextColor());
	}

	/**
	 * Reads the private mFillPaint field of the button's background drawable through reflection.
	 * getDeclaredField only searches the background's own class, so this works only while that
	 * class declares the field.
	 */
	private static int fillColor(Button button) throws Exception {
		Field fill = button.getBackground().getClass().getDeclaredField("mFillPaint");
		fill.setAccessible(true);
		return ((Paint) fill.get(button.getBackground())).getColor();
	}

	@Test
	public void settingsThatFailToParseOrToComeStillOpenLanding() throws Exception {
		// A banner that is a plain string instead of an object, so the settings cannot be parsed
		// as expected.
		rule.server.settings().put("mobile_text_banners", new JSONArray().put("not a banner"));
		assertEquals(LandingActivity.class.getName(), launch().getComponent().getClassName());

		// With the server stopped, the settings request itself fails.
		rule.server.stop();
		Intent next = launch();
		assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
		// Landing must also build with no settings from this run.
		Robolectric.buildActivity(LandingActivity.class, next).setup();
	}

	@Test
	public void startWithASavedLoginOpensSearch() throws Exception {
		// A non-empty saved token set before the launch sends the splash screen to search instead
		// of landing.
		AppData.LoginData.authToken = "saved-token";

		assertEquals(SearchSlidingFragmentActivity.class.getName(), launch().getComponent().getClassName());
	}
}
