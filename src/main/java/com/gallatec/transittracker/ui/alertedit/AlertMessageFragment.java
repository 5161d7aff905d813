/*
 * Shows one alert built from its argument bundle: the alert message with its time in the device's
 * time format, an optional description, and a checkbox offering to track the named vehicle. The
 * close button pops this fragment off the back stack. When the box is ticked, it also starts
 * vehicle monitoring through a controller obtained from the repository. Views are filled in
 * onActivityCreated, after onCreateView has inflated the layout.
 */
package com.gallatec.transittracker.ui.alertedit;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.VehicleMonitoringRequest;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertoptions.Destination;
import com.gallatec.transittracker.ui.track.MonitoringController;

import java.util.Date;

public class AlertMessageFragment extends TrackerFragment
{
    /**
     * The bundle is expected to carry alert_time, alert_vehicle_number, alert_description and
     * alert_message; nothing here checks for them.
     */
    public static AlertMessageFragment newInstance(Bundle bundle)
    {
        AlertMessageFragment fragment = new AlertMessageFragment();

        fragment.setArguments(bundle);

        return(fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        boolean lightTheme;
        Resources resources = getResources();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Only the value light counts as the light theme; any other stored value selects dark, and
        // a missing preference defaults to light.
        lightTheme = preferences.getString("theme", "light").equals("light");

        View layout = getView();

        // Switch to the dark theme unless the light theme is selected
        if (!lightTheme)
        {
            getActivity().setTheme(R.style.TransitTrackerThemeDark);
        }

        // A missing alert_time gives 0 milliseconds, which is the epoch.
        Date alertTime = new Date(getArguments().getLong("alert_time", 0));
        final String vehicleNumber = getArguments().getString("alert_vehicle_number");
        java.text.DateFormat localTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        String description = getArguments().getString("alert_description");
        TextView descriptionText = layout.findViewById(R.id.description);

        // alert_description must be present or the length call throws; an empty description hides
        // its view.
        if (description.length() > 0)
        {
            descriptionText.setText(description);
        }
        else
        {
            descriptionText.setVisibility(View.GONE);
        }

        String alertText = getString(R.string.alert_message, localTimeFormat.format(alertTime), getArguments().getString("alert_message"));

        ((TextView)layout.findViewById(R.id.message)).setText(alertText);

        final CheckBox checkBox = layout.findViewById(R.id.track_vehicle_checkbox);

        // The vehicle number is placed into the checkbox label through the track_vehicle_ format
        // string.
        checkBox.setText(resources.getString(R.string.track_vehicle_, vehicleNumber));
        layout.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (checkBox.isChecked())
                {
                    // Start vehicle tracking and clean up this fragment with the back stack pop
                    VehicleMonitoringRequest request = getRepository().createMonitor().createVehicleRequest(-1, vehicleNumber);
                    MonitoringController controller = getRepository().createMonitoringController(getTrackerActivity());

                    // In both branches the fragment is popped first; tracking starts only
                    // afterwards, and only when the box is ticked.
                    getFragmentManager().popBackStack();
                    controller.start(MonitoringRequestType.Vehicles, request, true);
                }
                else
                {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // Inflated without a parent; the fragment manager adds the returned view to its container.
        return(inflater.inflate(R.layout.alert_message, null));
    }

    @Override
    public void onResume()
    {
        // Each resume marks Alerts as the selected drawer entry.
        super.onResume();
        ((TransitTrackerActivity)getActivity()).selectDrawerItem(Destination.ALERTS);
    }
}
