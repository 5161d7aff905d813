/*
 * Models a reply that carries a success flag, a list of stops and an error message, and converts
 * it to and from JSON through its nested Gson adapter. The adapter hands the list to whatever
 * adapter Gson supplies for List<Stop>. When writing, it always emits success, then error and
 * stops only if they are non-null. When reading, it starts from defaults (false, null, null) and
 * overwrites only keys that appear with non-null values.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

public class StopsResponse {

    /**
     * Stays false when the JSON omits success or sets it to null.
     */
    @SerializedName("success")
    private boolean success;
    @SerializedName("stops")
    private List<Stop> stops;
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public boolean isSuccess() {
        return success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setStops(List<Stop> stops) {
        this.stops = stops;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    // TypeAdapter for Gson
    public static final class GsonTypeAdapter extends TypeAdapter<StopsResponse> {
        private final TypeAdapter<Boolean> successAdapter;
        private final TypeAdapter<String> errorAdapter;
        /**
         * The TypeToken keeps the element type Stop, so Gson can pick an adapter for each element;
         * which one it picks depends on how the Gson instance was built.
         */
        private final TypeAdapter<List<Stop>> stopsAdapter;

        public GsonTypeAdapter(Gson gson) {
            successAdapter = gson.getAdapter(Boolean.class);
            errorAdapter = gson.getAdapter(String.class);
            stopsAdapter = gson.getAdapter(new TypeToken<List<Stop>>() {});
        }

        @Override public void write(JsonWriter writer, StopsResponse source) throws IOException {
            writer.beginObject();
            writer.name("success");
            // Always written, so a false result shows up as "success": false rather than being
            // left out.
            successAdapter.write(writer, source.isSuccess());
            if (source.getError() != null) {
                writer.name("error");
                errorAdapter.write(writer, source.getError());
            }
            if (source.getStops() != null) {
                writer.name("stops");
                stopsAdapter.write(writer, source.getStops());
            }
            writer.endObject();
        }

        @Override public StopsResponse read(JsonReader reader) throws IOException {
            // Anything other than an object is skipped and yields null
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            
            StopsResponse value = new StopsResponse();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // Skipping nulls means "stops": null leaves getStops() null and "success": null
                // leaves success false.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (_name) {
                  case "success": {
                    // The Boolean read here is unboxed into the setter; the null skip above
                    // prevents a null from being unboxed.
                    value.setSuccess(successAdapter.read(reader));
                    break;
                  }
                  case "error": {
                    value.setError(errorAdapter.read(reader));
                    break;
                  }
                  case "stops": {
                    // If "stops" appears twice, the setter is called again and the later list
                    // replaces the earlier one.
                    value.setStops(stopsAdapter.read(reader));
                    break;
                  }
                  // Keys other than success, error and stops are skipped whole.
                  default: {
                      reader.skipValue();
                      break;
                  }
                }
            }
            // Consumes the closing brace so the reader stands just after this object.
            reader.endObject();
            return value;
        }
    }
}
