/*
 * Holds one variant of a route: its id, name, direction, code, the shape points for a map and its
 * stops. Its only logic is toString, which labels the variant by id and direction and turns the
 * numeric directions into words.
 */
package com.gallatec.transittracker.ui.track;

import com.google.android.gms.maps.model.LatLng;
import com.gallatec.transittracker.model.api.Stop;

import java.util.List;

public class RouteVariant {

	private String id;
	private String name;
	private String direction;
	private String code;
	private List<LatLng> points;
	private List<Stop> stops;

	public RouteVariant(String number, String id, String name, String direction,
			String code, List<LatLng> points, List<Stop> stops) {
		super();
		this.id = id;
		this.name = name;
		this.direction = direction;
		this.code = code;
		this.points = points;
		this.stops = stops;
	}
	
	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
	
	public String getDirection() {
		return direction;
	}
	
	public String getCode() {
		return code;
	}
	
    public List<LatLng> getPoints() {
            return points;
    }
    
    public List<Stop> getStops() {
    	return stops;
    }

    @Override
    public String toString() {
    	// A local copy, so the conversion below never changes the stored direction.
    	String direction = this.direction;
    	// numeric direction ids are shown as words
    	if(direction.equals("0") || direction.equals("1")) {
    		direction = direction.equals("0") ? "outbound" : "inbound";
    	}
    	return String.format("%s - %s", id, direction);
    }
}
