/*
 * Holds four strings (agency, platform, type and token) and converts them to and from JSON with
 * its nested Gson adapter, which uses one String adapter for all four keys. The four-argument
 * constructor sets every field through the setters. The no-argument constructor is what the
 * adapter's read starts from. Writing leaves out null fields and emits keys in the order agency,
 * platform, type, token. Reading accepts keys in any order and ignores nulls and unknown keys.
 */
package com.gallatec.transittracker.model.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class Token {
    @SerializedName("agency")
    private String agency;
    @SerializedName("platform")
    private String platform;
    @SerializedName("token")
    private String token;
    @SerializedName("type")
    private String type;

    /**
     * The adapter's read starts from this, so every field not present in the JSON stays null.
     */
    public Token(){

    }

    /**
     * Argument order is agency, platform, type, token, with type before token unlike the field
     * order; since all four are Strings, swapping two arguments still compiles and silently stores
     * the wrong values.
     */
    public Token(String agency, String platform, String type, String token) {
        setAgency(agency);
        setPlatform(platform);
        setType(type);
        setToken(token);
    }

    public String getAgency() {
        return agency;
    }

    public String getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public final void setAgency(String agency) {
        this.agency = agency;
    }

    /**
     * Like the other setters, final because the four-argument constructor calls it.
     */
    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setType(String type) {
        this.type = type;
    }

    // TypeAdapter for Gson
    public static final class GsonTypeAdapter extends TypeAdapter<Token> {
        /**
         * A single String adapter serves all four keys because each value is a plain JSON string.
         */
        private final TypeAdapter<String> stringAdapter;

        public GsonTypeAdapter(Gson gson) {
            stringAdapter = gson.getAdapter(String.class);
        }

        /**
         * Every field is optional on output, so a Token with all fields null is written as {}.
         */
        @Override public void write(JsonWriter writer, Token source) throws IOException {
            writer.beginObject();
            if (source.getAgency() != null) {
                writer.name("agency");
                stringAdapter.write(writer, source.getAgency());
            }
            if (source.getPlatform() != null) {
                writer.name("platform");
                stringAdapter.write(writer, source.getPlatform());
            }
            if (source.getType() != null) {
                writer.name("type");
                stringAdapter.write(writer, source.getType());
            }
            // The token value is written last, after type, matching the constructor's argument
            // order rather than the field order.
            if (source.getToken() != null) {
                writer.name("token");
                stringAdapter.write(writer, source.getToken());
            }
            writer.endObject();
        }

        @Override public Token read(JsonReader reader) throws IOException {
            // Anything other than an object is skipped and yields null
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return null;
            }
            
            Token value = new Token();
            reader.beginObject();
            while (reader.hasNext()) {
                String _name = reader.nextName();
                // A null value is skipped, so {"token": null} and a JSON object with no token key
                // both leave token null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (_name) {
                  case "agency": {
                    // If a key repeats, this setter runs again and the last value wins.
                    value.setAgency(stringAdapter.read(reader));
                    break;
                  }
                  case "platform": {
                    value.setPlatform(stringAdapter.read(reader));
                    break;
                  }
                  case "type": {
                    value.setType(stringAdapter.read(reader));
                    break;
                  }
                  case "token": {
                    value.setToken(stringAdapter.read(reader));
                    break;
                  }
                  // Unknown keys are skipped with their whole value, so extra fields in the JSON
                  // do not break reading.
                  default: {
                      reader.skipValue();
                      break;
                  }
                }
            }
            // Consumes the closing brace so an enclosing reader resumes after this object.
            reader.endObject();
            return value;
        }
    }
}
