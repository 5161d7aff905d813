// Stand-in for the Google Maps SDK's MapView: holds one GoogleMap, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * getMapAsync delivers the map even before onCreate, which the SDK needs first; lifecycle calls
 * just set state.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    String state = "new";

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) { state = "created"; }
    public void onResume() { state = "resumed"; }
    public void onPause() { state = "paused"; }
    public void onDestroy() { state = "destroyed"; }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }
}
