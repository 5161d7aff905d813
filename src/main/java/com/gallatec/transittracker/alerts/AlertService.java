/*
 * Runs one step of a recurring transit alert each time a job intent arrives, loading the alert
 * definition whose id is the last segment of the intent's data URI. In the Update phase it fetches
 * live vehicles for the alert's route and keeps a per-vehicle status record in StatusDatabase. It
 * measures each eligible vehicle's along-route distance to the alert's stop, then either posts a
 * notification or schedules a delayed Notify step. Each step books the next one with a wake-up
 * alarm whose extras carry the phase and whether any vehicle has been seen, until the day's end
 * time passes. At that point the status records are deleted and, if no vehicle was ever found, an
 * error notification is posted.
 */
package com.gallatec.transittracker.alerts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.maps.model.LatLng;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.notification.AlertSettings;
import com.gallatec.transittracker.database.GtfsDatabase;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringResponse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manages the processing of alerts.
 */
public abstract class AlertService extends JobIntentService {
    /**
     * The ordinal of each phase is stored in the alarm extras and read back through
     * values()[ordinal], so reordering these constants would change the meaning of alarms that are
     * already scheduled.
     */
    public enum AlertPhase { Update, Notify, Stop }
    public static final int JOB_ID = 395192793;

    /**
     * Linear scan that returns the index of the path point closest to the given point, or -1 for
     * an empty list; because the comparison is strict, a tie keeps the earlier index.
     */
    private int findNearestIndex(ArrayList<GeoPoint> list, GeoPoint point) {
        int index = -1;
        double distance = Double.MAX_VALUE;

        for (int k = 0; k < list.size(); ++k) {
            double newDistance = list.get(k).distanceTo(point);
            if (newDistance < distance) {
                index = k;
                distance = newDistance;
            }
        }

        return index;
    }

    /**
     * Checks the static polyline cache first; if that misses, it opens the transit cache, checks
     * the static cache again, and only then queries the database, closing it afterwards. It
     * returns null when no polyline is available, and callers skip the distance step in that case.
     */
    private ArrayList<GeoPoint> buildRoutePath(Vehicle vehicle) throws IOException {
        List<LatLng> list = GtfsDatabase.getCachedPolyline(vehicle);
        if (list == null) {
            GtfsDatabase database = getTransitCache(this);
            if (database != null) {
                list = GtfsDatabase.getCachedPolyline(vehicle);
                if (list == null) {
                    list = database.queryPolyline(vehicle);
                }
                database.close();
            }
        }

        if (list == null) {
            return null;
        }

        // Create a denser polyline by recreating each segment as a series of line segments,
        // building a path of geopoints as we go. When we're done, add the cumulative distances
        // to the geopoints.
        ArrayList<GeoPoint> path = new ArrayList<>();
        // Walks consecutive point pairs, so a polyline with fewer than two points gives an empty
        // path.
        for (int i = 0; i < list.size() - 1; ++i) {
            LatLng p1 = list.get(i);
            LatLng p2 = list.get(i + 1);

            ArrayList<GeoPoint> points = GeoPoint.interpolateDefault(
                    new GeoPoint(p1.latitude, p1.longitude),
                    new GeoPoint(p2.latitude, p2.longitude));
            if (i == 0) {
                path.addAll(points);
            }
            else {
                // Segment i starts at the point where segment i-1 ended, so every segment after
                // the first drops its first interpolated point to avoid adding that point twice.
                path.addAll(points.subList(1, points.size()));
            }
        }
        // The stored cumulative distances let the caller subtract two positions along the route,
        // instead of measuring straight-line distance.
        GeoPoint.computeCumulativeDistances(path);

        return path;
    }

