// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, lines, camera and info window that a real map would show, and draws none of
 * them. Tests act as the user would through longPress, tap, tapMarker and dragMarker, and read
 * the map through getMarkers, getPolylines, getInfoWindowMarker, getInfoWindow and
 * getCameraPosition. All calls belong on the main thread.
 */
public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener
    {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener
    {
        /** Returns true when it handled the click, so the map shows no info window itself. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener
    {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter
    {
        /** The whole window, or null for the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean cameraChangePending = false;
    private boolean myLocationEnabled = false;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnCameraChangeListener onCameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap()
    {
    }

    /**
     * The stand-in draws no tiles, so the type changes nothing.
     */
    public void setMapType(int type)
    {
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled()
    {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener)
    {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener)
    {
        onMarkerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        onCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * The markers on the map, in the order they were added. Marker.remove takes one out.
     */
    public List<Marker> getMarkers()
    {
        return markers;
    }

    /**
     * The lines on the map, in the order they were added. Polyline.remove takes one out.
     */
    public List<Polyline> getPolylines()
    {
        return polylines;
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    /**
     * A projection for the camera as it is now; later camera moves do not change it.
     */
    public Projection getProjection()
    {
        return new Projection(camera);
    }

    public void moveCamera(CameraUpdate update)
    {
        camera = update.apply(camera);

        // As on a real map, the listener hears of the camera after the moves made in one pass of
        // the main looper, and only of the final position.
        if(!cameraChangePending)
        {
            cameraChangePending = true;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    cameraChangePending = false;
                    if(onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
                }
            });
        }
    }

    /**
     * The stand-in does not animate: the camera jumps as in moveCamera.
     */
    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
    {
        moveCamera(update);
        if(callback != null) callback.onFinish();
    }

    /**
     * Shows the marker's info window, built by the info window adapter, in place of any other; null
     * hides it. Marker.showInfoWindow and hideInfoWindow call this.
     */
    public void showInfoWindow(Marker marker)
    {
        infoWindowMarker = marker;
        infoWindow = null;
        if(marker != null && infoWindowAdapter != null)
        {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if(infoWindow == null) infoWindow = infoWindowAdapter.getInfoContents(marker);
        }
    }

    /**
     * The marker whose info window shows, or null.
     */
    public Marker getInfoWindowMarker()
    {
        return infoWindowMarker;
    }

    /**
     * The view the info window adapter gave for the window that shows, or null (no window, or the
     * map's default one with the marker's title and snippet).
     */
    public View getInfoWindow()
    {
        return infoWindow;
    }

    /**
     * Test hook: the user presses and holds the map at point.
     */
    public void longPress(LatLng point)
    {
        if(onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(point);
    }

    /**
     * Test hook: the user taps the map at point, away from any marker. The info window closes.
     */
    public void tap(LatLng point)
    {
        showInfoWindow(null);
        if(onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    /**
     * Test hook: the user taps a visible marker. Unless the click listener handles it, the marker's
     * info window shows.
     */
    public void tapMarker(Marker marker)
    {
        if(!marker.isVisible()) return;
        if(onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
    }

    /**
     * Test hook: the user presses and holds a visible, draggable marker and drags it to point. The
     * drag listener hears of the start, the move and the end.
     */
    public void dragMarker(Marker marker, LatLng point)
    {
        if(!marker.isVisible() || !marker.isDraggable()) return;
        if(onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(point);
        if(onMarkerDragListener != null) onMarkerDragListener.onMarkerDrag(marker);
        if(onMarkerDragListener != null) onMarkerDragListener.onMarkerDragEnd(marker);
    }
}
