/*
 * Fills the detail panel of the shared track map for Metro vehicles. bindDetailView resets the
 * panel, bindStateDetail shows or hides fields for the current request and its failure state, and
 * bindVehicleDetail writes the route, vehicle number, report age and result position. The position
 * is one-based, so selected index 0 of 3 vehicles reads 1 and 3. Filtering is off: no filter item
 * is made and no vehicle is filtered out. Route names come from the shared cache first, and
 * otherwise from a Metro database that is opened and closed for each lookup.
 */
package com.gallatec.metrotracker.ui.track;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.RouteMonitoringRequest;
import com.gallatec.transittracker.ui.track.MonitoringState;
import com.gallatec.transittracker.ui.track.NamedId;
import com.gallatec.transittracker.ui.track.TrackMapFragment;
import metro.shared.core.data.MetroDatabase;

public class MetroMonitoringViewBinder extends TrackMapFragment {

    public MetroMonitoringViewBinder() {
        super(false);
    }

    @Override
    protected MonitoringState createMonitoringState(MonitoringRequest request) {
        return new MetroMonitoringState(request);
    }

    @Override
    protected NamedId createFilterItem(Vehicle vehicle) {
        return null;
    }

    @Override
    protected String getNoFilterLabel() {
        return "no filter";
    }

    /**
     * This is the placeholder state: the number shows the n/a string, while the count and update
     * time are blank.
     */
    @Override
    protected void bindDetailView(ViewGroup detailView) {
        ((TextView) detailView.findViewById(R.id.number)).setText(R.string.n_a);
        ((TextView) detailView.findViewById(R.id.result_count)).setText("");
        ((TextView) detailView.findViewById(R.id.update)).setText("");
    }

    @Override
    protected boolean isFilteredOut(Vehicle vehicle, String filterText) {
        return false;
    }

    @Override
    protected void bindVehicleDetail(final MonitoringState state, ViewGroup detailView, boolean vehicleChanged, Vehicle vehicle) {
        // The broadcast goes out only when vehicleChanged is true. It carries the vehicle's route
        // under the current_route extra.
        if (vehicleChanged) {
            final Intent intent = new Intent("com.gallatec.transittracker.TrackMapFragment.ACTION_ROUTE_UPDATED");
            intent.putExtra("current_route", vehicle.getRoute());

            getActivity().sendBroadcast(intent);
        }

        // Tries the shared route-name cache first; a non-null result skips opening the database.
        String routeName = GtfsDatabase.getCachedRouteName(vehicle.getRoute());

        // Not cached yet: look the route name up in the database
        if (routeName == null) {
            // Declared outside the try so the finally block can close it. If the constructor or
            // query throws, the trace is printed, routeName stays null, and that null is still
            // passed into the route label below.
            GtfsDatabase database = null;
            try {
                database = new MetroDatabase(getActivity());
                routeName = database.queryRouteName(vehicle.getRoute());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        }
        ((TextView) detailView.findViewById(R.id.route)).setText(resources.getString(R.string.route_name, vehicle.getRoute(), routeName));
        ((TextView) detailView.findViewById(R.id.number)).setText(vehicle.getNumber());
        // Splits the last report age, treated as seconds, into minutes and seconds. For example,
        // 125 gives "2m5s", while 45 gives "45s" because a zero minute part is left out.
        int mins = vehicle.getLastReport() / 60;
        int secs = vehicle.getLastReport() % 60;
        ((TextView) detailView.findViewById(R.id.update)).setText(String.format("%s%s", mins > 0 ? mins + "m" : "", secs + "s"));
        ((TextView) detailView.findViewById(R.id.result_count)).setText(resources.getString(R.string.result, Integer.toString(state.getSelectedIndex() + 1), Integer.toString(state.getVehicleCount())));
    }

    @Override
    protected void bindStateDetail(MonitoringState state, boolean showDetail, ViewGroup detailView) {
        detailView.findViewById(R.id.number_label).setVisibility(showDetail ? View.VISIBLE : View.GONE);
        detailView.findViewById(R.id.number).setVisibility(showDetail ? View.VISIBLE : View.GONE);

        // The result count appears only when detail is shown and there is more than one result.
        detailView.findViewById(R.id.result_count).setVisibility(showDetail && !state.isSingleResult() ? View.VISIBLE : View.GONE);
        detailView.findViewById(R.id.update_label).setVisibility(showDetail ? View.VISIBLE : View.GONE);
        detailView.findViewById(R.id.update).setVisibility(showDetail ? View.VISIBLE : View.GONE);

        // Only route requests take their label from the request itself, and this type check guards
        // the cast below.
        if (state.getRequest().getRequestType() == MonitoringRequestType.Routes) {
            final RouteMonitoringRequest request = (RouteMonitoringRequest) state.getRequest();
            final TextView route = detailView.findViewById(R.id.route);
            route.setText(resources.getString(R.string.route_name, request.getNumber(), request.getRouteName()));
        }

        // The stale data indicator follows hasFailed regardless of showDetail, so it can appear
        // even while the detail fields are hidden.
        detailView.findViewById(R.id.stale_data_indicator).setVisibility(state.hasFailed() ? View.VISIBLE : View.GONE);
    }
}