    /**
     * Builds the alert text for the definition's type; for any type not matched below, the message
     * stays empty. It then wraps the text in a launch intent for this app and hands it to
     * showAlertNotification after logging it.
     */
    private void sendAlert(AlertDefinition definition, Stop to, String vehicleNumber, String direction) {
        String routeLabel = definition.getRouteNumber();
        routeLabel = getRouteDirectionLabel(routeLabel, direction);

        String message = "";
        switch (definition.getType()) {
            case DistanceBefore:
                // Radius is passed as a format argument, so the string resource decides its
                // wording and units.
                message = getResources().getString(R.string.alert_message_from_distance, vehicleNumber, routeLabel, definition.getRadius(),to.getNumber(), to.getName());
                break;

            case DistanceAfter:
                message = getResources().getString(R.string.alert_message_after_distance, vehicleNumber, routeLabel, definition.getRadius(), to.getNumber(), to.getName());
                break;

            case Arrival:
                message = getResources().getString(R.string.alert_message_arrival, vehicleNumber, routeLabel, to.getNumber(), to.getName());
                break;

            case TimeAfter:
                message = getResources().getString(R.string.alert_message_after_time, vehicleNumber, routeLabel, to.getNumber(), to.getName(), definition.getLeadMinutes());
                break;
        }

        long timestamp = System.currentTimeMillis();
        // Launch intent for this same package; the intent-type and args extras tell the activity
        // to show a single alert with these details.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "alert");
        Bundle args = new Bundle();
        args.putLong("alert_time", timestamp);
        args.putString("alert_description", definition.getName());
        args.putString("alert_message", message);
        args.putString("alert_vehicle_number", vehicleNumber);
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_ARGS", args);
        // Clearing the task makes the activity restart with the new extras instead of resuming an
        // older instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        logAlert(definition, String.format("%s - Notification: %s", Calendar.getInstance().getTime().toString(), message));
        showAlertNotification(definition.getName(), message, vehicleNumber, timestamp, intent);
    }

    /**
     * Writes each entry both to logcat, tagged with the app name, and to an append-mode file in
     * the app's external files directory. The file is named from the route number and stop code,
     * for example alert_20_1234.log, so each route and stop pair has its own log.
     */
    private void logAlert(AlertDefinition definition, String message) {
        Log.i(this.getString(R.string.app_name), message);

        try {
            String logPath = String.format("alert_%s_%s.log", definition.getRouteNumber(), definition.getStopCode());
            File fileToWrite = new File(this.getExternalFilesDir(null), logPath);
            BufferedWriter filewriter = new BufferedWriter(new FileWriter(fileToWrite, true));
            filewriter.write(message);
            filewriter.newLine();
            filewriter.close();
        }
        catch(IOException e) {
            // Failures to write the log are printed and otherwise ignored, so alert processing
            // carries on.
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showAlertNotification(String description, String message, String vehicleNumber, long timestamp, Intent intent) {
        // Android O and later require a notification channel, so the id "alerts" is set only
        // there.
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("alerts");
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so tapping opens the most recent alert's details.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(getAlertTitle());
        builder.setTicker(message);
        builder.setContentText(getString(R.string.tap_this_notification_for_details_));
        builder.setWhen(timestamp);
        builder.setAutoCancel(true);

        Intent trackIntent = getTrackVehicleIntent(this);
        // Tracking URI is built as the base URL plus "v" and the vehicle number, for example
        // <base>/v/1234.
        trackIntent.setData(Uri.parse(getBaseUrl()).buildUpon().appendPath("v").appendPath(vehicleNumber).build());
        builder.addAction(
                R.drawable.track_vehicle,
                getString(R.string.track_vehicle_, vehicleNumber),
                PendingIntent.getActivity(this, 0, trackIntent, 0, null));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getBaseContext().getResources().getColor(R.color.color_primary));
        }

        AlertSettings settings = AlertSettings.load(this);
        // Vibration and other defaults come from the saved alert settings; a custom ringtone is
        // applied only when it is non-null and non-empty.
        builder.setDefaults(settings.getVibrateMode());
        Uri ringtone = settings.getRingtone();
        // No default notification sound gives null; an empty ringtone string means no custom sound.
        if (ringtone != null && ringtone.toString().length() > 0) {
            builder.setSound(ringtone);
        }
        // The expanded text is "description - message" when the definition has a non-empty name,
        // otherwise just the message.
        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(description != null && description.length() > 0
                        ? description + " - " + message : message )
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 makes each new alert replace the previous alert notification. Errors
        // use id 2, so the two kinds can be shown at the same time.
        manager.notify(1, notification);
    }

