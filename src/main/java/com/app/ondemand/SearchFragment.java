/*
 * Runs an ad search screen on top of shared state held by SearchSlidingFragmentActivity. That
 * activity keeps three SearchResultView objects (search, your collection, past redemptions) and
 * the current one, so they outlive this fragment's views. The `mode` field of the current view
 * decides what is shown: suggestions while searching, the result list after a request, and the ad
 * detail or its locations while viewing an item. Typing fetches or filters suggestions, and
 * picking one or pressing the IME action requests a page of ads through ApiHelper, whose handlers
 * parse the JSON and refresh the view. From the detail panel an ad can be kept, redeemed or shared
 * through dialogs and SMS or mail intents.
 */
package com.app.ondemand;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.provider.AdsInfo;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;
import com.app.ondemand.utils.VerticalTextView;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for button clicks and suggestion-row taps itself; onClick dispatches on the clicked
 * view's id.
 */
public class SearchFragment extends SherlockFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Mode values stored in SearchResultView.mode; updateLayout and showDetailView read them to
	 * pick the visible panel.
	 */
	public static final int MODE_SEARCH = 0;
	public static final int MODE_DETAIL = 1;
	/**
	 * Set just before the search field's text is changed in code, so the text watcher consumes it
	 * once, turns it into MODE_DETAIL and does not reopen suggestions.
	 */
	public static final int MODE_RELOAD = 2;
	public static final int MODE_ITEM = 3;
	public static final int MODE_LOCATION = 4;
	/**
	 * While the current view is in this mode, text edits are neither stored as its search nor
	 * turned into suggestions, and setCurrentView shows the landing layout for the search type.
	 */
	public static final int MODE_INIT = -1;

	private static final String TAG = "Search";

	/**
	 * Set by viewPhotoAd just before GalleryActivity starts; the intent carries no extras, so the
	 * selected ad is handed over through this static field.
	 */
	public static AdsInfo selectedAdsPhotoView = null;

	/**
	 * Format pattern with grouping and one decimal place followed by a suffix, so 1234.56 renders
	 * as "1,234.6 mis".
	 */
	public static final String CLOSET = "%1$,.1f mis";

	private ViewGroup rootView;
	private ListView suggestionView;
	/**
	 * Result view that every request, mode check and layout update works on; it is re-read from
	 * mActivity.currView in onResume, setCurrentView and returnLandingSearch.
	 */
	public SearchResultView mCurrView;
	private SugesstionAdapter mAdapter;
	private EditText searchEditText;
	private Button btnBroweAll;
	/**
	 * Always the first suggestion row, so onItemClick treats position 0 as "browse all".
	 */
	private String mStrBrowseAll;
	private SearchSlidingFragmentActivity mActivity;
	private Button btnCancel;
	private LinearLayout lvSearchView;
	private FrameLayout lvLayoutList;
	private LinearLayout lvInputSearch;
	private Button btnSetting;
	private VerticalTextView tvLeftLabel;
	private AdsLocationsView locationsView;
	private AdsDetailView adsDetailView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets the host window to fullscreen before any view of this fragment is created.
		super.onCreate(savedInstanceState);
		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onResume() {
		// Restores the panel that matches the activity's current view, because the view's mode
		// survives while this fragment's widgets are rebuilt.
		if(mActivity.currView != null){
			mCurrView = mActivity.currView;
			if(mCurrView.mode == MODE_DETAIL){
				returnModeResultView();
				// returnModeResultView leaves the list showing, so only the side label for the
				// collection types needs refreshing.
				updateLeftLabelState(mCurrView.type);
			}else if(mCurrView.mode == MODE_ITEM){
				returnModeResultView();
				showDetailView(true);
				// Re-renders the stored ad without asking the server again.
				viewDetaiOfAds(mCurrView.currDetail,false);
			}else if(mCurrView.mode == MODE_LOCATION){
				returnModeResultView();
				// returnModeResultView has just set the mode to MODE_DETAIL, so MODE_LOCATION must
				// be restored before showDetailView, or the detail panel would be shown instead of
				// the locations.
				mCurrView.mode = MODE_LOCATION;
				showDetailView(true);
				locationsView.viewLocations(mCurrView.currDetail);
			}else{
				// Other modes only need the stored search text put back and the matching list
				// shown.
				updateInputSearch();
				updateLayout();
			}
		}
		BaseApplication.hideKeyboard(mActivity, searchEditText);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cast is required: the result views and currView used everywhere below live on this
		// activity type.
		mActivity = (SearchSlidingFragmentActivity) getActivity();
		rootView = (ViewGroup) inflater.inflate(R.layout.search_layout,
				container, false);
		rootView.findViewById(R.id.btnMenu).setOnClickListener(this);
		tvLeftLabel = (VerticalTextView) rootView.findViewById(R.id.leftLabel);
		btnBroweAll = (Button) rootView.findViewById(R.id.browseAllButton);
		btnBroweAll.setOnClickListener(this);

		lvSearchView = (LinearLayout) rootView.findViewById(R.id.lvSearchInput);
		lvInputSearch = (LinearLayout) rootView
				.findViewById(R.id.lvSearchInput1);
		lvLayoutList = (FrameLayout) rootView.findViewById(R.id.layoutList);

		btnCancel = (Button) rootView.findViewById(R.id.CancelButton);
		btnCancel.setOnClickListener(this);
		btnCancel.setVisibility(View.GONE);

		btnSetting = (Button) rootView.findViewById(R.id.SettingButton);
		btnSetting.setOnClickListener(this);
		btnSetting.setVisibility(View.GONE);

		searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
		suggestionView = (ListView) rootView.findViewById(R.id.suggestionList);
		mAdapter = new SugesstionAdapter();
		suggestionView.setAdapter(mAdapter);
		suggestionView.setOnItemClickListener(this);

		mStrBrowseAll = getString(R.string.browse_all_title);
		locationsView = new AdsLocationsView(rootView, this);
		adsDetailView = new AdsDetailView(rootView, this);
		TextView bottomSplashTitle = (TextView)rootView.findViewById(R.id.bottom_title);
		bottomSplashTitle.setSelected(true);
		if(AppData.SETTINGS != null){
			MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
			if(mbSetting != null){
				SkinUtils.setScrollingTextColor(bottomSplashTitle, mbSetting.scrolling_text_color);
				SkinUtils.setScrollingTextColor(btnBroweAll, mbSetting.scrolling_text_color);
			}
		}

		// Each result view is created only once and kept on the activity, so its data, page and
		// mode survive. Its ListView is rebound every time because the previous one belongs to a
		// discarded layout.
		if (mActivity.yourCollectionView == null) {
			mActivity.yourCollectionView = new SearchResultView(this,
					AppData.YOUR_COLLECTION);
		}
		mActivity.yourCollectionView
				.setListView((ListView) rootView.findViewById(R.id.yourCollList));

		if (mActivity.pastRedeempView == null) {
			mActivity.pastRedeempView = new SearchResultView(this,
					AppData.PAST_REDEMPT);
		}
		mActivity.pastRedeempView
				.setListView((ListView) rootView.findViewById(R.id.pastList));
		if (mActivity.searchView == null) {
			mActivity.searchView = new SearchResultView(this,
					AppData.SEARCH);
		}
		mActivity.searchView
				.setListView((ListView) rootView.findViewById(R.id.searchList));
		// With no current view yet, the plain search view is the default.
		if (mActivity.currView == null) {
			mActivity.currView = mActivity.searchView;
		}
		// A view left in MODE_DETAIL is moved to MODE_RELOAD, so restoring its search text later
		// does not switch the screen back to suggestions.
		if(mActivity.currView.mode == MODE_DETAIL){
			mActivity.currView.mode = MODE_RELOAD;
		}

		mActivity.initBannerSettingAPI(rootView);
		SkinUtils.setScreenBgAndBrandBarBg(rootView.findViewById(R.id.layoutList), rootView.findViewById(R.id.lvSearchInput1));
		SkinUtils.setScreenBgAndBrandBarBg(null, rootView.findViewById(R.id.bottomAdLinearLayout));
		SkinUtils.setBannerBackground(rootView.findViewById(R.id.lvHeaderLogo));
		SkinUtils.setScreenBackground((ImageView) rootView.findViewById(R.id.screenBackground));
		
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A null event comes from a soft-keyboard action, which requests results for any
				// action id. A hardware key only counts on key-up with the GO or SEARCH action.
				// Returning false keeps the default editor handling.
				if (event == null) {
					requestNewAdsCollection(mCurrView.type, false);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					if (actionId == EditorInfo.IME_ACTION_GO
							|| actionId == EditorInfo.IME_ACTION_SEARCH) {
						requestNewAdsCollection(mCurrView.type, false);
					}
				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Edits are ignored while an item or its locations are shown. A MODE_RELOAD mark
				// is consumed once and turned into MODE_DETAIL without fetching suggestions.
				// Otherwise the text becomes the view's search and opens suggestions, unless the
				// view is in MODE_INIT. For example, tapping the suggestion "pizza" sets
				// MODE_RELOAD before setText, so this watcher only flips the mode.
				if (mCurrView != null && mCurrView.mode != MODE_ITEM
						&& mCurrView.mode != MODE_LOCATION) {
					if (mCurrView.mode == MODE_RELOAD) {
						mCurrView.mode = MODE_DETAIL;
					} else {
						String textFilter = searchEditText.getEditableText()
								.toString();
						if (mCurrView.mode != MODE_INIT) {
							mCurrView.currSearch = textFilter;
							initSearchViewAfterTouch(textFilter);
						}
					}
				}
			}
		});
		
		searchEditText.setOnClickListener(this);
		// On finger-up the field enters suggestion mode with its current text and hides the sort
		// button; returning false lets the EditText still take focus and place the cursor.
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == searchEditText.getId()) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						String edit = searchEditText.getEditableText().toString();
						btnSetting.setVisibility(View.GONE);
						updateLeftLabelState(mCurrView.type);
						initSearchViewAfterTouch(edit);
					}
				}
				return false;
			}
		});

		return rootView;
	}

	/**
	 * True gives the result layout: a full-width input bar, the list frame shown and "browse all"
	 * hidden. False gives the landing layout: the bar inset 13 px at the sides and 250 px at the
	 * bottom (setMargins takes pixels), the list hidden and "browse all" shown.
	 */
	private void enableResultView(boolean isEnable) {
		if (isEnable) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			lvInputSearch.setLayoutParams(layoutParams);
			lvInputSearch.setPadding(0, 0, 0, 0);
			
			lvLayoutList.setVisibility(View.VISIBLE);
			btnBroweAll.setVisibility(View.GONE);
		} else {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(13, 0, 13, 250);
			lvInputSearch.setLayoutParams(layoutParams);

			lvLayoutList.setVisibility(View.GONE);
			btnBroweAll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the current view into MODE_SEARCH with the Cancel button showing, then loads
	 * suggestions for the given text.
	 */
	private void initSearchViewAfterTouch(String textFilter) {
		enableResultView(true);
		mCurrView.mode = MODE_SEARCH;
		btnBroweAll.setVisibility(View.GONE);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setBackgroundResource(R.drawable.bg_gray_btn);
		SkinUtils.setBackgroundBtn(btnCancel);
		viewSuggestion(textFilter);
	}

	public void clearSearchInput() {
		// Goes through the text watcher, so the current mode decides whether this also stores an
		// empty search and opens suggestions.
		searchEditText.setText("");
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btnMenu) {
			SlidingFragmentActivity activity = (SlidingFragmentActivity) getSherlockActivity();
			activity.toggle();
		} else if (viewId == R.id.browseAllButton) {
			// Switches to the result layout first, then sets MODE_DETAIL and asks for the whole
			// collection with no search text.
			initSearchViewAfterTouch("");
			mCurrView.mode = MODE_DETAIL;
			requestNewAdsCollection(mCurrView.type, true);
		} else if (viewId == R.id.CancelButton) {
			onCancelSearchMode();
		} else if (viewId == R.id.SettingButton) {
			showSortingSelectorDialog();
		}
	}

	/**
	 * The result view handles its own return to the list; here the detail and locations panels are
	 * hidden and the search panel is shown again.
	 */
	public void backToCollection() {
		mCurrView.backToCollection();
		showDetailView(false);
	}

	public void backToAdDetailView() {
		// The mode is set first because showDetailView picks between the detail and locations
		// panels by mode.
		mCurrView.mode = MODE_ITEM;
		showDetailView(true);
	}

	private void onCancelSearchMode() {
		// The two collection types go back to their result list; the search type goes back to the
		// landing layout.
		if (mCurrView.type == AppData.YOUR_COLLECTION
				|| mCurrView.type == AppData.PAST_REDEMPT) {
			returnModeResultView();
		} else {
			returnLandingSearch();
		}
	}
	
	private void returnModeResultView(){
		// MODE_DETAIL is set first so updateInputSearch turns it into MODE_RELOAD, and restoring
		// the text then does not reopen suggestions.
		mCurrView.mode = MODE_DETAIL;
		updateInputSearch();
		enableResultView(true);
		updateLayout();

		btnCancel.setVisibility(View.GONE);
		btnSetting.setVisibility(View.VISIBLE);
		BaseApplication.hideKeyboard(getActivity(), searchEditText);
	}

	/**
	 * Resets only the search type, and only when it has left MODE_INIT. It returns true when it
	 * reset the screen and false when it did nothing.
	 */
	public boolean returnLandingSearch() {
		boolean result = false;
		if (mCurrView.type == AppData.SEARCH && mCurrView.mode != MODE_INIT) {
			clearSearchInput();
			// The activity may replace its current view while resetting, so mCurrView is read
			// again right after.
			mActivity.resetCollection();

			mCurrView = mActivity.currView;
			BaseApplication.hideKeyboard(getActivity(), searchEditText);

			btnCancel.setVisibility(View.GONE);
			btnSetting.setVisibility(View.GONE);
			btnBroweAll.setVisibility(View.VISIBLE);
			enableResultView(false);
			result = true;
		}
		return result;
	}

	/**
	 * Prepares the screen for a result request and returns the handler that finishes it. The
	 * loading flag is set, and the blocking spinner appears only for the first page (page < 2), so
	 * loading page 3 keeps the list usable. Status 402 goes to handleInActiveError and returns to
	 * MODE_SEARCH, 404 goes to handleTokenInvalidError, and any other failure goes to
	 * handleTaskFailed. In every failure case no more pages are loaded.
	 */
	private HttpTask.HttpTaskHandler initHandleRequestAds() {
		mCurrView.isLoading = true;
		if (mCurrView.page < 2) {
			Alerts.Loading.show(getActivity(), false, null);
		}
		mCurrView.mode = MODE_DETAIL;
		btnCancel.setVisibility(View.GONE);
		BaseApplication.hideKeyboard(getActivity(), searchEditText);

		HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
			@Override
			public void taskFailed(int statusCode, String error) {
				mCurrView.isLoading = false;
				mCurrView.isNeedLoadMore = false;
				if (statusCode == 402) {
					mCurrView.mode = MODE_SEARCH;
					BaseApplication.handleInActiveError(getActivity(), CheckUpdatePaymentActivity.fromOutSide);
				} else if (statusCode == 404) {
					BaseApplication.handleTokenInvalidError(getActivity());
				} else {
					handleTaskFailed(statusCode, error);
				}
			}

			@Override
			public void taskCompletedSuccessful(int statusCode, String result) {
				mCurrView.isLoading = false;
				mCurrView.mode = MODE_DETAIL;
				handleTaskCompletedSuccessful(statusCode, result);
			}
		};
		return handler;
	}

	/**
	 * Texts of three or more characters ask the server. Shorter texts filter the suggestions
	 * cached on the activity: "pi" is filtered locally, while "piz" calls getSuggestionAds.
	 */
	protected void viewSuggestion(String search) {
		HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
			@Override
			public void taskFailed(int statusCode, String error) {
				if (statusCode == 402) {
					BaseApplication.handleInActiveError(getActivity(), CheckUpdatePaymentActivity.fromOutSide);
				} else if (statusCode == 404) {
					BaseApplication.handleTokenInvalidError(getActivity());
				} else {
					handleTaskFailed(statusCode, error);
				}
			}

			@Override
			public void taskCompletedSuccessful(int statusCode, String result) {
				// Skipped if the user cancelled the loading dialog. Otherwise the activity cache
				// is cleared and refilled from the JSON array of strings, with empty entries
				// dropped.
				if (!Alerts.Loading.isCancel()) {
					mActivity.getAllSuggestions().clear();
					ArrayList<String> suggestions = new ArrayList<String>();
					suggestions.add(mStrBrowseAll);

					JSONArray adsJson;
					try {
						adsJson = new JSONArray(result);
						String item;
						for (int j = 0, len = adsJson.length(); j < len; j++) {
							item = adsJson.optString(j);
							if (!TextUtils.isEmpty(item)) {
								mActivity.addSuggestion(item);
								suggestions.add(item);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// Runs even when the reply is not a valid array, so the list still
						// refreshes, holding only the entries parsed before the error after the
						// browse-all row.
						mActivity.setReloadFlag(false);
						reloadSuggestion(suggestions);
					}
				}
			}
		};
		boolean isCallAPI = false;
		if (search != null && search.length() > 2) {
			isCallAPI = true;
		}
		if (isCallAPI) {
			// The request sends the search argument, which a suggestion tap passes before the
			// field shows it.
			ApiHelper.getInstance().getSuggestionAds(Constant.appName(),
					search, handler);
		} else {
			// The local list always starts with the browse-all row; an empty search adds nothing
			// else to it.
			ArrayList<String> suggestions = new ArrayList<String>();
			suggestions.add(mStrBrowseAll);
			if (!TextUtils.isEmpty(search)) {
				for (String item : mActivity.getAllSuggestions()) {
					if (isMatch(item, search)) {
						suggestions.add(item);
					}
				}
			}
			reloadSuggestion(suggestions);
		}
	}

	/**
	 * Case-insensitive substring test: "Pizza Hut" matches "zz". Either side null or empty gives
	 * false.
	 */
	private boolean isMatch(String source, String pattern) {
		return !TextUtils.isEmpty(source) && !TextUtils.isEmpty(pattern) ? source
				.toLowerCase().contains(pattern.toLowerCase()) : false;
	}

	/**
	 * Replaces the backing list, shows the suggestion panel when the list is non-empty, refreshes
	 * the adapter and dismisses any loading spinner.
	 */
	private void reloadSuggestion(ArrayList<String> suggestions) {
		synchronized (suggestionsArr) {
			suggestionsArr = suggestions;
			if (suggestionsArr.size() > 0) {
				updateLayout();
			}
			mAdapter.notifyDataSetChanged();
		}
		Alerts.Loading.dismiss();
	}

	private void handleTaskFailed(int statusCode, String error) {
		// Does nothing if the user cancelled loading. A failure on the first page returns to
		// suggestion mode with Cancel shown, while a failed later page keeps the results already
		// listed.
		if (!Alerts.Loading.isCancel()) {
			Alerts.Loading.dismiss();
			if (mCurrView.page < 2) {
				mCurrView.mode = MODE_SEARCH;
				btnCancel.setVisibility(View.VISIBLE);
			}
			String errorMsg = getString(R.string.search_fail);
			String title = getString(R.string.setting_past_searchs);
			// Title and message depend on the collection type; the server error text, when
			// present, is appended on a new line.
			int detailType = mCurrView.type;
			if (detailType == AppData.YOUR_COLLECTION) {
				errorMsg = getString(R.string.search_fail_your);
				title = getString(R.string.setting_your_collection);
			} else if (detailType == AppData.PAST_REDEMPT) {
				errorMsg = getString(R.string.search_fail_past);
				title = getString(R.string.setting_past_collection);
			}
			if (error != null) {
				errorMsg += "\nCaused " + error;
			}
			KeepRedeempDialog.ActionOnclickListenter listener = new KeepRedeempDialog.ActionOnclickListenter() {
				@Override
				public void OnClickListener() {
					// Closing the dialog reopens the keyboard only if the view is still in
					// suggestion mode.
					if (mCurrView.mode == MODE_SEARCH)
						BaseApplication.showKeyboard(getActivity(),
								searchEditText);
				}
			};
			KeepRedeempDialog.showAlertDialog(mActivity, title, errorMsg,
					listener);
		}
	}

	/**
	 * Parses a JSON array of ad objects, skipping entries that AdsInfo.parseJsonData returns as
	 * null. Does nothing if loading was cancelled.
	 */
	private void handleTaskCompletedSuccessful(int statusCode, String result) {
		if (!Alerts.Loading.isCancel()) {
			boolean failed = false;
			ArrayList<AdsInfo> ads = new ArrayList<AdsInfo>();
			JSONArray adsJson;
			try {
				adsJson = new JSONArray(result);
				AdsInfo data;
				JSONObject item;
				for (int j = 0, len = adsJson.length(); j < len; j++) {
					item = adsJson.optJSONObject(j);
					data = AdsInfo.parseJsonData(item);
					if (data != null)
						ads.add(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				JSONObject error;
				try {
					// The server may answer with an error object instead of a list
					error = new JSONObject(result);
					// The object's "status" and "message" go to handleTaskFailed, which also
					// dismisses the spinner, and the list is left untouched.
					int statusCodeError = error.optInt("status");
					handleTaskFailed(statusCodeError,
							error.optString("message"));
					failed = true;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} finally {
				// If the reply is neither an array nor an object, failed stays false and an empty
				// page is applied. Page 1 replaces the list and later pages append to it.
				// isNeedLoadMore is true only when this page brought ads, so page 3 returning none
				// stops further paging.
				if (!failed) {
					synchronized (mCurrView.getArrAdsInfo()) {
						if (ads.size() > 0) {
							mCurrView.isNeedLoadMore = true;
						} else {
							mCurrView.isNeedLoadMore = false;
						}
						if (mCurrView.page == 1) {
							mCurrView.setArrAdsInfo(ads);
						} else {
							mCurrView.appendAdsInfo(ads);
						}
						reloadResultSearchUI();
					}
					Alerts.Loading.dismiss();
				}
			}
		}
	}

	/**
	 * Shows the result list and the sort button. An empty result opens a "no result" dialog titled
	 * by the collection type.
	 */
	public void reloadResultSearchUI() {
		updateLayout();
		mCurrView.notifyChangeData();

		btnBroweAll.setVisibility(View.GONE);
		btnSetting.setVisibility(View.VISIBLE);
		if (mCurrView.isArrAdsEmpty()) {
			String title = getString(R.string.setting_past_searchs);
			int detailType = mCurrView.type;
			if (detailType == AppData.YOUR_COLLECTION) {
				title = getString(R.string.setting_your_collection);
			} else if (detailType == AppData.PAST_REDEMPT) {
				title = getString(R.string.setting_past_collection);
			}
			KeepRedeempDialog.showAlertDialog(mActivity, title, getString(R.string.search_no_result),
					new KeepRedeempDialog.ActionOnclickListenter() {
						
						@Override
						public void OnClickListener() {
							BaseApplication.hideKeyboard(mActivity, searchEditText);
						}
					});
		} else {
			btnSetting.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Guards against a tap on a row outside the current list.
		if (position < suggestionsArr.size()) {
			if (position == 0) {
				// Row 0 is the browse-all row.
				requestNewAdsCollection(mCurrView.type, true);
			} else {
				// Suggestions are refreshed for the chosen text, and MODE_RELOAD is set before
				// setText so the watcher does not reopen suggestions. The text is set before the
				// request because requestAdsCollection reads the search from the field.
				String search = suggestionsArr.get(position);
				viewSuggestion(search);
				mCurrView.mode = MODE_RELOAD;
				searchEditText.setText(search);
				requestNewAdsCollection(mCurrView.type, false);
			}
		}
	}

	/**
	 * True shows either the locations or the detail panel, chosen by mode, in place of the search
	 * panel. False hides both, shows the search panel and refreshes the side label.
	 */
	public void showDetailView(boolean isShow) {
		if (isShow) {
			if(mCurrView.mode == MODE_LOCATION){
				locationsView.setVisibility(View.VISIBLE);
				adsDetailView.setVisibility(View.GONE);
			}else{
				locationsView.setVisibility(View.GONE);
				adsDetailView.setVisibility(View.VISIBLE);
			}
			lvSearchView.setVisibility(View.GONE);
		} else {
			locationsView.setVisibility(View.GONE);
			adsDetailView.setVisibility(View.GONE);
			lvSearchView.setVisibility(View.VISIBLE);
			updateLeftLabelState(mCurrView.type);
		}
	}

	public boolean isViewDetail() {
		return adsDetailView.isViewDetail();
	}

	/**
	 * Always hides the activity's collection view. MODE_SEARCH shows suggestions; every other mode
	 * shows the current result list.
	 */
	public void updateLayout() {
		mActivity.setCollectionVisibility(View.GONE);
		if (mCurrView.mode == MODE_SEARCH) {
			suggestionView.setVisibility(View.VISIBLE);
		} else {
			suggestionView.setVisibility(View.GONE);
			mCurrView.setVisibility(View.VISIBLE);
		}
	}

	public int getCollectionType() {
		return mCurrView.type;
	}

	/**
	 * Moves MODE_DETAIL to MODE_RELOAD before setText, so the text watcher consumes the change
	 * instead of opening suggestions.
	 */
	private void updateInputSearch() {
		if (mCurrView.mode == MODE_DETAIL)
			mCurrView.mode = MODE_RELOAD;
		searchEditText.setText(mCurrView.currSearch);
	}

	/**
	 * Switches the screen to the activity's current view. The caller must already have set
	 * mActivity.currView, because it is read here after the label and layout for the given type
	 * are set.
	 */
	public void setCurrentView(int type) {
		if (type == AppData.YOUR_COLLECTION) {
			tvLeftLabel.setText(R.string.setting_your_collection);
			enableResultView(true);
		} else if (type == AppData.PAST_REDEMPT) {
			tvLeftLabel.setText(R.string.setting_past_collection);
			enableResultView(true);
		} else {
			if (mActivity.searchView.mode == MODE_INIT) {
				BaseApplication.hideKeyboard(getActivity(), searchEditText);

				btnCancel.setVisibility(View.GONE);
				btnSetting.setVisibility(View.GONE);
				btnBroweAll.setVisibility(View.VISIBLE);
				enableResultView(false);
			}
		}
		mCurrView = mActivity.currView;
		updateInputSearch();
		// Items and locations are re-rendered from the stored ad without a server call before the
		// list is loaded and the layout refreshed.
		showDetailView(mCurrView.mode == MODE_ITEM || mCurrView.mode == MODE_LOCATION);
		if (mCurrView.mode == MODE_ITEM) {
			viewDetaiOfAds(mCurrView.currDetail,false);
		}else if(mCurrView.mode == MODE_LOCATION){
			locationsView.viewLocations(mCurrView.currDetail);
		}
		mCurrView.loadView();
		updateLayout();
	}

	/**
	 * Starts over from the first page; the request goes out for the current view's type and its
	 * freshly reset page.
	 */
	public void requestNewAdsCollection(int collectionType, boolean isAll) {
		mCurrView.resetCurrentPage();
		requestAdsCollection(mCurrView.type, mCurrView.page, isAll);
	}

	public void requestAdsCollection(int collectionType, int currentPage,
			boolean isAll) {
		// ISALL is kept on the view so sortingResult repeats the same kind of request.
		if(mCurrView != null)
			mCurrView.ISALL = isAll;
		// A filtered request raises the activity's reload flag. A browse-all request clears the
		// field and sends a null search instead.
		if (!isAll) {
			mActivity.setReloadFlag(true);
		} else {
			clearSearchInput();
		}
		if(mCurrView != null)
			mCurrView.mode = SearchFragment.MODE_DETAIL;
		updateLeftLabelState(collectionType);
		HttpTask.HttpTaskHandler handler = initHandleRequestAds();

		String search = isAll ? null : searchEditText.getEditableText()
				.toString();
		ApiHelper.getInstance().getAdsCollection(collectionType,
				AppData.LoginData.authToken, 
				AppData.LoginData.zipcode,
				search,
				mCurrView != null ? mCurrView.sortType : 0,currentPage, handler);
	}
	
	/**
	 * The label is hidden for the search type and shown with the matching title for the two
	 * collection types.
	 */
	public void updateLeftLabelState(int collectionType) {
		if (tvLeftLabel != null) {
			tvLeftLabel.setVisibility(View.GONE);
			if (collectionType == AppData.YOUR_COLLECTION 
					|| collectionType == AppData.PAST_REDEMPT) {
				if (collectionType == AppData.YOUR_COLLECTION) {
					tvLeftLabel.setText(R.string.setting_your_collection);
				} else if (collectionType == AppData.PAST_REDEMPT) {
					tvLeftLabel.setText(R.string.setting_past_collection);
				}
				tvLeftLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reads suggestionsArr directly, so reloadSuggestion only needs to swap the list and notify.
	 */
	public class SugesstionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return suggestionsArr == null ? 0 : suggestionsArr.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < getCount()) {
				return suggestionsArr.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflate = LayoutInflater
						.from(SearchFragment.this.getActivity());
				view = inflate.inflate(R.layout.result_view, null);
			}
			String item = suggestionsArr.get(position);
			if (item != null) {
				TextView title = (TextView) view.findViewById(R.id.tvData);
				if (title != null)
					title.setText(item);
				// Row 0, the browse-all row, is blue and centred; the other rows are black and
				// left-aligned.
				if (position == 0) {
					title.setTextColor(getResources().getColor(R.color.blue));
					title.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.CENTER_HORIZONTAL);
				} else {
					title.setTextColor(Color.BLACK);
					title.setGravity(Gravity.LEFT);
				}
			}
			return view;
		}
	}

	/**
	 * Starts empty rather than null and is replaced as a whole by reloadSuggestion.
	 */
	private ArrayList<String> suggestionsArr = new ArrayList<String>();
	/**
	 * Choice pending in the sort dialog; it is applied only when OK is pressed.
	 */
	private int selected = 0;

	public void showSortingSelectorDialog() {

		// The array index is the sort type sent to the server, so this order must match sortType:
		// 0 relevancy, 1 distance, 2 alphabetical, 3 post time.
		final String[] items = { getString(R.string.sort_relevancy),
				getString(R.string.sort_distance),
				getString(R.string.sort_alpha), getString(R.string.sort_posttime) };

		selected = mCurrView.sortType;
		// Creating and Building the Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sort_title)
				.setSingleChoiceItems(items, mCurrView.sortType,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selected = which;
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Requests again only on a real change: with sortType 0, picking
								// row 1 calls sortingResult(1), while picking row 0 does nothing.
								if (selected != mCurrView.sortType){
									sortingResult(selected);
								}
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Keeps the view's ISALL flag, so a browse-all listing stays unfiltered after re-sorting.
	 */
	public void sortingResult(int sortType) {
		mCurrView.sortType = sortType;
		requestNewAdsCollection(mCurrView.type, mCurrView.ISALL);
	}

	/**
	 * Fills the detail panel for one ad and rebinds its buttons to this ad on every call. With
	 * requestAPI true a fresh copy is fetched, and its handler calls back here with false, so the
	 * fetch happens once.
	 */
	public void viewDetaiOfAds(final AdsInfo adInfo, boolean requestAPI){
		if(adsDetailView != null){
			// Ads in "your collection" show a disabled "kept" button instead of the keep action.
			if (mCurrView.type == AppData.YOUR_COLLECTION) {
				adsDetailView.btnKeep.setText(getText(R.string.btn_kept));
				adsDetailView.btnKeep.setEnabled(false);
			} else {
				adsDetailView.btnKeep.setText(getText(R.string.btn_keep));
				adsDetailView.btnKeep.setEnabled(true);
			}
			adsDetailView.btnKeep.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KeepRedeempDialog dialog = new KeepRedeempDialog(
							mActivity, R.id.dlgKeepRedeemptCase);
					dialog.setKeepContent(mActivity, adInfo.title,
							adInfo.message, mActivity
							.getString(R.string.dlg_keep),
							new KeepRedeempDialog.ActionOnclickListenter() {
								@Override
								public void OnClickListener() {
									keepAnAds(adInfo);
								}
							});
					dialog.show();
				}
			});
			
			// ADS_TYPE_REDEEM ads can be redeemed; every other type offers sharing instead.
			if (adInfo.ad_type_id == AppData.ADS_TYPE_REDEEM) {
				adsDetailView.btnRedeem.setText(getText(R.string.btn_redeem_now));
			} else {
				adsDetailView.btnRedeem.setText(getText(R.string.btn_share_title));
			}

			adsDetailView.btnRedeem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkRedemptAdsOrShare(adInfo);
				}
			});
			// The locations button appears only for ads with enable_locations; tapping it sets
			// MODE_LOCATION before showDetailView, which picks the panel by mode.
			if(adInfo.enable_locations){
				adsDetailView.btnSeeLocations.setVisibility(View.VISIBLE);
				adsDetailView.btnSeeLocations.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(locationsView != null){
							mCurrView.mode = MODE_LOCATION;
							showDetailView(true);
							locationsView.viewLocations(adInfo);
						}
					}
				});
			}else{
				adsDetailView.btnSeeLocations.setVisibility(View.GONE);
			}

			adsDetailView.setAdsDetailView(adInfo);
			
			if (requestAPI) {
				requestAdsDetail(adInfo);
			}
		}
	}
	/**
	 * Redeemable ads get a confirmation dialog that shows their expiry date and calls redeemAnAds
	 * on confirm; all other ads open the share chooser.
	 */
	private void checkRedemptAdsOrShare(final AdsInfo adInfo) {
		if (adInfo.ad_type_id == AppData.ADS_TYPE_REDEEM) {
			String title = getResources().getString(
					R.string.redeem_confirm_title);
			KeepRedeempDialog dialog = new KeepRedeempDialog(
					mActivity, R.id.dlgKeepRedeemptCase);
			String expires = String.format(mActivity
					.getString(R.string.dlg_expires),
					BaseApplication
							.dateToNumericString(adInfo.active_to));
			dialog.setRedeempContent(title, adInfo.title, expires,
					mActivity
							.getString(R.string.dlg_btn_Redeem),
					new KeepRedeempDialog.ActionOnclickListenter() {
						@Override
						public void OnClickListener() {
							redeemAnAds(adInfo);
						}
					});
			dialog.show();
		} else {
			showSharingPopup(adInfo);
		}
	}
	
	private void showSharingPopup(final AdsInfo adInfo) {
		String[] items = getResources().getStringArray(R.array.share_string_array);
		Alerts.showSelectorDialog(getActivity(), "", items, getString(R.string.cancel_title), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 sends an SMS and index 1 an email, in the order of
					// R.array.share_string_array; other indexes do nothing.
					switch (which) {
					case 0:
						sendSMS(adInfo);
						break;
					case 1:
						sendEmail(adInfo);
						break;

					default:
						break;
					}
					
				}
		});
	}
	
	/**
	 * Fetches one ad by id and re-renders it. A failure other than 402 or 404 shows the error text
	 * as a toast, and a reply that is not a JSON object is only logged.
	 */
	private void requestAdsDetail(AdsInfo adInfo) {
		if (adInfo != null) {
			HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
				@Override
				public void taskFailed(int statusCode, String error) {
					if (statusCode == 402) {
						BaseApplication.handleInActiveError(getActivity(), CheckUpdatePaymentActivity.fromOutSide);
					} else if (statusCode == 404) {
						BaseApplication.handleTokenInvalidError(getActivity());
					} else
						BaseApplication.makeToastMsg(error);
				}

				@Override
				public void taskCompletedSuccessful(int statusCode,
						String result) {
					JSONObject item;
					try {
						item = new JSONObject(result);
						AdsInfo data = AdsInfo.parseJsonData(item);
						if (data != null){
							// Only refresh the detail while the activity is still alive
							if(getActivity() != null && !getActivity().isFinishing()){
								viewDetaiOfAds(data,false);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			ApiHelper.getInstance().getAdsDetail(AppData.LoginData.authToken,
					Integer.toString(adInfo.id), handler);
		}
	}

	/**
	 * A null ad shows an error dialog without any request. The spinner is shown before posting and
	 * dismissed by handlePostAdsResult.
	 */
	private void keepAnAds(final AdsInfo ads) {
		if (ads == null) {
			KeepRedeempDialog.showAlertDialog(mActivity,
					"Keep confirmation", getString(R.string.destail_error), 
					null);
		} else {
			HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
				@Override
				public void taskFailed(int statusCode, String error) {
					if (statusCode == 402) {
						BaseApplication.handleInActiveError(getActivity(), CheckUpdatePaymentActivity.fromOutSide);
					} else if (statusCode == 404) {
						BaseApplication.handleTokenInvalidError(getActivity());
					}else if (statusCode == 205){
						// Status 205 reaches taskFailed, yet keeping is reported as successful.
						handlePostAdsResult("Keep successfully !!!", ads);
					} else {
						String errMsg = "Keep an Ads failed!!!";
						if(!TextUtils.isEmpty(error))
							errMsg += " Caused of " + error;
						handlePostAdsResult(errMsg, ads);
					}
				}

				@Override
				public void taskCompletedSuccessful(int statusCode,
						String result) {
					handlePostAdsResult("Keep successfully !!!", ads);
				}
			};
			Alerts.Loading.show(mActivity, false, null);
			ApiHelper.getInstance().postKeepAnAds(getActivity(),
					AppData.LoginData.authToken, ads.id, handler);
		}
	}

	/**
	 * Here status 205 means the offer was already redeemed. On success a "redeemed" dialog shows
	 * the expiry and the current time, and it is shown only while the activity is not finishing.
	 */
	private void redeemAnAds(final AdsInfo ads) {
		if (ads == null) {
			KeepRedeempDialog.showAlertDialog(mActivity,
			getString(R.string.redeem_confirm_title),
			getString(R.string.destail_error), 
			null);
		} else {
			HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
				@Override
				public void taskFailed(int statusCode, String error) {
					if (statusCode == 402) {
						BaseApplication.handleInActiveError(getActivity(), CheckUpdatePaymentActivity.fromOutSide);
					} else if (statusCode == 404) {
						BaseApplication.handleTokenInvalidError(getActivity());
					} else {
						String errMsg ;
						if (statusCode == 205){
							errMsg = "OOPS. This offer has already been redeemed";
						}else{
							errMsg = "Redeem failed !!!";
							if(!TextUtils.isEmpty(error))
								errMsg += " Caused of " + error;
						}
						handlePostAdsResult(errMsg, ads);
					}
				}

				@Override
				public void taskCompletedSuccessful(int statusCode,
						String result) {
					if (!Alerts.Loading.isCancel()) {
						Alerts.Loading.dismiss();
						final KeepRedeempDialog dialog = new KeepRedeempDialog(
								mActivity, R.id.dlgRedeemCase);
						String title = mActivity
								.getString(R.string.redeem_confirm_title);
						String expires = String.format(mActivity
								.getString(R.string.dlg_expires),
								BaseApplication
										.dateToNumericString(ads.active_to));
						dialog.setRedeemedDlgContent(
								title,
								ads.title,
								expires,
								mActivity
										.getString(R.string.dlg_redeemed),
								BaseApplication
										.dateTimeToString(new Date()),
								mActivity.getString(R.string.dlg_close),
								new KeepRedeempDialog.ActionOnclickListenter() {
									@Override
									public void OnClickListener() {
										dialog.dismiss();
									}
								});
						if(!mActivity.isFinishing())
							dialog.show();
					}
				}
			};
			Alerts.Loading.show(mActivity, false, null);
			ApiHelper.getInstance().postReemptAnAds(getActivity(),
					AppData.LoginData.authToken, ads.id, handler);
		}
	}
	
	/**
	 * Does nothing if loading was cancelled; otherwise closes the spinner and shows the message
	 * under the ad's title.
	 */
	private void handlePostAdsResult(final String message, final AdsInfo adInfo) {
		if (!Alerts.Loading.isCancel()) {
			Alerts.Loading.dismiss();
			KeepRedeempDialog.showAlertDialog(mActivity,
					adInfo.title, message, null);
		}
	}

	private void sendSMS(AdsInfo info) {
		Uri uri = Uri.parse("sms:");
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Starts the intent only if some activity resolves the "sms:" view intent; with none,
		// nothing is shown to the user.
		List<ResolveInfo> res = getActivity().getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (res != null && res.size() != 0) {
			// The share text travels in the "sms_body" extra.
			sendIntent.putExtra("sms_body", shareContentString(info));
			try {
				startActivity(sendIntent);
			} catch (ActivityNotFoundException e) {
				BaseApplication.makeToastMsg("CCannot find any Send SMS package.");
			}
		}
	}

	private void sendEmail(AdsInfo info) {
		StringBuilder builder = new StringBuilder();
		String title ="";
		// A missing title leaves the subject empty, as in "mailto:?subject=&body=...".
		if(!TextUtils.isEmpty(info.title)){
			title = info.title;
		}
		// The subject and body are encoded, so characters such as '&' or '?' in the text stay
		// inside their fields.
		builder.append("mailto:" + "?subject="+ Uri.encode(title));
		builder.append("&body=" + Uri.encode(shareContentString(info)));

		String mailString = builder.toString();
		Uri uri = Uri.parse(mailString);
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
		if (sendIntent != null) {
			try {
				startActivity(sendIntent);
			} catch (ActivityNotFoundException e) {
				BaseApplication.makeToastMsg("Cannot find any Send email package.");
			}
		}
	}
	
	/**
	 * Joins title, message, description and footer with blank lines between them. Missing parts
	 * become empty but their separators stay, so an ad with only the title "Deal" and no footer
	 * gives "Deal" followed by six newlines.
	 */
	private String shareContentString(AdsInfo info){
		StringBuilder builder = new StringBuilder();
		String title= "",footer = "",description = "", message ="";
		if(!isNullorEmpty(info.title)){
			title = info.title;
		}
		if(AppData.SETTINGS != null && AppData.SETTINGS.mobile_setting != null 
				&& !isNullorEmpty(AppData.SETTINGS.mobile_setting.message_footer)){
			footer = AppData.SETTINGS.mobile_setting.message_footer;
		}
		if(!isNullorEmpty(info.description)){
			description = info.description;
		}
		if(!isNullorEmpty(info.message)){
			message = info.message;
		}
		builder.append( title + "\n\n"
				+ message + "\n\n"
				+ description + "\n\n"
				+ footer);
		return builder.toString();
	}
	
	private boolean isNullorEmpty(String s){
		// Also treats the literal text "null", in any letter case, as empty.
		return TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s);
	}
	
	/**
	 * Opens the gallery only when the ad has photos; otherwise a dialog reports that there are
	 * none.
	 */
	public void viewPhotoAd(AdsInfo item){
		if(item.adPhotos.size() > 0){
			selectedAdsPhotoView = item;
			Intent intent = new Intent(getActivity(), GalleryActivity.class);
			getActivity().startActivity(intent);
		}else{
			KeepRedeempDialog.showAlertDialog(getActivity(), "Ads Gallery", "No Photo of this Ads",null);
		}
	}
}
