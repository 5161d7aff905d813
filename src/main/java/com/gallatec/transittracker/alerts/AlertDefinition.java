/*
 * Holds one alert's settings and turns them into Android scheduling. schedule sets a daily
 * repeating wakeup alarm at the start time, and its broadcast goes to the subclass's receiver.
 * notifyIfActive checks the current weekday and time window and, when inside it, enqueues the
 * subclass's job service with the alert's data URI. The alarm intents and the job intent all carry
 * getDataUri, which identifies the alert on the receiving side. Instances travel between
 * components as parcels, written and read field by field in one fixed order.
 */
package com.gallatec.transittracker.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.JobIntentService;

import java.util.Calendar;
import java.util.Date;

/**
 * Base for a parcelable alert; subclasses supply the data URI, receiver and job service. Sorting
 * is by route number, then stop code.
 */
public abstract class AlertDefinition implements Parcelable, Comparable<AlertDefinition> {
    protected int id;
    private String name;
    private String routeNumber;
    private String stopCode;
    private String destination;
    private GeoPoint location;
    private AlertType type;
    private int leadMinutes;
    private double radius;
    private Date startTime;
    private Date endTime;
    /**
     * Seven flags indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday and the default
     * set enables Monday through Friday.
     */
    private boolean[] days;
    private boolean enabled;
    private String error;
    private boolean checked;

    public AlertDefinition() {
        id = -1;
        name = "";
        routeNumber = "";
        stopCode = "";
        destination = null;
        location = new GeoPoint(0.0, 0.0);
        type = AlertType.Arrival;
        leadMinutes = 5;
        radius = 0.5;

        // Round the current time to the nearest quarter hour
        Calendar calendar = Calendar.getInstance();
        int minutes = calendar.get(Calendar.MINUTE) % 15;
        // Example: at 10:07 the remainder is 7, so 7 minutes are subtracted to give 10:00. At
        // 10:08, 7 minutes are added to reach 10:15, which can roll into the next hour.
        calendar.add(Calendar.MINUTE, (minutes < 8 ? -minutes : 15 - minutes));
        startTime = calendar.getTime();
        // The default window is the rounded start plus 15 minutes.
        calendar.add(Calendar.MINUTE, 15);
        endTime = calendar.getTime();
        days = new boolean[] { false, true, true, true, true, true, false };
        enabled = true;
        error = null;
        checked = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * needs the same change in both methods.
     */
    public AlertDefinition(Parcel source) {
        id = source.readInt();
        name = source.readString();
        routeNumber = source.readString();
        stopCode = source.readString();
        destination = source.readString();
        location = new GeoPoint(source.readDouble(), source.readDouble());
        // The type travels as its ordinal, so reordering the AlertType constants would map
        // existing ordinals to different types.
        type = AlertType.values()[source.readInt()];
        leadMinutes = source.readInt();
        radius = source.readDouble();
        startTime = new Date(source.readLong());
        endTime = new Date(source.readLong());
        days = new boolean[7];
        // Always reads seven day flags, one int each, where 1 means enabled.
        for(int i = 0; i < days.length; i++) days[i] = (source.readInt() == 1);
        enabled = (source.readInt() == 1);
        error = source.readString();
        checked = (source.readInt() == 1);
    }

    public enum AlertType {
        DistanceBefore,
        Arrival,
        DistanceAfter,
        TimeAfter
    }

    public abstract Uri getDataUri();

    @Override
    public int compareTo(AlertDefinition alert) {
        // Throws NullPointerException if either route number or stop code is null.
        int compare = routeNumber.compareTo(alert.getRouteNumber());
        if(compare == 0) compare = stopCode.compareTo(alert.getStopCode());
        return compare;
    }

    /**
     * Request code 0 and the data URI identify this PendingIntent. Intent matching compares the
     * data, so each alert with its own URI gets its own alarm, and FLAG_UPDATE_CURRENT reuses an
     * existing PendingIntent.
     */
    public PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, getReceiverClass());
        intent.setData(getDataUri());
        return PendingIntent.getBroadcast(context,0, intent,PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    protected abstract Class getReceiverClass();

    public PendingIntent createPendingIntentWithExtras(Context context, Bundle extras) {
        Intent intent = new Intent(context, getReceiverClass());
        intent.setData(getDataUri());
        // Extras take no part in PendingIntent matching, so FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier intent for the same alert.
        intent.putExtras(extras);
        // Request code 1 keeps the poll chain's alarm apart from the daily one (createPendingIntent),
        // which AlarmManager would otherwise replace.
        return PendingIntent.getBroadcast(context,1, intent,PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Takes the calendar day from reference and the hour and minute from endTime, with seconds
     * zeroed. For example, an end of 17:45 and a reference on a Tuesday give Tuesday 17:45:00.
     */
    public Calendar combineWithEndTime(Calendar reference) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endTime);
        calendar.set(reference.get(Calendar.YEAR), reference.get(Calendar.MONTH),
                reference.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), 0);
        return calendar;
    }

