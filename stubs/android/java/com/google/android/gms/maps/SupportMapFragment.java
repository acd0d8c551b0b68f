// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Declared in a layout as <fragment class="com.google.android.gms.maps.SupportMapFragment">.
 */
public class SupportMapFragment extends Fragment
{
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No tiles are drawn: a plain view in a map's background colour stands in the map's place.
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    public GoogleMap getMap()
    {
        if(map == null) map = new GoogleMap();
        return map;
    }
}
