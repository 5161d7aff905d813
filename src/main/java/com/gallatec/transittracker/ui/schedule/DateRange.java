/*
 * Pairs a start and an end Date; two ranges are equal when both endpoints have the same
 * millisecond value, even if they are distinct Date objects.
 */
package com.gallatec.transittracker.ui.schedule;

import java.util.Date;

public class DateRange {
    private Date start;
    private Date end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getEnd() {
        return this.end;
    }

    public Date getStart() {
        return this.start;
    }

    public boolean equals(Object obj) {
        return this.start.getTime() == ((DateRange) obj).start.getTime() && this.end.getTime() == ((DateRange) obj).end.getTime();
    }
}
