// Stand-in for the Google Maps SDK's GoogleMap: keeps markers, polylines, camera and listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * animateCamera here moves the camera at once, exactly as moveCamera does, so getCameraPosition
 * gives the end position straight after the call, whereas the SDK animates over time.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    int mapType = MAP_TYPE_NORMAL;
    boolean trafficEnabled;
    OnCameraChangeListener cameraChangeListener;
    OnMarkerClickListener markerClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) { mapType = type; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        final CameraPosition position = update.apply(camera, view.getWidth(), view.getHeight());
        camera = position;
        // Delivered later, to the listener set by then, as the SDK does after the camera moved.
        main.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(position);
        });
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
}
