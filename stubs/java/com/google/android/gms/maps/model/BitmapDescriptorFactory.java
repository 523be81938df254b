/*
 * Stand-in for the Google Maps icon factory (see GoogleMap in the folder above).
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
