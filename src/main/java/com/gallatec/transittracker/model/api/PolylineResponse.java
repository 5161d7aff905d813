/*
 * Holds the reply to a shapes request and converts it with its own Gson type adapter. The
 * polylines are read through the Gson's adapter for List<Polyline>, which uses that Gson's adapter
 * for each Polyline. Missing or null keys leave success false and both error and polylines null,
 * so a reply without a success key reads as failed.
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

/**
 * Reply to a shapes request: the success flag, and either a list of polylines or an error message.
 */
public class PolylineResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("polylines")
    private List<Polyline> polylines;
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public boolean isSuccess() {
        return success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setPolylines(List<Polyline> polylines) {
        this.polylines = polylines;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    // TypeAdapter for Gson
    public static final class GsonTypeAdapter extends TypeAdapter<PolylineResponse> {
        private final TypeAdapter<Boolean> successAdapter;
        private final TypeAdapter<String> errorAdapter;
        private final TypeAdapter<List<Polyline>> polylinesAdapter;

        public GsonTypeAdapter(Gson gson) {
            successAdapter = gson.getAdapter(Boolean.class);
            errorAdapter = gson.getAdapter(String.class);
            // The TypeToken subclass keeps the element type of List<Polyline> for Gson.
            polylinesAdapter = gson.getAdapter(new TypeToken<List<Polyline>>() {});
        }

        @Override public void write(JsonWriter writer, PolylineResponse source) throws IOException {
            writer.beginObject();
            writer.name("success");
            // success is always written. error and polylines are written only when set, so reading
            // the output back gives the same values.
            successAdapter.write(writer, source.isSuccess());
            if (source.getError() != null) {
                writer.name("error");
                errorAdapter.write(writer, source.getError());
            }
            if (source.getPolylines() != null) {
                writer.name("polylines");
                polylinesAdapter.write(writer, source.getPolylines());
            }
            writer.endObject();
        }

        @Override public PolylineResponse read(JsonReader reader) throws IOException {
            // Anything other than an object is skipped and yields null
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            PolylineResponse value = new PolylineResponse();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // Null values are skipped before the switch; otherwise a null success would be
                // unboxed into the primitive setter and throw.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (_name) {
                  case "success": {
                    value.setSuccess(successAdapter.read(reader));
                    break;
                  }
                  case "error": {
                    value.setError(errorAdapter.read(reader));
                    break;
                  }
                  case "polylines": {
                    // An empty array gives an empty list, while a missing key leaves polylines
                    // null.
                    value.setPolylines(polylinesAdapter.read(reader));
                    break;
                  }
                  default: {
                      // Unknown keys are skipped whole.
                      reader.skipValue();
                      break;
                  }
                }
            }
            reader.endObject();
            return value;
        }
    }
}
