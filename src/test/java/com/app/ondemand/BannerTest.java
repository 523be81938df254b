/*
 * Checks that a paid member's search screen shows the banners from the app settings and that
 * tapping a banner opens its link in a VIEW intent. After the banner timer runs, the next banner's
 * link opens instead.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	@Rule
	public ServerRule rule = new ServerRule();

	@Test
	public void theBannersComeFromTheSettingsTurnOnTheTimerAndOpenTheirUrl() throws Exception {
		SearchSlidingFragmentActivity search = AccountTest.searchScreen(true);
		final ImageView banner = (ImageView) search.findViewById(R.id.top_logo);
		TextView footer = (TextView) search.findViewById(R.id.bottom_title);
		// Banner images download on a background thread, so the test waits until one is set.
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.getDrawable() != null;
			}
		});
		assertTrue(footer.getText().toString().startsWith("Fresh offers every week         Show the offer"));

		banner.performClick();
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://offers.example/spring", open.getDataString());

		// Advancing the main looper's clock by ten seconds lets the banner timer move to the next
		// banner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		banner.performClick();
		assertEquals("https://offers.example/members", shadowOf(search).getNextStartedActivity().getDataString());
	}
}
