/*
 * Checks the saved-search store on the Robolectric application context. Saving an existing title
 * keeps its id, and the full list comes back ordered by title. Filtering matches text in a title
 * or description regardless of case, and deleting by title returns the number of rows removed.
 */
package com.app.ondemand;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.app.ondemand.provider.SearchData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchDataTest {

	/**
	 * Appends each title followed by ';', so an empty list gives "".
	 */
	private static String titles(ArrayList<SearchData> searches) {
		StringBuilder titles = new StringBuilder();
		for (SearchData search : searches) {
			titles.append(search.title).append(';');
		}
		return titles.toString();
	}

	@Test
	public void savedSearchesKeepTheirIdAndFilterListAndDeleteByTitle() {
		Context context = RuntimeEnvironment.getApplication();
		long id = SearchData.saveToDB(context, new SearchData("pizza", "Dinner offers")).id;
		SearchData.saveToDB(context, new SearchData("coffee", "Morning drinks"));
		SearchData.saveToDB(context, new SearchData("bagels", "Bakery"));
		// Saving "pizza" again returns the first row's id, and the list below still holds only one
		// pizza.
		assertEquals(id, SearchData.saveToDB(context, new SearchData("pizza", "Dinner offers again")).id);

		// The titles come out in alphabetical order, although they were saved as pizza, coffee,
		// bagels.
		assertEquals("bagels;coffee;pizza;", titles(SearchData.getAllFromDB(context)));
		// "morning" matches the description "Morning drinks" despite the capital M.
		assertEquals("coffee;", titles(SearchData.filterFromDB(context, "morning")));
		assertEquals("bagels;", titles(SearchData.filterFromDB(context, "bag")));

		// Only the coffee row has that title, so the delete returns 1.
		assertEquals(1, SearchData.deleteFromDB(context, "coffee"));
		assertEquals("bagels;pizza;", titles(SearchData.getAllFromDB(context)));
	}
}
