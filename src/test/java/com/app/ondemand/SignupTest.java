/*
 * Robolectric tests of the first sign-up screen, run against the server that ServerRule provides.
 * Each test first runs the splash screen through StartTest.launch, then opens SignupActivity and
 * fills its fields by view id. It presses the right button and checks what follows: a dialog text,
 * focus, the step 2 fragment or a started intent. Errors found on the device are asserted straight
 * after the click, while results that depend on a server answer are awaited through
 * ServerRule.waitFor.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.app.ondemand.api.Constant;
import com.app.ondemand.fragment.SignupStep2Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	@Rule
	public ServerRule rule = new ServerRule();

	private ActivityController<SignupActivity> screen;
	private SignupActivity signup;

	@Before
	public void openStep1() throws Exception {
		// The splash screen runs first so that the settings it loads and saves are there when the
		// sign-up screen builds its rows; theSubscriptionAsksChooseTheRows depends on them.
		StartTest.launch();
		screen = Robolectric.buildActivity(SignupActivity.class).setup();
		signup = screen.get();
	}

	private void fill(int id, String text) {
		((EditText) signup.findViewById(id)).setText(text);
	}

	/**
	 * These values pass the server's account check: "secret1" has seven characters, above the
	 * six-character minimum in ApiServer.checkAccount, and the confirmation matches it. The email
	 * argument lets a test choose between a new address and one that is already taken.
	 */
	private void fillForm(String email) {
		fill(R.id.phoneEditText, "5550101");
		fill(R.id.passwordEditText, "secret1");
		fill(R.id.confirmPasswordEditText, "secret1");
		fill(R.id.emailEditText, email);
		fill(R.id.nameEditText, "Alex Member");
		fill(R.id.zipEditText, "94401");
	}

	/**
	 * The check uses equals, so the dialog must show exactly this text, not just contain it.
	 */
	private void waitForDialog(final String text) throws Exception {
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ServerRule.dialogText(R.id.dlgContent1));
			}
		});
	}

	@Test
	public void theSubscriptionAsksChooseTheRows() {
		// The data asks for name, zip, gender and referrer, not for the age.
		assertEquals(View.VISIBLE, signup.findViewById(R.id.nameRow).getVisibility());
		assertEquals(View.VISIBLE, signup.findViewById(R.id.referredRow).getVisibility());
		assertEquals(View.GONE, signup.findViewById(R.id.bornRow).getVisibility());
		assertEquals(View.GONE, signup.findViewById(R.id.bornSeparator).getVisibility());
	}

	@Test
	public void theFirstFailingFieldIsShownAndFocused() throws Exception {
		// With every field empty, the first message is about the phone, so the phone is checked
		// before the other fields.
		signup.findViewById(R.id.rightButton).performClick();
		assertEquals(signup.getString(R.string.error_empty_phone), ServerRule.dialogText(R.id.dlgContent1));

		fillForm("new@mail.example");
		// Blanking only the name after filling the whole form makes the name the single failing
		// field, so both the message and the focus must point to it.
		fill(R.id.nameEditText, "");
		signup.findViewById(R.id.rightButton).performClick();
		assertEquals(signup.getString(R.string.error_empty_name), ServerRule.dialogText(R.id.dlgContent1));
		assertTrue(signup.findViewById(R.id.nameEditText).hasFocus());
	}

	@Test
	public void anExistingEmailIsRefused() throws Exception {
		// ApiServer.register answers 205 with no body when the email is already stored, and the
		// email is compared case-insensitively; the message the test waits for is the app's own
		// text for that answer.
		ServerRule.account("taken@mail.example", false);
		fillForm("taken@mail.example");
		signup.findViewById(R.id.rightButton).performClick();

		waitForDialog("Register failed. Email existed!");

		// The refusal that comes after the device is turned has no screen to show on.
		synchronized (rule.server) {
			signup.findViewById(R.id.rightButton).performClick();
			screen.recreate();
		}
		// No refusal dialog is expected here, so the test only checks that the loading dialog
		// still closes.
		ServerRule.waitForLoadingToClose();
	}

	@Test
	public void aGoodFormRegistersAndOpensStep2InThePaidApp() throws Exception {
		fillForm("new@mail.example");
		signup.findViewById(R.id.rightButton).performClick();

		// Registration succeeds once the sign-up container holds the step 2 fragment, which is
		// awaited rather than asserted straight after the click.
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return signup.getSupportFragmentManager().findFragmentById(R.id.signup_container) instanceof SignupStep2Fragment;
			}
		});
		// The token comes from the register answer, which also signs the new account in.
		assertTrue(AppData.LoginData.authToken.length() > 0);
		assertEquals("$9.99", ((android.widget.TextView) signup.findViewById(R.id.tvMonthFee)).getText().toString());
		// The name typed in step 1 is still in its field after the switch to step 2.
		assertEquals("Alex Member", ((EditText) signup.findViewById(R.id.nameEditText)).getText().toString());
	}

	@Test
	public void theTermsLinkOpensTheServersTerms() {
		signup.findViewById(R.id.btn_tnc).performClick();
		Intent intent = shadowOf(signup).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The terms link follows the server's base URL, so the intent points at this test server
		// rather than a fixed host.
		assertEquals(rule.server.url() + Constant.TOS_URL, intent.getDataString());
	}
}