    /**
     * Stores the error text as the definition's error and saves it before posting. The content
     * intent opens the alert list ("alerts") instead of a single alert.
     */
    private void showErrorNotification(AlertDefinition definition, String error) {
        // Saving the error on the definition lets the alert list show it later; the definition is
        // written back before the notification is posted.
        definition.setError(error);
        logAlert(definition, String.format("%s - Error notification: %s", Calendar.getInstance().getTime().toString(), error));

        AlertDatabase database = getAlertStore(this);
        database.save(definition);
        database.close();

        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        intent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "alerts");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("alerts");
        }
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent , PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(getErrorTitle());
        builder.setTicker(error);
        builder.setContentText(getString(R.string.tap_this_notification_to_manage_your_alerts));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getBaseContext().getResources().getColor(R.color.color_primary));
        }

        AlertSettings settings = AlertSettings.load(this);
        builder.setDefaults(settings.getVibrateMode());
        Uri ringtone = settings.getRingtone();
        if (ringtone != null && ringtone.toString().length() > 0) {
            builder.setSound(ringtone);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 2 keeps error notifications apart from alert notifications, which use id 1.
        manager.notify(2, builder.build());
    }

    /**
     * Handles one scheduled step for a single alert definition. Every path that gets past the
     * enabled and weekday checks ends by scheduling the next alarm or by stopping for the day.
     */
    @Override
    @SuppressLint("DefaultLocale")
    protected void onHandleWork(Intent intent) {
        // Fetch the data for this alert definition.
        MonitoringRequestFactory factory = getTrackRequestBuilder();
        AlertDefinition definition = null;
        AlertDatabase database = null;

        try {
            database = getAlertStore(this);
            // A malformed URI, a non-numeric id or a database failure leaves definition null; the
            // store is closed in finally and the method returns without scheduling anything
            // further.
            definition = database.findById(Integer.parseInt(intent.getData().getLastPathSegment()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            database.close();
        }
        if (definition == null) {
            return;
        }

        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a 0-based index into
        // getDays() and the day-name array; Monday gives 2 - 1 = 1.
        int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (!definition.isEnabled() || !definition.getDays()[weekday]) {
            return;
        }

        // Used to schedule the next step once this one is processed.
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        logAlert(definition, String.format("%s - Processing alert for route %s at stop %s", Calendar.getInstance().getTime().toString(), definition.getRouteNumber(), definition.getStopCode()));

        // Figure out the step and recover the other extras.
        AlertPhase phase = AlertPhase.values()[intent.getIntExtra("com.gallatec.transittracker.EXTRA_STATE", AlertPhase.Update.ordinal())];
        // When the extra is missing, Update is the default phase, so the first alarm for a day
        // needs no state. The vehicles-found flag is carried forward from earlier steps.
        boolean anyVehiclesFound = intent.getBooleanExtra("com.gallatec.transittracker.EXTRA_VEHICLES_FOUND", false);
        // Default poll interval between Update steps; a TimeAfter match below replaces it with the
        // lead time.
        int delaySeconds = 5;

        // This bundle is added to the next alarm to carry state from one step to the next.
        Bundle extras = new Bundle();
        extras.putBoolean("com.gallatec.transittracker.EXTRA_VEHICLES_FOUND", anyVehiclesFound);

        switch (phase) {
            case Update:
                // Requests every live vehicle on the alert's route in a single call, which runs
                // synchronously on this worker thread.
                MonitoringRequest request = factory.createRouteRequest(-1, definition.getRouteNumber(), null);

                try {
                    MonitoringResponse response = new MonitoringResponse();
                    retrofit2.Response<TrackResponse> trackResponse = Api.trackVehicle(
                            this, request.getRequestType().getApiType(), request.getNumber()).execute();

                    // A null response, a null body or an unsuccessful result all leave the
                    // response empty, which is then treated as finding no vehicles.
                    TrackResponse r = trackResponse != null ? trackResponse.body() : null;
                    if (r != null && r.isSuccess()) {
                        for (Vehicle vehicle : r.getVehicles()) {
                            response.add(vehicle);
                        }
                    }

                    if (response.getCount() <= 0) {
                        logAlert(definition, String.format("%s - No vehicles.", Calendar.getInstance().getTime().toString()));
                        // Break leaves the phase switch, not just the if, so the next Update is
                        // still scheduled.
                        break;
                    }
                    else {
                        logAlert(definition, String.format("%s - %d vehicles found for route %s", Calendar.getInstance().getTime().toString(), response.getCount(), definition.getRouteNumber()));
                    }

                    // Once set, the flag is copied into every later alarm for the day and keeps
                    // the end-of-day error notification from being posted.
                    extras.putBoolean("com.gallatec.transittracker.EXTRA_VEHICLES_FOUND", true);

                    for (int i = 0; i < response.getCount(); ++i) {
                        Vehicle vehicle = response.get(i);
                        String vehicleNumber = vehicle.getNumber();
                        // The vehicle's direction is part of the key when looking up its
                        // status.
                        String direction = vehicle.getDirection();
                        Stop stop = null;

                        VehicleStatus currentStatus = null;
                        StatusDatabase sdatabase = new StatusDatabase(this);
                        // Each status is keyed by alert id, vehicle number and direction, so the
                        // same vehicle running in the opposite direction is tracked separately.
                        currentStatus = sdatabase.find(definition.getId(), vehicleNumber, direction);
                        sdatabase.close();

                        // 1. With a prior status, look up the alert's stop directly. Without one,
                        //    search the vehicle's stops for the alert's stop and create a new
                        //    status, eligible only if the stop was found and the destination
                        //    filter (if any) is met.
                        if (currentStatus != null) {
                            // With an existing status, only the stop record itself is needed. If
                            // the transit cache cannot be opened, the stop stays null.
                            GtfsDatabase gtfsDatabase = getTransitCache(this);
                            if (gtfsDatabase != null) {
                                stop = gtfsDatabase.queryStop(definition.getStopCode());
                                gtfsDatabase.close();
                            }
                        }
                        else {
                            // For a new status, the vehicle is eligible only when the alert's stop
                            // code appears among the vehicle's stops and, if a destination is set,
                            // shouldNotify accepts the vehicle.
                            currentStatus = new VehicleStatus(definition.getId(), vehicleNumber, direction);

                            GtfsDatabase gtfsDatabase = getTransitCache(this);
                            if (gtfsDatabase != null) {
                                List<Stop> stops = GtfsDatabase.getCachedStops(vehicle);
                                if (stops == null) {
                                    stops = gtfsDatabase.queryStops(vehicle);
                                }
                                gtfsDatabase.close();

                                for (Stop candidate : stops) {
                                    if (candidate.getNumber().equals(definition.getStopCode())) {
                                        stop = candidate;
                                        break;
                                    }
                                }
                            }

                            boolean eligible = true;
                            if (definition.getDestination() != null) {
                                eligible = shouldNotify(definition, vehicle);
                            }
                            // A new status that is ineligible is never saved, because saving
                            // happens only inside the eligible branch, so it is evaluated again on
                            // the next poll.
                            currentStatus.setEligible(stop != null && eligible);
                        }

                        // Statuses that become ineligible during processing are saved as
                        // ineligible, so that vehicle is skipped for the rest of the day.
                        if (currentStatus.isEligible()) {
                            // 2. These steps can be skipped if not eligible.
                            // 2a. Add the current vehicle's position.
                            Date lastFix = vehicle.getLastGpsFix();
                            double latitude = vehicle.getLatitude();
                            double longitude = vehicle.getLongitude();
                            // The location count grows by one on each poll; the threshold test
                            // below uses it to tell a first sighting from later ones.
                            currentStatus.addLocation(new TimedLocation(
                                    lastFix,
                                    latitude,
                                    longitude));

                            // 2b. See how far along the vehicle is on its way to the target.
                            ArrayList<GeoPoint> path = buildRoutePath(vehicle);
                            if (path != null) {
                                GeoPoint vehicleLocation = new GeoPoint(vehicle.getLatitude(), vehicle.getLongitude());
                                GeoPoint targetLocation = definition.getLocation();

                                // Both positions are snapped to their nearest path points, and
                                // their cumulative distances are subtracted. For example, with the
                                // target at 3000 m and the vehicle at 1800 m, diff = 1200; diff is
                                // positive while the vehicle is still before the stop.
                                int vehicleIndex = findNearestIndex(path, vehicleLocation);
                                int targetIndex = findNearestIndex(path, targetLocation);
                                GeoPoint target = path.get(targetIndex);
                                GeoPoint location = path.get(vehicleIndex);

                                double diff = target.getCumulativeDistance() - location.getCumulativeDistance();
                                logAlert(definition, String.format("%s - Vehicle %s is %f meters from target", Calendar.getInstance().getTime().toString(), vehicleNumber, diff));

                                switch (definition.getType()) {
                                    case DistanceBefore:
                                        // Radius is converted at 1609.344 meters per mile. With a
                                        // radius of 0.5, diff = 1200 - 804.672 = 395.3, which is
                                        // not yet under the 100 m trigger, so the alert fires
                                        // about half a mile before the stop.
                                        diff = diff - definition.getRadius() * 1609.344;
                                        break;

                                    case DistanceAfter:
                                        // Adding the radius means the trigger needs a negative raw
                                        // diff: with a radius of 0.5, the raw diff must fall below
                                        // 100 - 804.672 = -704.7, that is, the vehicle must be
                                        // about half a mile past the stop.
                                        diff = diff + definition.getRadius() * 1609.344;
                                        break;
                                }
                                // Arrival and TimeAfter use the raw difference.

                                // 2c. Notify if the vehicle is within 100m.
                                if (currentStatus.getLocationCount() == 1) {
                                    // If the vehicle is already past the threshold at its first
                                    // point, mark the status ineligible without notifying.
                                    if (diff < 0) {
                                        // On the first sighting a negative diff means the
                                        // threshold has already been passed, so no notification is
                                        // sent; triggering also needs at least two sightings.
                                        currentStatus.setEligible(false);
                                    }
                                }
                                else if (currentStatus.getLocationCount() > 1 && diff < 100) {
                                    // Time alerts schedule the notification; the others notify now.
                                    if (definition.getType() == AlertDefinition.AlertType.TimeAfter) {
                                        // TimeAfter waits its lead time before notifying: 10 lead
                                        // minutes give a 600 s alarm that runs in the Notify
                                        // phase, not another Update.
                                        delaySeconds = definition.getLeadMinutes() * 60;
                                        phase = AlertPhase.Notify;

                                        // Add the extras required to send the notification. If the
                                        // route id is not cached, it is fetched.
                                        extras.putString("com.gallatec.transittracker.EXTRA_VEHICLE_NUMBER", vehicleNumber);
                                        extras.putString("com.gallatec.transittracker.EXTRA_ROUTE_NUMBER", definition.getRouteNumber());
                                        extras.putString("com.gallatec.transittracker.EXTRA_DIRECTION", vehicle.getDirection());
                                        // The stop travels as a parcelable extra so the Notify
                                        // step can build the message without looking it up again.
                                        extras.putParcelable("com.gallatec.transittracker.EXTRA_STOP", stop);

                                        // Fetching the route id fills the cache if needed; the
                                        // result is not used further here.
                                        String routeId = GtfsDatabase.getCachedRouteId(vehicle);
                                        if (routeId == null) {
                                            GtfsDatabase gtfsDatabase = getTransitCache(this);
                                            if (gtfsDatabase != null) {
                                                gtfsDatabase.fetchRouteId(vehicle);
                                                gtfsDatabase.close();
                                            }
                                        }
                                        // Marked ineligible so this vehicle does not schedule a
                                        // second notification on later polls.
                                        currentStatus.setEligible(false); // Processed
                                    }
                                    else {
                                        // Distance and arrival alerts notify immediately, and then
                                        // this vehicle's status stops further processing.
                                        sendAlert(definition, stop, vehicle.getNumber(), vehicle.getDirection());
                                        currentStatus.setEligible(false); // Notified. Stop processing.
                                    }
                                }
                            }

                            // 3. Save the (updated) status.
                            StatusDatabase statusDatabase = new StatusDatabase(this);
                            // Saved once per eligible vehicle on each poll, so the location
                            // history and eligibility persist between alarms.
                            statusDatabase.save(currentStatus);
                            statusDatabase.close();
                        }
                    }
                }
                catch (Exception e) {
                    // Any network or database failure is printed. Processing still goes on to
                    // reschedule the next Update, so one failed poll does not end the day's
                    // polling.
                    e.printStackTrace();
                }
                break;

            case Notify:
                // The failsafe extra only changes what is logged; the notification is sent the
                // same way.
                if (intent.getBooleanExtra("com.gallatec.transittracker.EXTRA_FAILSAFE", false)) {
                    logAlert(definition, String.format("%s - Using failsafe alarm.", Calendar.getInstance().getTime().toString()));
                }

                // Stop, vehicle number and direction come from the extras written in the TimeAfter
                // branch of the Update phase.
                Stop stop = intent.getParcelableExtra("com.gallatec.transittracker.EXTRA_STOP");
                sendAlert(definition,
                        stop,
                        intent.getStringExtra("com.gallatec.transittracker.EXTRA_VEHICLE_NUMBER"),
                        intent.getStringExtra("com.gallatec.transittracker.EXTRA_DIRECTION"));
                // After a timed notification, polling resumes using the default 5 s delay.
                phase = AlertPhase.Update;
                break;

            default:
                break;
        }

        if (phase != AlertPhase.Stop) {
            extras.putInt("com.gallatec.transittracker.EXTRA_STATE", phase.ordinal());
            // The next alarm is booked only if it falls before the definition's end time combined
            // with today's date; otherwise processing ends for the day.
            Calendar endTime = definition.combineWithEndTime(now);
            Calendar nextTime = Calendar.getInstance();
            nextTime.add(Calendar.SECOND, delaySeconds);
            if (nextTime.compareTo(endTime) < 0) {
                logAlert(definition, String.format("%s - Updating in %d seconds", Calendar.getInstance().getTime().toString(), delaySeconds));
                // From KitKat, set() may be delivered late or batched, so setExact is used to keep
                // polling on time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), definition.createPendingIntentWithExtras(this, extras));
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), definition.createPendingIntentWithExtras(this, extras));
                }
            }
            else {
                // Reaching the end time switches to Stop, so the cleanup below also runs on this
                // step.
                phase = AlertPhase.Stop;

                // If no vehicles met the criteria advise the user by posting an error notification.
                if (!extras.getBoolean("com.gallatec.transittracker.EXTRA_VEHICLES_FOUND")) {
                    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
                    // Indexed with the same 0-based weekday used for getDays().
                    String[] names = getResources().getStringArray(R.array.days);

                    showErrorNotification(definition, String.format(
                            "No route %s vehicles met these conditions for stop %s between %s and %s on %s.",
                            definition.getRouteNumber(),
                            definition.getStopCode(),
                            timeFormat.format(definition.getStartTime()),
                            timeFormat.format(definition.getEndTime()),
                            names[weekday]));
                }
            }
        }

        // 4. Remove any remaining status records when the day's processing completes.
        if (phase == AlertPhase.Stop) {
            // Deleting all of this alert's status records means the next day starts with no
            // vehicle history or eligibility flags.
            StatusDatabase statusDatabase = new StatusDatabase(this);
            statusDatabase.deleteByAlertId(definition.getId());
            statusDatabase.close();
        }
    }

    /**
     * Called only for new statuses when the definition has a destination; this default accepts
     * every vehicle.
     */
    protected boolean shouldNotify(AlertDefinition alert, Vehicle vehicle) {
        return true;
    }

    /**
     * Each call returns a store that callers close after one use.
     */
    protected abstract AlertDatabase getAlertStore(Context context);

    protected abstract String getRouteDirectionLabel(String routeNumber, String direction);

    protected abstract String getAlertTitle();

    protected abstract String getErrorTitle();

    protected abstract String getBaseUrl();

    protected abstract Intent getTrackVehicleIntent(Context context);

    protected abstract MonitoringRequestFactory getTrackRequestBuilder();

    /**
     * Callers treat a null result as no cache and skip the lookups that need it.
     */
    protected abstract GtfsDatabase getTransitCache(Context context) throws IOException;
}
