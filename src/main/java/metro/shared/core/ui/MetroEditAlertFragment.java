package metro.shared.core.ui;

import android.view.View;

import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;

/**
 * Alert editor of the Metro app. Metro's destination filter matches a vehicle's trip number, and
 * no list of a route's trips is available, so no destination is offered: it stays null and every
 * vehicle of the route counts.
 */
public class MetroEditAlertFragment extends EditAlertFragment {
    public MetroEditAlertFragment() {
    }

    @Override
    protected void loadStops(String destinationName) {
        // destinationName is ignored; no direction choice is offered, so the spinner is hidden.
        directionSpinner.setVisibility(View.GONE);
    }

    @Override
    protected boolean hasStopSelection() {
        // With no stop choice, getSelectedStop's null is the only answer.
        return false;
    }

    @Override
    protected String getSelectedStop() {
        return null;
    }
}
