/*
 * Stand-in for the Google Maps marker icon (see GoogleMap in the folder above).
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
