/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the old Google Play services maps
 * library (a support-library Fragment with getMap(), which no served play-services-maps version
 * has). Its view is a plain FrameLayout that the stand-in GoogleMap fills with the marker list; no
 * map is drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        mMap = new GoogleMap(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mMap = null;
        super.onDestroyView();
    }

    /**
     * The map of this fragment's view, or null while the fragment has no view.
     */
    public final GoogleMap getMap() {
        // Never null here while a view exists, whereas the real getMap() also gives null without
        // Google Play services.
        return mMap;
    }
}