    /**
     * Works like combineWithEndTime but uses startTime; notifyIfActive uses both to build today's
     * window.
     */
    public Calendar combineWithStartTime(Calendar reference) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        calendar.set(reference.get(Calendar.YEAR), reference.get(Calendar.MONTH),
                reference.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), 0);
        return calendar;
    }

    public AlertType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getDestination() {
        return destination;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public int getLeadMinutes() {
        return leadMinutes;
    }

    public double getRadius() {
        return radius;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean[] getDays() {
        return days;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getError() {
        return error;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Replaces every field at once and clears checked.
     */
    public void set(int id, String name, String routeNumber, String stopCode,
            String destination, GeoPoint location, AlertType type, int leadMinutes, double radius,
            Date startTime, Date endTime, boolean[] days, boolean enabled, String error) {
        this.id = id;
        this.name = name;
        this.routeNumber = routeNumber;
        this.stopCode = stopCode;
        this.destination = destination;
        this.location = location;
        this.type = type;
        this.leadMinutes = leadMinutes;
        this.radius = radius;
        this.startTime = startTime;
        this.endTime = endTime;
        this.days = days;
        this.enabled = enabled;
        this.error = error;
        this.checked = false;
    }

    public int getId() {
        return id;
    }

    public void schedule(Context context, AlarmManager alarmManager) {
        Calendar now = Calendar.getInstance();
        int nowHour = now.get(Calendar.HOUR_OF_DAY);
        int nowMinute = now.get(Calendar.MINUTE);

        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(startTime);
        int startTimeHour = startTimeCalendar.get(Calendar.HOUR_OF_DAY);
        int startTimeMinute = startTimeCalendar.get(Calendar.MINUTE);

        // Only a start strictly later than now counts as today. For example, at 08:30 a start of
        // 08:30 or 08:15 moves to tomorrow, while 08:45 stays today.
        boolean today = startTimeHour > nowHour || (startTimeHour == nowHour && startTimeMinute >
                nowMinute);
        Calendar startCalendar = Calendar.getInstance();
        if(!today) startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        startCalendar.set(Calendar.HOUR_OF_DAY, startTimeHour);
        startCalendar.set(Calendar.MINUTE, startTimeMinute);
        startCalendar.set(Calendar.SECOND, 0);

        // Scheduling again with the same PendingIntent makes AlarmManager cancel the earlier
        // alarm, so repeated calls do not stack alarms.
        PendingIntent pendingAlarmIntent = createPendingIntent(context);
        // The alarm repeats every day at that time, and days is not consulted here.
        long repeat = AlarmManager.INTERVAL_DAY;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startCalendar.getTimeInMillis(), repeat,
                pendingAlarmIntent);
    }

    protected abstract Class getJobServiceClass();

    public void notifyIfActive(Context context) {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one to index days.
        if(days[now.get(Calendar.DAY_OF_WEEK) - 1]) {
            Calendar startCalendar = combineWithStartTime(now);
            Calendar endCalendar = combineWithEndTime(now);
            // The window includes both its start and end instants.
            if(startCalendar.compareTo(now) <= 0 && endCalendar.compareTo(now) >= 0) {
                Class serviceClass = getJobServiceClass();
                Intent intent = new Intent(context, serviceClass);
                intent.setData(getDataUri());
                // Uses the shared AlertService.JOB_ID, the same id that AlertReceiver passes,
                // because JobIntentService expects a single id per service class.
                JobIntentService.enqueueWork(context, serviceClass, AlertService.JOB_ID, intent);
            }
        }
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLeadMinutes(int leadMinutes) {
        this.leadMinutes = leadMinutes;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror the Parcel constructor. The reader takes exactly seven day
     * flags, so days must hold seven entries for the later fields to line up. location, startTime
     * and endTime must be non-null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(routeNumber);
        out.writeString(stopCode);
        out.writeString(destination);
        out.writeDouble(location.getLatitude());
        out.writeDouble(location.getLongitude());
        out.writeInt(type.ordinal());
        out.writeInt(leadMinutes);
        out.writeDouble(radius);
        out.writeLong(startTime.getTime());
        out.writeLong(endTime.getTime());
        for(int i = 0; i < days.length; i++) out.writeInt(days[i] ? 1 : 0);
        out.writeInt((enabled ? 1 : 0));
        out.writeString(error);
        out.writeInt((checked ? 1 : 0));
    }
}
