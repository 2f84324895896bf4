/*
 * Builds and posts the app's notifications for missed calls, blocked calls, duplicate contacts and
 * the draw-over-other-apps permission. Missed calls arrive through postMissedCallsNotification,
 * which picks a single-call or summary form. It resolves each number to an address-book name or a
 * cached caller-ID name and posts under one fixed ID, so each post replaces the last. Each post
 * first creates its channel on Android 8+. Missed-call and blocked-call taps and buttons go as
 * broadcasts to MissedCallsNotificationClickReceiver, while the permission and duplicate
 * notifications open activities. The singleton also keeps the last missed-call date and id in
 * preferences with in-memory copies, and holds a lazily built table of missed-call wording per
 * locale.
 */
package com.milavio.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.milavio.R;
import com.milavio.data.MissedCallLocalization;
import com.milavio.data.callerid.Caller;
import com.milavio.data.calllog.CallLogContact;
import com.milavio.data.calllog.CallLogData;
import com.milavio.receivers.MissedCallsNotificationClickReceiver;
import com.milavio.ui.activities.BackupAppActivity;
import com.milavio.ui.activities.MergeAppActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton reached through getInstance; killLogic drops the static reference so the
 * next getInstance starts with empty caches.
 */
public class NotificationsLogic extends BaseLogic
{
	/**
	 * Channel IDs, one per notification kind; each is registered by its matching create method
	 * right before a post on Android 8+.
	 */
	private final String missedCallChannelId = "channel_id_missed_call";
	private final String blockNumberChannelId = "channel_id_block_number";
	private final String mergeDuplicationChannelId = "channel_id_merge_duplication";
	private final String callerIdChannelId = "channel_id_caller_id";

	/**
	 * In-memory copies of the stored missed-call date and id. Null means not yet read; the getters
	 * fill them from preferences on first use, and the setters write both places.
	 */
	@Nullable private Long cachedLastMissedCallDate = null;
	@Nullable private Long cachedLastMissedCallId = null;
	/**
	 * Maps a locale key to its wording. It is built on the first getMissedCallLocalization call
	 * and reused for the life of this instance.
	 */
	private volatile HashMap<String, MissedCallLocalization> localizationsByKey;

	private static NotificationsLogic instance;

	/**
	 * Private so instances come only from getInstance.
	 */
	private NotificationsLogic() {}

	public static NotificationsLogic getInstance()
	{
		// Creates the instance on first use and again after killLogic has cleared it.
		if (instance == null) instance = new NotificationsLogic();
		return instance;
	}

