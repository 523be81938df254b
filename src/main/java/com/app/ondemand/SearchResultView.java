/*
 * Keeps the state of one paged ad list for a SearchFragment: the ads array, page counter, loading
 * flags and display mode. It binds a ListView to the inner DetailAdapter. When the list is
 * scrolled near its end in MODE_DETAIL, it asks the controller for the next page. Tapping a row
 * switches to MODE_ITEM and has the controller show that ad. This class sets isLoading to true but
 * never back to false, so the caller must clear it after each page arrives or paging stops.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ondemand.api.Constant;
import com.app.ondemand.provider.AdsInfo;

import java.util.ArrayList;

/**
 * Holds one paged list of ads for a SearchFragment. mode is MODE_DETAIL while the collection is
 * shown and MODE_ITEM after an item has been opened. Only MODE_DETAIL triggers loading more pages
 * on scroll.
 */
public class SearchResultView implements AdapterView.OnItemClickListener {

	public ListView adsListView;

	/**
	 * The default is replaced by the constructor's type argument.
	 */
	public int type = AppData.SEARCH;
	public ArrayList<AdsInfo> addsArr = new ArrayList<AdsInfo>();
	public AdsInfo currDetail = null;
	/**
	 * The page counter is incremented before each request, so the first scroll-triggered request
	 * asks for page 2.
	 */
	public int page = 1;

	public boolean isLoading = false;
	/**
	 * Within this class, only resetCurrentPage sets this flag, and scroll paging is blocked while
	 * it is false.
	 */
	public boolean isNeedLoadMore = true;
	public int mode = SearchFragment.MODE_INIT;
	public boolean ISALL = false;
	public int sortType = 0;
	public String currSearch = "";

	private DetailAdapter mDetailAdapter;

	private SearchFragment mController;

	public SearchResultView(SearchFragment controller, int type) {
		mController = controller;
		mDetailAdapter = new DetailAdapter(controller.getActivity());
		this.type = type;
	}

	/**
	 * Must be called before setVisibility or notifyChangeData, because both use adsListView.
	 */
	public void setListView(ListView listView) {
		adsListView = listView;
		adsListView.setAdapter(mDetailAdapter);
		adsListView.setOnItemClickListener(this);
		adsListView.setOnScrollListener(scrollListener);
	}

	public void loadView() {
		// An initial fetch happens only for types YOUR_COLLECTION and PAST_REDEMPT, and only when the
		// list is null or empty. The boolean passed along tells whether a search term is set.
		if ((addsArr == null || addsArr.size() <= 0) && (type == AppData.YOUR_COLLECTION || type == AppData.PAST_REDEMPT)) {
			this.mode = SearchFragment.MODE_DETAIL;
			mController.requestNewAdsCollection(type, !TextUtils.isEmpty(currSearch));
		}
	}

	public void notifyChangeData() {
		// Locks whichever list object addsArr holds at this moment.
		synchronized (addsArr) {
			mDetailAdapter.notifyDataSetChanged();
		}
	}

	public void setVisibility(int visibility) {
		adsListView.setVisibility(visibility);
	}

