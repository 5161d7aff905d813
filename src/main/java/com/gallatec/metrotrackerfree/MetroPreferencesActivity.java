/*
 * Preferences screen for the free flavour, whose file handling goes through a new MetroLiteConfig.
 */
package com.gallatec.metrotrackerfree;

import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.ui.PreferencesActivity;

public class MetroPreferencesActivity extends PreferencesActivity {
    @Override
    protected CardContract createFileMover() {
        return new MetroLiteConfig();
    }
}
