/*
 * Holds one service message and converts it to and from JSON with its own Gson type adapter. That
 * adapter reads the date and text through whichever adapters the given Gson has for Date and
 * String. Null fields are left out when writing, and null or unknown keys are skipped when
 * reading.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * One service message of the messages reply: its date and text.
 */
public class Message {
    @SerializedName("date")
    private Date date;
    @SerializedName("text")
    private String text;

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<Message> {
        private final TypeAdapter<Date> dateAdapter;
        private final TypeAdapter<String> stringAdapter;

        /**
         * Both adapters are fetched once, when this adapter is built, and reused for every
         * message.
         */
        public GsonTypeAdapter(Gson gson) {
            dateAdapter = gson.getAdapter(Date.class);
            stringAdapter = gson.getAdapter(String.class);
        }

        @Override
        public void write(JsonWriter writer, Message value) throws IOException {
            // An empty object {} is written when both fields are null.
            writer.beginObject();
            if (value.getDate() != null) {
                writer.name("date");
                dateAdapter.write(writer, value.getDate());
            }
            if (value.getText() != null) {
                writer.name("text");
                stringAdapter.write(writer, value.getText());
            }
            writer.endObject();
        }

        @Override
        public Message read(JsonReader reader) throws IOException {
            // Anything other than an object, JSON null included, is consumed and yields null
            // instead of throwing.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            Message value = new Message();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // A null value leaves the field at its Java default, null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (_name) {
                    case "date": {
                        value.setDate(dateAdapter.read(reader));
                        break;
                    }
                    case "text": {
                        value.setText(stringAdapter.read(reader));
                        break;
                    }
                    default: {
                        // Extra keys are skipped whole, including nested values, so they do not
                        // break parsing.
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
