/*
 * Shows the selected ad's locations as markers on a Google map. onCreate checks Google Play
 * Services first. If they are available, it takes the GoogleMap from the mapview fragment and adds
 * one pin per AdLocation in SearchFragment.selectedAdsPhotoView; otherwise it shows the library's
 * error dialog and draws no markers. A marker tap rebuilds an AdLocation from the marker and hands
 * it to AdsLocationsView.showOptionLocationView.
 */
package com.app.ondemand;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.app.ondemand.provider.AdLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationMapView extends FragmentActivity {
    private GoogleMap gmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_location);

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (status == ConnectionResult.SUCCESS) {
            // Google Play Services are available
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapview);
            gmap = supportMapFragment.getMap();

            // Runs only on the success branch, because gmap is assigned only there.
            addAllLocationOverlay();
        } else {

            int requestCode = 10;

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
                    requestCode);
            dialog.show();

        }

    }

    private void addAllLocationOverlay() {
        // add all locations overlay
        if (SearchFragment.selectedAdsPhotoView != null) {

            for (final AdLocation location : SearchFragment.selectedAdsPhotoView.adLocations) {
                LatLng position = new LatLng(location.latitude,
                        location.longitude);
                // The marker title carries the address, which the click listener reads back as the
                // location's address.
                gmap.addMarker(new MarkerOptions().position(position)
                        .title(location.address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.location_marker_pin_map)));

            }
            gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker mark) {
                    LatLng latLng = mark.getPosition();

                    // Only address, latitude and longitude are restored from the marker; every
                    // other AdLocation field keeps its default value.
                    AdLocation location = new AdLocation();
                    location.address = mark.getTitle();
                    location.latitude = latLng.latitude;
                    location.longitude = latLng.longitude;

                    AdsLocationsView.showOptionLocationView(
                            LocationMapView.this, location);

                    // Returning false lets the map also do its default marker behaviour, which
                    // centres the camera and opens the info window.
                    return false;
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared selection when the screen is closed, just as GalleryActivity does; a
        // rotation keeps it for the recreated map.
        if (isFinishing()) SearchFragment.selectedAdsPhotoView = null;
        super.onDestroy();
    }
}
