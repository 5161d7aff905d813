/*
 * Edits one alert definition through a form. onActivityCreated picks the alert, fills each field
 * from it and wires the search, clear, time and day controls. Route and stop search fragments are
 * pushed on the back stack and hand their picks back through the activity's saved extras. A
 * one-shot back-stack listener reads those extras when the stack returns to its earlier depth.
 * applyForm copies the form into the alert and validates only when isFinal is true; Done saves and
 * schedules the alert, and both Done and Cancel store result_ok before popping so the opener can
 * react. Subclasses supply the destination stop list through loadStops, hasStopSelection and
 * getSelectedStop.
 */
package com.gallatec.transittracker.ui.alertedit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDatabase;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.alerts.GeoPoint;
import com.gallatec.transittracker.util.DateTimePickers;
import com.gallatec.transittracker.ui.FragmentFactory;
import com.gallatec.transittracker.ui.RouteSearchFragment;
import com.gallatec.transittracker.ui.StopSearchFragment;
import com.gallatec.transittracker.ui.TrackerFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.alertoptions.Destination;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Main fragment for editing an entry in AlertDatabase
 *
 */
public abstract class EditAlertFragment extends TrackerFragment implements TransitTrackerActivity.HelpSectionProvider {
    /**
     * Kept by the fragment instance while a search fragment replaces this view, and saved to
     * instance state under "alert".
     */
    private AlertDefinition alert;
    private EditText descriptionInput;
    protected Spinner directionSpinner;
    protected TextView routeNumberView;
    private TextView stopNumberView;
    /**
     * Created at the end of onActivityCreated; the stop search button reads it only when clicked.
     */
    private FragmentFactory stopSearchFactory;
    private Spinner minutesSpinner;
    /**
     * Parallel to the minutes spinner labels: the string at a spinner position is parsed into the
     * lead minutes.
     */
    private List<String> minuteValues;
    private Spinner milesSpinner;
    /**
     * Parallel to the miles spinner labels. Entries are matched against Double.toString of the
     * radius, so a radius of 1 is preselected only if the array holds "1.0".
     */
    private List<String> milesValues;
    private Spinner alertTypeSpinner;
    private Button startTimeButton;
    private Button endTimeButton;
    /**
     * Locale time format used both to write and to parse the start and end button text, so both
     * directions use the same pattern.
     */
    private DateFormat timeFormat;

    /**
     * Called with null after the route changes or is cleared, and with the alert's stored
     * destination once the form is built.
     */
    protected abstract void loadStops(String destinationName);

