/*
 * Stand-in for the Google Maps renderer (not rebuilt here). It draws no map: each marker is a
 * plain tappable view, its icon described by its title, in the map fragment's view, and a tap on
 * it goes to the marker click listener.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup mMarkerViews;
    private OnMarkerClickListener mListener;

    GoogleMap(ViewGroup markerViews) {
        mMarkerViews = markerViews;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition(), options.getTitle());
        ImageView view = new ImageView(mMarkerViews.getContext());
        view.setImageResource(options.getIcon().getResourceId());
        view.setContentDescription(marker.getTitle());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Result ignored; the real map centres and opens the info window on false.
                    mListener.onMarkerClick(marker);
                }
            }
        });
        mMarkerViews.addView(view);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mListener = listener;
    }
}
