/*
 * Checks the photo gallery opened from an offer's detail view, and the dialog for an offer without
 * photos. Each test starts from a search screen whose first browse-all page SearchTest.browseAll
 * has loaded. GalleryActivity is built from the intent that the search screen started. The test
 * waits until both image views of the first item hold drawables, then taps twice to swap the full
 * photo and the thumbnail.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Rule
	public ServerRule rule = new ServerRule();

	private SearchSlidingFragmentActivity search;

	@Before
	public void browseAll() throws Exception {
		search = SearchTest.browseAll();
	}

	@Test
	public void theOffersPhotosLoadAndATapZoomsOutAndIn() throws Exception {
		// Opens the detail of result 1; the tap on its ivDetailThumb view starts the intent that
		// the gallery is built from below.
		AdDetailTest.open(search, 1);
		search.findViewById(R.id.ivDetailThumb).performClick();
		// Turning the device recreates the gallery, which still shows the offer's photos.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				shadowOf(search).getNextStartedActivity()).setup().recreate().get();
		Gallery photos = (Gallery) gallery.findViewById(R.id.galleryPhoto);
		// The opened offer has two photos, so the adapter holds 2 items even after recreate.
		assertEquals(2, photos.getAdapter().getCount());

		final View item = photos.getChildAt(0);
		final ImageView photo = (ImageView) item.findViewById(R.id.ivAdPhoto);
		final ImageView thumb = (ImageView) item.findViewById(R.id.ivAdPhotoThumb);
		// The images are set after their load finishes, so the main looper is idled until both
		// drawables are present.
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return photo.getDrawable() != null && thumb.getDrawable() != null;
			}
		});
		assertEquals(View.VISIBLE, photo.getVisibility());
		assertEquals(View.INVISIBLE, thumb.getVisibility());

		photos.performItemClick(item, 0, 0);
		// Idling the main looper for one second lets the delayed visibility change run before the
		// check; the second tap below is checked without such a wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, photo.getVisibility());
		assertEquals(View.VISIBLE, thumb.getVisibility());
		photos.performItemClick(item, 0, 0);
		assertEquals(View.VISIBLE, photo.getVisibility());
		assertEquals(View.INVISIBLE, thumb.getVisibility());
		assertNotNull(photo.getAnimation());

		gallery.findViewById(R.id.btnCloseGallery).performClick();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void anOfferWithoutPhotosSaysSo() throws Exception {
		int row = 0;
		// Scans the loaded rows by ad id until it reaches id 4. The loop has no bound, so it
		// relies on that offer being among the loaded results.
		while (search.searchView.getAds(row).id != 4) {
			row++;
		}
		// Builds the row's view from the adapter, with no recycled view, and taps its thumbnail.
		search.searchView.adsListView.getAdapter().getView(row, null, search.searchView.adsListView)
				.findViewById(R.id.ivThumb).performClick();

		assertEquals("No Photo of this Ads", ServerRule.dialogText(R.id.dlgContent1));
		// The null result shows that no activity was started, so the tap only showed the dialog.
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}
}
