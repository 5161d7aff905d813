/*
 * Holds a route, a service name and days, and an origin and destination stop id, and loads the
 * route's schedule on demand. The eight plain fields travel three ways: through the constructors,
 * through a Parcel, and through the nested Gson adapter under snake_case names. writeToParcel and
 * the Parcel constructor use the same field order. The schedule and service fields are filled only
 * by loadSchedule. It asks a requester from the supplied contract for the route's schedule, then
 * picks the service by name, days and date before notifying the listener.
 */
package com.gallatec.transittracker.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.model.api.Schedule;
import com.gallatec.transittracker.model.api.Service;
import com.gallatec.transittracker.schedule.ScheduleRequester;

import java.io.IOException;
import java.util.Date;

public class ScheduleStops implements Parcelable {
    @SerializedName("route_id")
    private String routeId;
    @SerializedName("route_number")
    private String routeNumber;
    @SerializedName("route_name")
    private String routeName;
    @SerializedName("services_combined")
    private boolean servicesCombined;
    @SerializedName("service_name")
    private String serviceName;
    @SerializedName("service_days")
    private String serviceDays;
    @SerializedName("origin_stop_id")
    private String originStopId;
    @SerializedName("destination_stop_id")
    private String destinationStopId;
    /**
     * Neither parcelled nor written to JSON; it stays null until loadSchedule's request completes,
     * so a copy rebuilt from a Parcel or from JSON must load again.
     */
    private Schedule schedule;
    /**
     * Set only by loadSchedule, and only when serviceName is non-null; otherwise it stays null.
     */
    private Service service;

    public static final Creator<ScheduleStops> CREATOR = new Creator<ScheduleStops>() {
        @Override
        public ScheduleStops createFromParcel(Parcel in) {
            return new ScheduleStops(in);
        }

        @Override
        public ScheduleStops[] newArray(int size) {
            return new ScheduleStops[size];
        }
    };

    /**
     * Used by the Gson adapter, which fills fields one at a time; strings it never sets stay null
     * and servicesCombined stays false.
     */
    public ScheduleStops(){

    }

