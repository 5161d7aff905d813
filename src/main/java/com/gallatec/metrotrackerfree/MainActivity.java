/*
 * Launch activity for the free flavour: it uses the ad-capable base activity but turns ads off. It
 * plugs in the Metro update checker and a MetroLiteConfig card contract.
 */
package com.gallatec.metrotrackerfree;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.database.UpdateChecker;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittrackerfree.ui.AdTransitTrackerActivity;

import metro.shared.core.data.MetroUpdateChecker;

public class MainActivity extends AdTransitTrackerActivity {

    @Override
    protected UpdateChecker createUpdateChecker(FragmentActivity activity) {
        return new MetroUpdateChecker(activity);
    }

    @Override
    public CardContract createCardContract() {
        return new MetroLiteConfig();
    }

    /**
     * Returning false turns ads off even though getAdMobId still supplies an ad unit resource.
     */
    @Override
    public boolean isAdEnabled() {
        return false;
    }

    /**
     * Returns a string resource id from the metrotracker R class, not the string itself.
     */
    @Override
    public int getAdMobId() {
        return com.gallatec.metrotracker.R.string.admob_id;
    }
}
