package com.milavio.events;

import com.milavio.data.calllog.GroupedCallLogs;

/**
 * Posted on the EventBus when the user finishes the caller-ID example card ("Amazing!"), with the
 * call group it showed (or null).
 */
public class CallLogCallerIdBoardingEvent {

    public final GroupedCallLogs callLogs;

    public CallLogCallerIdBoardingEvent(GroupedCallLogs callLogs) {
        this.callLogs = callLogs;
    }
}
