/*
 * Application class for the free flavour; it gives the app a MetroLiteConfig as its card contract,
 * as MainActivity does.
 */
package com.gallatec.metrotrackerfree;

import com.gallatec.transittracker.TransitTrackerApplication;
import com.gallatec.transittracker.util.CardContract;

public class MetroTransitTrackerApplication extends TransitTrackerApplication {
    @Override
    public CardContract createCardContract() {
        return new MetroLiteConfig();
    }
}
