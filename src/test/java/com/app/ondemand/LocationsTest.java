/*
 * Tests the list and the map of an offer's locations, reached from the detail of a browse-all
 * result after the member's position is set. The list test checks order by distance, the distance
 * in miles, filtering by address text, and the two buttons of the options dialog: one starts a geo
 * intent and the other a directions URL. For the directions URL a GPS fix is fed through
 * Robolectric's LocationManager shadow. Other tests check that each button's background is sized
 * to that button, and that the map has one marker per location whose tap opens the same options
 * dialog.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ondemand.provider.AdLocation;
import com.app.ondemand.provider.AdsInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

	@Rule
	public ServerRule rule = new ServerRule();

	private SearchSlidingFragmentActivity search;
	private ListView list;

	@Before
	public void openLocationsNearTheMember() throws Exception {
		// The member stands in the centre of San Francisco.
		AppData.LoginData.setLatLong(37.7749, -122.4194);
		search = SearchTest.browseAll();
		AdDetailTest.open(search, 1);
		search.findViewById(R.id.btnSeeLocations).performClick();
		list = (ListView) search.findViewById(R.id.locationsList);
	}

	/**
	 * Builds the adapter view at position with no recycled view and returns the text of its
	 * TextView with the given id.
	 */
	private String row(int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theListIsNearestFirstInMilesAndFiltersByAddress() throws Exception {
		assertEquals(View.VISIBLE, search.findViewById(R.id.lvAdsLocations).getVisibility());
		assertEquals("2000 Mission St, San Francisco", row(0, R.id.addressTextview));
		// The distance has one decimal place and the suffix "mis".
		assertEquals("0.7 mis", row(0, R.id.distanceTextview));
		assertEquals("100 Market St, San Francisco", row(1, R.id.addressTextview));
		assertEquals("500 El Camino Real, San Mateo", row(2, R.id.addressTextview));

		((EditText) search.findViewById(R.id.filterEditText)).setText("mateo");
		// The filter runs after the text change, so the main looper is polled until only the San
		// Mateo row is left.
		ServerRule.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// performItemClick accepts a null view here; position 0 is the single row left after
		// filtering.
		list.performItemClick(null, 0, 0);
		assertEquals("500 El Camino Real, San Mateo", ServerRule.dialogText(R.id.dlgContent1));
		ShadowDialog.getLatestDialog().findViewById(R.id.dlgBtn1).performClick();
		// The geo URI gives both coordinates to six decimals and the address percent-encoded in q,
		// with spaces as %20 and the comma as %2C.
		assertEquals("geo:37.563600,-122.324700?q=500%20El%20Camino%20Real%2C%20San%20Mateo@37.563600,-122.324700",
				shadowOf(search).getNextStartedActivity().getDataString());

		// The simulated fix is the position set in the setup, so saddr below reads
		// 37.774900,-122.419400.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.7749);
		here.setLongitude(-122.4194);
		LocationManager manager = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(here);
		// Counts the listeners before the first directions request, so that the last check can
		// compare the count after two requests.
		int listeners = shadowOf(manager).getLocationUpdateListeners().size();
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlgBtn2).performClick();
		assertEquals("http://maps.google.com/maps?saddr=37.774900,-122.419400&daddr=37.563600,-122.324700",
				shadowOf(search).getNextStartedActivity().getDataString());
		// Asking for directions again keeps the one GPS listener.
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlgBtn2).performClick();
		// The count rises by exactly one across both directions requests.
		assertEquals(listeners + 1, shadowOf(manager).getLocationUpdateListeners().size());

		search.findViewById(R.id.clearButton).performClick();
		// Clearing the filter brings all three locations back.
		ServerRule.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
	}

	@Test
	public void eachButtonDrawsItsBackgroundAtItsOwnSize() {
		// Runs pending main-looper work so that the views have their laid-out sizes before they
		// draw.
		shadowOf(Looper.getMainLooper()).idle();
		View back = search.findViewById(R.id.leftLocationButton);
		View clear = search.findViewById(R.id.clearButton);
		// The 1080 by 400 bitmap only gives draw a canvas. Each check compares a background's
		// bounds with its own view's width and height, so sharing one canvas does not affect it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 400, Bitmap.Config.ARGB_8888));
		back.draw(canvas);
		clear.draw(canvas);
		assertEquals(new Rect(0, 0, back.getWidth(), back.getHeight()), back.getBackground().getBounds());
		assertEquals(new Rect(0, 0, clear.getWidth(), clear.getHeight()), clear.getBackground().getBounds());
	}

	@Test
	public void theMapShowsAMarkerALocationAndATapOffersItsOptions() {
		search.findViewById(R.id.rightLocationButton).performClick();
		// Takes the offer shown in the detail view from SearchFragment's static field; every one
		// of its adLocations must have a marker on the map.
		AdsInfo ad = SearchFragment.selectedAdsPhotoView;
		// Turning the device recreates the map, which still shows the offer's locations.
		LocationMapView map = Robolectric.buildActivity(LocationMapView.class,
				shadowOf(search).getNextStartedActivity()).setup().recreate().get();

		ArrayList<View> marker = new ArrayList<View>();
		for (AdLocation location : ad.adLocations) {
			marker.clear();
			// findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches views whose
			// content description contains the text, ignoring case. Each address must match
			// exactly one view.
			map.getWindow().getDecorView().findViewsWithText(marker, location.address, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			assertEquals(1, marker.size());
		}
		marker.clear();
		map.getWindow().getDecorView().findViewsWithText(marker, "San Mateo", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Taps the first view whose description contains "San Mateo"; get(0) throws if no view
		// matched.
		marker.get(0).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		assertEquals("500 El Camino Real, San Mateo", ((TextView) options.findViewById(R.id.dlgContent1)).getText().toString());
		options.findViewById(R.id.dlgBtn1).performClick();
		assertEquals("geo:37.563600,-122.324700?q=500%20El%20Camino%20Real%2C%20San%20Mateo@37.563600,-122.324700",
				shadowOf(map).getNextStartedActivity().getDataString());
	}
}
