/*
 * Hosts every screen in one fragment container beside a navigation drawer. The drawer lists the
 * Destination entries, then the items the current screen offers through ListCallback, refilled as
 * the drawer starts to open. showFragment pushes screens onto the back stack above a home fragment
 * that is kept off it. A back stack listener keeps currentFragment in step, and that field decides
 * the help item and the drawer's extra items. Intent extras can open a first screen, openCard
 * opens stored cards by type, and permission answers go out as EventBus events.
 */
package com.gallatec.transittracker.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.database.UpdateChecker;
import com.gallatec.transittracker.model.ScheduleStops;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.nearby.CloseStops;
import com.gallatec.transittracker.schedule.ScheduleRequester;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.ui.alertedit.AlertMessageFragment;
import com.gallatec.transittracker.ui.alertedit.AlertsListFragment;
import com.gallatec.transittracker.ui.alertoptions.Destination;
import com.gallatec.transittracker.ui.alertoptions.HomeFragment;
import com.gallatec.transittracker.ui.alertoptions.ListCallback;
import com.gallatec.transittracker.ui.alertoptions.ListItems;
import com.gallatec.transittracker.ui.closestops.CloseStopsSearchFragment;
import com.gallatec.transittracker.ui.closestops.StopSearchTask;
import com.gallatec.transittracker.ui.help.HelpFragment;
import com.gallatec.transittracker.ui.messages.MessagesFragment;
import com.gallatec.transittracker.ui.schedule.RouteNumberFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleFragment;
import com.gallatec.transittracker.ui.schedule.ScheduleTimesFragment;
import com.gallatec.transittracker.ui.twitter.TwitterFragment;
import com.gallatec.transittracker.util.CardContract;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The app's one activity: a drawer, and the screens shown one at a time in its fragment container.
 */
public abstract class TransitTrackerActivity extends AppCompatActivity {

    /**
     * onCreate reads the values "message", "alert", "alerts" and "track"; any other value, or
     * none, leaves the home screen showing.
     */
    public static final String EXTRA_INTENT_TYPE = "com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE";
    /**
     * The Bundle passed on to the alert and track screens.
     */
    public static final String EXTRA_ARGS = "com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_ARGS";

    /**
     * A permission to ask for; name tells the answer apart in the PermissionResultEvent.
     */
    public static class Permission {
        /**
         * The manifest permission string that is checked and requested.
         */
        private final String permission;
        /**
         * Text shown in a dialog before asking again, once the user has declined.
         */
        private final String rationale;
        private final String name;

        public Permission(String permission, String rationale, String name) {
            this.permission = permission;
            this.rationale = rationale;
            this.name = name;
        }
    }

    /**
     * Posted once for each requested permission, either right away or from
     * onRequestPermissionsResult.
     */
    public static class PermissionResultEvent {
        private final String permissionName;
        private final boolean granted;

        public PermissionResultEvent(String permissionName, boolean granted) {
            this.permissionName = permissionName;
            this.granted = granted;
        }

        public String getPermissionName() {
            return permissionName;
        }

        public boolean isGranted() {
            return granted;
        }
    }

    /**
     * A screen with a help text, shown by the help menu item.
     */
    public interface HelpSectionProvider {
        /**
         * Passed to HelpFragment.newInstance when the help item is chosen.
         */
        int getHelpSectionId();
    }

    /**
     * Created on first use by getDependencies and kept for the activity's life.
     */
    private CardContract dependencies;
    /**
     * Updated by the back stack listener and by setCurrentFragment. It drives help visibility, the
     * drawer's extra items and their clicks.
     */
    private Fragment currentFragment;
    /**
     * Kept across recreation under "saved_extras" and handed out once by getSavedExtras.
     */
    private Bundle savedExtras;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private ArrayAdapter<String> drawerAdapter;
    // the entries first, then the current screen's own items
    private final List<Destination> destinations = new ArrayList<>();
    /**
     * Its first destinations.size() labels match destinations index for index; the rest are the
     * contextual items. It backs drawerAdapter, so changes need notifyDataSetChanged.
     */
    private final List<String> drawerLabels = new ArrayList<>();
    /**
     * The entry checked in the drawer; Share never becomes it.
     */
    private Destination selected = Destination.HOME;
    /**
     * Permission names by request code, for requests still waiting for an answer.
     */
    private final SparseArray<String> permissionRequests = new SparseArray<>();
    /**
     * The last request code used; askPermission cycles it from 1 to 255.
     */
    private int requestCode;

