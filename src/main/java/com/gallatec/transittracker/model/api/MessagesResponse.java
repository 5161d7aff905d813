/*
 * Holds the reply to the messages request and converts it with its own Gson type adapter. The
 * messages list is read through the Gson's adapter for List<Message>, so each message goes through
 * whatever adapter that Gson has for Message. A reply that is not an object reads as null. Keys
 * that are missing or null in the JSON leave their fields at the Java defaults: success false,
 * error and messages null.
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
 * Reply of the messages request: the success flag, and either the messages or an error message.
 */
public class MessagesResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;
    @SerializedName("messages")
    private List<Message> messages;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public static final class GsonTypeAdapter extends TypeAdapter<MessagesResponse> {
        private final TypeAdapter<Boolean> booleanAdapter;
        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<List<Message>> messagesAdapter;

        public GsonTypeAdapter(Gson gson) {
            booleanAdapter = gson.getAdapter(Boolean.class);
            stringAdapter = gson.getAdapter(String.class);
            // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
            // build a list adapter.
            messagesAdapter = gson.getAdapter(new TypeToken<List<Message>>() {});
        }

        @Override
        public void write(JsonWriter writer, MessagesResponse value) throws IOException {
            writer.beginObject();
            writer.name("success");
            // success is always written, even when false; error and messages are written only when
            // not null.
            booleanAdapter.write(writer, value.isSuccess());
            if (value.getError() != null) {
                writer.name("error");
                stringAdapter.write(writer, value.getError());
            }
            if (value.getMessages() != null) {
                writer.name("messages");
                messagesAdapter.write(writer, value.getMessages());
            }
            writer.endObject();
        }

        @Override
        public MessagesResponse read(JsonReader reader) throws IOException {
            // Non-object input, JSON null included, is consumed and gives null.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            MessagesResponse value = new MessagesResponse();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // Skipping nulls here keeps a null Boolean from being unboxed into the primitive
                // setSuccess, which would throw.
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
                    case "messages": {
                        // An empty array gives an empty list. A missing key is different: it
                        // leaves messages null.
                        value.setMessages(messagesAdapter.read(reader));
                        break;
                    }
                    default: {
                        // Other keys are skipped together with their whole value.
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
