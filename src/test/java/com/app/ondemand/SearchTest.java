/*
 * Tests the search screen of a paying member: suggestions while typing, searches started from a
 * suggestion or the keyboard, browse-all paging, the sort dialog, cancel, and the no-result and
 * failed-request dialogs. Results arrive asynchronously, so results polls the SearchResultView
 * until loading has stopped and the expected count is reached. browseAll and results are static,
 * and other test classes use them.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public ServerRule rule = new ServerRule();

	private SearchSlidingFragmentActivity search;
	private EditText input;

	@Before
	public void openSearch() throws Exception {
		search = AccountTest.searchScreen(true);
		input = (EditText) search.findViewById(R.id.searchEditText);
	}

	/**
	 * Sends one ACTION_UP touch at point 0,0 to the search field before the tests type into it.
	 */
	private void touchInput() {
		long now = SystemClock.uptimeMillis();
		input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * Reads every item of the suggestion list's adapter as a string, in adapter order.
	 */
	private List<String> suggestions() {
		ListView list = (ListView) search.findViewById(R.id.suggestionList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	/**
	 * The search screen of a paying member, after browse all has loaded its first page.
	 */
	static SearchSlidingFragmentActivity browseAll() throws Exception {
		SearchSlidingFragmentActivity search = AccountTest.searchScreen(true);
		search.findViewById(R.id.browseAllButton).performClick();
		// Waits until the first page has loaded and holds five results.
		results(search.searchView, 5);
		return search;
	}

	private void waitForServerSuggestions() throws Exception {
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The first row is always "Browse all offers", so more than one row means that
				// server suggestions have arrived.
				return suggestions().size() > 1;
			}
		});
	}

	/**
	 * Waits for the given number of results, then gives their titles.
	 */
	static List<String> results(final SearchResultView view, final int count) throws Exception {
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both conditions must hold, so a page still loading, or a count other than the
				// one expected, keeps the wait going until the timeout.
				return !view.isLoading && view.getArrAdsInfo().size() == count;
			}
		});
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			titles.add(view.getAds(i).title);
		}
		return titles;
	}

	@Test
	public void threeCharactersAskTheServerAndTwoFilterTheSavedSuggestions() throws Exception {
		touchInput();
		input.setText("cof");
		waitForServerSuggestions();
		// Three characters fetch suggestions from the server, listed after the fixed first row.
		assertEquals("[Browse all offers, Morning Coffee Half Price, coffee, coffee plants]", suggestions().toString());

		input.setText("pl");
		// Two characters only filter the rows already known, and the result is checked without
		// waiting.
		assertEquals("[Browse all offers, coffee plants]", suggestions().toString());
	}

	@Test
	public void aSuggestionOrTheKeyboardActionSearchesByRelevancy() throws Exception {
		touchInput();
		input.setText("coffee");
		waitForServerSuggestions();
		ListView list = (ListView) search.findViewById(R.id.suggestionList);
		// Taps the suggestion at position 2; performItemClick accepts a null view here.
		list.performItemClick(null, 2, 2);
		assertEquals("[Morning Coffee Half Price, Breakfast Combo, Garden Center Spring Sale]",
				results(search.searchView, 3).toString());

		input.setText("pizza");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("[Pizza Night Deal]", results(search.searchView, 1).toString());
	}

	@Test
	public void browseAllPagesToTheEndAndTheSortDialogReQueries() throws Exception {
		search.findViewById(R.id.browseAllButton).performClick();
		assertEquals("Morning Coffee Half Price", results(search.searchView, 5).get(0));

		final ListView list = (ListView) search.findViewById(R.id.searchList);
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll selects the last row, which asks for the next page, until
				// isNeedLoadMore turns false.
				list.setSelection(list.getAdapter().getCount() - 1);
				return !search.searchView.isNeedLoadMore;
			}
		});
		assertEquals(12, results(search.searchView, 12).size());
		// All 12 results have arrived, over 4 pages.
		assertEquals(4, search.searchView.page);

		search.findViewById(R.id.SettingButton).performClick();
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the third sort option and confirms it; the new first page comes back with
		// alphabetical titles.
		shadowOf(sort).clickOnItem(2);
		sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("[Bakery Dozen, Bookstore Discount, Breakfast Combo, Car Wash Deluxe, Dry Cleaning Saver]",
				results(search.searchView, 5).toString());
	}

	@Test
	public void cancelReturnsToTheLandingSearch() throws Exception {
		touchInput();
		input.setText("bak");
		// Once text is typed, the cancel button is shown.
		assertTrue(search.findViewById(R.id.CancelButton).isShown());
		search.findViewById(R.id.CancelButton).performClick();

		assertTrue(search.findViewById(R.id.browseAllButton).isShown());
		assertEquals(View.GONE, search.findViewById(R.id.layoutList).getVisibility());
		assertEquals("", input.getText().toString());
	}

	@Test
	public void noResultAndAFailedRequestShowTheirDialogs() throws Exception {
		input.setText("nothing like this");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return search.getString(R.string.search_no_result).equals(ServerRule.dialogText(R.id.dlgContent1));
			}
		});

		// With the server stopped, the next search fails, and its dialog starts with search_fail,
		// a newline and the text "Caused ".
		rule.server.stop();
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ServerRule.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String text = ServerRule.dialogText(R.id.dlgContent1);
				return text != null && text.startsWith(search.getString(R.string.search_fail) + "\nCaused ");
			}
		});
		assertFalse(search.isFinishing());
		// A last idle runs any main-looper work queued after the error dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
