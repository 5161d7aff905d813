/*
 * Holds a success flag and an optional error message, and converts them to and from a JSON object
 * with keys success and error through the nested Gson adapter.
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
public class SimpleResponse {
    /**
     * Primitive, so it stays false unless the JSON carries a true value for success.
     */
    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Takes its Boolean and String adapters from the Gson instance once, in the constructor, and
     * reuses them on every read and write.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<SimpleResponse> {
        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
            stringAdapter = gson.getAdapter(String.class);
        }

        @Override
        public void write(JsonWriter writer, SimpleResponse value) throws IOException {
            writer.beginObject();
            // success is written every time; error only when non-null, so a missing error key
            // means there is no message.
            writer.name("success");
            booleanAdapter.write(writer, value.isSuccess());
            if (value.getError() != null) {
                writer.name("error");
                stringAdapter.write(writer, value.getError());
            }
            writer.endObject();
        }

        @Override
        public SimpleResponse read(JsonReader reader) throws IOException {
            SimpleResponse value = null;
            // Any token other than an object start is consumed whole, and null is returned instead
            // of an object.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
            } else {
                value = new SimpleResponse();
                reader.beginObject();
                while (reader.hasNext()) {
                    String _name = reader.nextName();
                    // A JSON null leaves the field at its default: success false, error null.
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
                        default: {
                            // Keys other than success and error are skipped along with their
                            // values.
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
