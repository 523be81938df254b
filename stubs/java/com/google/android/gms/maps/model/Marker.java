/*
 * Stand-in for the Google Maps marker (see GoogleMap in the folder above).
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng mPosition;
    private final String mTitle;

    public Marker(LatLng position, String title) {
        mPosition = position;
        mTitle = title;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
