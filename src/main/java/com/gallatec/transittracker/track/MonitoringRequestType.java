/*
 * Lists the three kinds of monitored item, each paired with the lowercase type string returned by
 * getApiType.
 */
package com.gallatec.transittracker.track;

public enum MonitoringRequestType {

    Routes("route"),
    Stops("stop"),
    Vehicles("vehicle");

    private String apiType;
    MonitoringRequestType(String apiType) {
        this.apiType = apiType;
    }
    public String getApiType() {
        return apiType;
    }
}
