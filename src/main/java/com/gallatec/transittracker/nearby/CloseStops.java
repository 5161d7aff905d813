/*
 * Holds one saved nearby-stops search: an address, its coordinates, a stop count and an optional
 * route filter. Each field is marked for Gson with Expose, so CardContract.saveCloseStops
 * serializes all five and uses the resulting JSON to find an existing card.
 */
package com.gallatec.transittracker.nearby;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloseStops implements Comparable<CloseStops> {

  @SerializedName("address")
  @Expose
  private String address;
  @SerializedName("latitude")
  @Expose
  private double latitude;
  @SerializedName("longitude")
  @Expose
  private double longitude;
  @SerializedName("stop_count")
  @Expose
  private int stopCount;
  @SerializedName("route_filter")
  @Expose
  private String routeFilter;

  public CloseStops(String address, double latitude, double longitude, int stopCount, String routeFilter) {
    this.address = address;
    this.latitude = latitude;
    this.longitude = longitude;
    this.stopCount = stopCount;
    this.routeFilter = routeFilter;
  }

  @Override
  public int compareTo(CloseStops other) {
    // Orders by address text; when either address is null the two compare as equal rather than
    // throwing.
    if (address != null && other.getAddress() != null) {
      return address.compareTo(other.getAddress());
    }
    return 0;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getAddress() {
    return address;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public String getRouteFilter() {
    return routeFilter;
  }

  public int getStopCount() {
    return stopCount;
  }
}