    public ScheduleStops(String routeId, String routeNumber, String routeName, boolean servicesCombined, String serviceName, String serviceDays, String originStopId, String destinationStopId) {
        setRouteId(routeId);
        setRouteNumber(routeNumber);
        setRouteName(routeName);
        setServicesCombined(servicesCombined);
        setServiceName(serviceName);
        setServiceDays(serviceDays);
        setOriginStopId(originStopId);
        setDestinationStopId(destinationStopId);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing one without the other shifts
     * every later field. The boolean arrives as an int: 1 gives true and any other value gives
     * false.
     */
    public ScheduleStops(Parcel in) {
        setRouteId(in.readString());
        setRouteNumber(in.readString());
        setRouteName(in.readString());
        setServicesCombined(in.readInt() == 1);
        setServiceName(in.readString());
        setServiceDays(in.readString());
        setOriginStopId(in.readString());
        setDestinationStopId(in.readString());
    }

    public String getOriginStopId() {
        return originStopId;
    }

    public String getDestinationStopId() {
        return destinationStopId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceDays() {
        return serviceDays;
    }

    public String getRouteId() {
        return routeId;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Service getService() {
        return service;
    }

    public boolean isServicesCombined() {
        return servicesCombined;
    }

    /**
     * Results arrive through the listener, not a return value. onInitialized fires only on
     * completion; cancellation and failure are ignored, so in those cases a caller waiting on the
     * listener is never called.
     */
    public void loadSchedule(final Context context, final CardContract details, final Date date, final InitializationListener listener){
        ScheduleRequester requester = details.createScheduleRequester(context);
        requester.setScheduleRequestListener(new ScheduleRequester.ScheduleRequestListener() {
            @Override
            public void requestCompleted(Schedule schedule) {
                // The full schedule is stored first. When servicesCombined is set, it is replaced
                // by its forDate(date) view, and findService searches whichever schedule is
                // stored, so this order matters.
                ScheduleStops.this.schedule = schedule;
                // Without a service name, no service lookup is made and the schedule is left
                // unnarrowed, even if servicesCombined is true.
                if (serviceName != null) {
                    if (servicesCombined) {
                        ScheduleStops.this.schedule = ScheduleStops.this.schedule.forDate(date);
                    }

                    service = ScheduleStops.this.schedule.findService(serviceName, serviceDays, date);
                }
                listener.onInitialized();

            }

            @Override
            public void requestCancelled() {

            }

            @Override
            public void requestFailed(String message) {

            }
        });

        // The listener must be attached before this call, since the requester reports its result
        // only through it.
        requester.request(routeNumber,true,false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getRouteId());
        parcel.writeString(getRouteNumber());
        parcel.writeString(getRouteName());
        // Written as 1 or 0; the Parcel constructor maps 1 back to true.
        parcel.writeInt(isServicesCombined() ? 1 : 0);
        parcel.writeString(getServiceName());
        parcel.writeString(getServiceDays());
        parcel.writeString(getOriginStopId());
        parcel.writeString(getDestinationStopId());
    }

    public static final class GsonTypeAdapter extends TypeAdapter<ScheduleStops>{

        private final TypeAdapter<String> stringAdapter;
        private final TypeAdapter<Boolean> booleanAdapter;

        public GsonTypeAdapter(Gson gson){
            stringAdapter = gson.getAdapter(String.class);
            booleanAdapter = gson.getAdapter(Boolean.class);
        }

        @Override
        public void write(JsonWriter out, ScheduleStops value) throws IOException {
            out.beginObject();

            // Null strings are left out instead of being written as JSON null; read treats a
            // missing key and a null value the same way, so the field stays null.
            if (value.getRouteId() != null) {
                out.name("route_id");
                stringAdapter.write(out, value.getRouteId());
            }
            if (value.getRouteNumber() != null) {
                out.name("route_number");
                stringAdapter.write(out, value.getRouteNumber());
            }
            if (value.getRouteName() != null) {
                out.name("route_name");
                stringAdapter.write(out, value.getRouteName());
            }
            // Always written, because a primitive boolean cannot be null; false is written
            // explicitly.
            out.name("services_combined");
            booleanAdapter.write(out, value.isServicesCombined());
            if (value.getServiceName() != null) {
                out.name("service_name");
                stringAdapter.write(out, value.getServiceName());
            }
            if (value.getServiceDays() != null) {
                out.name("service_days");
                stringAdapter.write(out, value.getServiceDays());
            }
            if (value.getOriginStopId() != null) {
                out.name("origin_stop_id");
                stringAdapter.write(out, value.getOriginStopId());
            }
            if (value.getDestinationStopId() != null) {
                out.name("destination_stop_id");
                stringAdapter.write(out, value.getDestinationStopId());
            }

            out.endObject();
        }

        @Override
        public ScheduleStops read(JsonReader in) throws IOException {
            // A JSON null or any token other than an object start gives null instead of an
            // exception.
            if (in.peek() == JsonToken.NULL){
                return null;
            }
            if (in.peek() != JsonToken.BEGIN_OBJECT){
                return null;
            }
            ScheduleStops model = new ScheduleStops();
            in.beginObject();
            while(in.hasNext()){
                String name = in.nextName();
                // Null values are skipped so the field keeps its default, and booleanValue() is
                // never called on a null Boolean. Example:
                // {"route_id":"7","service_name":null,"x":3} gives routeId "7", serviceName null
                // and servicesCombined false, and the default branch skips x.
                if (in.peek() == JsonToken.NULL) {
                    in.skipValue();
                    continue;
                }
                switch(name){
                    case "route_id":
                        model.setRouteId(stringAdapter.read(in));
                        break;
                    case "route_number":
                        model.setRouteNumber(stringAdapter.read(in));
                        break;
                    case "route_name":
                        model.setRouteName(stringAdapter.read(in));
                        break;
                    case "services_combined":
                        model.setServicesCombined(booleanAdapter.read(in).booleanValue());
                        break;
                    case "service_name":
                        model.setServiceName(stringAdapter.read(in));
                        break;
                    case "service_days":
                        model.setServiceDays(stringAdapter.read(in));
                        break;
                    case "origin_stop_id":
                        model.setOriginStopId(stringAdapter.read(in));
                        break;
                    case "destination_stop_id":
                        model.setDestinationStopId(stringAdapter.read(in));
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
            return model;
        }
    }

    /**
     * Called once loadSchedule's request completes, after schedule and, when a service name
     * exists, service have been set.
     */
    public interface InitializationListener{
        void onInitialized();
    }

    /**
     * The setters are final because the constructors call them; an override would run before a
     * subclass's own fields were initialised.
     */
    public final void setDestinationStopId(String destinationStopId) {
        this.destinationStopId = destinationStopId;
    }

    public final void setServicesCombined(boolean servicesCombined) {
        this.servicesCombined = servicesCombined;
    }

    public final void setOriginStopId(String originStopId) {
        this.originStopId = originStopId;
    }

    public final void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public final void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public final void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public final void setServiceDays(String serviceDays) {
        this.serviceDays = serviceDays;
    }

    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }


}
