/*
 * Robolectric tests of the offer detail shown when a row of the search list is tapped, each
 * starting from SearchTest.browseAll. open shows a row's detail and waits for the server's copy to
 * replace it. The tests then press keep, redeem or share and read the dialogs through ServerRule.
 * Keep and redeem change state on the server, which later calls and later taps see.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ondemand.api.ApiHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdDetailTest {

	@Rule
	public ServerRule rule = new ServerRule();

	private SearchSlidingFragmentActivity search;

	@Before
	public void browseAll() throws Exception {
		search = SearchTest.browseAll();
	}

	/**
	 * Opens the row whose offer has the given id and waits for the detail that the server sends.
	 */
	static void open(SearchSlidingFragmentActivity search, int id) throws Exception {
		ListView list = (ListView) search.findViewById(R.id.searchList);
		int row = 0;
		// The id must be among the loaded rows; the loop walks the list data until it finds it.
		while (search.searchView.getAds(row).id != id) {
			row++;
		}
		final String title = search.searchView.getAds(row).title;
		final TextView shown = (TextView) search.findViewById(R.id.detailTitleTextView);
		// The listed title is swapped for a marker first. The detail shows "as listed" at once
		// from the list data, and the wait ends only when the server's own title replaces it.
		search.searchView.getAds(row).title = "as listed";
		list.performItemClick(null, row, id);
		assertEquals("as listed", shown.getText().toString());
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return title.equals(shown.getText().toString());
			}
		});
	}

	private void waitForText(final int id, final String text) throws Exception {
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ServerRule.dialogText(id));
			}
		});
	}

	@Test
	public void aRowOpensTheOfferRefreshedFromTheServerWithItsDistanceInMiles() throws Exception {
		open(search, 1);

		assertTrue(search.findViewById(R.id.lvAdsDetail).isShown());
		assertEquals("Half price on any coffee before 10am", ((TextView) search.findViewById(R.id.infoDetail)).getText().toString());
		// 24.2 km from the centre of the member's zip code 94401, as the list row shows it.
		assertEquals("15.0 mis", ((TextView) search.findViewById(R.id.closetDetailTextView)).getText().toString());
	}

	@Test
	public void keepConfirmsAndKeepsTheOfferOnce() throws Exception {
		open(search, 2);
		// Keep is pressed twice and both times reports success, yet the kept collection afterwards
		// holds the offer once.
		for (int i = 0; i < 2; i++) {
			search.findViewById(R.id.btnKeep).performClick();
			assertEquals("Bakery Dozen", ServerRule.dialogText(R.id.dlgTitle));
			ServerRule.clickAction();
			waitForText(R.id.dlgContent1, "Keep successfully !!!");
		}
		ServerRule.Answer kept = new ServerRule.Answer();
		// Type 103 asks for kept offers, with zip 0, no search, sort 0 and page 1. Element 1 of
		// the answer is the body, a JSON array.
		ApiHelper.getInstance().getAdsCollection(103, AppData.LoginData.authToken, 0, null, 0, 1, kept);
		assertEquals(1, new org.json.JSONArray(kept.await()[1]).length());
	}

	@Test
	public void redeemShowsTheExpiryDayThenTheRedeemedDateAndRefusesASecondTime() throws Exception {
		open(search, 1);
		Button redeem = (Button) search.findViewById(R.id.btnRedeem);
		assertEquals(search.getString(R.string.btn_redeem_now), redeem.getText().toString());
		redeem.performClick();
		assertEquals("Expires 30-06-2027", ServerRule.dialogText(R.id.dlgContent2));
		ServerRule.clickAction();

		waitForText(R.id.dlgContent22, "Expires 30-06-2027");
		// The redeemed date is read in month-day-year order, unlike the day-month-year expiry, and
		// is followed by " at " and the time.
		String today = new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date());
		assertTrue(ServerRule.dialogText(R.id.dlgContent4).startsWith(today + " at "));

		redeem.performClick();
		ServerRule.clickAction();
		waitForText(R.id.dlgContent1, "OOPS. This offer has already been redeemed");
	}

	@Test
	public void otherOffersAreSharedBySmsOrAnEncodedEmail() throws Exception {
		open(search, 3);
		Button share = (Button) search.findViewById(R.id.btnRedeem);
		assertEquals(search.getString(R.string.btn_share_title), share.getText().toString());
		String text = "Yoga Class Trial\n\nFirst class free for new students\n\nMats are provided & towels too.\n\n"
				+ "Shared from the Neighbourhood Offers app";

		ResolveInfo smsApp = new ResolveInfo();
		smsApp.activityInfo = new ActivityInfo();
		smsApp.activityInfo.packageName = "sms.app";
		smsApp.activityInfo.name = "Sms";
		// Registers an activity for sms: view intents so the SMS choice can be resolved under
		// Robolectric.
		shadowOf(search.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), smsApp);
		share.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choice 0 is SMS: the whole share text goes in the sms_body extra.
		assertEquals(text, shadowOf(search).getNextStartedActivity().getStringExtra("sms_body"));

		share.performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choices).clickOnItem(1);
		// Choice 1 is email. The '&' in "Mats are provided & towels too" must arrive encoded in
		// the address; left raw, the split would give three fields instead of two.
		String[] fields = shadowOf(search).getNextStartedActivity().getData().getEncodedSchemeSpecificPart().split("&");
		assertEquals(2, fields.length);
		assertEquals("?subject=Yoga Class Trial", Uri.decode(fields[0]));
		assertEquals("body=" + text, Uri.decode(fields[1]));
	}
}
