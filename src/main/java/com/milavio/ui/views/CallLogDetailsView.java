/*
 * Builds one row of the call-log details from a CallLogData, in one of two layouts chosen by mode.
 * The header row shows the contact or the bare number with an avatar, and sends taps to the
 * listener. Any other mode value builds a call row showing the direction icon and text, the call
 * date formatted for the app's language, and the length when it is positive.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.data.calllog.CallLogData;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

/**
 * One row of the call-log details. Mode 0 is the header: the contact's name (or the number) with
 * its avatar; a tap shows the contact, or offers to add the number when it has none. Mode 1 is a
 * call: its direction, time and length.
 */
public class CallLogDetailsView extends LinearLayout {

    /** The header's taps. */
    public interface ICallLogViewClickListener {
        /**
         * Called for a header whose call has a contact id above 0.
         */
        void onShowContactDetailsClick(long contactId);

        /**
         * Called with the number already passed through StringsUtils.normalizePhoneNumber when the
         * call has no contact id.
         */
        void onAddNumberToContacts(String normalizedPhoneNumber);
    }

    public static final int MODE_HEADER = 0;
    public static final int MODE_CALL = 1;

    public CallLogDetailsView(Context context, final CallLogData callLogData, int mode, final ICallLogViewClickListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_call_log_details, this, true);
        ContactAvatar avatar = findViewById(R.id.avatar);
        ImageView directionImage = findViewById(R.id.call_direction_image_view);
        TextView titleText = findViewById(R.id.title_text_view);
        TextView subtitleText = findViewById(R.id.subtitle_text_view);
        // Title and subtitle colors come from the current theme, in both modes.
        titleText.setTextColor(ContextCompat.getColor(context, ThemeUtils.getTitleColor()));
        subtitleText.setTextColor(ContextCompat.getColor(context, ThemeUtils.getSubtitleColor()));

        if (mode == MODE_HEADER) {
            directionImage.setVisibility(GONE);
            final long contactId = callLogData.getContactId();
            String name = callLogData.getContactName();
            // A header counts as named only if there is a contact id and a non-empty name. For
            // example, id 7 with an empty name shows the number and "Add phone number".
            boolean named = contactId > 0 && name != null && !name.isEmpty();
            titleText.setText(named ? name : callLogData.getPhoneNumber());
            subtitleText.setText(named ? context.getString(R.string.Show_contact) : context.getString(R.string.Add_phone_number));
            // The avatar gets the name only when named, and is flagged by contactId > 0.
            avatar.showContactAvatar(named ? name : null, contactId, contactId > 0);
            // Without a listener, the header has neither a pressed background nor a click action.
            if (listener != null) {
                setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap branches on the contact id alone, not on named. Id 7 with an
                        // empty name therefore still opens the contact, even though the subtitle
                        // offers to add the number.
                        if (contactId > 0) listener.onShowContactDetailsClick(contactId);
                        else listener.onAddNumberToContacts(StringsUtils.normalizePhoneNumber(callLogData.getPhoneNumber()));
                    }
                });
            }
        } else {
            avatar.setVisibility(GONE);
            int iconResId, textResId;
            // Any code other than outgoing or missed falls to the default and is shown as an
            // incoming call.
            switch (callLogData.getDirectionCode()) {
                case CallLog.Calls.OUTGOING_TYPE:
                    iconResId = R.drawable.ic_calllog_outgoing_call;
                    textResId = R.string.Outgoing_call;
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    iconResId = R.drawable.ic_calllog_missed_call;
                    textResId = R.string.Missed_call;
                    break;
                default:
                    iconResId = R.drawable.ic_calllog_incoming_call;
                    textResId = R.string.Incoming_call;
            }
            directionImage.setImageResource(iconResId);
            titleText.setText(textResId);
            String time = StringsUtils.getCallLogDateString(context, callLogData.getCallDate(), SettingsLogic.getInstance().getLocalization());
            // The duration is appended only when positive, in elapsed-time form: 125 gives ",
            // 02:05". A zero-length call shows just the date.
            if (callLogData.getDuration() > 0) time += ", " + DateUtils.formatElapsedTime(callLogData.getDuration());
            subtitleText.setText(time);
        }
    }
}
