/*
 * Runs one activity inside a fragment by driving a LocalActivityManager through the fragment's own
 * lifecycle. The manager is created in onCreate. The activity is started, and its window view
 * returned, in onCreateView. Resume, pause, stop and destroy are passed on as the fragment
 * receives them. Subclasses only supply the intent.
 */
package com.gallatec.transittracker.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows an activity's window inside a fragment, through a LocalActivityManager.
 */
public abstract class LocalActivityFragment extends Fragment {

    private LocalActivityManager localActivityManager;

    protected abstract Intent buildActivityIntent(Activity parentActivity);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // true puts the manager in single mode, which keeps only one embedded activity running.
        localActivityManager = new LocalActivityManager(getActivity(), true);
        localActivityManager.dispatchCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // buildActivityIntent is called each time the view is created, not only once.
        View view = localActivityManager.startActivity("local", buildActivityIntent(getActivity())).getDecorView();
        // back from the back stack the view is created again and may still have its old parent
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        localActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the host activity is finishing, so the embedded
        // one is paused accordingly.
        localActivityManager.dispatchPause(getActivity().isFinishing());
    }

    @Override
    public void onStop() {
        super.onStop();
        localActivityManager.dispatchStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same finishing flag decides how the embedded activity is torn down.
        localActivityManager.dispatchDestroy(getActivity().isFinishing());
    }
}
