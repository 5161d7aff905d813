/*
 * Models a transit schedule (id, number, name and a list of services) that is read from JSON
 * through the nested Gson adapter and passed between Android components as a Parcelable. A
 * schedule read from JSON is not combined, so getServicesForDate filters its services by a date's
 * days and by the inclusion and exclusion lists. forDate then builds a separate combined schedule
 * that merges neighbouring services of the same direction and days, together with their stop
 * times. On that combined copy getServicesForDate returns the stored list itself, and isUnordered
 * reports whether any merged service's stops could not be ordered by time.
 */
package com.gallatec.transittracker.model.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class Schedule implements Parcelable {

    @SerializedName("id")
    private String scheduleId;
    @SerializedName("number")
    private String number;
    @SerializedName("name")
    private String name;
    @SerializedName("services")
    private List<Service> services;

    /**
     * Set only by the four-argument constructor; true makes getServicesForDate return the stored
     * list unfiltered. Neither this nor unordered is written by writeToParcel or the Gson adapter,
     * so both are false after unparceling or JSON reading.
     */
    private boolean combined;
    /**
     * Set by forDate when a merged service's stops fail to sort by time, and read through
     * isUnordered.
     */
    private boolean unordered;

    public Schedule() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: id, number, name, then the
     * services list.
     */
    public Schedule(Parcel parcel) {
        setScheduleId(parcel.readString());
        setNumber(parcel.readString());
        setName(parcel.readString());
        setServices(parcel.createTypedArrayList(Service.CREATOR));
    }

    /**
     * Starts with an empty mutable services list so that forDate can append merged services to it.
     */
    public Schedule(String scheduleId, String number, String name, boolean combined) {
        this.scheduleId = scheduleId;
        this.number = number;
        this.name = name;
        this.services = new ArrayList<>();
        this.combined = combined;
    }

    /**
     * Treats two names as the same when they are equal ignoring case, or when they have the same
     * total length and every slash-separated part of the first appears, ignoring case, among the
     * parts of the second; e.g. "A/B" and "b/a" match, while "A/B" and "A/B/C" fail the length
     * check.
     */
    private boolean matchesName(String name1, String name2) {
        // if equal ignoring case, easy
        if (name1.equalsIgnoreCase(name2)) {
            return true;
        }

        // The equal-length check is what stops "A" from matching "A/B", even though every part of
        // "A" appears there.
        if (name1.length() == name2.length()) {
            String[] name1Parts = TextUtils.split(name1, "/");
            String[] name2Parts = TextUtils.split(name2, "/");

            for (int i = 0; i < name1Parts.length; i++) {
                boolean match = false;
                for (int j = 0; j < name2Parts.length; j++) {
                    if (name1Parts[i].equalsIgnoreCase(name2Parts[j])) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns a new combined schedule holding this schedule's services for the date, merged when
     * there is more than one. Each merged Service combines the days of its sources, joins their
     * distinct names with "/" and carries each source's stop times under that source's own series
     * key. Only neighbours are grouped, so the order of the filtered list decides the groups.
     */
    public Schedule forDate(Date date) {
        // combined is true so that getServicesForDate on the copy hands back its live list,
        // letting the adds below land in it.
        Schedule forSchedule = new Schedule(this.scheduleId, this.number, name, true);

        List<Service> services = getServicesForDate(date);

        if (services.size() > 1) {
            // group by direction and days
            Service lastService = null;
            // -1, together with lastService being null, forces a new group for the first service.
            int lastDirection = -1;
            Days lastDays = null;
            for (Service service : services) {
                // A new group starts when the direction differs or the days no longer match
                // lastDays, which stays the days of the group's first service rather than the
                // combined days.
                if (lastService == null || service.getDirection() != lastDirection ||
                        !service.getDays().matches(lastDays)) {
                    // start a new service
                    lastService = new Service(new ArrayList<Stop>());
                    // The group copies direction and days from its first service; on that first
                    // pass the combine below merges those days with themselves.
                    lastService.setDirection(service.getDirection());
                    lastService.setDays(service.getDays());
                    lastDirection = service.getDirection();
                    lastDays = service.getDays();
                    // Appending through getServicesForDate works only because forSchedule is
                    // combined.
                    forSchedule.getServicesForDate(date).add(lastService);
                }

                // combine days
                lastService.setDays(lastService.getDays().combine(service.getDays()));

                // set combined name
                if (lastService.getName() == null) {
                    lastService.setName(service.getName());
                } else if (!lastService.getName().contains(service.getName())) {
                    // Names join with "/": "A" then "B" gives "A/B", and a later "A" is skipped
                    // because contains finds it as a substring.
                    lastService.setName(lastService.getName() + "/" + service.getName());
                }

                // Each source's times go under a key built from its name, days text, direction and
                // time count; e.g. name "X", direction 1 and 20 times give "X" + days + "1" +
                // "20". Two sources in one group therefore keep separate time lists at a shared
                // stop unless all four parts coincide.
                for (Stop stop : service.getStops()) {
                    lastService.addStopTimes(stop, service.getName() + service.getDays() +
                            service.getDirection() + stop.getTimes().size(), stop.getTimes());
                }
            }
            // Checks every merged service with no early exit, so the stops of each one are sorted
            // in place by isUnorderable even after one has already failed.
            for (Service service : forSchedule.getServicesForDate(date)) {
                if (service.isUnorderable()) {
                    forSchedule.unordered = true;
                }
            }
        } else {
            // With zero or one service there is nothing to merge, and the same Service objects are
            // shared with this schedule.
            forSchedule.getServicesForDate(date).addAll(services);
        }

        return forSchedule;
    }

    /**
     * Returns the first date-filtered service whose name matches by matchesName and whose days
     * text equals daysString exactly, or null when none does.
     */
    public Service findService(String name, String daysString, Date date) {
        for (Service service : getServicesForDate(date)) {
            if (matchesName(service.getName(), name) && service.getDays().toString().equals(daysString)) {
                return service;
            }
        }
        return null;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public final void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public final void setServices(List<Service> services) {
        this.services = services;
    }

    public String getName() {
        return name;
    }

    /**
     * On a combined schedule this returns the stored list itself, so callers can modify it.
     * Otherwise it builds a new list. With a null date it keeps services whose days are active and
     * ignores the inclusion and exclusion lists. With a date it keeps services whose days match
     * that date's Days, whose inclusions are empty or contain the date as yyyy/MM/dd, and whose
     * exclusions do not contain it.
     */
    public List<Service> getServicesForDate(Date date) {
        if (combined) {
            return services;
        } else {
            List<Service> dateServices = new ArrayList<>();
            String forDateString = null;
            Days forDate = null;
            if (date != null) {
                // The formatted string has to be in the same form as the entries in the inclusion
                // and exclusion lists for contains to find it.
                DateFormat ymdDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                forDateString = ymdDateFormat.format(date);
                forDate = new Days(date);
            }
            for (Service service : services) {
                if ((forDate != null && service.getDays().matches(forDate)) || (forDate == null && service.getDays().isActive())) {
                    // Since && binds tighter than ||, this reads as: no date string, or (included
                    // and not excluded).
                    if (forDateString == null ||
                            (service.getInclusions().size() == 0 || service.getInclusions().contains(forDateString)) &&
                                    (forDateString == null || !(service.getExclusions().size() > 0 && service.getExclusions().contains(forDateString)))) {
                        dateServices.add(service);
                    }
                }
            }
            return dateServices;
        }
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public List<Service> getServices() {
        return services;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isUnordered() {
        return unordered;
    }

    /**
     * Writes only id, number, name and services, in the order the Parcel constructor reads them;
     * combined and unordered are not carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getScheduleId());
        dest.writeString(getNumber());
        dest.writeString(getName());
        dest.writeTypedList(getServices());
    }

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel parcel) {
            return new Schedule(parcel);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    /**
     * Maps a Schedule to and from a JSON object with keys id, number, name and services, leaving
     * combined and unordered out.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<Schedule> {
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<List<Service>> servicesAdapter;

        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
            servicesAdapter = gson.getAdapter(new TypeToken<List<Service>>() {
            });
        }

        @Override
        public void write(JsonWriter writer, Schedule value) throws IOException {
            writer.beginObject();
            // Null fields are omitted rather than written as JSON null.
            if (value.getScheduleId() != null) {
                writer.name("id");
                stringAdapter.write(writer, value.getScheduleId());
            }
            if (value.getNumber() != null) {
                writer.name("number");
                stringAdapter.write(writer, value.getNumber());
            }
            if (value.getName() != null) {
                writer.name("name");
                stringAdapter.write(writer, value.getName());
            }
            if (value.getServices() != null) {
                writer.name("services");
                servicesAdapter.write(writer, value.getServices());
            }
            writer.endObject();
        }

        @Override
        public Schedule read(JsonReader reader) throws IOException {
            Schedule value = null;
            // Any token other than BEGIN_OBJECT is skipped, and null is returned.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
            } else {
                value = new Schedule();
                reader.beginObject();
                while (reader.hasNext()) {
                    String _name = reader.nextName();
                    // A JSON null leaves the field at its default, so services stays null when
                    // that key is null or absent.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (_name) {
                        case "id": {
                            value.setScheduleId(stringAdapter.read(reader));
                            break;
                        }
                        case "number": {
                            value.setNumber(stringAdapter.read(reader));
                            break;
                        }
                        case "name": {
                            value.setName(stringAdapter.read(reader));
                            break;
                        }
                        case "services": {
                            value.setServices(servicesAdapter.read(reader));
                            break;
                        }
                        default: {
                            // Unknown keys are skipped with their whole value, so extra fields in
                            // the payload do not stop parsing.
                            reader.skipValue();
                            break;
                        }
                    }
                }
                reader.endObject();
            }
            return value;
        }
    }
}
