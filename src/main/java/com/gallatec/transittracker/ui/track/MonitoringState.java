/*
 * Holds what the map needs for one tracked request and carries it across a Parcel. getRequest
 * answers with the followed vehicle's request while one is set, else with the original request.
 * updateResponse and the select methods keep selectedIndex pointing into the current response, and
 * getSelectedVehicle returns null whenever it does not. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them; the map polyline and markers are left out, so a
 * restored state starts with none.
 */
package com.gallatec.transittracker.ui.track;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.gallatec.transittracker.model.api.Vehicle;
import com.gallatec.transittracker.track.MonitoringRequest;
import com.gallatec.transittracker.track.MonitoringRequestFactory;
import com.gallatec.transittracker.track.MonitoringRequestType;
import com.gallatec.transittracker.track.MonitoringResponse;

import java.util.HashMap;

/**
 * One tracked request on the map: its last response, the selected vehicle, and while one vehicle
 * is followed the request for that vehicle. Equal to another state at the same list index.
 */
public abstract class MonitoringState implements Parcelable {

    private MonitoringRequest request;
    private MonitoringRequest currentRequest;
    private MonitoringResponse response = new MonitoringResponse();
    private int selectedIndex;
    private int index;
    private int color;
    private boolean displayed = true;
    private boolean failed;
    // map objects are not parcelled
    private Polyline polyline;
    private final HashMap<String, Marker> markers = new HashMap<>();

    public MonitoringState(MonitoringRequest request) {
        this.request = request;
    }

    /**
     * Runs while the object is being built, so the subclass's createRequestFactory is called
     * before the subclass's own fields are set and must not depend on them.
     */
    public MonitoringState(Parcel in) {
        request = readRequest(in);
        // A leading 1 or 0 says whether a followed-vehicle request comes next, mirroring
        // writeToParcel.
        currentRequest = in.readInt() != 0 ? readRequest(in) : null;
        response = new MonitoringResponse(in);
        selectedIndex = in.readInt();
        index = in.readInt();
        color = in.readInt();
        displayed = in.readInt() != 0;
        failed = in.readInt() != 0;
    }

    protected abstract MonitoringRequestFactory createRequestFactory();

    private MonitoringRequest readRequest(Parcel in) {
        MonitoringRequestFactory factory = createRequestFactory();
        // The first int is the type ordinal written by writeRequest; every type other than Routes
        // and Stops is read as a vehicle request.
        switch (MonitoringRequestType.values()[in.readInt()]) {
            case Routes:
                return factory.createRouteRequestFromParcel(in);
            case Stops:
                return factory.createStopRequestFromParcel(in);
            default:
                return factory.createVehicleRequestFromParcel(in);
        }
    }

    private static void writeRequest(Parcel dest, MonitoringRequest r, int flags) {
        // The type ordinal goes first so readRequest can pick the factory method before reading
        // the request's own fields.
        dest.writeInt(r.getRequestType().ordinal());
        r.writeToParcel(dest, flags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field by field.
        writeRequest(dest, request, flags);
        dest.writeInt(currentRequest != null ? 1 : 0);
        if (currentRequest != null) {
            writeRequest(dest, currentRequest, flags);
        }
        response.writeToParcel(dest, flags);
        dest.writeInt(selectedIndex);
        dest.writeInt(index);
        dest.writeInt(color);
        dest.writeInt(displayed ? 1 : 0);
        dest.writeInt(failed ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MonitoringRequest getRequest() {
        return currentRequest != null ? currentRequest : request;
    }

    public void setCurrentRequest(MonitoringRequest currentRequest) {
        this.currentRequest = currentRequest;
    }

    /**
     * True while one vehicle is followed; clearTracking sends getRequest back to the original
     * request.
     */
    public boolean isTracking() {
        return currentRequest != null;
    }

    public void clearTracking() {
        currentRequest = null;
    }

    /**
     * A response with vehicles replaces the last one and keeps the selected vehicle if it is still
     * there; an empty one keeps the last vehicles and marks the state as failed.
     */
    public void updateResponse(Context context, MonitoringResponse newResponse) {
        if (newResponse == null || newResponse.getCount() == 0) {
            failed = true;
            return;
        }
        // Read before response is replaced, since getSelectedVehicle looks into the current
        // response. If vehicle 5321 was at index 2 and is at index 0 in the new list, the
        // selection moves to 0; if it is gone, the selection stays on the first vehicle.
        Vehicle selected = getSelectedVehicle();
        response = newResponse;
        failed = false;
        selectedIndex = 0;
        if (selected != null) {
            selectVehicle(selected.getNumber());
        }
    }

    public MonitoringResponse getResponse() {
        return response;
    }

    public int getVehicleCount() {
        return response.getCount();
    }

    public boolean isSingleResult() {
        // True for zero vehicles as well as one.
        return getVehicleCount() <= 1;
    }

    public boolean hasFailed() {
        return failed;
    }

    public Vehicle getSelectedVehicle() {
        // Null for an empty response or any index outside 0..count-1, such as a stale value set
        // through setSelectedIndex.
        return selectedIndex >= 0 && selectedIndex < response.getCount() ? response.get(selectedIndex) : null;
    }

    /**
     * The route of the selected vehicle, else the number of the request.
     */
    public String getSelectedRoute() {
        Vehicle vehicle = getSelectedVehicle();
        return vehicle != null ? vehicle.getRoute() : request.getNumber();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void selectNext() {
        if (getVehicleCount() > 0) {
            // Wraps around: with 3 vehicles, index 2 goes to 0; the count check avoids a modulo by
            // zero.
            selectedIndex = (selectedIndex + 1) % getVehicleCount();
        }
    }

    public void selectPrevious() {
        if (getVehicleCount() > 0) {
            // Adding the count keeps the left side non-negative, since Java's % keeps the sign of
            // the dividend: index 0 of 3 gives (0 - 1 + 3) % 3 = 2.
            selectedIndex = (selectedIndex - 1 + getVehicleCount()) % getVehicleCount();
        }
    }

    public void selectVehicle(String vehicleNumber) {
        // The first vehicle with that number wins; vehicles without a number are skipped, and no
        // match leaves the selection as it was.
        for (int i = 0; i < response.getCount(); i++) {
            if (response.get(i).getNumber() != null && response.get(i).getNumber().equals(vehicleNumber)) {
                selectedIndex = i;
                return;
            }
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    /**
     * The live map, which callers change to add and remove markers.
     */
    public HashMap<String, Marker> getMarkers() {
        return markers;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash both use only index, so two states at the same list index are equal
        // whatever their requests.
        return o instanceof MonitoringState && ((MonitoringState) o).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
