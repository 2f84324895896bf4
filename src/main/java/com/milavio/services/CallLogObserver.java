package com.milavio.services;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;

import com.milavio.data.callerid.Caller;
import com.milavio.data.calllog.CallLogData;
import com.milavio.interfaces.CheckCallerNameListener;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.UserManager;
import com.milavio.utils.FilesUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Watches the call log for new missed calls. The missed calls since the last time the user acted
 * on the missed-call notification (NotificationsLogic's last missed-call date) are posted again
 * as one notification whenever one newer than the last handled call (its last missed-call id)
 * arrives; unknown numbers are first looked up by caller ID when it is on.
 */
public class CallLogObserver extends ContentObserver {

    public static final Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;

    private final Context context;

    public CallLogObserver(Handler handler, Context context) {
        super(handler);
        this.context = context.getApplicationContext();
        // Keeps the start of the watch across restarts of the process.
        NotificationsLogic logic = NotificationsLogic.getInstance();
        if (FilesUtils.getLongFromPreferences("missed_call_last_date", -1) == -1) {
            logic.setLastMissedCallDate(logic.getLastMissedCallDate());
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        final NotificationsLogic logic = NotificationsLogic.getInstance();
        final ArrayList<CallLogData> missedCalls = CallLogLogic.getInstance().getMissedCallsSince(context, logic.getLastMissedCallDate());

        long newestId = 0;
        for (CallLogData call : missedCalls) newestId = Math.max(newestId, Long.parseLong(call.getId()));
        if (newestId <= logic.getLastMissedCallId()) return;
        logic.setLastMissedCallId(newestId);

        ArrayList<String> unknownNumbers = new ArrayList<>();
        CallerIdLogic callerIdLogic = CallerIdLogic.getInstance();
        if (UserManager.Companion.getInstance().hasToken() && callerIdLogic.isCallerIdEnabled()) {
            long now = System.currentTimeMillis();
            for (CallLogData call : missedCalls) {
                String number = call.getPhoneNumber();
                if (number != null && !number.isEmpty() && !unknownNumbers.contains(number)
                        && callerIdLogic.getCallerFromCache(number, now) == null
                        && CallLogLogic.getInstance().getCallLogContact(context, number) == null) {
                    unknownNumbers.add(number);
                }
            }
        }

        if (unknownNumbers.isEmpty()) {
            logic.postMissedCallsNotification(context, missedCalls);
        } else {
            callerIdLogic.checkCallersIdAsync(context, unknownNumbers, 1, new CheckCallerNameListener() {
                @Override
                public void onCompleted(HashMap<Integer, Caller> callers) {
                    logic.postMissedCallsNotification(context, missedCalls);
                }
            });
        }
    }
}