    @Override
    public int getHelpSectionId() {
        return R.string.edit_alert_help;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Resources resources = getResources();
        // The theme preference defaults to "light" and selects the drawables and spinner layouts
        // below.
        boolean isLightTheme = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("theme", "light").equals("light");

        // Default result code
        getActivity().setResult(Activity.RESULT_CANCELED);

        View view = getView();

        // Either we're restoring from a saved state, or we're editing an existing alert, or we're creating a new alert
        // The view is made again on the way back from a route or stop search: the alert being
        // edited stays.
        if (alert == null && savedInstanceState != null)
            alert = savedInstanceState.getParcelable("alert");
        else if (alert == null && getArguments() != null)
            alert = getArguments().getParcelable("alert");
        // With no field value, no saved state and no argument, a fresh definition from the
        // repository is edited.
        if (alert == null)
            alert = getRepository().getDefinition();

        descriptionInput = view.findViewById(R.id.description);
        descriptionInput.setText(alert.getName());

        // Create event handler for route search button
        routeNumberView = view.findViewById(R.id.route_number);
        routeNumberView.setText(alert.getRouteNumber());
        final ImageButton routeSearchButton = view.findViewById(R.id.route_search_button);
        routeSearchButton.setImageResource((isLightTheme) ? R.drawable.search_light : R.drawable.search_dark);
        routeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current stop text is passed to the search so it can narrow routes by that
                // stop.
                RouteSearchFragment nextFragment = RouteSearchFragment.newInstance(stopNumberView.getText().toString());
                // Back-stack depth before the search is pushed; seeing it again means the search
                // was popped.
                final int backStackCount = getFragmentManager().getBackStackEntryCount();

                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // Only a search that stored result_ok true changes the route. The stop
                        // list is then reloaded with no destination, since the old one may not
                        // belong to the new route.
                        if (getFragmentManager().getBackStackEntryCount() == backStackCount) {
                            getFragmentManager().removeOnBackStackChangedListener(this);
                            // These extras were stored by the search fragment before it popped.
                            Bundle result = ((TransitTrackerActivity)getActivity()).getSavedExtras();
                            if (result != null && result.getBoolean("result_ok", false)) {
                                routeNumberView.setText(result.getString("route"));
                                alert.setRouteNumber(result.getString("route"));

                                loadStops(null);
                            }
                        }
                    }
                });

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
                transaction.replace(R.id.fragment_container, nextFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Create event handler for route clear button
        ImageButton routeClearButton = view.findViewById(R.id.route_clear_button);
        routeClearButton.setImageResource((isLightTheme) ? R.drawable.clear_light : R.drawable.clear_dark);
        routeClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the visible text is cleared. The alert's route number is overwritten from
                // this text by applyForm, which rejects an empty route on Done.
                routeNumberView.setText("");

                // The stop list is reloaded for the now empty route.
                loadStops(null);
            }
        });

        // Create event handler for stop search button
        stopNumberView = getView().findViewById(R.id.stop_number);
        stopNumberView.setText(alert.getStopCode());
        ImageButton stopSearchButton = view.findViewById(R.id.stop_search_button);
        stopSearchButton.setImageResource((isLightTheme) ? R.drawable.search_light : R.drawable.search_dark);
        stopSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop search is filtered by the route currently shown.
                StopSearchFragment nextFragment = stopSearchFactory.createStopSearchFragment(routeNumberView.getText().toString());
                final int backStackCount = getFragmentManager().getBackStackEntryCount();

                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (getFragmentManager().getBackStackEntryCount() == backStackCount) {
                            getFragmentManager().removeOnBackStackChangedListener(this);
                            Bundle result = ((TransitTrackerActivity)getActivity()).getSavedExtras();
                            if (result != null && result.getBoolean("result_ok", false)) {
                                stopNumberView.setText(result.getString("stop"));
                                alert.setStopCode(result.getString("stop"));
                                // The stop's coordinates come from the search result; a missing
                                // key reads as 0.
                                alert.setLocation(new GeoPoint(result.getDouble("stop_latitude", 0), result.getDouble("stop_longitude", 0)));
                            }
                        }
                    }
                });

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
                transaction.replace(R.id.fragment_container, nextFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Create event handler for stop clear button
        ImageButton stopClearButton = view.findViewById(R.id.stop_clear_button);
        stopClearButton.setImageResource((!isLightTheme) ? R.drawable.clear_dark : R.drawable.clear_light);
        stopClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blanks the stop text and resets the location; applyForm rejects the empty stop
                // on Done.
                stopNumberView.setText("");
                alert.setLocation(new GeoPoint(0, 0));
            }
        });

        directionSpinner = view.findViewById(R.id.direction);

        minutesSpinner = view.findViewById(R.id.minutes_spinner);
        ArrayAdapter<CharSequence> minutesAdapter = new ArrayAdapter<CharSequence>(getActivity(), (isLightTheme) ? R.layout.spinner_text_light : R.layout.spinner_text_dark, resources.getStringArray(R.array.alert_minute_types));
        // Dark drop-down rows are used only with the dark theme on GINGERBREAD_MR1 and later.
        minutesAdapter.setDropDownViewResource((isLightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
        minutesSpinner.setAdapter(minutesAdapter);
        minuteValues = Arrays.asList(resources.getStringArray(R.array.alert_minutes_values));
        // The lead minutes are looked up by their string in the values list, for example 10
        // becomes "10"; the index found selects the label at the same position.
        minutesSpinner.setSelection(minuteValues.indexOf(Integer.toString(alert.getLeadMinutes())));

        milesSpinner = view.findViewById(R.id.miles_spinner);
        ArrayAdapter<CharSequence> milesAdapter = new ArrayAdapter<CharSequence>(getActivity(), (isLightTheme) ? R.layout.spinner_text_light : R.layout.spinner_text_dark, resources.getStringArray(R.array.alert_miles_types));
        milesAdapter.setDropDownViewResource((isLightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
        milesSpinner.setAdapter(milesAdapter);
        milesValues = Arrays.asList(resources.getStringArray(R.array.alert_miles_values));
        // Double.toString turns a radius of 0.5 into "0.5" before the lookup.
        milesSpinner.setSelection(milesValues.indexOf(Double.toString(alert.getRadius())));

        alertTypeSpinner = view.findViewById(R.id.alert_type_spinner);
        ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<CharSequence>(getActivity(), (!isLightTheme) ? R.layout.spinner_text_dark : R.layout.spinner_text_light, resources.getStringArray(R.array.alert_types));
        typeAdapter.setDropDownViewResource((isLightTheme || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.spinner_dropdown_item_light : R.layout.spinner_dropdown_item_dark);
        alertTypeSpinner.setAdapter(typeAdapter);
        alertTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            /**
             * Called when a different item on the spinner is selected
             */
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Show the miles spinner for distance alerts, or the minutes spinner for time alerts
                switch (AlertDefinition.AlertType.values()[position]) {
                case DistanceBefore:
                case DistanceAfter:
                    milesSpinner.setVisibility(View.VISIBLE);
                    break;
                case TimeAfter:
                    milesSpinner.setVisibility(View.GONE);
                    minutesSpinner.setVisibility(View.VISIBLE);
                    return;
                default:
                    milesSpinner.setVisibility(View.GONE);
                    break;
                }
                minutesSpinner.setVisibility(View.GONE);
            }

            /**
             * Called when the current selection is removed
             */
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Selected by ordinal, the same mapping the listener and applyForm use.
        alertTypeSpinner.setSelection(alert.getType().ordinal());

        // Set up start and end time buttons
        startTimeButton = (Button)getLayoutInflater(savedInstanceState).inflate((isLightTheme) ? R.layout.spinner_button_light : R.layout.spinner_button_dark, null);
        endTimeButton = (Button)getLayoutInflater(savedInstanceState).inflate((isLightTheme) ? R.layout.spinner_button_light : R.layout.spinner_button_dark, null);

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        this.startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickers.showTimePicker(getActivity(), timeFormat, startTimeButton, new DateTimePickers.TimeCallback() {
                    @Override
                    public void accept(Calendar calendar, String s) {
                        // If the new start time is after the end time, move the end time to 15 minutes after the start
                        Calendar endTime = DateTimePickers.parseDate(timeFormat, endTimeButton.getText().toString());
                        int startHour = calendar.get(Calendar.HOUR_OF_DAY);
                        int endHour = endTime.get(Calendar.HOUR_OF_DAY);
                        int startMinute = calendar.get(Calendar.MINUTE);
                        int endMinute = endTime.get(Calendar.MINUTE);
                        if (startHour > endHour || (startHour == endHour && startMinute > endMinute)) {
                            calendar.add(Calendar.MINUTE, 15);
                            endTimeButton.setText(timeFormat.format(calendar.getTime()));
                        }
                    }
                });
            }
        });
        this.endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickers.showTimePicker(getActivity(), timeFormat, endTimeButton, new DateTimePickers.TimeCallback() {
                    @Override
                    public void accept(Calendar calendar, String s) {
                        // If the new end time is before the start time, move the start time to 15 minutes before the end
                        Calendar startTime = DateTimePickers.parseDate(timeFormat, startTimeButton.getText().toString());
                        int startHour = startTime.get(Calendar.HOUR_OF_DAY);
                        int endHour = calendar.get(Calendar.HOUR_OF_DAY);
                        int startMinute = startTime.get(Calendar.MINUTE);
                        int endMinute = calendar.get(Calendar.MINUTE);
                        if (startHour > endHour || (startHour == endHour && startMinute > endMinute)) {
                            // For example, picking an end of 8:00 while the start reads 8:20 moves
                            // the start to 7:45.
                            calendar.add(Calendar.MINUTE, -15);
                            startTimeButton.setText(timeFormat.format(calendar.getTime()));
                        }
                    }
                });
            }
        });

        // The buttons show the alert's stored times until a picker changes them.
        startTimeButton.setText(timeFormat.format(alert.getStartTime()));
        endTimeButton.setText(timeFormat.format(alert.getEndTime()));

        LinearLayout timeLayout = view.findViewById(R.id.time_layout);
        // Start goes in at index 0, which pushes the layout's original first child to index 1; end
        // then goes in at index 2, after that child.
        timeLayout.addView(startTimeButton, 0);
        timeLayout.addView(endTimeButton, 2);

        Button selectDaysButton = (Button)getLayoutInflater(savedInstanceState).inflate((!isLightTheme) ? R.layout.spinner_button_dark : R.layout.spinner_button_light, null);
        selectDaysButton.setText(getString(R.string.select));
        selectDaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] days = resources.getStringArray(R.array.days);
                // The dialog opens with a copy of the seven day flags; index 0 matches the first
                // entry of the days array.
                boolean dayStates[] = new boolean[7];

                for (int i = 0; i < 7; i++)
                    dayStates[i] = alert.getDays()[i];

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.select_alert_days);
                builder.setCancelable(true);
                builder.setMultiChoiceItems(days, dayStates, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle is written at once through getDays, and the Done button only
                        // closes the dialog.
                        alert.getDays()[which] = isChecked;
                    }
                });
                builder.setPositiveButton(R.string.done, null);
                builder.show();
            }
        });

        // A non-empty error is shown in the error text. applyForm clears the error on every apply.
        if (alert.getError() != null && alert.getError().length() > 0) {
            TextView errorText = view.findViewById(R.id.error_text);
            errorText.setText(alert.getError());
            errorText.setVisibility(View.VISIBLE);
        }

        FrameLayout selectLayout = view.findViewById(R.id.select_days_layout);
        selectLayout.addView(selectDaysButton);

        stopSearchFactory = getRepository().createFragmentFactory();

        // Stops are loaded last, after every view a subclass may touch has been set up.
        loadStops(alert.getDestination());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated only when the done item is absent, so the menu never gets duplicate entries.
        if (menu.findItem(R.id.done) == null) {
            inflater.inflate(R.menu.edit_alert, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_alert, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            // If validation fails the editor stays open; applyForm has already shown a toast.
            if (applyForm(true)) {
                // Save the alert
                AlertDatabase database = getRepository().createAlerts(getActivity());
                // Saved before the alarms are scheduled.
                database.save(alert);
                database.close();

                // Schedule alarms for an enabled alert
                if (alert.isEnabled()) {
                    AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
                    // Only enabled alerts get alarms and an immediate notification check.
                    alert.schedule(getActivity(), alarmManager);
                    alert.notifyIfActive(getActivity());
                }

                // Set the activity result and pop the backstack
                Bundle result = new Bundle();
                // Read by the back-stack listener of the fragment that opened this editor; the
                // list, for example, reloads when it sees true.
                result.putBoolean("result_ok", true);
                ((TransitTrackerActivity)getActivity()).setSavedExtras(result);

                // Popping returns the stack to the depth the opener recorded, which fires its
                // listener.
                getFragmentManager().popBackStack();
            }

            return true;
        }
        else if (item.getItemId() == R.id.cancel) {
            Bundle result = new Bundle();
            // A false result tells the opener to keep its current state.
            result.putBoolean("result_ok", false);
            ((TransitTrackerActivity)getActivity()).setSavedExtras(result);

            getFragmentManager().popBackStack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TransitTrackerActivity)getActivity()).selectDrawerItem(Destination.ALERTS);
    }

    /**
     * Used by applyForm: the destination is the selected stop when there is one, otherwise null.
     */
    protected abstract boolean hasStopSelection();
    protected abstract String getSelectedStop();

    /**
     * Updates our AlertDefinition with the values of all the form fields
     * @param isFinal Whether to validate fields
     * @return True if we successfully updated all fields, or False if any field was invalid
     */
    private boolean applyForm(boolean isFinal) {
        // Checks run in this order: route, then stop, then time span. Each failure shows a toast
        // and returns before any setter runs, so a rejected Done leaves the alert unchanged.
        String description = descriptionInput.getText().toString();
        String routeNumber = routeNumberView.getText().toString();
        String stop = stopNumberView.getText().toString();

        if (isFinal && routeNumber.length() == 0) {
            Toast.makeText(getActivity(), R.string.please_provide_a_route_number, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isFinal && stop.length() == 0) {
            Toast.makeText(getActivity(), R.string.please_provide_a_stop_number, Toast.LENGTH_SHORT).show();
            return false;
        }

        String destination = (hasStopSelection()) ? getSelectedStop() : null;

        // Both times are parsed back from the button text, so they carry only what the time format
        // shows.
        Date startTime = DateTimePickers.parseDate(timeFormat, startTimeButton.getText().toString()).getTime();
        Date endTime = DateTimePickers.parseDate(timeFormat, endTimeButton.getText().toString()).getTime();

        // The alert window must span at least five minutes
        if (isFinal && endTime.getTime() - startTime.getTime() < 300000L) {
            // 300000 ms is five minutes: 9:00 to 9:04 gives 240000 and is rejected, while 9:00 to
            // 9:05 passes.
            Toast.makeText(getActivity(), R.string.start_and_end_times_must_be_at_least_5_minutes_apart, Toast.LENGTH_SHORT).show();
            return false;
        }

        alert.setName(description);
        alert.setRouteNumber(routeNumber);
        alert.setStopCode(stop);
        alert.setDestination(destination);
        // Spinner positions map to enum ordinals and to value-list indexes exactly as they were
        // set up in onActivityCreated.
        alert.setType(AlertDefinition.AlertType.values()[alertTypeSpinner.getSelectedItemPosition()]);
        alert.setLeadMinutes(Integer.parseInt(minuteValues.get(minutesSpinner.getSelectedItemPosition())));
        alert.setRadius(Double.parseDouble(milesValues.get(milesSpinner.getSelectedItemPosition())));
        alert.setStartTime(startTime);
        alert.setEndTime(endTime);
        // Clearing the error drops any stored error message once the form has been applied.
        alert.setError(null);

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the alert
        applyForm(false);
        // applyForm(false) skips validation, so half-filled edits are still copied into the alert
        // before it is parcelled. onActivityCreated restores it when the field is empty.
        outState.putParcelable("alert", alert);
    }
}
