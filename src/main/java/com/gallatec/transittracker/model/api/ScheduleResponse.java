/*
 * Holds the result of a schedule request: a success flag, an optional error message, the schedule
 * itself and a hash string, all converted to and from JSON by the nested Gson adapter. The adapter
 * hands the schedule value to whatever adapter the Gson instance supplies for Schedule, so how
 * that part is read and written depends on that registration.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

@SuppressWarnings("unused")
public class ScheduleResponse {

    /**
     * Defaults to false, which is also its value when the key is absent or null in the JSON.
     */
    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;
    @SerializedName("schedule")
    private Schedule schedule;
    @SerializedName("hash")
    private String hash;

    public String getError() {
        return error;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public String getHash() {
        return hash;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public boolean isSuccess() {
        return success;
    }

    public final void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    /**
     * Reads and writes the response as a JSON object with keys success, error, schedule and hash,
     * using adapters fetched once from the Gson instance in the constructor.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<ScheduleResponse> {
        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Schedule> scheduleAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
            stringAdapter = gson.getAdapter(String.class);
            scheduleAdapter = gson.getAdapter(Schedule.class);
        }

        @Override
        public void write(JsonWriter writer, ScheduleResponse value) throws IOException {
            writer.beginObject();
            // success is written every time because a primitive boolean has no null; the other
            // three keys appear only when non-null.
            writer.name("success");
            booleanAdapter.write(writer, value.isSuccess());
            if (value.getError() != null) {
                writer.name("error");
                stringAdapter.write(writer, value.getError());
            }
            if (value.getSchedule() != null) {
                writer.name("schedule");
                scheduleAdapter.write(writer, value.getSchedule());
            }
            if (value.getHash() != null) {
                writer.name("hash");
                stringAdapter.write(writer, value.getHash());
            }
            writer.endObject();
        }

        @Override
        public ScheduleResponse read(JsonReader reader) throws IOException {
            ScheduleResponse value = null;
            // A non-object token is consumed and null is returned, so callers get null instead of
            // a response object.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
            } else {
                value = new ScheduleResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    String _name = reader.nextName();
                    // Null values are skipped before the switch, so the Boolean read never unboxes
                    // a null into setSuccess.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                        continue;
                    }
                    switch (_name) {
                        case "success": {
                            value.setSuccess(booleanAdapter.read(reader));
                            break;
                        }
                        case "error": {
                            value.setError(stringAdapter.read(reader));
                            break;
                        }
                        case "schedule": {
                            value.setSchedule(scheduleAdapter.read(reader));
                            break;
                        }
                        case "hash": {
                            value.setHash(stringAdapter.read(reader));
                            break;
                        }
                        default: {
                            // Unrecognised keys are skipped along with their whole value, nested
                            // or not.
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
