/*
 * Metro's stop list adapter, passing the stops, row layout and row height in pixels straight to
 * the shared adapter.
 */
package shared.metro.core.ui;

import android.content.Context;

import com.gallatec.transittracker.ui.Stop;
import com.gallatec.transittracker.ui.adapter.StopAdapter;

import java.util.List;

public class MetroStopAdapter extends StopAdapter {

    public MetroStopAdapter(Context context, List<Stop> stops, int layoutId, int rowHeight) {
        super(context, stops, layoutId, rowHeight);
    }
}
