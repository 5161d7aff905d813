/*
 * Models a reply that carries a success flag, a list of vehicles and an error message, and
 * converts it to and from JSON through its nested Gson adapter. The list is handed to whatever
 * adapter Gson supplies for List<Vehicle>. When writing, it always emits success, then error and
 * vehicles only if they are non-null. When reading, it starts from false, null and null, and
 * changes a field only when its key appears with a non-null value.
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

public class TrackResponse {
    /**
     * Stays false when the JSON omits success or gives it as null.
     */
    @SerializedName("success")
    private boolean success;
    @SerializedName("vehicles")
    private List<Vehicle> vehicles;
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public boolean isSuccess() {
        return success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    // TypeAdapter for Gson
    public static final class GsonTypeAdapter extends TypeAdapter<TrackResponse> {
        private final TypeAdapter<Boolean> successAdapter;
        private final TypeAdapter<String> errorAdapter;
        /**
         * The TypeToken keeps the element type Vehicle, so Gson can choose an adapter for each
         * list element; that choice depends on the Gson instance.
         */
        private final TypeAdapter<List<Vehicle>> vehiclesAdapter;

        public GsonTypeAdapter(Gson gson) {
            successAdapter = gson.getAdapter(Boolean.class);
            errorAdapter = gson.getAdapter(String.class);
            vehiclesAdapter = gson.getAdapter(new TypeToken<List<Vehicle>>() {});
        }

        @Override public void write(JsonWriter writer, TrackResponse source) throws IOException {
            writer.beginObject();
            writer.name("success");
            // Written every time, so a failed reply is still serialized with "success": false.
            successAdapter.write(writer, source.isSuccess());
            if (source.getError() != null) {
                writer.name("error");
                errorAdapter.write(writer, source.getError());
            }
            // A null list is left out entirely rather than written as a JSON null.
            if (source.getVehicles() != null) {
                writer.name("vehicles");
                vehiclesAdapter.write(writer, source.getVehicles());
            }
            writer.endObject();
        }

        @Override public TrackResponse read(JsonReader reader) throws IOException {
            // Anything other than an object is skipped and yields null
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            
            TrackResponse value = new TrackResponse();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // Skipping nulls means "vehicles": null leaves getVehicles() null, so callers must
                // handle a null list as well as an empty one.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (_name) {
                  case "success": {
                    // The Boolean is unboxed into the setter; the null skip above keeps a null
                    // from reaching it.
                    value.setSuccess(successAdapter.read(reader));
                    break;
                  }
                  case "error": {
                    value.setError(errorAdapter.read(reader));
                    break;
                  }
                  case "vehicles": {
                    // A repeated "vehicles" key calls the setter again, and the later list
                    // replaces the earlier one.
                    value.setVehicles(vehiclesAdapter.read(reader));
                    break;
                  }
                  // Keys other than success, error and vehicles are skipped whole.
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
