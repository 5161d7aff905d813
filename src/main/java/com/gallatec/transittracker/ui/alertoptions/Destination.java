/*
 * Menu destinations, used for example to select the matching navigation drawer item.
 */
package com.gallatec.transittracker.ui.alertoptions;

/**
 * An application menu destination
 * 
 */
public enum Destination {
    HOME,
    TRACK,
    SCHEDULES,
    CLOSE_STOPS,
    ALERTS,
    SHARE,
    MESSAGES,
    TWITTER,
    CONTEXTUAL
}
