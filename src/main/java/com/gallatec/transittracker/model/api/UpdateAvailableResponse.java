/*
 * Models a reply with a success flag, an updateAvailable flag and an integer version, and converts
 * it to and from JSON through its nested Gson adapter. All three fields are primitives, so the
 * writer always emits all three keys. The reader leaves false, false and 0 in place for any key
 * that is missing or null. One Boolean adapter serves both flags, and a separate Integer adapter
 * handles the version.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class UpdateAvailableResponse {
    /**
     * Defaults to 0 when version is missing or null in the JSON, so 0 cannot be told apart from an
     * absent value.
     */
    @SerializedName("version")
    private int version;
    @SerializedName("updateAvailable")
    private boolean updateAvailable;
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public int getVersion() {
        return version;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    // TypeAdapter for Gson
    public static final class GsonTypeAdapter extends TypeAdapter<UpdateAvailableResponse> {
        /**
         * Shared by success and updateAvailable because both are JSON booleans.
         */
        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<Integer> integerAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
            integerAdapter = gson.getAdapter(Integer.class);
        }

        /**
         * Nothing is optional here, so a freshly created instance writes
         * {"success":false,"updateAvailable":false,"version":0}.
         */
        @Override public void write(JsonWriter writer, UpdateAvailableResponse source) throws IOException {
            writer.beginObject();
            writer.name("success");
            booleanAdapter.write(writer, source.isSuccess());
            writer.name("updateAvailable");
            booleanAdapter.write(writer, source.isUpdateAvailable());
            writer.name("version");
            // The int is boxed to Integer for the adapter and is never null.
            integerAdapter.write(writer, source.getVersion());
            writer.endObject();
        }

        @Override public UpdateAvailableResponse read(JsonReader reader) throws IOException {
            // Anything other than an object is skipped and yields null
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            
            UpdateAvailableResponse value = new UpdateAvailableResponse();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // A null value is skipped, so "version": null keeps version at 0.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (_name) {
                  case "success": {
                    value.setSuccess(booleanAdapter.read(reader));
                    break;
                  }
                  case "updateAvailable": {
                    // The Boolean is unboxed into the setter; the null skip above keeps a null
                    // from reaching it.
                    value.setUpdateAvailable(booleanAdapter.read(reader));
                    break;
                  }
                  case "version": {
                    // Gson's Integer adapter rejects a value such as 1.5 with an exception instead
                    // of rounding it, so the whole read fails.
                    value.setVersion(integerAdapter.read(reader));
                    break;
                  }
                  // Keys other than the three known ones are skipped whole.
                  default: {
                      reader.skipValue();
                      break;
                  }
                }
            }
            // Consumes the closing brace so the reader resumes after this object.
            reader.endObject();
            return value;
        }
    }
}
