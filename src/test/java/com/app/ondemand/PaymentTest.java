/*
 * Tests card payment on each screen that takes one, for an account registered unpaid and signed in
 * before every test. Each test types a card number and an expiry and taps the right button. It
 * then reads the dialog or the next started activity, and asks the server through isActive whether
 * the account has become active. ServerRule sets Stripe.setIssueTokens to false around each test,
 * and a test that does not turn it on sees the card declined.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	@Rule
	public ServerRule rule = new ServerRule();

	@Before
	public void inactiveAccount() throws Exception {
		StartTest.launch();
		ServerRule.account("member@mail.example", false);
		ServerRule.login("member@mail.example");
	}

	/**
	 * Signs in again with the same password and reads is_active from the body, element 1 of post's
	 * status-and-body pair. This checks the server's record rather than the app's state.
	 */
	private static boolean isActive() throws Exception {
		return new JSONObject(ServerRule.post("/api/v1/app/sign_in",
				new JSONObject().put("login", "member@mail.example").put("password", "secret1"))[1]).getBoolean("is_active");
	}

	/**
	 * Only fills the card fields and taps pay; each caller does its own waiting.
	 */
	private static void pay(Activity screen, String expiry) {
		((EditText) screen.findViewById(R.id.cardIdEditText)).setText("4242424242424242");
		((EditText) screen.findViewById(R.id.expiredEditText)).setText(expiry);
		screen.findViewById(R.id.rightButton).performClick();
	}

	private static void waitForDialog(final String text) throws Exception {
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ServerRule.dialogText(R.id.dlgContent1));
			}
		});
	}

	/**
	 * moveToStep2 with AppData.FEE_ALL moves SignupActivity to its payment step.
	 * executePendingTransactions commits the fragment change at once, so the card fields exist
	 * when pay looks them up.
	 */
	private static ActivityController<SignupActivity> step2() {
		ActivityController<SignupActivity> screen = Robolectric.buildActivity(SignupActivity.class).setup();
		screen.get().moveToStep2(AppData.FEE_ALL);
		screen.get().getSupportFragmentManager().executePendingTransactions();
		return screen;
	}

	@Test
	public void aBadExpiryIsRefusedBeforeAnyCardToken() throws Exception {
		Stripe.setIssueTokens(true);
		UpdatePaymentActivity screen = Robolectric.buildActivity(UpdatePaymentActivity.class).setup().get();
		// Months 00 and 13 lie outside 1 to 12, "1230" has no slash, and "12/20" is refused as
		// well. The expiry string is the assertion message, so a failure names its input.
		for (String expiry : new String[] { "00/30", "13/30", "12/20", "1230" }) {
			pay(screen, expiry);
			assertEquals(expiry, "You need enter a valid date", ServerRule.dialogText(R.id.dlgContent1));
		}
		// The account is still inactive after all four refused attempts.
		assertFalse(isActive());
	}

	@Test
	public void theStandInAsShippedDeclinesAndTheAccountStaysInactive() throws Exception {
		SignupActivity signup = step2().get();
		// Token issuing stays off here, so the payment ends in the declined-card message.
		pay(signup, "12/30");

		waitForDialog("Your card was declined.");
		assertFalse(isActive());
		assertFalse(signup.isFinishing());
	}

	@Test
	public void step2PaysAndOpensSearch() throws Exception {
		Stripe.setIssueTokens(true);
		// After a successful payment on step 2, the app opens search.
		pay(step2().get(), "12/30");

		assertEquals(SearchSlidingFragmentActivity.class.getName(), ServerRule.nextStartedActivity().getComponent().getClassName());
		assertTrue(isActive());
	}

	@Test
	public void aPaymentAnsweredAfterATurnStillActivatesTheAccount() throws Exception {
		Stripe.setIssueTokens(true);
		ActivityController<SignupActivity> screen = step2();
		// The tap and the recreate both run while this thread holds rule.server's monitor. The
		// wait for the loading dialog starts only after the block is left.
		synchronized (rule.server) {
			pay(screen.get(), "12/30");
			screen.recreate();
		}
		// waitForLoadingToClose watches the dialog shown last, which has to be the loading dialog
		// at this point.
		ServerRule.waitForLoadingToClose();
		assertTrue(isActive());
	}

	@Test
	public void updatePaymentPaysAndCloses() throws Exception {
		Stripe.setIssueTokens(true);
		UpdatePaymentActivity screen = Robolectric.buildActivity(UpdatePaymentActivity.class).setup().get();
		pay(screen, "12/30");

		waitForDialog("Update successfully!");
		assertTrue(isActive());
		// Taps the success dialog's action button, after which UpdatePaymentActivity is finishing.
		ServerRule.clickAction();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void accountUpdateInPaymentModePays() throws Exception {
		Stripe.setIssueTokens(true);
		Intent intent = new Intent().putExtra(AccountUpdateInfo.PARAMS_TYPE, AccountUpdateInfo.UPDATE_PAYMENT);
		AccountUpdateInfo screen = Robolectric.buildActivity(AccountUpdateInfo.class, intent).setup().get();
		// In payment mode the card field starts empty.
		assertEquals("", ((EditText) screen.findViewById(R.id.cardIdEditText)).getText().toString());
		pay(screen, "12/30");

		waitForDialog("Update successfully!");
		assertTrue(isActive());
	}

	@Test
	public void thePaymentCheckFromLoginPaysIntoSearchAndFromElsewhereCloses() throws Exception {
		Stripe.setIssueTokens(true);
		// Built with no COME_FROM extra, the payment check's action leads on to search. With
		// COME_FROM set to fromOutSide, the same action finishes the screen instead.
		CheckUpdatePaymentActivity fromLogin = Robolectric.buildActivity(CheckUpdatePaymentActivity.class).setup().get();
		pay(fromLogin, "12/30");
		waitForDialog("Update successfully!");
		ServerRule.clickAction();
		assertEquals(SearchSlidingFragmentActivity.class.getName(), ServerRule.nextStartedActivity().getComponent().getClassName());

		Intent fromOutside = new Intent().putExtra(CheckUpdatePaymentActivity.COME_FROM, CheckUpdatePaymentActivity.fromOutSide);
		CheckUpdatePaymentActivity screen = Robolectric.buildActivity(CheckUpdatePaymentActivity.class, fromOutside).setup().get();
		pay(screen, "12/30");
		waitForDialog("Update successfully!");
		ServerRule.clickAction();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signingOutOfThePaymentCheckClearsTheLoginAndOpensLanding() throws Exception {
		CheckUpdatePaymentActivity screen = Robolectric.buildActivity(CheckUpdatePaymentActivity.class).setup().get();
		// Signing out starts the landing screen and clears both the auth token and the stored
		// user.
		screen.findViewById(R.id.leftButton).performClick();

		assertEquals(LandingActivity.class.getName(), ServerRule.nextStartedActivity().getComponent().getClassName());
		assertEquals(null, AppData.LoginData.authToken);
		// The stored user reads back as an empty string, not the null default.
		assertEquals("", com.app.ondemand.utils.PrefUtils.getStringSharedPref(screen, AppData.PREF_USER, null));
	}
}
