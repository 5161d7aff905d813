package com.gallatec.transittrackerfree.ui;

import com.gallatec.transittracker.ui.TransitTrackerActivity;

/**
 * Main activity of a flavour that may show ads; the free app shows none.
 */
public abstract class AdTransitTrackerActivity extends TransitTrackerActivity {

    /**
     * Each concrete flavour activity supplies both values.
     */
    public abstract boolean isAdEnabled();

    public abstract int getAdMobId();
}
