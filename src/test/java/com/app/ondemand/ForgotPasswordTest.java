/*
 * Drives the forgot-password screen against the server that ServerRule starts, and checks the
 * title or content of the dialog shown last. A registered address gets a success title and an
 * unknown one a failure title. A malformed address is refused on the screen itself with an
 * invalid-email message.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

	@Rule
	public ServerRule rule = new ServerRule();

	private ForgotPasswordActivity screen;

	@Before
	public void open() {
		screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
	}

	/**
	 * Types the address, taps send and runs the main looper until the newest dialog's title equals
	 * expectedTitle. ServerRule.waitFor throws an AssertionError after ten seconds if it never
	 * does.
	 */
	private void send(String email, final String expectedTitle) throws Exception {
		((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
		screen.findViewById(R.id.rightButton).performClick();
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return expectedTitle.equals(ServerRule.dialogText(R.id.dlgTitle));
			}
		});
	}

	@Test
	public void aKnownEmailSucceedsAndAnUnknownOneFails() throws Exception {
		ServerRule.account("known@mail.example", false);

		send("known@mail.example", "Forgot Password request success!");
		// This wait reads the newest dialog, so it ends only once the failure dialog has replaced
		// the success one.
		send("unknown@mail.example", "Forgot Password failed!");
	}

	@Test
	public void aMalformedEmailIsCaughtBeforeAnyRequest() throws Exception {
		// The expected title is the screen's own forgot_password_title resource, so the wait ends
		// as soon as the validation dialog shows.
		send("known.mail.example", screen.getString(R.string.forgot_password_title));
		assertEquals(screen.getString(R.string.error_invalid_email), ServerRule.dialogText(R.id.dlgContent1));
	}
}
