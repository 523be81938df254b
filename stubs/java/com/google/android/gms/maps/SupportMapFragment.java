/*
 * Stand-in for the Google Maps fragment (not rebuilt here): its view holds the marker views of
 * the stand-in GoogleMap in this folder.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markerViews = new LinearLayout(getActivity());
        markerViews.setOrientation(LinearLayout.VERTICAL);
        mMap = new GoogleMap(markerViews);
        return markerViews;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