    public abstract CardContract createCardContract();

    protected abstract UpdateChecker createUpdateChecker(FragmentActivity activity);

    /**
     * The same contract is returned for every later call.
     */
    public CardContract getDependencies() {
        if (dependencies == null) {
            dependencies = createCardContract();
        }
        return dependencies;
    }

    /**
     * Asks the contract for a factory on every call.
     */
    public FragmentFactory getFragmentFactory() {
        return getDependencies().createFragmentFactory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // any theme value but "light" is dark
        setTheme("light".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "light")) ?
                getDependencies().getLightTheme() : getDependencies().getDarkTheme());
        // setTheme has to come before super.onCreate and setContentView, so that the layout is
        // inflated with the chosen theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer);
        // Labels are taken by Destination ordinal, so the array needs one label per Destination in
        // declaration order, hidden ones included. CONTEXTUAL never gets an entry, and TWITTER
        // gets one only when the contract has a feed URI. When TWITTER is dropped, later entries
        // move up one position, while destinations keeps the mapping right.
        String[] labels = getResources().getStringArray(R.array.drawer_items);
        for (Destination destination : Destination.values()) {
            if (destination != Destination.CONTEXTUAL && (destination != Destination.TWITTER || getDependencies().getFeedUri() != null)) {
                destinations.add(destination);
                drawerLabels.add(labels[destination.ordinal()]);
            }
        }
        drawerAdapter = new ArrayAdapter<String>(this, R.layout.drawer_item, drawerLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Views are recycled, so the typeface is set on every call to follow the checked
                // position.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTypeface(null, drawerList.isItemChecked(position) ? Typeface.BOLD : Typeface.NORMAL);
                return view;
            }
        };
        drawerList.setAdapter(drawerAdapter);
        // Single choice lets setItemChecked in selectDrawerItem clear the previous mark.
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerItemClick(position);
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // the drawer starts to open: show the current screen's items
                if (newState != DrawerLayout.STATE_IDLE && !drawerLayout.isDrawerOpen(drawerList)) {
                    fillContextualItems();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Shows the toggle's drawer icon; taps on it reach drawerToggle in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // a screen added over another does not resume the one below when popped
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // After every push or pop, the fragment now in the container becomes current.
                setCurrentFragment(getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            }
        });

        // On first creation only, the home screen is added without a back stack entry, so popping
        // everything returns to it. After recreation the fragment manager restores the screens
        // itself, and only the saved extras are read back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, HomeFragment.newInstance(false), "fragment").commit();

            String type = getIntent().getStringExtra(EXTRA_INTENT_TYPE);
            if ("message".equals(type)) {
                // Committed after the home transaction, so this screen lands on top and back leads
                // to home.
                showFragment(new MessagesFragment());
            } else if ("alert".equals(type)) {
                showFragment(AlertMessageFragment.newInstance(getIntent().getBundleExtra(EXTRA_ARGS)));
            } else if ("alerts".equals(type)) {
                showFragment(new AlertsListFragment());
            } else if ("track".equals(type)) {
                showFragment(getFragmentFactory().createTrackingFragmentFromBundle(getIntent().getBundleExtra(EXTRA_ARGS)));
            }

            // The default cards and the update check run only on first creation, not when the
            // activity is recreated.
            getDependencies().createInserter(this).insertDefaultCards();
            createUpdateChecker(this).checkForUpdates(false);
        } else {
            savedExtras = savedInstanceState.getBundle("saved_extras");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null.
        outState.putBundle("saved_extras", savedExtras);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer icon with the drawer's restored open state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The animations are given in the order enter, exit, pop enter, pop exit. Each call adds one
     * back stack entry, so back returns to the previous screen.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment, "fragment")
                .addToBackStack(null)
                .commit();
    }

    private void fillContextualItems() {
        // Drops the previous screen's items and keeps the fixed entries.
        drawerLabels.subList(destinations.size(), drawerLabels.size()).clear();
        if (currentFragment instanceof ListCallback) {
            List<Map<String, ListItems.ListItem>> items = new ArrayList<>();
            ((ListCallback) currentFragment).showItems(items);
            for (Map<String, ListItems.ListItem> item : items) {
                // Each map's "list_text" item gives the label, and its position in the list is the
                // index later passed to onItemClick.
                drawerLabels.add(item.get("list_text").text);
            }
        }
        drawerAdapter.notifyDataSetChanged();
    }

    private void onDrawerItemClick(int position) {
        // Positions past the fixed entries belong to the screen's own items: with 7 entries,
        // position 9 is item 2.
        if (position >= destinations.size()) {
            if (currentFragment instanceof ListCallback) {
                ((ListCallback) currentFragment).onItemClick(position - destinations.size());
            }
        } else {
            Destination destination = destinations.get(position);
            // Share opens a chooser instead of a screen, so the marked entry stays as it was.
            if (destination != Destination.SHARE) {
                selected = destination;
            }
            switch (destination) {
                case HOME:
                    // Pops every back stack entry, leaving the home fragment that was added off
                    // the stack.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    break;
                case TRACK:
                    showFragment(getFragmentFactory().createTrackingFragment());
                    break;
                case SCHEDULES:
                    showFragment(new RouteNumberFragment());
                    break;
                case CLOSE_STOPS:
                    showFragment(CloseStopsSearchFragment.newInstance(15, null));
                    break;
                case ALERTS:
                    showFragment(new AlertsListFragment());
                    break;
                case SHARE:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    break;
                case MESSAGES:
                    showFragment(new MessagesFragment());
                    break;
                case TWITTER:
                    showFragment(new TwitterFragment());
                    break;
            }
        }
        // Share and the screen's own items open no screen: the entry shown stays marked
        selectDrawerItem(selected);
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Marks the entry as checked; does not navigate.
     */
    public void selectDrawerItem(Destination destination) {
        // A destination missing from the drawer, such as CONTEXTUAL or a hidden TWITTER, is stored
        // but marks no item.
        selected = destination;
        int position = destinations.indexOf(destination);
        if (position >= 0) {
            drawerList.setItemChecked(position, true);
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
        // Invalidating makes onPrepareOptionsMenu run again, so the help item follows the new
        // screen.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem help = menu.findItem(R.id.help);
        if (help != null) {
            // Help shows only for screens that name a help section.
            help.setVisible(currentFragment instanceof HelpSectionProvider);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle goes first, so the home button opens and closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.help && currentFragment instanceof HelpSectionProvider) {
            showFragment(HelpFragment.newInstance(((HelpSectionProvider) currentFragment).getHelpSectionId()));
            return true;
        }
        if (item.getItemId() == R.id.settings) {
            // The settings run inside PreferencesFragment, from the intent the factory builds.
            showFragment(PreferencesFragment.newInstance(getFragmentFactory().createIntent(this)));
            return true;
        }
        if (item.getItemId() == R.id.check_for_updates) {
            // Chosen from the menu, the check passes true, while the startup check in onCreate
            // passes false.
            createUpdateChecker(this).checkForUpdates(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the card at the cursor's current row; the cursor stays where it is and open.
     */
    public void openCard(Cursor cursor) {
        CardContract cardContract = getDependencies();
        String type = cardContract.getType(cursor);
        // Reads only fields marked @Expose. It is used for monitoring requests and close-stop
        // searches, while schedule_stops cards are read with a plain Gson.
        Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        // Cards are told apart by their type string; a type matching none of the four does
        // nothing.
        if ("monitoring_request".equals(type)) {
            // the subtype holds the request type's ordinal
            MonitoringRequestType requestType = MonitoringRequestType.values()[Integer.parseInt(cardContract.getSubtype(cursor))];
            MonitoringRequestFactory factory = cardContract.createMonitor();
            String json = cardContract.getJson(cursor);
            MonitoringRequest request;
            // Routes and Vehicles have their own parsers; every other request type is read as a
            // stop request.
            if (requestType == MonitoringRequestType.Routes) {
                request = factory.routeRequestFromJson(exposeGson, json);
            } else if (requestType == MonitoringRequestType.Vehicles) {
                request = factory.vehicleRequestFromJson(exposeGson, json);
            } else {
                request = factory.stopRequestFromJson(exposeGson, json);
            }
            cardContract.createMonitoringController(this).start(requestType, request, true);
        } else if ("schedule".equals(type)) {
            ScheduleRequester requester = cardContract.createScheduleRequester(this);
            requester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
                @Override
                public void requestCompleted(Schedule schedule) {
                    // A null schedule shows nothing.
                    if (schedule != null) {
                        showFragment(ScheduleFragment.newInstance(new ScheduleStops(schedule.getScheduleId(), schedule.getNumber(), schedule.getName(),
                                PreferenceManager.getDefaultSharedPreferences(TransitTrackerActivity.this).getBoolean("combine_services", true), null, null, null, null)));
                    }
                }

                @Override
                public void requestFailed(String error) {
                    // The failure text is inserted into the route_download_failed string.
                    new AlertDialog.Builder(TransitTrackerActivity.this)
                            .setMessage(getString(R.string.route_download_failed, error))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }

                @Override
                public void requestCancelled() {
                }
            });
            // true: a stored schedule file is used
            requester.request(cardContract.getTitle(cursor), true, true);
        } else if ("schedule_stops".equals(type)) {
            // a favourite opens on today's trip times between its stops, without offering itself again
            showFragment(ScheduleTimesFragment.newInstance(new Gson().fromJson(cardContract.getJson(cursor), ScheduleStops.class), new Date(), false));
        } else if ("close_stops_request".equals(type)) {
            // The stored search is run again, and the stops picked are saved back through the
            // contract.
            CloseStops closeStops = exposeGson.fromJson(cardContract.getJson(cursor), CloseStops.class);
            StopSearchTask task = new StopSearchTask(this);
            task.setCallback(new StopSearchTask.Callback() {
                @Override
                public void onStopSelected(CloseStops selectedStops) {
                    getDependencies().saveCloseStops(TransitTrackerActivity.this, selectedStops);
                }

                @Override
                public void requestCancelled() {
                }
            });
            task.execute(closeStops);
        }
    }

    /**
     * Returns the extras last stored and forgets them, so each result is read once.
     */
    public Bundle getSavedExtras() {
        Bundle extras = savedExtras;
        savedExtras = null;
        return extras;
    }

    public void setSavedExtras(Bundle extras) {
        // Replaces any extras that have not been read yet.
        savedExtras = extras;
    }

    /**
     * Answers each permission with a PermissionResultEvent on the EventBus, at once when it is
     * already granted.
     */
    public void requestPermissions(Permission[] permissions) {
        // Each permission is handled separately, with its own system request. When a rationale is
        // due, the request goes out when the dialog is dismissed, whichever way it is dismissed.
        for (final Permission permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission.permission) == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new PermissionResultEvent(permission.name, true));
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.permission)) {
                new AlertDialog.Builder(this)
                        .setMessage(permission.rationale)
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(dialog -> askPermission(permission))
                        .show();
            } else {
                askPermission(permission);
            }
        }
    }

    private void askPermission(Permission permission) {
        // Cycles from 1 to 255: 254 becomes 255, and 255 becomes 255 % 255 + 1 = 1.
        requestCode = requestCode % 0xFF + 1;
        permissionRequests.put(requestCode, permission.name);
        ActivityCompat.requestPermissions(this, new String[]{permission.permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes not in the map are ignored, and removing the entry means each request is answered
        // once. An empty grantResults, as on an interrupted request, counts as denied.
        String name = permissionRequests.get(requestCode);
        if (name != null) {
            permissionRequests.remove(requestCode);
            EventBus.getDefault().post(new PermissionResultEvent(name, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        }
    }

    // Ad-targeting hooks; this app shows no ads. onTrackingStarted also runs on a background thread.
    public void onTrackingStarted(String agency, String routeId, String stopId) {
    }

    /**
     * Like the other hooks here, it is empty in this class.
     */
    public void onTrackingStopped(String agency, String routeId, String stopId) {
    }

    public void onVehicleUpdated(String agency, String routeId, String vehicleId) {
    }

    public void onStopUpdated(String agency, String routeId, String stopId) {
    }

    public void onRouteUpdated(String agency, String routeId, String stopId) {
    }

    public void onLocationChanged(Location location) {
    }
}
