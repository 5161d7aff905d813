package metro.shared.core.data;

import android.content.Context;

import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.ui.Route;

import java.io.IOException;

import metro.shared.core.ui.MetroRoute;

/**
 * Metro's GTFS database. Name and version only name the helper file; queries run on gtfs.sqlite.
 */
public class MetroDatabase extends GtfsDatabase {

    public MetroDatabase(Context context) throws IOException {
        super(context, "gtfs", 1);
    }

    /**
     * Routes built here are MetroRoutes, so they compare numeric codes first, by value.
     */
    @Override
    protected Route createRoute(String route, String name) {
        return new MetroRoute(route, name);
    }
}
