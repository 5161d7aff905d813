/*
 * Shows the user's saved cards as a sorted list, loaded through a cursor loader from the
 * repository, and either opens a tapped card or, when created to choose a card, returns its id to
 * the calling activity. The arguments fix the mode, and shared preferences supply the theme and
 * the sort order. onActivityCreated wires the list, loader and listeners in an order the loader
 * relies on. A floating button reveals a bottom sheet with track and schedule actions that push
 * new fragments onto the back stack, and touches and scrolls on the list hide it. On resume it
 * marks the home drawer item and starts registration when Play Services is available.
 */
package com.gallatec.transittracker.ui.alertoptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.service.RegistrationIntentService;
import com.gallatec.transittracker.ui.TrackerListFragment;
import com.gallatec.transittracker.ui.TransitTrackerActivity;
import com.gallatec.transittracker.ui.adapter.TransitCardAdapter;
import com.gallatec.transittracker.ui.schedule.RouteNumberFragment;

import fab.reveal.transform.FabSheetTransition;
import io.codetail.widget.RevealLinearLayout;

/**
 * A Fragment for managing Cards
 * 
 * Parameters:
 *          choosing_card - boolean, optional - if true the fragment displays differently and returns a clicked card_id. False by default
 */
public class HomeFragment extends TrackerListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Sort choices are stored by ordinal under the card_sort_type preference, so their order must
     * match the entries of R.array.sort_options; reordering them changes which saved value maps to
     * which sort.
     */
    static public enum SortOrder {
        Title,
        Type,
        LastAdded,
        LastUsed,
    }

    /**
     * Created with no cursor in onActivityCreated; the loader callbacks swap its cursor in and
     * out.
     */
    private TransitCardAdapter cardAdapter;

    /**
     * Set in onActivityCreated and read by onCreateLoader, so it must be assigned before the
     * loader is started.
     */
    private SharedPreferences preferences;

    // UI
    private FloatingActionButton addButton;
    private RevealLinearLayout bottomSheet;

    /**
     * When true, a tapped card's id is returned to the calling activity instead of the card being
     * opened.
     */
    private boolean choosingCard = false;

    /**
     * Pending choice in the sort dialog, kept between radio clicks and the OK press; Cancel leaves
     * the saved preference untouched.
     */
    private int sortOrder;

    /**
     * Puts the flag under choosing_card, the key onActivityCreated reads back, so the mode travels
     * with the fragment's arguments bundle.
     */
    public static HomeFragment newInstance(boolean choosingCard) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("choosing_card", choosingCard);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the library's
     * resolution dialog if the user can fix the problem, or a non-cancelable dialog whose only
     * button finishes the activity, and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                // The library dialog is shown with a fixed request code.
                googleAPI.getErrorDialog(getActivity(), result,
                                9000).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                    .setTitle(getString(R.string.google_play_services_missing_title))
                    .setMessage(getString(R.string.google_play_services_missing_message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Animates the floating button into the bottom sheet; hideBottomSheet runs the same transition
     * in reverse.
     */
    private void showBottomSheet() {
        FabSheetTransition.with(addButton).show(bottomSheet);
    }

    private void hideBottomSheet() {
        FabSheetTransition.with(addButton).hide(bottomSheet);
    }

    /**
     * Adds, rather than replaces, the route number screen over this list and puts the transaction
     * on the back stack, so Back removes it and returns here; the same fast fade is used for
     * entering, leaving and popping.
     */
    private void openSchedules() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in_fast, R.anim.fade_out_fast, R.anim.fade_in_fast, R.anim.fade_out_fast);
        fragmentTransaction.add(R.id.fragment_container, new RouteNumberFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Same transaction as openSchedules, but the tracking fragment comes from the repository's
     * fragment factory.
     */
    private void openTracks() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in_fast, R.anim.fade_out_fast, R.anim.fade_in_fast, R.anim.fade_out_fast);
        fragmentTransaction.add(R.id.fragment_container, getRepository().createFragmentFactory().createTrackingFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The saved int is used as an index into SortOrder.values(); with nothing saved it falls
        // back to LastAdded, ordinal 2, while a stored 0 sorts by Title.
        return getRepository().createSortedLoader(getActivity(), SortOrder.values()[preferences.getInt("card_sort_type", SortOrder.LastAdded.ordinal())]);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader's data is released, the adapter drops its cursor so the list stops
        // reading it.
        cardAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each finished load, including the one after restartLoader from the sort dialog, replaces
        // the adapter's cursor.
        cardAdapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean darkTheme;
        Resources res = getActivity().getResources();

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing theme reads as light; every value other than light counts as dark.
        darkTheme = !preferences.getString("theme", "light").equals("light");

        choosingCard = getArguments().getBoolean("choosing_card", false);

        getListView().setBackgroundColor(res.getColor(darkTheme ? R.color.dark_gray : R.color.gray));
        // The adapter starts with a null cursor; the third argument is true for the light theme.
        cardAdapter = new TransitCardAdapter(getTrackerActivity(), null, !darkTheme);
        setListAdapter(cardAdapter);
        // Loader id 1 is the same id restartLoader uses after a sort change; preferences must
        // already be set at this point because onCreateLoader reads them.
        getLoaderManager().initLoader(1, null, this);

        // In choosing mode a notice explains what to pick; its OK button only closes it.
        if (choosingCard) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                .setTitle(getString(R.string.app_name) + " widget")
                .setMessage("Choose from your list of cached requests for your new widget or shortcut.")
                .setPositiveButton(R.string.ok, null).show();
        }

        // Get references to UI elements
        ListView listView = getView().findViewById(android.R.id.list);
        // Looked up once the view exists; the sheet transitions below need both views.
        addButton = getView().findViewById(R.id.button_floating_action);
        bottomSheet = getView().findViewById(R.id.bottom_sheet);

        getView().findViewById(R.id.track_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTracks();
            }
        });
        getView().findViewById(R.id.schedule_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSchedules();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button reveals the sheet; touching, scrolling or clicking the list and
                // root view collapse it again.
                showBottomSheet();
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list position matches the cursor row, so the cursor is moved there before
                // the card is read from it.
                Cursor cursor = cardAdapter.getCursor();
                cursor.moveToPosition(position);

                // Returns the card's id as card_id with RESULT_OK and finishes, handing the
                // selection back to whoever started this activity.
                if (choosingCard) {
                    Intent intent = new Intent();
                    intent.putExtra("card_id", getRepository().getId(cursor));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    getTrackerActivity().openCard(cursor);
                }
            }
        });

        getListView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideBottomSheet();
                // Returning false leaves the touch unconsumed, so clicks and scrolling still reach
                // the list after the sheet is hidden.
                return false;
            }
        });

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomSheet();
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                hideBottomSheet();
            }
        });

        // The sheet starts open each time the view is set up, so the actions stay visible until
        // the list or root view is touched or scrolled.
        showBottomSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the sort item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the main menu only if its sort item is not already present, which keeps items
        // from being added twice, and only while attached to an activity.
        if (menu.findItem(R.id.sort) == null && getActivity() != null) {
            menuInflater.inflate(R.menu.main, menu);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root are ignored.
        return inflater.inflate(R.layout.main_fragment, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the sort item; any other item goes to the superclass.
        if (item.getItemId() == R.id.sort) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Sort by");

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sortOrder = prefs.getInt("card_sort_type", SortOrder.LastAdded.ordinal());
            // The checked entry is the saved ordinal, so list index and SortOrder ordinal must
            // line up; for example, choosing the first entry stores 0, which is read back as
            // Title.
            builder.setSingleChoiceItems(getResources().getStringArray(R.array.sort_options),
                    prefs.getInt("card_sort_type", SortOrder.LastAdded.ordinal()), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sortOrder = which;
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Without a new choice, sortOrder is the saved order preselected above.
                            editor.putInt("card_sort_type", sortOrder);
                            editor.commit();
                            // Restarting loader 1 after the write makes onCreateLoader read the
                            // new ordinal and deliver a freshly sorted cursor through
                            // onLoadFinished.
                            getLoaderManager().restartLoader(1, null, HomeFragment.this);
                        }
                    }).setNegativeButton("Cancel", null);
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((TransitTrackerActivity)getActivity()).selectDrawerItem(Destination.HOME);

        // Registration starts only while the fragment is attached and checkPlayServices succeeds;
        // otherwise that method has already shown its dialog.
        if (getActivity() != null && checkPlayServices()) {
            getActivity().startService(new Intent(getActivity(), RegistrationIntentService.class));
        }
    }
}
