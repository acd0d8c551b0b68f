// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker
{
    private final GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible;
    private boolean draggable;

    /**
     * Made by GoogleMap.addMarker, which also puts it on the map.
     */
    public Marker(GoogleMap map, MarkerOptions options)
    {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        visible = options.visible;
        draggable = options.draggable;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public void setPosition(LatLng position)
    {
        this.position = position;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public void setSnippet(String snippet)
    {
        this.snippet = snippet;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isDraggable()
    {
        return draggable;
    }

    public void setDraggable(boolean draggable)
    {
        this.draggable = draggable;
    }

    /**
     * Asks the map's info window adapter for the window's view. Only one info window shows at a
     * time.
     */
    public void showInfoWindow()
    {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow()
    {
        if(isInfoWindowShown()) map.showInfoWindow(null);
    }

    public boolean isInfoWindowShown()
    {
        return map.getInfoWindowMarker() == this;
    }

    public void remove()
    {
        hideInfoWindow();
        map.getMarkers().remove(this);
    }
}
