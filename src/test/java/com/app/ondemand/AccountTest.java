/*
 * Robolectric tests of the account actions reached from the search screen's side menu, run against
 * the server that ServerRule provides. Each test creates an account, paid or not, logs it in and
 * builds the search screen. chooseMenuRow opens the menu and taps a row: 3 account, 4 sign out, 0
 * back to search. Login state lives in the static AppData.LoginData. A token's end is checked by
 * posting sign_out with it again and expecting status 404. Some tests keep the ActivityController
 * so they can recreate the screen while a request waits.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule
	public ServerRule rule = new ServerRule();

	/**
	 * The search screen of a logged-in member, the menu opened with the menu button and the given
	 * row chosen.
	 */
	static SearchSlidingFragmentActivity chooseMenuRow(SearchSlidingFragmentActivity search, int row) {
		search.findViewById(R.id.btnMenu).performClick();
		assertTrue(search.findViewById(R.id.setting_frame).isShown());
		ListView menu = (ListView) search.findViewById(R.id.leftMenuList);
		menu.performItemClick(null, row, menu.getAdapter().getItemId(row));
		// Runs the work the click posted to the main looper, so the chosen screen is shown before
		// the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return search;
	}

	static SearchSlidingFragmentActivity searchScreen(boolean paid) throws Exception {
		return turnableSearchScreen(paid).get();
	}

	/**
	 * Returns the controller rather than the activity so a test can call recreate, as a device
	 * turn does. A false paid flag gives the inactive account used by the payment check test.
	 */
	private static ActivityController<SearchSlidingFragmentActivity> turnableSearchScreen(boolean paid) throws Exception {
		StartTest.launch();
		ServerRule.account("member@mail.example", paid);
		ServerRule.login("member@mail.example");
		return Robolectric.buildActivity(SearchSlidingFragmentActivity.class).setup();
	}

	/**
	 * Element 0 of the answer is its status as text; "404" means the server no longer knows the
	 * token.
	 */
	private static String oldTokenAnswer(String token) throws Exception {
		return ServerRule.post("/api/v1/app/sign_out", new JSONObject().put("auth_token", token))[0];
	}

	@Test
	public void theAccountRowOpensTheAccountScreenWhoseButtonsOpenTheUpdates() throws Exception {
		SearchSlidingFragmentActivity search = chooseMenuRow(searchScreen(true), 3);
		assertFalse(search.findViewById(R.id.setting_frame).isShown());
		assertTrue(search.findViewById(R.id.btnUpdatePayment).isShown());

		search.findViewById(R.id.btnUpdateInfo).performClick();
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(AccountUpdateInfo.class.getName(), intent.getComponent().getClassName());
		assertEquals(AccountUpdateInfo.UPDATE_INFO, intent.getIntExtra(AccountUpdateInfo.PARAMS_TYPE, 0));
		search.findViewById(R.id.btnUpdatePayment).performClick();
		assertEquals(UpdatePaymentActivity.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		chooseMenuRow(search, 0);
		assertFalse(search.findViewById(R.id.setting_frame).isShown());
		assertTrue(search.findViewById(R.id.searchEditText).isShown());
	}

	@Test
	public void cancelAccountClearsTheLoginAndEndsTheToken() throws Exception {
		SearchSlidingFragmentActivity search = chooseMenuRow(searchScreen(true), 3);
		String token = AppData.LoginData.authToken;
		search.findViewById(R.id.btnCancelAccount).performClick();

		assertEquals(LandingActivity.class.getName(), ServerRule.nextStartedActivity().getComponent().getClassName());
		assertNull(AppData.LoginData.authToken);
		// The token read before cancelling must now be refused by the server.
		assertEquals("404", oldTokenAnswer(token));
	}

	/**
	 * Taps cancel account and turns the device before the server answers, then waits for the
	 * answer.
	 */
	private void cancelAndTurn(ActivityController<SearchSlidingFragmentActivity> screen) throws Exception {
		// The click and the recreate both run while rule.server's lock is held. The answer is
		// awaited only after the lock is released, so the turn comes before the answer.
		synchronized (rule.server) {
			chooseMenuRow(screen.get(), 3).findViewById(R.id.btnCancelAccount).performClick();
			screen.recreate();
		}
		ServerRule.waitForLoadingToClose();
	}

	@Test
	public void cancelAnswersAfterATurnDoNotCrashAndSuccessStillClearsTheLogin() throws Exception {
		ActivityController<SearchSlidingFragmentActivity> screen = turnableSearchScreen(true);
		String token = AppData.LoginData.authToken;
		// The first cancel uses a token the server does not know, so its failed answer reaches a
		// recreated screen. The real token then goes through the same turn and succeeds.
		AppData.LoginData.authToken = "unknown-token";
		cancelAndTurn(screen);

		AppData.LoginData.authToken = token;
		cancelAndTurn(screen);
		assertNull(AppData.LoginData.authToken);
		assertEquals("404", oldTokenAnswer(token));
	}

	@Test
	public void signOutAnsweredAfterATurnStillEndsTheLogin() throws Exception {
		ActivityController<SearchSlidingFragmentActivity> screen = turnableSearchScreen(true);
		String token = AppData.LoginData.authToken;
		synchronized (rule.server) {
			// Row 4 signs out as soon as it is chosen; no button press follows.
			chooseMenuRow(screen.get(), 4);
			screen.recreate();
		}
		ServerRule.waitForLoadingToClose();
		assertNull(AppData.LoginData.USER);
		assertEquals("404", oldTokenAnswer(token));
	}

	@Test
	public void signOutFromTheMenuEndsTheTokenAndOpensLanding() throws Exception {
		SearchSlidingFragmentActivity search = searchScreen(true);
		String token = AppData.LoginData.authToken;
		chooseMenuRow(search, 4);

		assertEquals(LandingActivity.class.getName(), ServerRule.nextStartedActivity().getComponent().getClassName());
		assertNull(AppData.LoginData.USER);
		assertEquals("404", oldTokenAnswer(token));
	}

	@Test
	public void anInactiveAccountOpensThePaymentCheckAndAnUnknownTokenTheLogin() throws Exception {
		// For the unpaid account, cancel opens the payment check marked as coming from outside
		// instead of ending the account.
		SearchSlidingFragmentActivity search = chooseMenuRow(searchScreen(false), 3);
		search.findViewById(R.id.btnCancelAccount).performClick();
		Intent intent = ServerRule.nextStartedActivity();
		assertEquals(CheckUpdatePaymentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(CheckUpdatePaymentActivity.fromOutSide, intent.getIntExtra(CheckUpdatePaymentActivity.COME_FROM, 0));

		// With a token the server does not know, cancel sends the member to login and finishes the
		// search screen.
		AppData.LoginData.authToken = "unknown-token";
		search.findViewById(R.id.btnCancelAccount).performClick();
		assertEquals(LoginActivity.class.getName(), ServerRule.nextStartedActivity().getComponent().getClassName());
		assertTrue(search.isFinishing());
	}
}