	// Requests the next page when the list is scrolled near its end
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Worked example: with 20 items, first visible item 15 and 4 visible, 15 + 4 = 19 >=
			// 19, so the next page loads. The totalItemCount > 0 check stops an empty list from
			// firing, since 0 + 0 >= -1 would otherwise be true.
			if (mode == SearchFragment.MODE_DETAIL && !isLoading && (firstVisibleItem + visibleItemCount >= totalItemCount - 1) && totalItemCount > 0
					&& isNeedLoadMore && mController != null) {
				isLoading = true;
				page = page + 1;
				mController.requestAdsCollection(type, page, false);
			}
		}
	};

	/**
	 * The list, page and load flags are kept, so paging resumes where it stopped before the item
	 * was opened.
	 */
	public void backToCollection() {
		this.mode = SearchFragment.MODE_DETAIL;
		currDetail = null;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Switching to MODE_ITEM stops scroll paging while the detail view is shown; backToCollection
		// switches it back to MODE_DETAIL.
		this.mode = SearchFragment.MODE_ITEM;
		// getAds returns null for a position at or beyond the list size, and that null is passed
		// on to the controller.
		currDetail = getAds(position);
		mController.viewDetaiOfAds(currDetail, true);
		mController.showDetailView(true);
	}

	public void resetCurrentPage() {
		page = 1;
		isNeedLoadMore = true;
	}

	public void resetView() {
		// Clearing in place keeps the same list object the adapter reads from; the caller still
		// has to notify for the rows to disappear.
		addsArr.clear();
		resetCurrentPage();
	}

	public void setArrAdsInfo(ArrayList<AdsInfo> ads) {
		// Replaces the list reference, and the adapter reads addsArr through the outer instance,
		// so it sees the new list on its next refresh.
		addsArr = ads;
	}

	public void appendAdsInfo(ArrayList<AdsInfo> ads) {
		addsArr.addAll(ads);
	}

	public ArrayList<AdsInfo> getArrAdsInfo() {
		return addsArr;
	}

	public AdsInfo getAds(int position) {
		return position >= addsArr.size() ? null : addsArr.get(position);
	}

	public boolean isArrAdsEmpty() {
		return addsArr == null || addsArr.size() == 0;
	}

	public class DetailAdapter extends BaseAdapter {
		private Context mContext;

		public DetailAdapter(Activity ctx) {
			this.mContext = ctx;
		}

		public int getCount() {
			return SearchResultView.this.addsArr == null ? 0 : SearchResultView.this.addsArr.size();
		}

		public Object getItem(int pos) {
			return pos < getCount() ? SearchResultView.this.addsArr.get(pos) : null;
		}

		public long getItemId(int pos) {
			// Row ids are the ads' own ids, and a position past the end gives -1.
			return pos < getCount() ? SearchResultView.this.addsArr.get(pos).id : -1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DetailViewHolder viewHolder;
			// A row is inflated only when no recycled view is offered; otherwise the holder stored
			// in its tag is reused, which avoids repeated findViewById calls.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.collection_item_thumb_view, parent, false);

				viewHolder = new DetailViewHolder();
				viewHolder.thumb = (ImageView) convertView.findViewById(R.id.ivThumb);

				viewHolder.txTitle = (TextView) convertView.findViewById(R.id.titleTextView);
				viewHolder.txInfo = (TextView) convertView.findViewById(R.id.infoTitle);
				viewHolder.txDesc = (TextView) convertView.findViewById(R.id.detailTextView);

				viewHolder.txCloset = (TextView) convertView.findViewById(R.id.closetTextView);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DetailViewHolder) convertView.getTag();
			}

			final AdsInfo item = SearchResultView.this.addsArr.get(position);
			if (item != null) {
				viewHolder.txTitle.setText(item.title);
				viewHolder.txDesc.setText(item.message);

				BaseApplication.displayImage(item.ad_image, viewHolder.thumb);
				// The info label is shown only for ads whose ad_type_id is ADS_NOT_INFO.
				viewHolder.txInfo.setVisibility(item.ad_type_id == AppData.ADS_NOT_INFO ? View.VISIBLE : View.GONE);

				if (item.enable_locations && item.adLocations.size() > 0) {
					viewHolder.txCloset.setVisibility(View.VISIBLE);

					// item.distance is divided by 1000.0 before convertToMile; for example, 2500
					// becomes 2.5 and the converted value fills the CLOSET format.
					double distance = Constant.convertToMile(item.distance / 1000.0);
					viewHolder.txCloset.setText(String.format(SearchFragment.CLOSET, distance));
				} else {
					viewHolder.txCloset.setVisibility(View.GONE);
				}

				// The click listener is set again on every bind, so a recycled row opens its
				// current ad rather than the one it showed before.
				viewHolder.thumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mController.viewPhotoAd(item);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Holds child views for one row.
	 */
	static class DetailViewHolder {
		ImageView thumb;

		TextView txTitle;
		TextView txInfo;
		TextView txDesc;
		TextView txCloset;
	}
}
