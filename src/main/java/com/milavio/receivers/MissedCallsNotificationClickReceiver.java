/*
 * Handles the missed-call notification's actions. Each broadcast reloads the missed calls since
 * the stored last-acted date, takes the first listed call's number and builds the activity intent
 * for the action. It then moves the date to now and cancels the notification before starting the
 * activity, so those steps run even when no intent could be built.
 */
package com.milavio.receivers;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.milavio.R;
import com.milavio.data.calllog.CallLogData;
import com.milavio.data.calllog.GroupedCallLogs;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.ui.activities.CallLogDetailsActivity;
import com.milavio.ui.activities.LoginActivity;
import com.milavio.utils.Logger;
import com.milavio.utils.PermissionUtils;

import java.util.ArrayList;

/**
 * The missed-call notification's tap and actions. The number of Call back and Message is the
 * notification's missed call; Save carries its number and caller-ID name; the tap opens the
 * call-log details of that number, or the call log when the calls came from several numbers.
 * Acting on the notification clears it, and later notifications count calls from then on.
 */
public class MissedCallsNotificationClickReceiver extends BroadcastReceiver {

    private static final String TAG = "MissedCallsNotification";

    public static final String ARG_POST_TIME = "arg_post_time";
    public static final String ARG_CALLER_ID = "arg_caller_id";
    public static final String ARG_NUMBER = "arg_number";

    public static final String ACTION_CALL_BACK = "com.milavio.action.MISSED_CALL_CALL_BACK";
    public static final String ACTION_MESSAGE = "com.milavio.action.MISSED_CALL_MESSAGE";
    public static final String ACTION_SAVE = "com.milavio.action.MISSED_CALL_SAVE";
    public static final String ACTION_OPEN_CALL_LOG_HISTORY = "com.milavio.action.OPEN_CALL_LOG_HISTORY";
    public static final String ACTION_REVEAL = "com.milavio.action.MISSED_CALL_REVEAL";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        NotificationsLogic notificationsLogic = NotificationsLogic.getInstance();
        // The calls are queried again rather than carried in the intent. number is the first
        // element in CallLogLogic's order, and null when the list is empty.
        ArrayList<CallLogData> missedCalls = CallLogLogic.getInstance().getMissedCallsSince(context, notificationsLogic.getLastMissedCallDate());
        String number = missedCalls.isEmpty() ? null : missedCalls.get(0).getPhoneNumber();

        Intent target = null;
        switch (action) {
            case ACTION_CALL_BACK:
                if (number != null) {
                    // With phone permission the call is placed directly; otherwise the dialer
                    // opens prefilled, which needs no permission.
                    String dialAction = PermissionUtils.hasPhonePermissions(context) ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
                    // Uri.encode escapes URI syntax in the number, so a leading + becomes %2B and
                    // # becomes %23.
                    target = new Intent(dialAction, Uri.parse("tel:" + Uri.encode(number)));
                }
                break;
            case ACTION_MESSAGE:
                if (number != null) target = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
                break;
            case ACTION_SAVE:
                // Save uses the number and name that the notification put in its extras, not the
                // queried list, so it still builds an intent when that list is empty.
                target = new Intent(ContactsContract.Intents.Insert.ACTION);
                target.setType(ContactsContract.Contacts.CONTENT_TYPE);
                target.putExtra(ContactsContract.Intents.Insert.PHONE, intent.getStringExtra(ARG_NUMBER));
                target.putExtra(ContactsContract.Intents.Insert.NAME, intent.getStringExtra(ARG_CALLER_ID));
                break;
            case ACTION_OPEN_CALL_LOG_HISTORY:
                target = openCallLogIntent(context, missedCalls);
                break;
            case ACTION_REVEAL:
                target = new Intent(context, LoginActivity.class);
                target.putExtra("screen_title", context.getString(R.string.Login));
                target.putExtra("screen_subtitle", context.getString(R.string.Login_to_reveal_unknown_callers));
                target.putExtra("came_from", "missed_call_notification");
                break;
            default:
                // Unknown actions leave the date and the notification untouched.
                return;
        }

        // The next query starts from now, so the next notification counts only calls after this
        // tap. For example, Call back with no missed calls still resets the date and clears the
        // notification.
        notificationsLogic.setLastMissedCallDate(System.currentTimeMillis());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(525);

        if (target == null) return;
        // A receiver's context is not an activity, and starting an activity from it without a new
        // task throws.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(target);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, e);
        }
    }

    /** The call-log details of the one number the missed calls came from, else the launcher's call-log gate. */
    private Intent openCallLogIntent(Context context, ArrayList<CallLogData> missedCalls) {
        // The first call sets the number, and the first call that differs under
        // PhoneNumberUtils.compare clears it and stops the loop. For example, calls from A, A, B
        // give null, and an empty list also gives null.
        String number = null;
        for (CallLogData call : missedCalls) {
            if (number == null) number = call.getPhoneNumber();
            else if (!android.telephony.PhoneNumberUtils.compare(number, call.getPhoneNumber())) {
                number = null;
                break;
            }
        }
        // A null from getGroupedCallLogs also falls back to the launcher.
        GroupedCallLogs callLogs = number == null ? null : CallLogLogic.getInstance().getGroupedCallLogs(context, number);
        if (callLogs != null) {
            return new Intent(context, CallLogDetailsActivity.class).putExtra("bundle_call_log", callLogs);
        }
        // The launcher reads this extra and opens the system call log instead of running its other
        // start gates.
        return new Intent(context, BaseAppLauncherActivity.class).putExtra(BaseAppLauncherActivity.EXTRA_OPEN_MISSED_CALLS, true);
    }
}
