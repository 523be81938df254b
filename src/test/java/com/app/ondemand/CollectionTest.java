/*
 * Checks the two menu lists fed by the server: kept offers under row 1 and redeemed offers under
 * row 2. The rotated side label follows the chosen list, and the menu closes each time.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.ondemand.utils.VerticalTextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	@Rule
	public ServerRule rule = new ServerRule();

	@Test
	public void yourCollectionAndPastRedemptionsLoadFromTheMenuWithTheirLabel() throws Exception {
		SearchSlidingFragmentActivity search = AccountTest.searchScreen(true);
		JSONObject token = new JSONObject().put("auth_token", AppData.LoginData.authToken);
		// Offers 2 and 5 are kept and 7 redeemed straight on the server with the member's token,
		// so both lists have known contents before the menu is used.
		ServerRule.post("/api/v1/app/ads/2/keep", token);
		ServerRule.post("/api/v1/app/ads/5/keep", token);
		ServerRule.post("/api/v1/app/ads/7/redeem", token);
		VerticalTextView label = (VerticalTextView) search.findViewById(R.id.leftLabel);

		AccountTest.chooseMenuRow(search, 1);
		// Only the two kept offers appear here. The redeemed offer shows only in the past
		// redemptions list.
		assertEquals("[Bakery Dozen, Pizza Night Deal]", SearchTest.results(search.yourCollectionView, 2).toString());
		assertTrue(search.yourCollectionView.adsListView.isShown());
		assertTrue(label.isShown());
		assertEquals(search.getString(R.string.setting_your_collection), label.getText().toString());
		assertFalse(search.findViewById(R.id.setting_frame).isShown());

		AccountTest.chooseMenuRow(search, 2);
		assertEquals("[Tire Rotation Special]", SearchTest.results(search.pastRedeempView, 1).toString());
		assertEquals(search.getString(R.string.setting_past_collection), label.getText().toString());
		assertFalse(search.findViewById(R.id.setting_frame).isShown());
	}
}
