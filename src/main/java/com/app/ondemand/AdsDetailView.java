/*
 * Fills and shows a detail panel for one ad inside a parent view owned by SearchFragment. The
 * constructor binds the widgets, applies the settings labels and skin, and hides the panel;
 * setAdsDetailView then loads an AdsInfo and makes the panel visible. Taps on the back button and
 * on the image go to the controller. The inner LocationsAdapter reads the same adInfo field, so
 * its rows follow whichever ad was last passed to setAdsDetailView.
 */
package com.app.ondemand;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ondemand.api.Constant;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.provider.AdLocation;
import com.app.ondemand.provider.AdsInfo;
import com.app.ondemand.utils.SkinUtils;

public class AdsDetailView implements View.OnClickListener {
	private LinearLayout rootview;
	private TextView tvClosetDetailTextView;
	private ImageView ivIcon;

	private TextView tvTitle, tvInfo, tvDesc;
	private Button backButton;
	private SearchFragment controller;

	public Button btnKeep;
	public Button btnRedeem;
	public Button btnSeeLocations;

	private AdsInfo adInfo;
	private TextView detailInfoTitle;
	private TextView tvDescTitle;

	public AdsDetailView(ViewGroup parentView, SearchFragment controller) {
		super();
		this.controller = controller;
		rootview = (LinearLayout) parentView.findViewById(R.id.lvAdsDetail);
		TextView infoTitleLbl = (TextView) parentView.findViewById(R.id.infoTitleLbl);
		
		tvDescTitle = (TextView) parentView.findViewById(R.id.descTitleLbl);
		tvClosetDetailTextView = (TextView) parentView
				.findViewById(R.id.closetDetailTextView);

		// The section labels are replaced only when both the settings and their mobile part have
		// been loaded; otherwise the layout's own text stays.
		if (null != AppData.SETTINGS) {
			MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
			if (null != mbSetting) {
				setText(infoTitleLbl,mbSetting.label_info);
				setText(tvDescTitle,mbSetting.label_description);
			}
		}

		ivIcon = (ImageView) parentView.findViewById(R.id.ivDetailThumb);
		detailInfoTitle=(TextView) parentView.findViewById(R.id.detailInfoTitle);
		tvTitle = (TextView) parentView.findViewById(R.id.detailTitleTextView);
		tvInfo = (TextView) parentView.findViewById(R.id.infoDetail);
		tvDesc = (TextView) parentView.findViewById(R.id.descDetail);

		btnKeep = (Button) parentView.findViewById(R.id.btnKeep);
		btnRedeem = (Button) parentView.findViewById(R.id.btnRedeem);
		btnSeeLocations = (Button) parentView.findViewById(R.id.btnSeeLocations);
		SkinUtils.setScreenBgAndBrandBarBg(
				null,
				parentView.findViewById(R.id.barView));
		SkinUtils.setBackgroundBtn((Button)parentView.findViewById(R.id.leftButton));
		backButton = (Button) parentView.findViewById(R.id.leftButton);
		backButton.setOnClickListener(this);

		// The panel starts hidden and appears only after setAdsDetailView receives a non-null ad;
		// isViewDetail reports false until then.
		setVisibility(View.GONE);
	}

	private void setText(TextView view,String value){
		view.setText(value);
	}
	
	public Button getBackButton() {
		return backButton;
	}

	/**
	 * A null ad is ignored, leaving the panel and its previous content as they were. The back
	 * button skin is applied again each time an ad is shown.
	 */
	public void setAdsDetailView(AdsInfo currAdInfo) {
		if (null != currAdInfo) {
			adInfo = currAdInfo;
			setVisibility(View.VISIBLE);
			SkinUtils.setBackgroundBtn(backButton);
			BaseApplication.displayImage(adInfo.ad_image, ivIcon);
			// The listener reads the adInfo field at tap time, so it opens the ad currently shown;
			// each call replaces the previous listener with a new one.
			ivIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					controller.viewPhotoAd(adInfo);
				}
			});
			
			tvTitle.setText(adInfo.title);
			// The info heading shows only for ads whose type id equals ADS_NOT_INFO (-1); any
			// other type hides it.
			if(adInfo.ad_type_id == AppData.ADS_NOT_INFO){
				detailInfoTitle.setVisibility(View.VISIBLE);
			}else{
				detailInfoTitle.setVisibility(View.GONE);
			}
			tvInfo.setText(adInfo.message);
			// A description that is empty or is the literal text "null" in any letter case counts
			// as absent: the text is cleared and its heading hidden, so the previous ad's
			// description never stays on screen.
			if(!TextUtils.isEmpty(adInfo.description)&&!"null".equalsIgnoreCase(adInfo.description)){
				tvDesc.setText(adInfo.description);
				tvDescTitle.setVisibility(View.VISIBLE);
			}else{
				tvDesc.setText("");
				tvDescTitle.setVisibility(View.GONE);
			}
			if (adInfo.enable_locations) {
				tvClosetDetailTextView.setVisibility(View.VISIBLE);
				// The stored distance is divided by 1000.0 before the mile conversion; for example
				// 2500 becomes 2.5 before it is converted.
				double distance = Constant.convertToMile(adInfo.distance / 1000.0);
				tvClosetDetailTextView.setText(String.format(SearchFragment.CLOSET,
						distance));
			} else {
				tvClosetDetailTextView.setVisibility(View.GONE);
			}
		}
	}

	public void setVisibility(int visibility) {
		rootview.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; any other id falls through with no effect.
		switch (v.getId()) {
		case R.id.leftButton:
			controller.backToCollection();
			break;

		default:
			break;
		}
	}

	public boolean isViewDetail() {
		return rootview.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Rows come from the outer view's adInfo.adLocations; with no ad or no list the count is zero,
	 * and getItem then returns null.
	 */
	public class LocationsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ((adInfo != null && adInfo.adLocations != null) ? adInfo.adLocations
					.size() : 0);
		}

		@Override
		public Object getItem(int pos) {
			if (null != adInfo && pos < getCount()) {
				return adInfo.adLocations.get(pos);
			}
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The row's two TextViews are cached in a ViewHolder tag, so recycled rows skip the
			// lookups.
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) controller.getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.location_item_view,
						parent, false);

				viewHolder = new ViewHolder();
				viewHolder.distance = (TextView) convertView
						.findViewById(R.id.distanceTextview);
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.addressTextview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			AdLocation item = adInfo.adLocations.get(position);
			if (null != item) {
				viewHolder.address.setText(item.address);
				// The same distance in miles as the locations list shows.
				viewHolder.distance.setText(String.format(SearchFragment.CLOSET,
						Constant.convertToMile(AdsLocationsView.calcDistance(item.latitude, item.longitude) / 1000)));
			}

			return convertView;
		}

	}

	/**
	 * Holds a row's two TextViews and is stored as that row view's tag.
	 */
	static class ViewHolder {
		TextView distance;
		TextView address;
	}
}
