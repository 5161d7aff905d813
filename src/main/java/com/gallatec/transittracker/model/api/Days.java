/*
 * Records the weekdays a service runs on as seven flags, Sunday at index 0, and converts them to
 * and from the forms the app uses: a seven-character 0/1 key from toString, localized short day
 * names, a Parcel, and a JSON object with one boolean per day. Every conversion goes through
 * flags() and set(), so the index order of those two and of NAMES must stay the same.
 */
package com.gallatec.transittracker.model.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The weekdays a service runs on. The field names are the JSON keys, so the plain Gson that
 * writes the schedule cache file gives the same form as the server.
 */
public class Days implements Parcelable {
    /**
     * JSON keys in flag order, Sunday first; the type adapter maps a key to its day by its index
     * here.
     */
    private static final String[] NAMES = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

    private boolean sunday;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;

    public Days() {
    }

    /** Only the weekday of the date (default time zone) is set. */
    public Days(Date date) {
        // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to SATURDAY (7), so subtracting one gives the
        // flag index: a Wednesday gives 4 - 1 = 3.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        set(calendar.get(Calendar.DAY_OF_WEEK) - 1, true);
    }

    /**
     * Expects at least seven entries; a shorter array throws ArrayIndexOutOfBoundsException. Used
     * by combine and by the Parcel creator.
     */
    private Days(boolean[] flags) {
        for (int i = 0; i < 7; i++) {
            set(i, flags[i]);
        }
    }

    /** Flags Sunday first. */
    private boolean[] flags() {
        return new boolean[] { sunday, monday, tuesday, wednesday, thursday, friday, saturday };
    }

    /**
     * Index 0 is Sunday through 5 for Friday; 6, and any other value outside 0 to 5, lands on
     * Saturday.
     */
    private void set(int day, boolean value) {
        switch (day) {
            case 0: sunday = value; break;
            case 1: monday = value; break;
            case 2: tuesday = value; break;
            case 3: wednesday = value; break;
            case 4: thursday = value; break;
            case 5: friday = value; break;
            default: saturday = value; break;
        }
    }

    /** True when the two share at least one day. */
    public boolean matches(Days other) {
        if (other == null) {
            return false;
        }
        // Stops at the first day set in both: "0100000" against "0111110" returns true at Monday.
        boolean[] a = flags(), b = other.flags();
        for (int i = 0; i < 7; i++) {
            if (a[i] && b[i]) {
                return true;
            }
        }
        return false;
    }

    /** A new instance with the days of both; neither is changed. */
    public Days combine(Days other) {
        // flags() returns a fresh array on each call, so or-ing into it leaves this instance
        // untouched: "1000000" combined with "0000001" gives "1000001".
        boolean[] a = flags(), b = other.flags();
        for (int i = 0; i < 7; i++) {
            a[i] |= b[i];
        }
        return new Days(a);
    }

    public boolean isActive() {
        // True when at least one day is set; "0000000" gives false.
        return toString().contains("1");
    }

    public boolean isSunday() {
        return sunday;
    }

    public boolean isMonday() {
        return monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    /** Short day names of the user's locale, e.g. "Mon, Tue, Wed, Thu, Fri". */
    public String getDescription(Context context) {
        // getShortWeekdays returns eight entries, with index 0 empty and Calendar.SUNDAY (1) to
        // SATURDAY (7) holding the names, hence the Calendar.SUNDAY offset on the flag index. With
        // no day set the result is an empty string.
        String[] names = new DateFormatSymbols(context.getResources().getConfiguration().locale).getShortWeekdays();
        boolean[] a = flags();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (a[i]) {
                // The separator goes in only once something has been appended, so there is no
                // leading comma.
                text.append(text.length() > 0 ? ", " : "").append(names[Calendar.SUNDAY + i]);
            }
        }
        return text.toString();
    }

    /** Seven characters 0/1, Sunday first, e.g. "0111110"; used as a key and stored. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (boolean flag : flags()) {
            text.append(flag ? '1' : '0');
        }
        return text.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the length and then the seven values; createFromParcel reads the same array back
        // and hands it to the private constructor.
        dest.writeBooleanArray(flags());
    }

    public static final Creator<Days> CREATOR = new Creator<Days>() {
        @Override
        public Days createFromParcel(Parcel parcel) {
            return new Days(parcel.createBooleanArray());
        }

        @Override
        public Days[] newArray(int size) {
            return new Days[size];
        }
    };

    public static final class GsonTypeAdapter extends TypeAdapter<Days> {
        private final TypeAdapter<Boolean> booleanAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
        }

        @Override
        public void write(JsonWriter writer, Days value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.beginObject();
            // All seven keys are written every time, including the false days.
            boolean[] a = value.flags();
            for (int i = 0; i < 7; i++) {
                writer.name(NAMES[i]);
                booleanAdapter.write(writer, a[i]);
            }
            writer.endObject();
        }

        @Override
        public Days read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            // A missing key leaves its day false
            Days value = new Days();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only exact lowercase day names match. Other keys, and null values, are skipped
                // so that the reader moves on to the next name.
                int day = Arrays.asList(NAMES).indexOf(name);
                if (day < 0 || reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    value.set(day, booleanAdapter.read(reader));
                }
            }
            reader.endObject();
            return value;
        }
    }
}
