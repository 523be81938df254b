/*
 * Shows an ad's locations as a list sorted nearest first, lets the user narrow it by typing part
 * of an address, and offers a map or directions for a tapped row. viewLocations switches the
 * controller to location mode, sorts the ad's list in place and hands it to the adapter. Each text
 * change runs CustomFilter, which builds a subset from the full adInfo.adLocations and publishes
 * it back into the adapter. The back button returns the controller to detail mode, and the map
 * button passes the ad through the static SearchFragment.selectedAdsPhotoView before starting
 * LocationMapView. Every distance is measured from the position held in AppData.LoginData.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ondemand.api.Constant;
import com.app.ondemand.provider.AdLocation;
import com.app.ondemand.provider.AdsInfo;
import com.app.ondemand.utils.GeoLocation;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AdsLocationsView implements View.OnClickListener,AdapterView.OnItemClickListener {
	private LinearLayout rootview;
	private Button backButton;
	private Button mapButton;
	private ListView locationsView;
	private EditText filterEditText;
	private SearchFragment controller;
	private LocationsAdapter mAdapter;
	private AdsInfo adInfo;
	private Button clearButton;

	public AdsLocationsView(ViewGroup parentView, SearchFragment controller) {
		super();
		this.controller = controller;
		rootview = (LinearLayout) parentView.findViewById(R.id.lvAdsLocations);
		locationsView = (ListView) parentView.findViewById(R.id.locationsList);
		locationsView.setOnItemClickListener(this);
		filterEditText = (EditText) parentView.findViewById(R.id.filterEditText);
		// Field initializers run before the constructor body, so searchFilterWatcher already
		// exists at this point.
		filterEditText.addTextChangedListener(searchFilterWatcher);
		backButton = (Button) parentView.findViewById(R.id.leftLocationButton);
		backButton.setOnClickListener(this);

		mapButton = (Button) parentView.findViewById(R.id.rightLocationButton);
		mapButton.setOnClickListener(this);
		clearButton = (Button) parentView.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(this);
		SkinUtils.setScreenBgAndBrandBarBg(
				null,
				parentView.findViewById(R.id.barLocationView));

		// The panel stays hidden until viewLocations is called.
		setVisibility(View.GONE);

		mAdapter = new LocationsAdapter();
		locationsView.setAdapter(mAdapter);
	}

	public Button getBackButton() {
		return backButton;
	}
	
	public Button getMapButton(){
		return mapButton;
	}

	/**
	 * currAdInfo must be non-null, because it is dereferenced without a check. The watcher is
	 * detached while the filter box is cleared, so clearing does not start a filter run against
	 * the previous ad. It is attached again at the end so that typing filters the new list.
	 */
	public void viewLocations(AdsInfo currAdInfo) {
		if (null != controller && null != controller.mCurrView) {
			controller.mCurrView.mode = SearchFragment.MODE_LOCATION;
		}
		SkinUtils.setBackgroundBtn(clearButton);
		SkinUtils.setBackgroundBtn(backButton);
		SkinUtils.setBackgroundBtn(mapButton);
		setVisibility(View.VISIBLE);
		filterEditText.removeTextChangedListener(searchFilterWatcher);
		filterEditText.setText("");
		adInfo = currAdInfo;
		// Sorting changes the ad's own list, so both the unfiltered result of CustomFilter and
		// every filtered subset keep nearest-first order.
		if (adInfo.adLocations != null) {
			Collections
					.sort(adInfo.adLocations, new LocationComparator());
		}
		synchronized (this.adInfo) {
			if (mAdapter != null) {
				mAdapter.setData(adInfo.adLocations);
				mAdapter.notifyDataSetChanged();
			}
		}
		filterEditText.addTextChangedListener(searchFilterWatcher);
	}

	public void setVisibility(int visibility) {
		rootview.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftLocationButton:
			// Returns the controller to detail mode and shows the detail view before hiding this
			// panel.
			controller.mCurrView.mode = SearchFragment.MODE_DETAIL;
			controller.showDetailView(true);
			setVisibility(View.GONE);
			break;
		case R.id.rightLocationButton:
			// The ad is handed over through a static field on SearchFragment, which
			// LocationMapView can read after it starts. The field is set on every tap, so the map
			// shows the ad currently listed.
			SearchFragment.selectedAdsPhotoView = adInfo;
			Intent mapview = new Intent(controller.getActivity(),
					LocationMapView.class);
			controller.getActivity().startActivity(mapview);
			break;
		case R.id.clearButton:
			if (null != filterEditText) {
				// Clearing the text fires the watcher with an empty constraint, which restores the
				// full sorted list.
				filterEditText.setText("");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes the adapter's rows, so after filtering a tap opens the row shown.
		final AdLocation location = (AdLocation) mAdapter.getItem(position);
		if (null != location) {
			showOptionLocationView(controller.getActivity(), location);
		}
	}

	/**
	 * Static, so any activity can reuse it. The first dialog action opens a geo URI centred on the
	 * location and labelled with its encoded address; the second asks for directions from the
	 * device's current position. Locale.ENGLISH keeps a dot as the decimal separator, so %f
	 * renders 48.5 as "48.500000" rather than "48,500000".
	 */
	public static void showOptionLocationView(final Activity activity,
			final AdLocation location) {
		KeepRedeempDialog.showAlertLocationDialog(activity, location.address,
				new KeepRedeempDialog.ActionOnclickListenter() {

					@Override
					public void OnClickListener() {
						String uri = String
								.format(Locale.ENGLISH,
										"geo:%f,%f?q=%s@%f,%f",
										location.latitude, location.longitude,
										Uri.encode(location.address), location.latitude,
										location.longitude);
						Log.d("AdsLocationsView", "uri = " + uri);
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(uri));
						// startActivity throws when no installed app handles the intent; the error
						// is logged and the dialog action ends quietly.
						try {
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("AdsLocationsView", "open mapview error");
						}
					}
				}, new KeepRedeempDialog.ActionOnclickListenter() {

					@Override
					public void OnClickListener() {
						// updateLocation can return null, and in that case a toast is shown
						// instead of opening directions.
						Location srcLocation = GeoLocation
								.getInstance(BaseApplication.getContext())
								.updateLocation();
						if (null != srcLocation) {
							String uri = String
									.format(Locale.ENGLISH,
											"http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
											srcLocation.getLatitude(),
											srcLocation.getLongitude(),
											location.latitude,
											location.longitude);
							Log.d("AdsLocationsView", "uri = " + uri);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							try {
								activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
								Log.d("AdsLocationsView",
										"open mapview to show direction error");
							}
						} else {
							BaseApplication
									.makeToastMsg("Cannot get your current location.");
						}
					}
				});
	}

	static class ViewHolder {
		TextView distance;
		TextView address;
	}

	/**
	 * As android.widget.Filter arranges, performFiltering runs on a worker thread and
	 * publishResults on the UI thread.
	 */
	public class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults result = new FilterResults();
			if (null == adInfo) {
				result.values = new ArrayList<AdLocation>();
				result.count = 0;
				return result;
			}
			// Matching is a case-insensitive substring test on the address, so typing "main" keeps
			// "12 Main St". An empty constraint returns the ad's full list itself rather than a
			// copy.
			if (constraint.length() != 0) {
				ArrayList<AdLocation> filterRs = new ArrayList<AdLocation>();
				String filterString = constraint.toString().toLowerCase();
				for (AdLocation location : adInfo.adLocations) {
					if (location.address.toLowerCase().contains(filterString)) {
						filterRs.add(location);
					}
				}
				result.values = filterRs;
				result.count = filterRs.size();
			} else {
				result.values = adInfo.adLocations;
				result.count = adInfo.adLocations.size();
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// The adapter's list is swapped and the change is announced together, so the ListView
			// redraws with the new rows.
			if (mAdapter != null) {
				synchronized (mAdapter) {
					mAdapter.setData((ArrayList<AdLocation>) results.values);
					mAdapter.notifyDataSetChanged();
				}
			}

		}
	}

	public class LocationsAdapter extends BaseAdapter implements Filterable {
		/**
		 * The list currently on screen: either the ad's full list or the last filtered subset.
		 */
		ArrayList<AdLocation> adLocations = new ArrayList<AdLocation>();
		CustomFilter filter = new CustomFilter();

		public void setData(ArrayList<AdLocation> locations) {
			this.adLocations = locations;
		}

		@Override
		public int getCount() {
			return adLocations != null ? adLocations.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			// Returns null when pos reaches the count or when no ad has been loaded.
			if (null != adInfo && pos < getCount()) {
				return adLocations.get(pos);
			}
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) controller.getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.location_item_view, parent,
						false);

				viewHolder = new ViewHolder();
				viewHolder.distance = (TextView) convertView
						.findViewById(R.id.distanceTextview);
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.addressTextview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			AdLocation item = adLocations.get(position);
			if (null != item) {
				viewHolder.address.setText(item.address);
				// calcDistance returns metres, so the division by 1000 gives km for the mile
				// conversion.
				double distance = Constant.convertToMile(calcDistance(
						item.latitude, item.longitude) / 1000);
				viewHolder.distance.setText(String.format(SearchFragment.CLOSET,
						distance));
			}

			return convertView;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

	}

	public static class LocationComparator implements
			Comparator<AdLocation> {

		@Override
		public int compare(AdLocation left, AdLocation right) {
			// Equal distances return 0; Collections.sort is stable, so tied locations keep their
			// original order.
			int rs = 0;
			if (null == left || null == right) {
				return rs;
			}
			double distance0 = calcDistance(left.latitude, left.longitude);
			double distance1 = calcDistance(right.latitude, right.longitude);

			// Returns -1 when left is nearer, so Collections.sort puts the nearest location first;
			// null entries compare as equal.
			if (distance0 != distance1) {
				rs = distance0 < distance1 ? -1 : 1;
			}
			return rs;
		}

	}

	// Distance from the user's stored position, in metres
	public static double calcDistance(double latitude, double longtitude) {
		// distanceBetween writes its result into the array, and index 0 holds the straight-line
		// distance.
		float[] results = new float[1];
		Location.distanceBetween(AppData.LoginData.latitude, AppData.LoginData.longtitude, latitude, longtitude, results);
		return results[0];
	}

	private TextWatcher searchFilterWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before,
				int count) {
			// Each keystroke queues a filter run; the adapter's list is replaced when its results
			// are published.
			if (mAdapter != null) {
				mAdapter.getFilter().filter(cs);
			}
		}

	};
}
