/*
 * Wraps one encoded shape string and converts it to and from JSON with a hand-written Gson type
 * adapter that writes and reads only the points key.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * One shape as an encoded polyline (the encoding of routes.polyline in the GTFS file).
 */
public class Polyline {
    @SerializedName("points")
    private String points;

    public String getPoints() {
        return points;
    }

    public final void setPoints(String points) {
        this.points = points;
    }

    // TypeAdapter for Gson
    public static final class GsonTypeAdapter extends TypeAdapter<Polyline> {
        private final TypeAdapter<String> stringAdapter;

        /**
         * The string adapter is fetched once and reused for every polyline.
         */
        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
        }

        /**
         * When points is null the output is an empty object {}.
         */
        @Override public void write(JsonWriter writer, Polyline source) throws IOException {
            writer.beginObject();
            if (source.getPoints() != null) {
                writer.name("points");
                stringAdapter.write(writer, source.getPoints());
            }
            writer.endObject();
        }

        @Override public Polyline read(JsonReader reader) throws IOException {
            // Anything other than an object is skipped and yields null
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            Polyline value = new Polyline();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // A points key with a null value, and any other key, is skipped, which leaves
                // points null.
                if (_name.equals("points") && reader.peek() != JsonToken.NULL) {
                    value.setPoints(stringAdapter.read(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return value;
        }
    }
}
