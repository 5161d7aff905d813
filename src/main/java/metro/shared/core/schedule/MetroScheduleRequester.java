/*
 * Shared schedule requester for Metro, left abstract; all it adds is the fixed class name it
 * reports.
 */
package metro.shared.core.schedule;

import android.content.Context;

import com.gallatec.transittracker.schedule.ScheduleRequester;

/**
 * Metro's schedule requester; the agency config supplies getTransitTrackerHelper().
 */
public abstract class MetroScheduleRequester extends ScheduleRequester {

    public MetroScheduleRequester(Context context) {
        super(context);
    }

    @Override
    protected String getClassName() {
        return "MetroScheduleRequester";
    }
}
