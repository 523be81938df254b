/*
 * Drives LoginActivity against the test server. Accounts made by ServerRule.account sign in with
 * "secret1", and each test reads which activity the app starts next. An active account leads to
 * search, an inactive one to the payment check, and a wrong password keeps the screen open with
 * the server's error. Empty, malformed or short input is reported with its field focused and
 * starts no activity.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public ServerRule rule = new ServerRule();

	private LoginActivity login;

	@Before
	public void openLogin() throws Exception {
		// StartTest.launch() runs before the login screen is built; its returned intent is not
		// used here.
		StartTest.launch();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Fills both fields, taps login and waits for the app to start an activity, then returns that
	 * activity's class name. A sign-in that starts nothing ends in the ten-second timeout
	 * AssertionError.
	 */
	private String logIn(String email, String password) throws Exception {
		((EditText) login.findViewById(R.id.emailEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.rightButton).performClick();
		return ServerRule.nextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void anActiveAccountOpensSearch() throws Exception {
		ServerRule.account("paid@mail.example", true);

		assertEquals(SearchSlidingFragmentActivity.class.getName(), logIn("paid@mail.example", "secret1"));
		// The sign-in also stores the user in AppData.LoginData, whose is_active is 1 for the paid
		// account.
		assertTrue(AppData.LoginData.USER.is_active == 1);
	}

	@Test
	public void anInactiveAccountOfThePaidAppOpensThePaymentCheck() throws Exception {
		ServerRule.account("unpaid@mail.example", false);

		// This account was registered with paid set to false, so no payment is on record.
		assertEquals(CheckUpdatePaymentActivity.class.getName(), logIn("unpaid@mail.example", "secret1"));
	}

	@Test
	public void aWrongPasswordShowsTheServersError() throws Exception {
		ServerRule.account("paid@mail.example", true);
		((EditText) login.findViewById(R.id.emailEditText)).setText("paid@mail.example");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("wrong-password");
		login.findViewById(R.id.rightButton).performClick();

		// The error comes back from the server, so the main looper is polled until the newest
		// dialog shows its text.
		ServerRule.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Invalid email or password.".equals(ServerRule.dialogText(R.id.dlgContent1));
			}
		});
		assertFalse(login.isFinishing());
	}

	@Test
	public void aBadEmailOrPasswordIsShownAndFocusedBeforeAnyRequest() {
		EditText email = (EditText) login.findViewById(R.id.emailEditText);
		EditText password = (EditText) login.findViewById(R.id.passwordEditText);
		// With both fields empty the email is reported first, as error_empty_email, and the email
		// field takes focus.
		login.findViewById(R.id.rightButton).performClick();
		assertEquals(login.getString(R.string.error_empty_email), ServerRule.dialogText(R.id.dlgContent1));
		assertTrue(email.hasFocus());

		email.setText("not-an-email");
		login.findViewById(R.id.rightButton).performClick();
		assertEquals(login.getString(R.string.error_invalid_email), ServerRule.dialogText(R.id.dlgContent1));

		email.setText("paid@mail.example");
		// "short" has five characters; the email now passes, so the password check fails and the
		// password field takes focus.
		password.setText("short");
		login.findViewById(R.id.rightButton).performClick();
		assertEquals(login.getString(R.string.error_short_password), ServerRule.dialogText(R.id.dlgContent1));
		assertTrue(password.hasFocus());
		// None of the three taps started an activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theLinksOpenForgotPasswordAndSignUp() {
		// Both links start their screens at once, so the start is read from the shadow without
		// waiting.
		login.findViewById(R.id.forgotPasswordTextView).performClick();
		assertEquals(ForgotPasswordActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.dontHaveAccountTextView).performClick();
		assertEquals(SignupActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
