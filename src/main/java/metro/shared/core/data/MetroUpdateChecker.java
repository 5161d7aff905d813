/*
 * Metro's GTFS update check; it adds nothing to the shared checker but its own type.
 */
package metro.shared.core.data;

import androidx.fragment.app.FragmentActivity;

import com.gallatec.transittracker.database.UpdateChecker;

/**
 * The Metro GTFS database update check.
 */
public class MetroUpdateChecker extends UpdateChecker {
    public MetroUpdateChecker(FragmentActivity activity) {
        super(activity);
    }
}
