/*
 * Lists the services of one route that run on a chosen date, and opens the stop list or the map
 * from them. onActivityCreated restores or defaults the date, adds a date picker button, and asks
 * the ScheduleStops from the arguments to load its schedule. The load callback stores the schedule
 * and fills the list through reloadServices. Picking a date reloads the list once a schedule
 * exists, tapping a service pushes a StopsFragment, and the map item pushes a ScheduleMapFragment.
 * The date survives recreation as epoch milliseconds under "date".
 */
package com.gallatec.transittracker.ui.schedule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.util.DateTimePickers;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.ui.TrackerListFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertoptions.Destination;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleFragment extends TrackerListFragment {
    /**
     * Read from the arguments in onActivityCreated. Tapping a service writes its name and days
     * into this object, and the same object is handed on to StopsFragment.
     */
    private ScheduleStops stops;
    private SharedPreferences preferences;
    private boolean lightTheme;
    /**
     * Either the loaded schedule or, with combine_services on, the result of forDate for the
     * selected date.
     */
    private Schedule schedule;
    /**
     * The date the service list is filtered by; it comes from saved state, from the current time,
     * or from the picker.
     */
    private Date selectedDate;

    public static ScheduleFragment newInstance(ScheduleStops stops) {
        ScheduleFragment f = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putParcelable("schedule_stops", stops);
        f.setArguments(args);
        return f;
    }

    /**
     * schedule must be non-null: the load callback sets it first, and the picker callback checks
     * it before calling this.
     */
    private void reloadServices() {
        // With combine_services on (default true), schedule is replaced by its combined form for
        // selectedDate. With it off, the loaded schedule is listed as it is.
        if (this.preferences.getBoolean("combine_services", true)) {
            this.schedule = this.stops.getSchedule().forDate(this.selectedDate);
            // Shows the warning on each reload whose combined result reports unordered stops.
            if (this.schedule.isUnordered()) {
                new AlertDialog.Builder(getActivity()).setMessage("When combining services for this route, some errors in the data were detected.\n\nIf you see problems with the order of the stops, uncheck 'Combine Services' in the settings.").setPositiveButton(R.string.ok, null).show();
            }
        }
        // A new adapter is built on every reload, and it holds only the services returned for
        // selectedDate.
        ArrayAdapter<Service> adapter = new ServiceAdapter(getActivity(), this.lightTheme, this.schedule.getServicesForDate(this.selectedDate));
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A date this instance already holds is kept. Only an unset date is restored from saved
        // state or set to the current time.
        if (this.selectedDate == null) {
            if (savedInstanceState != null) {
                this.selectedDate = new Date(savedInstanceState.getLong("date"));
            } else {
                this.selectedDate = new Date();
            }
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.lightTheme = this.preferences.getString("theme", "light").equals("light");
        LayoutInflater inflater = getLayoutInflater();
        // The button style follows the theme, which defaults to light.
        final Button spinnerButton = (Button) inflater.inflate(this.lightTheme ? R.layout.spinner_button_light : R.layout.spinner_button_dark, null);
        final DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateTimePickers.showDatePicker(getActivity(), df, spinnerButton, new DateTimePickers.DateCallback() {
                    @Override
                    public void accept(Calendar calendar, String dateAsString) {
                        ScheduleFragment.this.selectedDate = calendar.getTime();
                        if (ScheduleFragment.this.schedule != null) {
                            ScheduleFragment.this.reloadServices();
                        }
                    }
                });
            }
        });
        // The button shows the starting date here; later picks go through the picker call, which
        // is given the button.
        spinnerButton.setText(df.format(this.selectedDate));
        ((LinearLayout) getView().findViewById(R.id.date_layout)).addView(spinnerButton);
        this.stops = getArguments().getParcelable("schedule_stops");
        // The schedule field stays null until this callback runs, and a failed load never runs it.
        // Until then the map item does nothing and a picked date is listed by the callback.
        this.stops.loadSchedule(getActivity(), getRepository(), this.selectedDate, new ScheduleStops.InitializationListener() {
            @Override
            public void onInitialized() {
                ScheduleFragment.this.schedule = ScheduleFragment.this.stops.getSchedule();
                ScheduleFragment.this.reloadServices();
            }
        });
        ((ListView) getView().findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the same date-filtered list the adapter was built from. It
                // matches the tapped row only while schedule and selectedDate are the same as at
                // the last reload.
                Service service = ScheduleFragment.this.schedule.getServicesForDate(ScheduleFragment.this.selectedDate).get(position);
                ScheduleFragment.this.stops.setServiceName(service.getName());
                // The days are stored in their toString form.
                ScheduleFragment.this.stops.setServiceDays(service.getDays().toString());
                // true lets the following stop and times screens offer favoriting.
                StopsFragment fragment = StopsFragment.newInstance(ScheduleFragment.this.stops, ScheduleFragment.this.selectedDate, true);
                FragmentTransaction transaction = ScheduleFragment.this.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.fragment_container, fragment, "fragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflating when a map item is already present or when the fragment is detached.
        if (menu.findItem(R.id.map) == null && getActivity() != null) {
            inflater.inflate(R.menu.schedule_service, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_service_fragment, null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the schedule loads, tapping the map item does nothing here; the superclass call
        // still runs for every item.
        if (item.getItemId() == R.id.map && this.schedule != null) {
            // When no services run on the selected date, a toast appears instead of an empty map.
            if (this.schedule.getServicesForDate(this.selectedDate).size() > 0) {
                ScheduleMapFragment fragment = ScheduleMapFragment.newInstance(this.schedule, getTrackerActivity().getDependencies().isEnabled(), getTrackerActivity().getDependencies().getContentType());
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.fragment_container, fragment, "fragment");
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                Toast.makeText(getActivity(), R.string.schedule_map_no_service, Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        ((TransitTrackerActivity) getActivity()).selectDrawerItem(Destination.SCHEDULES);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedDate is null only if state is saved before onActivityCreated runs; the key is
        // then left out.
        if (this.selectedDate != null) {
            outState.putLong("date", this.selectedDate.getTime());
        }
    }
}