	/*****
	 * Create notification channels
	 *****/

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createMissedCallChannel(Context context)
	{
		// Registers a silent channel at default importance. Creating a channel whose ID already
		// exists does not reset settings the user changed, so calling this before every post is
		// harmless. On Android 8+ the channel governs sound, so the DEFAULT_ALL set on each
		// builder matters only on older versions.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			String name = "Missed call";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(missedCallChannelId, name, importance);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Same setup as the missed-call channel, for blocked-call notices; the name string is what the
	 * user sees in system channel settings.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createBlockNumberChannel(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			String name = "Block number";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(blockNumberChannelId, name, importance);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Channel for the duplicate-contacts notice, also without sound.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createMergeChannel(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			String name = "Merge duplicates";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(mergeDuplicationChannelId, name, importance);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Caller-ID channel; in this class only the draw-over permission notice posts to it.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createCallerIdChannel(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			String name = "Caller ID";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(callerIdChannelId, name, importance);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/*******
	 * Create intents
	 *******/

	private PendingIntent createBroadcastIntent(Context context, String action, long date)
	{
		// Every intent built here targets the same receiver with request code 0. Android therefore
		// treats two of them with the same action as one PendingIntent, and FLAG_UPDATE_CURRENT
		// replaces the older extras with these. The action alone keeps open-history, call back,
		// message and reveal apart, while the post-time extra always holds the latest value.
		Intent intent = new Intent(context, MissedCallsNotificationClickReceiver.class);
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_POST_TIME, date);
		intent.setAction(action);
		// FLAG_IMMUTABLE exists only from API 23, so older versions get the update flag alone.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/*******
	 * Build actions
	 *******/

	@NonNull
	private NotificationCompat.Action callBackAction(Context context, MissedCallLocalization localization)
	{
		// The call-back button carries only its action and the current time as post time; no
		// number is attached to the intent.
		return new NotificationCompat.Action(R.drawable.ic_call_grey600_24dp, localization.callBack,
				createBroadcastIntent(context, MissedCallsNotificationClickReceiver.ACTION_CALL_BACK, System.currentTimeMillis()));
	}

	/**
	 * Built the same way as callBackAction, differing only in icon, label and action.
	 */
	@NonNull
	private NotificationCompat.Action messageAction(Context context, MissedCallLocalization localization)
	{
		return new NotificationCompat.Action(R.drawable.ic_message_grey600_24dp, localization.message,
				createBroadcastIntent(context, MissedCallsNotificationClickReceiver.ACTION_MESSAGE, System.currentTimeMillis()));
	}

	/**
	 * Unlike the other buttons, this one carries the caller-ID name and the number as extras, so
	 * it builds its intent directly. Its distinct save action keeps it a separate PendingIntent
	 * from the others that share request code 0, so these extras are not overwritten by them.
	 */
	@NonNull
	private NotificationCompat.Action saveContactAction(Context context, String callerId, String number, MissedCallLocalization localization)
	{
		Intent intent = new Intent(context, MissedCallsNotificationClickReceiver.class);
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_POST_TIME, System.currentTimeMillis());
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_CALLER_ID, callerId);
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_NUMBER, number);
		intent.setAction(MissedCallsNotificationClickReceiver.ACTION_SAVE);

		PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Action
				(
					R.drawable.ic_add_white_24dp,
					localization.save,
					pendingIntent
				);
	}

	/*******
	 * Build notifications
	 *******/

	private void postSingleMissedCall(Context context, String number)
	{
		// Picks the label for a single call in this order: address-book name, then a cached
		// caller-ID name when the user has a token and caller ID is on, then the bare number. A
		// contact found with a null name falls through to the caller-ID step.
		String displayName = null;
		CallLogContact contact = CallLogLogic.getInstance().getCallLogContact(context, number);
		if (contact != null && contact.getName() != null) displayName = contact.getName();

		if (displayName != null)
		{
			// contact is non-null here because displayName came from it, and its id lets
			// showMissedCallNotification load the contact photo.
			showMissedCallNotification(context, contact.getId(), displayName, false);
		}
		else if (UserManager.Companion.getInstance().hasToken() && CallerIdLogic.getInstance().isCallerIdEnabled())
		{
			displayName = null;
			long now = System.currentTimeMillis();
			// Only the local cache is consulted, at the current time; no fresh lookup is started
			// from here.
			Caller caller = CallerIdLogic.getInstance().getCallerFromCache(number, now);
			if (caller != null) displayName = caller.getName();

			// A caller-ID hit gets the form with a save button. A miss shows the number with -1 as
			// contact id, which skips the photo lookup.
			if (displayName != null) postMissedCallWithCallerId(context, displayName, number);
			else showMissedCallNotification(context, -1, number, false);
		}
		else showMissedCallNotification(context, -1, number, false);
	}

	private void postMultipleMissedCalls(Context context, ArrayList<CallLogData> missedCalls)
	{
		// Keyed by number, so each distinct number is looked up once and repeats reuse the first
		// result, even a null one. For calls from A, A and B where only A is a contact, two
		// lookups run and the flag ends false.
		HashMap<String, CallLogContact> namesByNumber = new HashMap<>();
		boolean allFoundInAddressBook = true;

		for (CallLogData missedCall : missedCalls)
		{
			String phoneNumber = missedCall.getPhoneNumber();
			if (namesByNumber.containsKey(phoneNumber)) continue;

			CallLogContact contact = CallLogLogic.getInstance().getCallLogContact(context, phoneNumber);
			namesByNumber.put(phoneNumber, contact);

			// A stored contact with a null name still counts as found, so only numbers with no
			// contact at all can switch to the caller-ID text.
			if (contact == null) allFoundInAddressBook = false;
		}

		// The caller-ID text is chosen only when some number lacked a contact and caller ID is
		// available. Both branches post the same summary and differ only in how unknown numbers
		// are labelled.
		if (!allFoundInAddressBook && UserManager.Companion.getInstance().hasToken() && CallerIdLogic.getInstance().isCallerIdEnabled())
		{
			List<String> phoneNumbers = new ArrayList<>();
			for (CallLogData missedCall : missedCalls) phoneNumbers.add(missedCall.getPhoneNumber());

			StringBuilder callLogText = buildCallLogTextWithCallerIds(context, missedCalls, namesByNumber);
			postMissedCallsSummary(context, missedCalls.size(), callLogText.toString(), false);
		}
		else
		{
			StringBuilder callLogText = buildCallLogText(context, missedCalls, namesByNumber);
			postMissedCallsSummary(context, missedCalls.size(), callLogText.toString(), false);
		}
	}

	/**
	 * The call-log observer's hand-over: the missed calls to show (newest first) go out as one
	 * notification, the single-call form for one call and the several-calls form otherwise.
	 */
	public void postMissedCallsNotification(Context context, ArrayList<CallLogData> missedCalls)
	{
		// An empty list posts nothing. The call count decides the form, not the number of distinct
		// callers, so two calls from one number still give the summary.
		if (missedCalls.isEmpty()) return;
		if (missedCalls.size() == 1) postSingleMissedCall(context, missedCalls.get(0).getPhoneNumber());
		else postMultipleMissedCalls(context, missedCalls);
	}

	private void postMissedCallWithCallerId(Context context, String displayName, String phoneNumber)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createMissedCallChannel(context);

		MissedCallLocalization localization = getInstance().getMissedCallLocalization();
		// The title is the locale's single-call word with its first letter raised, and the text
		// reads "Name (number)".
		String title = StringsUtils.capitalizeString(localization.missedCall);
		String text = String.format("%s (%s)", displayName, phoneNumber);

		// Tapping the body sends the open-history action with post time 0, and auto-cancel removes
		// the notification on tap.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, missedCallChannelId)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.ic_call_missed_white_24dp)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(createBroadcastIntent(context, MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY, 0));

		builder.addAction(callBackAction(context, localization));
		builder.addAction(messageAction(context, localization));
		// The caller-ID name goes in as the caller-ID argument next to the number, for the
		// receiver's save flow.
		builder.addAction(saveContactAction(context, displayName, phoneNumber, localization));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			// Each missed-call form posts under ID 525, so this replaces any missed-call
			// notification already shown. The post time is saved only when a manager was
			// available.
			notificationManager.notify(525, builder.build());
			saveLastMissedCallPostTime();
		}
	}

	/**
	 * showReveal adds a caller-ID button and logs an analytics event when it is posted. contactId
	 * above 0 asks for a contact photo.
	 */
	private void showMissedCallNotification(Context context, long contactId, String text, boolean showReveal)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createMissedCallChannel(context);

		MissedCallLocalization localization = getInstance().getMissedCallLocalization();
		String title = StringsUtils.capitalizeString(localization.missedCall);

		Bitmap icon = null;
		// Photos are loaded only for a positive contact id; callers pass -1 for numbers without a
		// contact.
		if (contactId > 0)
		{
			// Load contact image
			Uri photoUri = UiUtils.getContactPhotoUri(context, contactId, false);
			if (photoUri != null)
			{
				try
				{
					// Any failure reading or rounding the bitmap is caught and leaves icon null,
					// and a null large icon simply shows no picture.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
					icon = UiUtils.roundBitmap(bitmap);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, missedCallChannelId)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.ic_call_missed_white_24dp)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setLargeIcon(icon)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(createBroadcastIntent(context, MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY, 0));

		builder.addAction(callBackAction(context, localization));
		builder.addAction(messageAction(context, localization));
		// The reveal button goes after call back and message, and it uses the same receiver with
		// its own action.
		if (showReveal)
		{
			builder.addAction(new NotificationCompat.Action(
					R.drawable.ic_search_white_24dp,
					context.getString(R.string.Caller_Id),
					createBroadcastIntent(context, MissedCallsNotificationClickReceiver.ACTION_REVEAL, System.currentTimeMillis())));

			AnalyticsUtils.callerIdLoginToRevealNotifPosted(context);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.notify(525, builder.build());
			saveLastMissedCallPostTime();
		}
	}

	/**
	 * Collapsed, the summary shows the title and a count line. Expanded, BigTextStyle uses the
	 * count line as its heading and the per-call lines as the body.
	 */
	private void postMissedCallsSummary(Context context, int missedCallsCount, String text, boolean showReveal)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createMissedCallChannel(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, missedCallChannelId)
				.setSmallIcon(R.drawable.ic_call_missed_white_24dp)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(createBroadcastIntent(context, MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY, 0));

		MissedCallLocalization localization = getInstance().getMissedCallLocalization();
		String title = StringsUtils.capitalizeString(localization.missedCalls);
		// missedCallsMessage holds one %s for the count, so three calls in English read "3 missed
		// calls". Several languages place the count at the end, which is why it is a format string
		// rather than a prefix.
		String content = String.format(localization.missedCallsMessage, missedCallsCount);

		builder.setContentTitle(title);
		builder.setContentText(content);

		builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(content).bigText(text));

		if (showReveal)
		{
			builder.addAction(new NotificationCompat.Action(
					R.drawable.ic_search_white_24dp,
					context.getString(R.string.Reveal_callers_id),
					createBroadcastIntent(context, MissedCallsNotificationClickReceiver.ACTION_REVEAL, System.currentTimeMillis())));

			AnalyticsUtils.callerIdLoginToRevealNotifPosted(context);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			// Shares ID 525 with the single-call forms, so a summary replaces a single-call notice
			// and the reverse.
			notificationManager.notify(525, builder.build());
			saveLastMissedCallPostTime();
		}
	}

	/****
	 * Build call log text
	 ****/

	@NonNull
	private StringBuilder buildCallLogText(Context context, ArrayList<CallLogData> missedCalls, HashMap<String, CallLogContact> namesByNumber)
	{
		// Dates are formatted with the app's chosen locale from SettingsLogic, while the wording
		// table follows the device locale.
		Locale locale = SettingsLogic.getInstance().getLocalization();

		StringBuilder result = new StringBuilder();
		for (CallLogData missedCall : missedCalls)
		{
			// A newline goes before every line but the first, so two calls give "date1 -
			// name1\ndate2 - name2" with no leading or trailing break.
			if (!result.toString().isEmpty()) result.append("\n");

			String phoneNumber = missedCall.getPhoneNumber();
			CallLogContact contact = namesByNumber.get(phoneNumber);

			String displayName;
			if (contact != null)
			{
				String name = contact.getName();
				// A null or empty contact name falls back to the number, so every line has a
				// label.
				displayName = name != null && !name.isEmpty() ? name : phoneNumber;
			}
			else displayName = phoneNumber;

			result.append(String.format("%s - %s", StringsUtils.getCallLogDateString(context, missedCall.getCallDate(), locale), displayName));
		}

		return result;
	}

	@NonNull
	private StringBuilder buildCallLogTextWithCallerIds(Context context, ArrayList<CallLogData> missedCalls, HashMap<String, CallLogContact> namesByNumber)
	{
		// Same layout as buildCallLogText, except that a number without a contact is looked up in
		// the caller-ID cache. A named hit reads "name (number)", and anything else shows the
		// number alone.
		Locale locale = SettingsLogic.getInstance().getLocalization();

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < missedCalls.size(); i++)
		{
			if (!result.toString().isEmpty()) result.append("\n");

			CallLogData missedCall = missedCalls.get(i);
			String phoneNumber = missedCall.getPhoneNumber();
			CallLogContact contact = namesByNumber.get(phoneNumber);

			String displayName;
			if (contact != null)
			{
				String name = contact.getName();
				displayName = name != null && !name.isEmpty() ? name : phoneNumber;
			}
			else
			{
				// Each line does its own cache lookup at the current time; namesByNumber holds
				// only address-book results.
				Caller caller = CallerIdLogic.getInstance().getCallerFromCache(phoneNumber, System.currentTimeMillis());
				if (caller != null)
				{
					String name = caller.getName();
					displayName = name != null && !name.isEmpty() ? String.format("%s (%s)", name, phoneNumber) : phoneNumber;
				}
				else displayName = phoneNumber;
			}

			result.append(String.format("%s - %s", StringsUtils.getCallLogDateString(context, missedCall.getCallDate(), locale), displayName));
		}

		return result;
	}

	/***
	 * Manage notifications
	 ***/

	public void clearSimplerNotification(Context context)
	{
		// On Android 8+, deleting the missed-call channel also removes whatever it is showing, and
		// the next missed-call post recreates the channel. Older versions cancel the fixed ID 525
		// directly.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.deleteNotificationChannel(missedCallChannelId);
			else notificationManager.cancel(525);
		}
	}

	/**
	 * Records when a missed-call notice was last posted; getLastMissedCallPost reads it back.
	 */
	private void saveLastMissedCallPostTime()
	{
		FilesUtils.saveToPreferences("missed_call_last_post", System.currentTimeMillis());
	}

	/**
	 * Tapping opens the system screen for granting this package the draw-over-other-apps
	 * permission, addressed by a package: URI built from its own name. Posted under ID 528 on the
	 * caller-ID channel.
	 */
	public void postDrawOverPermissionNotification(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createCallerIdChannel(context);

		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));

		PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), PackageLogic.getInstance().getAppAboutIconResId());
		String title = context.getString(R.string.See_who_is_calling_you_in_real_time);
		// The app name from PackageLogic fills the placeholder in the localized text.
		String text = String.format(context.getString(R.string.Allow_s_draw_over_other_apps), PackageLogic.getInstance().getAppName(context));

		NotificationCompat.Builder builder;
		builder = new NotificationCompat.Builder(context, callerIdChannelId)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.contact_photo_outline)
				.setLargeIcon(largeIcon)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pendingIntent);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) manager.notify(528, builder.build());
	}

	/**
	 * A count of 1 picks the singular string and any other count the plural one, and the count
	 * then fills that string's placeholder. The large icon differs before and after Lollipop.
	 */
	public void postMergeDuplicatesNotification(Context context, Integer duplicates)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createMergeChannel(context);

		String title = context.getString(R.string.Duplicate_Contacts);
		String content = duplicates == 1 ? context.getString(R.string.We_found_d_duplicate_contact) : context.getString(R.string.We_found_d_duplicate_contacts);
		content = String.format(content, duplicates);
		int smallIcon = R.drawable.merge_notification_small;
		int largeIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.about_logo_merge : R.drawable.merge_notification_big;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mergeDuplicationChannelId);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setSmallIcon(smallIcon);
		builder.setAutoCancel(true);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));

		Intent intent = null;
		PackageLogic packageLogic = PackageLogic.getInstance();
		context.getPackageName();

		// The tap target depends on which app PackageLogic reports. If it is none of the three,
		// the method returns without posting and without saving the run date.
		if (packageLogic.isContactsApp())
		{
			intent = new Intent(context, MergeActivity.class);
			intent.putExtra("merge_activity_called_from", "Service notification");
		}
		else if (packageLogic.isMergeApp())
		{
			intent = new Intent(context, MergeAppActivity.class);
			intent.putExtra("merge_activity_called_from", "Service notification");
		}
		else if (packageLogic.isBackupApp())
		{
			intent = new Intent(context, BackupAppActivity.class);
			intent.putExtra("launched_from_notification", true);
		}
		else return;

		// NEW_TASK lets the activity start from a notification, where there is no calling
		// activity. CLEAR_TASK starts it in a fresh task instead of on top of one the app already
		// had.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingIntent);

		NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// ID 527 is separate from the missed-call and block IDs, so a new duplicates notice
		// replaces only the previous one.
		if (notManager != null) notManager.notify(527, builder.build());

		// Saved once the method reaches the post step, even if no NotificationManager was
		// returned.
		FilesUtils.saveToPreferences("last_merge_service_execute_date", System.currentTimeMillis());
	}

	public void postBlockNotification(Context context, String phoneNumber)
	{
		// The label is the contact's name when a contact exists. Otherwise, when the cached caller
		// is known to the server and has a name, it reads "number (name)", number first unlike the
		// missed-call forms. In every other case it is the number.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createBlockNumberChannel(context);

		String displayName = phoneNumber;
		CallLogContact contact = CallLogLogic.getInstance().getCallLogContact(context, phoneNumber);
		if (contact != null) displayName = contact.getName();
		else
		{
			Caller caller = CallerIdLogic.getInstance().getCallerFromCache(phoneNumber, System.currentTimeMillis());
			if (caller != null && caller.isExistsInServer())
			{
				String name = caller.getName();
				if (name != null && !name.isEmpty()) displayName = String.format("%s (%s)", phoneNumber, name);
			}
		}

		// A null label, from a contact with a null name or a null number, shows the private-number
		// string.
		if (displayName == null) displayName = context.getString(R.string.Private_number);

		Intent intent = new Intent(context, MissedCallsNotificationClickReceiver.class);
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_POST_TIME, 0);
		intent.setAction(MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY);

		// Request code 19 makes this PendingIntent distinct from the code-0 ones from
		// createBroadcastIntent even though the action matches, so updating either leaves the
		// other's extras alone.
		final int callLogRequestCode = 19;
		PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				PendingIntent.getBroadcast(context, callLogRequestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
				PendingIntent.getBroadcast(context, callLogRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_call_block_big);

		String title = "Call blocked by Brightdial";

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, blockNumberChannelId)
				.setContentTitle(title)
				.setContentText(displayName)
				.setSmallIcon(R.drawable.ic_block_white_24dp)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setLargeIcon(largeIcon)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pendingIntent);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// ID 526 keeps block notices apart from missed-call ones; each new block replaces the
		// previous block notice.
		if (manager != null) manager.notify(526, builder.build());
	}

	/****
	 * Missed call
	 ****/

	public long getLastMissedCallDate()
	{
		// With nothing stored, the default is the time of this first read. It is cached in memory
		// but not written back, so after killLogic a later first read can return a newer time.
		if (cachedLastMissedCallDate == null)
		{
			cachedLastMissedCallDate = FilesUtils.getLongFromPreferences("missed_call_last_date", System.currentTimeMillis());
		}
		return cachedLastMissedCallDate;
	}

	public void setLastMissedCallDate(long date)
	{
		// Preferences are written before the cache, so the getter returns the new value at once
		// and a fresh instance reads it back.
		FilesUtils.saveToPreferences("missed_call_last_date", date);
		cachedLastMissedCallDate = date;
	}

	public long getLastMissedCallId()
	{
		if (cachedLastMissedCallId == null)
		{
			// Defaults to 0 when no id has been stored.
			cachedLastMissedCallId = FilesUtils.getLongFromPreferences("missed_call_last_id", 0L);
		}
		return cachedLastMissedCallId;
	}

	public void setLastMissedCallId(long id)
	{
		// Keeps the stored id and the in-memory copy in step, as setLastMissedCallDate does for
		// the date.
		FilesUtils.saveToPreferences("missed_call_last_id", id);
		cachedLastMissedCallId = id;
	}

	public long getLastMissedCallPost()
	{
		// Not cached: each call reads preferences, which every missed-call post updates. Returns 0
		// before the first post.
		return FilesUtils.getLongFromPreferences("missed_call_last_post", 0L);
	}

	/**
	 * Only the static reference is cleared. The cached values and the wording table live on the
	 * dropped instance, so the next getInstance reloads them from preferences and rebuilds the
	 * table.
	 */
	@Override
	public void killLogic()
	{
		instance = null;
	}

	/*****
	 * Localization
	 *****/

	public MissedCallLocalization getMissedCallLocalization()
	{
		// The field is volatile, so a map built on one thread is seen complete by others. The
		// locale is read on every call, so a device locale change takes effect without rebuilding.
		if (localizationsByKey == null) localizationsByKey = buildLocalizations();

		// Lookup order is language and country, then bare language, then English, then the built-in
		// English object. For example, a pt_BR device forms "pt_br" and hits the Brazilian entry
		// directly, while es_MX misses "es_mx" and falls back to "es". A script or extension, such
		// as the "#Hans" of "zh_CN_#Hans", is left out, so that locale still finds "zh_cn".
		String localeKey = (Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()).toLowerCase();
		if (localizationsByKey.containsKey(localeKey)) return localizationsByKey.get(localeKey);

		localeKey = Locale.getDefault().getLanguage().toLowerCase();
		if (localizationsByKey.containsKey(localeKey)) return localizationsByKey.get(localeKey);

		localeKey = Locale.ENGLISH.getLanguage().toLowerCase();
		if (localizationsByKey.containsKey(localeKey)) return localizationsByKey.get(localeKey);

		// Reached only when even the bare "en" key is missing, and it holds the same English
		// wording as the en_us entry.
		return new MissedCallLocalization("en_us", "en", "missed call", "missed calls", "%s missed calls", "Call back", "Message", "Save");
	}

	/**
	 * Each entry is put under its full code and its bare language, so both of the first two lookup
	 * steps can hit it. A later put under the same key replaces the earlier entry, so where
	 * languages repeat, the entry added last owns the bare-language key.
	 */
	private HashMap<String, MissedCallLocalization> buildLocalizations()
	{
		HashMap<String, MissedCallLocalization> map = new HashMap<>();
		MissedCallLocalization item;

		item = new MissedCallLocalization("af_za", "af", "gemiste oproep", "gemiste oproepe", "%s gemiste oproepe", "Bel terug", "Boodskap", "red");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("in_id", "in", "panggilan tak terjawab", "panggilan tak terjawab", "%s panggilan tak terjawab", "Telepon", "Pesan", "Menyimpan");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("ms_my", "ms", "panggilan tidak dijawab", "panggilan tidak dijawab", "%s panggilan tidak dijawab", "Panggil balik", "Mesej", "Simpan");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("ca_es", "ca", "trucada perduda", "trucades perdudes", "%s trucades perdudes", "Torna la trucada", "Missatge", "Desar");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("cs_cz", "cs", "zmeškaný hovor", "zmeškané hovory", "zmeškané hovory: %s.", "Zavolat zpět", "Zpráva", "Uložit");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("da_dk", "da", "ubesvarede opkald", "ubesvarede opkald", "%s ubesvarede opkald", "Ring tilbage", "Besked", "Spare");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("de_de", "de", "entgangener anruf", "entgangene anrufe", "%s entgangene anrufe", "Zurückrufen", "Nachricht", "sparen");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("et_ee", "et", "vastamata kõne", "vastamata kõned", "%s vastamata kõnet", "Helista tagasi", "Sõnum", "Salvesta");
		map.put(item.code, item);
		map.put(item.language, item);

		// This en_us entry is what the third lookup step returns through its "en" key for any
		// unlisted language.
		item = new MissedCallLocalization("en_us", "en", "missed call", "missed calls", "%s missed calls", "Call back", "Message", "Save");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("es_es", "es", "llamada perdida", "llamadas perdidas", "%s llamadas perdidas", "Llamar", "Mensaje", "Salvar");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("fil_ph", "fil", "hindi nasagot na tawag", "mga hindi nasagot na tawag", "%s (na) hindi nasagot na tawag", "Tawagan", "Padalhan ng mensahe", "I-save ang");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("fr_fr", "fr", "appel manqué", "appels manqués", "%s appels manqués", "Rappeler", "Message", "sauvegarder");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("hr_hr", "hr", "propušteni poziv", "propušteni pozivi", "broj propuštenih poziva: %s", "Povratni poziv", "Poruka", "Uštedjeti");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("zu_za", "zu", "ikholi ekulahlekele", "amakholi akuphuthele", "%s amakholi akulahlekele", "Phinda ushaye", "Umlayezo", "Londoloza");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("it_it", "it", "chiamata senza risposta", "chiamate senza risposta", "%s chiamate senza risposta", "Richiama", "Messaggio", "Salvare");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("sw_tz", "sw", "simu isiyojibiwa", "simu zisizojibiwa", "%s simu ambazo hazijajibiwa", "Mpigie", "Ujumbe", "kuokoa");
		map.put(item.code, item);
		map.put(item.language, item);

		// The no-break space keeps the count on the same line as the word after it.
		item = new MissedCallLocalization("lv_lv", "lv", "neatbildēts zvans", "neatbildētie zvani", "%s\u00a0neatbildēts(-i) zvans(-i)", "Atzvanīt", "Ziņojums", "Saglabāt");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("lt_lt", "lt", "praleistas skambutis", "praleisti skambučiai", "%s praleisti (-ų) skambučiai (-ų)", "Perskambinti", "Pranešimas", "Sutaupyti");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("hu_hu", "hu", "nem fogadott hívás", "nem fogadott hívások", "%s nem fogadott hívás", "Visszahívás", "Üzenet", "Mentés");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("nl_nl", "nl", "gemiste oproep", "gemiste oproepen", "%s gemiste oproepen", "Terugbellen", "Bericht", "besparen");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("nb_no", "nb", "tapt anrop", "tapte anrop", "%s tapte anrop", "Ring tilbake", "Melding", "Lagre");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("pl_pl", "pl", "nieodebrane połączenie", "połączenia nieodebrane", "%s nieodebranych połączeń", "Oddzwoń", "Wiadomość", "zapisać");
		map.put(item.code, item);
		map.put(item.language, item);

		// pt_br also takes the bare "pt" key, so a Portuguese locale with an unlisted country gets
		// Brazilian wording.
		item = new MissedCallLocalization("pt_br", "pt", "chamada perdida", "chamadas perdidas", "%s chamadas perdidas", "Retornar chamada", "Mensagem", "Salvar");
		map.put(item.code, item);
		map.put(item.language, item);

		// Put under its full code only, so it is reached just by a pt_PT device and leaves "pt"
		// with pt_br.
		item = new MissedCallLocalization("pt_pt", "pt", "chamada não atendida", "chamadas não atendidas", "%s chamadas não atendidas", "Ligar de volta", "Mensagem", "Salvar");
		map.put(item.code, item);

		item = new MissedCallLocalization("ro_ro", "ro", "apel nepreluat", "apeluri nepreluate", "%s (de) apeluri nepreluate", "Sunați", "Mesaj", "Salvați");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("sk_sk", "sk", "zmeškaný hovor", "zmeškané hovory", "zmeškané hovory: %s.", "Zavolať", "Napísať", "uložiť");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("sl_si", "sl", "neodgovorjeni klic", "neodgovorjeni klici", "%s neodgovorjenih klicev", "Povratni klic", "Sporočilo", "Shrani");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("fi_fi", "fi", "vastaamatta jäänyt puhelu", "vastaamattomat puhelut", "%s vastaamatonta puhelua", "Soita", "Viesti", "Tallentaa");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("sv_se", "sv", "missat samtal", "missade samtal", "%s missade samtal", "Ring upp", "Meddelande", "Spara");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("vi_vn", "vi", "cuộc gọi nhỡ", "cuộc gọi nhỡ", "%s cuộc gọi nhỡ", "Gọi lại", "Tin nhắn", "Tiết kiệm");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("tr_tr", "tr", "cevapsız çağrı", "cevapsız çağrılar", "%s cevapsız çağrı", "Geri ara", "Mesaj gönder", "Kayıt etmek");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("el_gr", "el", "αναπάντητη κλήση", "αναπάντητες κλήσεις", "%s αναπάντητες κλήσεις", "Επανάκληση", "Μήνυμα", "Αποθηκεύσετε");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("bg_bg", "bg", "пропуснато обаждане", "пропуснати обаждания", "%s пропуснати обаждания", "Обратно обаждане", "Съобщение", "спасяване");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("mn_mn", "mn", "аваагүй дуудлага", "аваагүй дуудлагууд", "%s аваагүй дуудлага", "Буцааж залгах", "Зурвас", "аврахын");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("ru_ru", "ru", "пропущенный вызов", "пропущенные вызовы", "пропущенных вызовов: %s", "Позвонить", "Написать", "спасти");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("sr_rs", "sr", "пропуштен позив", "пропуштени позиви", "број пропуштених позива: %s", "Узврати позив", "Порука", "сачувати");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("uk_ua", "uk", "пропущений виклик", "пропущ. дзвінки", "пропущ. дзвінк: %s", "Передзвонити", "Повідомлення", "економити");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("ka_ge", "ka", "გამოტოვებული ზარი", "გამოტოვებული ზარები", "%s გამოტოვებული ზარები", "გადარეკვა", "შეტყობინების გაგზავნა", "გადარჩენა");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("hy_am", "hy", "բաց թողնված զանգ", "բաց թողնված զանգեր", "%s բաց թողնված զանգ", "Հետ զանգել", "Ուղարկել հաղորդագրություն", "փրկել");
		map.put(item.code, item);
		map.put(item.language, item);

		// Hebrew is keyed under both iw and he, so the lookup matches whichever of the two codes
		// Locale reports.
		item = new MissedCallLocalization("iw_il", "iw", "שיחה שלא נענתה", "שיחות שלא נענו", "%s שיחות שלא נענו", "התקשר חזרה", "שלח הודעה", "שמור");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("he_il", "he", "שיחה שלא נענתה", "שיחות שלא נענו", "%s שיחות שלא נענו", "התקשר חזרה", "שלח הודעה", "שמור");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("ar_eg", "ar", "مكالمة فائتة", "المكالمات الفائتة", "%s من المكالمات الفائتة", "معاودة الاتصال", "رسالة", "حفظ");
		map.put(item.code, item);
		map.put(item.language, item);

		// The zero-width non-joiner keeps the two parts of the plural word from joining into one
		// glyph run.
		item = new MissedCallLocalization("fa_ir", "fa", "تماس بی پاسخ", "تماس\u200cهای بی پاسخ", "%s تماس بی پاسخ", "پاسخ تماس", "پیام", "صرفه جویی");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("am_et", "am", "ያመለጠጥሪ", "ያመለጡ ጥሪዎች", "%s ያመለጡ ጥሪዎች", "መልሰህ ደውል", "መልዕክት", "ማስቀመጥ");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("hi_in", "hi", "छूटी कॉल", "छूटी कॉल", "%s छूटी कॉल", "वापस कॉल करें", "संदेश", "बचाना");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("th_th", "th", "สายที่ไม่ได้รับ", "สายที่ไม่ได้รับ", "%s สายที่ไม่ได้รับ", "โทรกลับ", "ข้อความ", "ประหยัด");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("lo_la", "lo", "ສາຍທີ່ບໍ່ໄດ້ຮັບ", "ສາຍທີ່ບໍ່ໄດ້ຮັບ", "%s ສາຍບໍ່ໄດ້ຮັບ", "ໂທກັບ", "ຂໍ້ຄວາມ", "ຊ່ວຍປະຢັດ");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("km_kh", "km", "\u1781\u1780\u1781\u17b6\u1793\u200b\u1791\u1791\u17bd\u179b", "\u1781\u1780\u1781\u17b6\u1793\u200b\u1791\u1791\u17bd\u179b", "%s \u1781\u1780\u1781\u17b6\u1793\u200b\u1780\u17b6\u179a\u200b\u200b\u1791\u1791\u17bd\u179b", "\u17a0\u17c5\u200b\u1791\u17c5\u200b\u179c\u17b7\u1789", "សារ", "រក្សាទុកការ");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("ko_kr", "ko", "부재중 전화", "부재중 통화", "부재중 통화 %s통", "통화하기", "문자 메시지", "구하다");
		map.put(item.code, item);
		map.put(item.language, item);

		// zh_cn and zh_tw share the language "zh", so the bare key ends with whichever of the two
		// is put last.
		item = new MissedCallLocalization("zh_cn", "zh", "未接电话", "未接电话", "%s 个未接电话", "回拨", "短信", "保存");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("zh_tw", "zh", "未接來電", "未接來電", "%s 通未接來電", "回撥", "簡訊", "保存");
		map.put(item.code, item);
		map.put(item.language, item);

		item = new MissedCallLocalization("ja_jp", "ja", "不在着信", "不在着信", "不在着信%s件", "コールバック", "メッセージ", "セーブ");
		map.put(item.code, item);
		map.put(item.language, item);

		// Returned map holds two keys per entry except where a language key was skipped or
		// replaced.
		return map;
	}
}
