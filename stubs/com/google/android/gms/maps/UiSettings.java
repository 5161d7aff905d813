// Stand-in for the Google Maps SDK's UiSettings: stores the flag.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean rotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
