/*
 * Supplies Gson with hand-written adapters for the app's API model types and for ScheduleStops.
 * The single static method builds a TypeAdapterFactory. For each type Gson asks about, the factory
 * tests the requested raw type against a fixed list of model classes and returns that class's own
 * nested GsonTypeAdapter. Each adapter is built with the same Gson instance, so it can look up
 * adapters for its field types. Types not on the list get null, which tells Gson to try its other
 * factories.
 */
package com.gallatec.transittracker.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.gallatec.transittracker.model.api.Days;
import com.gallatec.transittracker.model.api.Message;
import com.gallatec.transittracker.model.api.MessagesResponse;
import com.gallatec.transittracker.model.api.Polyline;
import com.gallatec.transittracker.model.api.PolylineResponse;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.ScheduleResponse;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.model.api.SimpleResponse;
import com.gallatec.transittracker.model.api.Stop;
import com.gallatec.transittracker.model.api.StopsResponse;
import com.gallatec.transittracker.model.api.Token;
import com.gallatec.transittracker.model.api.TrackResponse;
import com.gallatec.transittracker.model.api.UpdateAvailableResponse;
import com.gallatec.transittracker.model.api.Vehicle;

public final class ModelAdapterFactory {
    /**
     * Each call returns a new factory that holds no state; it takes effect only once registered on
     * the GsonBuilder that builds the Gson instance.
     */
    public static TypeAdapterFactory createTypeAdapterFactory(){
        return new TypeAdapterFactory() {
            // The unchecked casts rely on each branch running only when the requested raw type is
            // that model class or one of its subtypes.
            @SuppressWarnings("unchecked")
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // isAssignableFrom also matches subclasses, so the checks run top to bottom and
                // the first match wins; a subtype of a listed class gets its parent's adapter.
                if(SimpleResponse.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new SimpleResponse.GsonTypeAdapter(gson);
                }
                if(Token.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Token.GsonTypeAdapter(gson);
                }
                if(Vehicle.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Vehicle.GsonTypeAdapter(gson);
                }
                if(TrackResponse.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new TrackResponse.GsonTypeAdapter(gson);
                }
                if(UpdateAvailableResponse.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new UpdateAvailableResponse.GsonTypeAdapter(gson);
                }
                if (Days.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Days.GsonTypeAdapter(gson);
                }
                if (Stop.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Stop.GsonTypeAdapter(gson);
                }
                if (Service.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Service.GsonTypeAdapter(gson);
                }
                if (Schedule.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Schedule.GsonTypeAdapter(gson);
                }
                if (ScheduleResponse.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new ScheduleResponse.GsonTypeAdapter(gson);
                }
                if (Polyline.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Polyline.GsonTypeAdapter(gson);
                }
                if (PolylineResponse.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new PolylineResponse.GsonTypeAdapter(gson);
                }
                if (StopsResponse.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new StopsResponse.GsonTypeAdapter(gson);
                }
                // ScheduleStops lives in this package rather than the api package, and its adapter
                // reads and writes only its eight JSON fields.
                if (ScheduleStops.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new ScheduleStops.GsonTypeAdapter(gson);
                }
                if (Message.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new Message.GsonTypeAdapter(gson);
                }
                if (MessagesResponse.class.isAssignableFrom(type.getRawType())){
                    return (TypeAdapter<T>) new MessagesResponse.GsonTypeAdapter(gson);
                }
                // Returning null instead of throwing lets Gson fall through to its other handling
                // for strings, lists and every type not listed above.
                return null;
            }
        };
    }
}
