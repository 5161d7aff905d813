package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import h.e.e;

public final class zak extends e<Object, Drawable> {
    public zak() {
        // Passes 10 as the capacity to the superclass constructor.
        super(10);
    }
}
