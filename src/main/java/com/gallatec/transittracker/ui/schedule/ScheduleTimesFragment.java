/*
 * Shows the scheduled trips between two stops of one route. newInstance packs the stops, date and
 * favorite flag into arguments. onActivityCreated asks ScheduleStops to load the schedule, and its
 * callback fills the route and service fields, pairs origin and destination times, turns them into
 * dated trips, sorts them and hands them to a ScheduleTimeAdapter wired to the hide-past checkbox.
 * The favorite menu entry saves the stops only after that callback has set service, and the two
 * list items lead to alert editing or route tracking.
 */
package com.gallatec.transittracker.ui.schedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Days;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.ui.TrackerListFragment;
import com.gallatec.transittracker.ui.alertedit.EditAlertFragment;
import com.gallatec.transittracker.ui.alertoptions.ListCallback;
import com.gallatec.transittracker.ui.alertoptions.ListItems;
import com.gallatec.transittracker.ui.track.MonitoringController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ScheduleTimesFragment extends TrackerListFragment implements ListCallback {
    /**
     * The argument keys written here are the ones onActivityCreated and onCreateOptionsMenu read
     * back; addFavoritesOption decides whether the favorite menu is inflated.
     */
    static public ScheduleTimesFragment newInstance(ScheduleStops routeSought,
                                                    Date date, boolean addFavoritesOption) {
        ScheduleTimesFragment fragment = new ScheduleTimesFragment();
        Bundle args = new Bundle();
        args.putParcelable("schedule_stops", routeSought);
        args.putSerializable("date", date);
        args.putBoolean("allow_favorite", addFavoritesOption);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set by the load callback and read later by onItemClick, showItems and the favorite dialog.
     */
    private String routeNumber;
    private String routeName;
    private Schedule schedule;
    private Service service;
    private String serviceName;
    private Days days;
    private Stop originStop;
    private Stop destinationStop;

    /**
     * Walks both lists up to the shorter length and copies a pair only when both times are
     * non-empty, so the output lists stay index-aligned; e.g. origin 08:00, empty, 09:00 against
     * destination 08:30, 08:45, empty adds only the pair 08:00 and 08:30.
     */
    private void addNonEmptyPairs(List<String> originList, List<String> destinationList,
                                  List<String> nonEmptyOrigin, List<String> nonEmptyDestination) {
        for (int i = 0; i < originList.size() && i < destinationList.size(); i++) {
            String originTime = originList.get(i);
            String destinationTime = destinationList.get(i);
            if (originTime.length() > 0 && destinationTime.length() > 0) {
                nonEmptyOrigin.add(originTime);
                nonEmptyDestination.add(destinationTime);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Item 0 opens the alert editor for this route; item 1 starts route tracking. These match
        // the order of the two items added in showItems, so the two must change together.
        if (position == 0) {
            AlertDefinition alert = getRepository().getDefinition();
            alert.setRouteNumber(routeNumber);
            EditAlertFragment fragment = getTrackerActivity().getFragmentFactory().createAlertFragment(alert);
            // The editor is added over this fragment and pushed on the back stack, so back returns
            // to these times with the slide-down animation.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            transaction.add(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (position == 1) {
            MonitoringController monitoringController = getRepository().createMonitoringController(getTrackerActivity());
            MonitoringRequestFactory factory = getRepository().createMonitor();
            monitoringController.start(MonitoringRequestType.Routes, factory.createRouteRequest(-1, routeNumber, routeName), true);
        }
    }

    @Override
    public void showItems(List<Map<String, ListItems.ListItem>> items) {
        // Item order sets the position passed back to onItemClick: index 0 is the alert, index
        // 1 tracking.
        items.add(ListItems.textItem(getString(R.string.create_route_alert_item, routeNumber)));
        items.add(ListItems.textItem(getString(R.string.track_route_item, routeNumber)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once here and captured by the callback to pick the adapter's row layout; any stored
        // value other than light selects the dark rows.
        boolean lightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("theme", "light").equals("light");
        final ScheduleStops stops = getArguments().getParcelable("schedule_stops");
        Date date = (Date) getArguments().getSerializable("date");
        // The fields below are only filled in once initialization completes, which a failed load
        // never does; until then the favorite item does nothing.
        stops.loadSchedule(getActivity(), getRepository(), date,
                new ScheduleStops.InitializationListener() {
                    @Override
                    public void onInitialized() {
                        routeNumber = stops.getRouteNumber();
                        routeName = stops.getRouteName();
                        schedule = stops.getSchedule();
                        service = stops.getService();
                        if (service == null) {
                            // the stored service does not run on this date
                            Toast.makeText(getActivity(), R.string.schedule_map_no_service, Toast.LENGTH_SHORT).show();
                            // Returning here also skips setListAdapter, so no trip list is shown.
                            return;
                        }
                        serviceName = service.getName();
                        days = service.getDays();
                        originStop = service.findStop(stops.getOriginStopId());
                        destinationStop = service.findStop(stops.getDestinationStopId());
                        ((TextView) getView().findViewById(R.id.origin))
                                .setText(originStop.getName());
                        ((TextView) getView().findViewById(R.id.destination))
                                .setText(destinationStop.getName());
                        List<List<String>> originTimeLists = new ArrayList<>();
                        List<List<String>> destinationTimeLists = new ArrayList<>();
                        // With per-stop times, each service id shared by both stops yields its own
                        // pair of aligned lists; otherwise the stops' single time lists form one
                        // pair.
                        if (service.hasStopTimes()) {
                            Map<String, List<String>> originTimes =
                                    service.getTimesByStop(originStop);
                            Map<String, List<String>> destinationTimes =
                                    service.getTimesByStop(destinationStop);
                            // Only keys present for both stops
                            Set<String> timeKeys = new HashSet<>(originTimes.size() >
                                    destinationTimes.size() ? originTimes.keySet() :
                                    destinationTimes.keySet());
                            // The copy starts from the larger map's keys and keeps only those also
                            // in the smaller, giving the intersection; e.g. keys A, B, C against
                            // B, C, D leave B and C, so each id looked up below exists in both
                            // maps.
                            timeKeys.retainAll(originTimes.size() > destinationTimes.size() ?
                                    destinationTimes.keySet() : originTimes.keySet());
                            // HashSet order is unspecified, but the later sort by start time makes
                            // the order of these lists irrelevant.
                            for (String serviceId : timeKeys) {
                                List<String> originList = new ArrayList<>();
                                List<String> destinationList = new ArrayList<>();
                                addNonEmptyPairs(originTimes.get(serviceId),
                                        destinationTimes.get(serviceId), originList,
                                        destinationList);
                                originTimeLists.add(originList);
                                destinationTimeLists.add(destinationList);
                            }
                        } else {
                            List<String> originList = new ArrayList<>();
                            List<String> destinationList = new ArrayList<>();
                            addNonEmptyPairs(originStop.getTimes(),
                                    destinationStop.getTimes(), originList, destinationList);
                            originTimeLists.add(originList);
                            destinationTimeLists.add(destinationList);
                        }

                        // Times are parsed as offsets from midnight and added to today's date
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                        // In GMT, parsing HH:mm gives milliseconds past midnight of the epoch day
                        // with no zone offset, so dividing by 1000 below gives seconds past
                        // midnight; e.g. 14:05 parses to 50700000 ms, 50700 s, which added to
                        // local midnight gives 14:05 today. The format is lenient by default, so
                        // 24:30 becomes 88200 s and lands on the next day.
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        List<DateRange> trips = new ArrayList<>();
                        // A ParseException ends all parsing; trips built before it are kept and
                        // still shown.
                        try {
                            Calendar originCal = Calendar.getInstance();
                            Calendar destinationCal = Calendar.getInstance();
                            Calendar currentCal = Calendar.getInstance();
                            for (int listNum = 0; listNum < originTimeLists.size(); listNum++) {
                                List<String> origins = originTimeLists.get(listNum);
                                List<String> destinations = destinationTimeLists.get(listNum);
                                for (int j = 0; j < origins.size(); j++) {
                                    // Both calendars are reset to the current date's midnight on
                                    // each pass because add accumulates; trips are dated today
                                    // whatever date was passed in.
                                    originCal.set(currentCal.get(Calendar.YEAR),
                                            currentCal.get(Calendar.MONTH),
                                            currentCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                                    destinationCal.set(currentCal.get(Calendar.YEAR),
                                            currentCal.get(Calendar.MONTH),
                                            currentCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                                    originCal.add(Calendar.SECOND, (int) (formatter.parse(origins.get(j)).getTime() / 1000));
                                    destinationCal.add(Calendar.SECOND, (int) (formatter.parse(destinations.get(j)).getTime() / 1000));
                                    DateRange trip = new DateRange(originCal.getTime(), destinationCal.getTime());
                                    // Duplicates across service ids are dropped as judged by
                                    // DateRange's equals; the contains scan makes this quadratic
                                    // in the trip count.
                                    if (!trips.contains(trip)) {
                                        trips.add(trip);
                                    }
                                }
                            }
                        } catch (ParseException exception) {
                            exception.printStackTrace();
                        }
                        // Sorting by start is what lets ScheduleTimeAdapter hide past trips by
                        // keeping everything from the first upcoming one.
                        Collections.sort(trips, new StartTimeComparator());

                        final ScheduleTimeAdapter adapter = new ScheduleTimeAdapter(getActivity(), lightTheme, trips);
                        // The adapter starts with past trips hidden, and each later checkbox
                        // change refilters it.
                        setListAdapter(adapter);

                        ((CheckBox) getView().findViewById(R.id.hide_past))
                                .setOnCheckedChangeListener(
                                        new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(
                                                    CompoundButton compoundButton, boolean checked) {
                                                adapter.setHidePast(checked);
                                            }
                                        });
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The findItem check keeps the favorite entry from being inflated twice when the menu is
        // rebuilt, and the activity check skips inflation while detached.
        if (menu.findItem(R.id.favorite) == null && getActivity() != null) {
            if (getArguments().getBoolean("allow_favorite")) {
                inflater.inflate(R.menu.schedule_times, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_times_fragment, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checking service ignores the press until the schedule has loaded with a running service,
        // since the save needs the fields set alongside it.
        if (item.getItemId() == R.id.favorite && service != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Favorite?")
                    .setMessage("Add these stops as a favorite on on the main screen?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getRepository().saveScheduleStops(getActivity(),
                                    getRepository().describeSchedule(schedule), routeNumber, routeName,
                                    service.hasStopTimes(), serviceName, days, originStop,
                                    destinationStop);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
        // The favorite press still falls through to the superclass, whose result is returned to
        // the menu.
        return super.onOptionsItemSelected(item);
    }

    private class StartTimeComparator implements Comparator<DateRange> {
        @Override
        public int compare(DateRange first, DateRange second) {
            // Compares only start times; trips with equal starts keep their insertion order
            // because Collections.sort is stable.
            return first.getStart().compareTo(second.getStart());
        }
    }
}
