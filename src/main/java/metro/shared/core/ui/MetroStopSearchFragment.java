/*
 * Metro's stop picker: it gives the shared stop search its database and row adapter, and
 * newInstance passes the route number in the arguments.
 */
package metro.shared.core.ui;

import android.content.Context;
import android.os.Bundle;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.ui.Stop;
import com.gallatec.transittracker.ui.StopSearchFragment;
import com.gallatec.transittracker.ui.adapter.StopAdapter;

import java.io.IOException;
import java.util.List;

import shared.metro.core.ui.MetroStopAdapter;

/**
 * Metro's stop picker, optionally limited to the stops of one route.
 */
public class MetroStopSearchFragment extends StopSearchFragment {

    public MetroStopSearchFragment() {
    }

    public static MetroStopSearchFragment newInstance(String routeNumber) {
        MetroStopSearchFragment fragment = new MetroStopSearchFragment();
        Bundle args = new Bundle();
        // Passed as an argument so it survives recreation of the fragment; a null route number is
        // stored as it is.
        args.putString("route_number", routeNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected GtfsDatabase createDatabase(Context context) throws IOException {
        // The database comes from the repository's backend instead of being opened here.
        return getRepository().createBackend(context);
    }

    @Override
    protected StopAdapter createAdapter(Context context, List<Stop> stops, boolean light) {
        // The light flag picks the row layout; the row height is read in whole pixels from a
        // dimension resource.
        return new MetroStopAdapter(context, stops, light ? R.layout.simple_list_item_2_light : R.layout.simple_list_item_2_dark,
                context.getResources().getDimensionPixelSize(R.dimen.simple_list_item_2_height));
    }
}
