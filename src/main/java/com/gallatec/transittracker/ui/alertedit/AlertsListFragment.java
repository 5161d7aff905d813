/*
 * Lists every stored alert in sorted order and opens an editor fragment for a tapped alert or,
 * from the floating button, for a new one. reloadAlerts rebuilds the adapter from the alert
 * database. It runs at setup, after a multi-select delete, and when the editor pops after storing
 * result_ok true. Check flags live on the AlertDefinition objects held by the adapter. The action
 * mode callback deletes the checked alerts from both databases and cancels their alarms.
 */
package com.gallatec.transittracker.ui.alertedit;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.alerts.AlertDatabase;
import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.transittracker.alerts.StatusDatabase;
import com.gallatec.transittracker.ui.TrackerListFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.adapter.AlertListAdapter;
import com.gallatec.transittracker.ui.alertoptions.Destination;

import java.util.Collections;
import java.util.List;

/**
 * Shows the master list of alerts and also loads {@link EditAlertFragment} s
 *
 */
public class AlertsListFragment extends TrackerListFragment implements TransitTrackerActivity.HelpSectionProvider {

    /**
     * Obtained in onActivityCreated and used only to cancel the alarms of deleted alerts.
     */
    private AlarmManager alarmManager;
    /**
     * Replaced by a new instance on every reload, so any other reference to an older adapter goes
     * stale.
     */
    private AlertListAdapter adapter;
    /**
     * Non-null while the multi-select mode is showing, and set back to null when that mode ends.
     */
    private ActionMode actionMode;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Opens the editor on the tapped alert; the transaction goes on the back stack so Back
    	// returns to this list.
    	AlertDefinition alert = adapter.getAlert(position);
    	EditAlertFragment fragment = getTrackerActivity().getFragmentFactory().createAlertFragment(alert);
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
    	transaction.replace(R.id.fragment_container, fragment);
    	transaction.addToBackStack(null);
    	transaction.commit();
    }

    /**
     * Starts the multi-select mode only when none is running and finishes it only if one is, so
     * repeated calls with the same flag do nothing. Finishing triggers onDestroyActionMode, which
     * clears the check flags.
     */
    public void setActionModeActive(boolean active) {
        if (active) {
            if (actionMode == null)
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
        } else {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    @Override
    public int getHelpSectionId() {
        return R.string.manage_alerts_help;
    }

    public void reloadAlerts() {
        // The database is closed in finally so it is released even when findAll throws.
        AlertDatabase database = getRepository().createAlerts(getActivity());
        List<AlertDefinition> alerts;
        try {
            alerts = database.findAll();
        } finally {
            database.close();
        }
        // Sorted by AlertDefinition's own natural ordering.
        Collections.sort(alerts);
        // The adapter picks light or dark styling from the "theme" preference, which defaults to
        // "light".
        adapter = new AlertListAdapter(this, alerts, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme", "light").equals("light"));
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get a reference to the AlarmManager so we can cancel any alarms for a deleted alert
    	this.alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

    	reloadAlerts();

        ((FloatingActionButton)getView().findViewById(R.id.button_floating_action)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before the editor is pushed; when the back stack shrinks back to this
                // count, the editor has been popped.
                final int backStackCount = getFragmentManager().getBackStackEntryCount();

                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // getFragmentManager is checked for null because this fragment may be
                        // detached when the stack changes. The listener removes itself on its
                        // first match, so it runs once per opened editor. The list reloads only if
                        // the editor stored result_ok true, as its Done path does.
                        if ((getFragmentManager() != null) && (getFragmentManager().getBackStackEntryCount() == backStackCount)) {
                            getFragmentManager().removeOnBackStackChangedListener(this);
                            Bundle result = ((TransitTrackerActivity)getActivity()).getSavedExtras();
                            if (result != null && result.getBoolean("result_ok", false)) {
                                reloadAlerts();
                            }
                        }
                    }
                });

                // Passing null asks the factory for an editor on a new alert; the editor then
                // falls back to the repository's default definition.
                EditAlertFragment fragment = getTrackerActivity().getFragmentFactory().createAlertFragment(null);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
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
        // Inflating only when the help item is absent keeps the menu free of duplicate entries.
        if (menu.findItem(R.id.help) == null)
            inflater.inflate(R.menu.manage_alerts, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alerts_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TransitTrackerActivity)getActivity()).selectDrawerItem(Destination.ALERTS);
    }

    /**
     * Manages the context menu when in "select multiple" mode
     *
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The checked flags on every row are cleared, which resets the selection state when
            // the mode ends.
            for (int i = 0; i < adapter.getCount(); i++) {
                AlertDefinition item = adapter.getAlert(i);
                item.setChecked(false);
            }
            try {
                ((AlertListAdapter)getListView().getAdapter()).notifyDataSetChanged();
                actionMode = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.manage_alerts_actions, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {
                    // Taken before anything is deleted, for the toast message.
                    int count = adapter.getSelectedCount();

                    AlertDatabase database = getRepository().createAlerts(getActivity());
                    StatusDatabase status = new StatusDatabase(getActivity());
                    try {
                        // Every item in the action menu runs this deletion. For each checked row
                        // the alert record, its status rows and its alarm are removed. The alarm
                        // is cancelled through a PendingIntent built by the alert itself.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.isChecked(i)) {
                                AlertDefinition alert = adapter.getAlert(i);
                                database.deleteById(alert.getId());
                                status.deleteByAlertId(alert.getId());
                                alarmManager.cancel(alert.createPendingIntent(getActivity()));
                            }
                        }
                    } finally {
                        // Both databases are closed even if a delete fails partway through.
                        database.close();
                        status.close();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.deleted_alerts, count), Toast.LENGTH_SHORT).show();
                    // Ending the mode first clears the check flags on the old adapter;
                    // reloadAlerts then builds a fresh adapter from the database.
                    setActionModeActive(false);
                    reloadAlerts();
                } catch (Exception e) {
                    // A failure is printed and reported as not handled, which leaves the mode
                    // open.
                    e.printStackTrace();
                    return false;
                }
                return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    }
}
