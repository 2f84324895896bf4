/*
 * Shows the details screen for one group of calls to or from a single phone number, taken from a
 * GroupedCallLogs object in the hosting activity's intent extras. onCreate resolves the contact id
 * and name, looks up WhatsApp data and picks the header colours, so it must run before
 * onViewCreated. onViewCreated then finds the views, sizes the photo area and fills the details
 * layout with a header entry, a number row with SMS and WhatsApp shortcuts, and one row per call.
 * The menu deletes the whole group or edits the contact. When the contacts database changes after
 * creation, RefreshCallLogDetailsTask re-resolves the contact off the UI thread and rebuilds the
 * layout.
 */
package com.milavio.ui.fragments.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import androidx.annotation.Nullable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.milavio.contacts.R;
import com.milavio.data.calllog.CallLogContact;
import com.milavio.data.calllog.CallLogData;
import com.milavio.data.calllog.GroupedCallLogs;
import com.milavio.interfaces.IContactDetailsListener;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.TasksLogic;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.activities.SelectContactActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.CallLogDetailsView;
import com.milavio.ui.views.CallLogDetailsView.ICallLogViewClickListener;
import com.milavio.ui.views.ContactDataView;
import com.milavio.ui.views.ContactDetailsSingleDataView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.AnalyticsUtils.AnalyticsDialType;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** 
 * A fragment Which Shows the CallLog details screen. 
 */
public class CallLogDetailsFragmentOld extends BaseFragment implements IContactDetailsListener, ICallLogViewClickListener {
	
	// Members:
	private GroupedCallLogs groupedCallLogs;
	/**
	 * Time onCreate ran; onResume compares it with the last contacts change time to decide whether
	 * the shown contact data may be stale.
	 */
	private volatile long creationTime;
	
	/**
	 * Label for the number's type from the grouped logs; shown as the number row's subtitle only
	 * when non-empty.
	 */
	private String phoneType;
	
	/*package*/ ArrayList<CallLogData> callLogs;
	/*package*/ String phoneNumber;
	/*package*/ long contactId;
	/*package*/ boolean initialized;
	/*package*/ LinearLayout detailsLayout;
	/*package*/ ImageView contactPhotoImageView, personImageView;
	/*package*/ FloatingActionButton fab;
	/*package*/ int halfPhotoHeight, secondaryColor, primaryColor;

	/*package*/ HashMap<String, String> whatsappMap;
	
	/**
	 * True only when a contact photo stream could be opened for contactId; it picks both the
	 * header image and the colour source.
	 */
	private boolean hasPhoto;
	
	/** The percentage of square photo's height out of the contact details screen height. */
	public static final double PHOTO_HEIGHT_SCREEN_FRACTION = .35;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		hasPhoto = false;
		
		// Get arguments:
		Bundle args = getActivity().getIntent().getExtras();
		// Must be stamped before any refresh check, since onResume treats any contacts change
		// later than this as a reason to reload.
		creationTime = System.currentTimeMillis();
		groupedCallLogs = (GroupedCallLogs) args.getSerializable("bundle_call_log");
		callLogs = groupedCallLogs.getCallLogsList();
		// The group's first call log supplies the number for the whole screen, so an empty list
		// fails here.
		phoneNumber = callLogs.get(0).getPhoneNumber();
		phoneType = groupedCallLogs.getPhoneType();
		
		// Init contact and call log data:
		ContactsLogic contactsLogic = ContactsLogic.getInstance();
		if(!contactsLogic.isNumberToIdMapNull()) {
			// When the number-to-id map is loaded, the name and id come from it and are written
			// into the first call log, which feeds the header view.
			String name = contactsLogic.getNameFromNumberKey(phoneNumber, getActivity());
			contactId = contactsLogic.getContactIdFromNumberKey(phoneNumber);
			callLogs.get(0).setContactId(contactId);
			callLogs.get(0).setContactName(name);
		} else {
			// Without the map, a null or empty number gives -1 (no contact); otherwise the id
			// stored with the grouped logs is kept.
			contactId = phoneNumber != null && !phoneNumber.isEmpty() ? groupedCallLogs.getContactId() : -1;
		}
		
		// Looked up once here; the number row and WhatsApp clicks only check keys present in this
		// map.
		whatsappMap = ContactsLogic.getInstance() .getWhatsappMapForContact(getContext(), contactId);
		initialized = true;
		
		// Init contact photo (and all related things)
		initContactPhoto();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_call_log_details_old, container, false);
	}
	
    @Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		// Init views:
		ViewGroup contactDetailsContainer = (ViewGroup) v;
		// initViews must run first: it assigns detailsLayout, the image views and the FAB that the
		// next calls use.
		initViews(contactDetailsContainer);
		updatePhotoView();
		addAllViews();
		setThemeValues(v);
	}
    
    @Override
	public void onResume() {
		super.onResume();
		
		// Get if the contacts were changed recently in order to refresh the call log details:
	  	TasksLogic tasksLogic = TasksLogic.getInstance();
	  	// For example, created at 1000 ms and contacts changed at 1500 ms gives true, so the
	  	// details are reloaded.
	  	boolean wereContactsChangedRecently = tasksLogic.getContactsOnChangeTime() > creationTime;
		if(wereContactsChangedRecently) {
			// Refresh contact details in a background thread.
			RefreshCallLogDetailsTask refreshTask = new RefreshCallLogDetailsTask(this);
			// Runs on the shared thread pool rather than the default serial executor, so it is not
			// queued behind other AsyncTasks.
			refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The number went to a chosen contact, or the editor may have saved a new one: the
		// contacts changed, so onResume refreshes the details.
		if (requestCode == SelectContactActivity.SELECT_CONTACT_REQ_CODE && resultCode == Activity.RESULT_OK && data != null) {
			// Defaults to -1 when the result carries no selected id.
			long selectedId = data.getLongExtra(SelectContactActivity.SELECTED_CONTACT_ARG, -1);
			if (AddNumberDialogListener.addNumberToContact(getActivity(), selectedId, phoneNumber))
				TasksLogic.getInstance().handleContactsDataBaseChange();
		} else if (requestCode == AddNumberDialogListener.NEW_CONTACT_REQ_CODE) {
			TasksLogic.getInstance().handleContactsDataBaseChange();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.call_log_details_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Joins the two strings with a space and lowercases the second in the app's chosen locale,
		// e.g. "Delete" and "Call details" give "Delete call details".
		String deleteCallDetailsStr = String.format(
				"%s %s", 
				getString(R.string.Delete), 
				getString(R.string.Call_details).toLowerCase(SettingsLogic.getInstance().getLocalization()));
		
		menu.findItem(R.id.menu_delete_calllog).setTitle(deleteCallDetailsStr);
		// Editing needs a contact, so the item is hidden when contactId is -1.
		menu.findItem(R.id.menu_edit_contact).setVisible(contactId != -1);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		switch(item.getItemId()) {
			case R.id.menu_delete_calllog:
				// Collects the id of every call log in the group so the whole group is deleted.
				String[] callLogIds = new String[callLogs.size()];
				for (int i = 0; i < callLogs.size(); i++)
					callLogIds[i] = callLogs.get(i).getId();
				DeleteCallLogsTask deleteCallLogsTask = new DeleteCallLogsTask(this);
				// The ids go in as one String[] wrapped in an outer array, so the task receives a
				// single parameter holding all ids.
				deleteCallLogsTask.execute(new String[][] {callLogIds});
				break;

			case R.id.menu_edit_contact:
				try {
					// Open edit contact screen
					Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId)));
					Intent editIntent = new Intent(Intent.ACTION_EDIT, contactUri);
					// Asks the contacts editor to close itself once saving completes, returning
					// the user to this screen.
					editIntent.putExtra("finishActivityOnSaveCompleted", true);
					startActivity(editIntent);
				} catch(ActivityNotFoundException e) {
					e.printStackTrace();
					
					// Show explanatory dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.Enable_native_contacts_app));
					builder.setMessage(getString(R.string.Your_native_contacts_app_is_disabled_please_enable_it_to_continue));
					builder.setPositiveButton(R.string.OK, null);
					builder.show();
				}
				break;
			
			default:
				consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}
    
    /*package*/ final void initContactPhoto() {
    	// Calculate the colour's id (a number without a contact seeds it with its digits):
    	long id = contactId;
    	// The colour seed uses this number as written in the first call log, while the menu, dial
    	// and SMS actions use the phoneNumber field.
    	String actualPhoneNumber = callLogs.get(0).getPhoneNumber();
    	if(id == -1 && StringsUtils.isNumber(actualPhoneNumber))
    		id = Long.parseLong(actualPhoneNumber);
    	
    	// Get photo stream:
    	InputStream displayPhotoStream = null;
    	// Only a contact's photo is looked up; with no contact, hasPhoto stays false.
    	if(contactId > 0) {
	    	Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    	// The final true asks for the high-resolution display photo when one exists; a null
	    	// stream means the contact has no photo.
	    	displayPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactPhotoUri, true);
    	}
    	
    	hasPhoto = displayPhotoStream != null;
    	// The stream only tells whether there is a photo, so it is closed at once.
    	if(hasPhoto)
    		try { displayPhotoStream.close(); } catch (IOException e) { e.printStackTrace(); }
    	
    	// A contact with a photo uses the app's primary colour; otherwise the colour is derived
    	// from id, so the same contact or number keeps the same colour.
    	primaryColor = hasPhoto ? SettingsLogic.getPrimaryColor() : UiUtils.getContactDetailsPrimaryColor(id, false);
    	secondaryColor = UiUtils.getContactDetailsSecondaryColor(primaryColor);
		
    	// Posting to a Handler bound to the current thread defers the runnable until the current
    	// callback, such as onCreate, has returned.
    	if(!hasPhoto)
    		(new Handler()).post(new InitViewsRunnable(this));
    }
    
	@Override
	protected void setThemeValues(View v) {
		int backgroundResourceId = ThemeUtils.getScreenBackgroundColor();
		v.setBackgroundResource(backgroundResourceId);
	}
	
	/*package*/ final void addAllViews() {
		// Add first call log entry
		addFirstCallLogView();
		
		// Add ContactDataView:
		addContactDataView();
		
		// Add CallLogDetailsViews:
		addCallLogViews();
	}

	private void addCallLogViews() {
		// Starts at index 0, so the first call log appears both as the header and as the first row
		// here.
		for(int i = 0; i < callLogs.size(); i++) {
			CallLogData callLogData = callLogs.get(i);
			// Rows are built in call mode with a null listener, so only the header view reports
			// clicks to this fragment.
			CallLogDetailsView callLogDetailsView = new CallLogDetailsView(getActivity(), callLogData, CallLogDetailsView.MODE_CALL, null);
			detailsLayout.addView(callLogDetailsView);
		}
	}

	private void addContactDataView() {
		// With no number there is nothing to call or message, so the number row and its divider
		// are skipped.
		if(phoneNumber != null && !phoneNumber.isEmpty()) {
			ContactDataView contactDataView = new ContactDataView(getActivity(), phoneNumber, new ContactDataClickListener(this));
					
			if(phoneType != null && !phoneType.isEmpty())
				contactDataView.setSubtitle(phoneType);
			
			contactDataView.enableSmsIcon(new SmsClickListener(this), primaryColor);
			String whatsAppNormalizedString = ContactsLogic.getInstance().getWhatsappKey(phoneNumber);
			// The WhatsApp icon appears only when the number's key is in the map loaded in
			// onCreate.
			if (whatsAppNormalizedString != null && whatsappMap.containsKey(whatsAppNormalizedString))
				contactDataView.enableWhatsAppIcon(new WhatsAppClickListener(this, whatsAppNormalizedString), primaryColor);

			detailsLayout.addView(contactDataView);
			addDividerView();
		}
	}
	
	private void addFirstCallLogView() {
		// The header view gets this fragment as its click listener, which routes its taps to the
		// IContactDetailsListener callbacks below.
		CallLogDetailsView callLogDetailsView = new CallLogDetailsView(getActivity(), callLogs.get(0), CallLogDetailsView.MODE_HEADER, this);
		detailsLayout.addView(callLogDetailsView);
		addDividerView();
	}

	/*package*/ final void updatePhotoView() {
		if(hasPhoto) {
			Bitmap squarePhotoBitmap = UiUtils.getContactSquarePhotoBitmapUiThread(contactId, getActivity().getContentResolver());
			contactPhotoImageView.setImageBitmap(squarePhotoBitmap);
			contactPhotoImageView.setVisibility(View.VISIBLE);
			personImageView.setVisibility(View.GONE);
		} else {
			// Without a photo, the placeholder image shows the derived primary colour as its
			// background.
			personImageView.setBackgroundColor(primaryColor);
			personImageView.setVisibility(View.VISIBLE);
			contactPhotoImageView.setVisibility(View.GONE);
		}
	}
	
	private void initViews(ViewGroup rootView) {
		contactPhotoImageView = (ImageView) rootView.findViewById(R.id.contact_photo_image_view);
		personImageView = (ImageView) rootView.findViewById(R.id.person_image_view);
		detailsLayout = (LinearLayout) rootView.findViewById(R.id.details_layout);
		fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		
		detailsLayout.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
		
		// Set FAB's color:
		ColorStateList backgroundTint = ColorStateList.valueOf(primaryColor);
		// primaryColor was set in onCreate, so the FAB tint matches the header colour.
		fab.setBackgroundTintList(backgroundTint);
		fab.setRippleColor(ThemeUtils.getFabRippleColor(secondaryColor));
		
		// Add onScroll listener:
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		ScrollChangedListener mOnScrollChangedListener = new ScrollChangedListener(this, scrollView);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
		
		// Calculate photo height:
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenHeight = displayMetrics.heightPixels;
		// The photo area takes 35% of the screen height; e.g. 2000 px gives a photo height of 700
		// and halfPhotoHeight of 350.
		int photoHeight = (int) (screenHeight * PHOTO_HEIGHT_SCREEN_FRACTION);
		halfPhotoHeight = (int) (photoHeight * .5);
		
		// Resize the photos according to the calculated height:
		contactPhotoImageView.getLayoutParams().height = photoHeight;
		personImageView.getLayoutParams().height = photoHeight;
		
		setupFabListeners();
	}
	
	private void setupFabListeners() {
		ViewTreeObserver viewTreeObserver = fab.getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new PreDrawListener(this));
		updateFabIcon();
		fab.setOnClickListener(new FabClickListener(this));
	}
	
	/*package*/ final void updateFabIcon() {
		// Change icon
		int fabIconResourceId = contactId != -1 ? R.drawable.ic_call_white_24dp : R.drawable.ic_add_white_24dp;
		fab.setImageResource(fabIconResourceId);
	}

	private void addDividerView() {
		// Init the new ImageView:
		View dividerView = new View(getActivity());
		// Converts 1 dp to pixels for the divider's thickness, e.g. 2 px at a density of 2.0 after
		// truncation.
		int dividerWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 
				1, 
				getResources().getDisplayMetrics());
	
		// Init params:
		int horizontalPadding = (int) getResources().getDimension(R.dimen.list_view_item_padding);
		RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 
						dividerWidth);
		// Insets the divider horizontally by the list item padding so it lines up with the row
		// content.
		layoutParams.setMargins(horizontalPadding, 0, horizontalPadding, 0);
		
		dividerView.setLayoutParams(layoutParams);
		int dividerColorResourceId = ThemeUtils.getDividerColor();
		dividerView.setBackgroundResource(dividerColorResourceId);
		
		// Add divider before new phone number view:
		detailsLayout.addView(dividerView);
	}
	
	@Override
	public void onPhoneNumberClick(final String phoneNumber) {
		if (PermissionUtils.hasPhonePermissions(getActivity())) {
			// The number dialled is the screen's phoneNumber field, URI-encoded so characters such
			// as '#' survive in the tel: URI.
			String phoneUri = "tel:" + Uri.encode(this.phoneNumber);
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse(phoneUri));
			startIntentIfResolvable(callIntent);
			AnalyticsUtils.dial(AnalyticsDialType.CALL_LOG_DETAILS);
		}
	}
	
	@Override
	public void onPhoneNumberLongClick(String phoneNumber, ContactDetailsSingleDataView dataView) {
		// The number is normalized before copying, and the toast shows the normalized form.
		String normalizedPhoneNumber = StringsUtils.normalizePhoneNumber(phoneNumber);
		copyToClipboard(normalizedPhoneNumber);
	}
	
	private void copyToClipboard(String textToCopy){
		ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("Simpler", textToCopy);
	    clipboardManager.setPrimaryClip(clipData);
		
		String toastMessageFormat = getActivity().getString(R.string.S_copied);
		// The %s in the localized format string is replaced by the copied number.
		String toastMessage = String.format(toastMessageFormat, textToCopy);
		Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSendEmailClick(String email) {}

	@Override
	public void onSmsClick(String phoneNumber) {
		// An sms: URI with ACTION_SENDTO opens a messaging app addressed to the screen's number.
		String phoneUri = "sms:" + this.phoneNumber;
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.setData(Uri.parse(phoneUri));
		startIntentIfResolvable(smsIntent);
	}

	@Override
	public void onAddressClick(final String address) {}

	@Override
	public void onWebsiteClick(String website) {}

	private void startIntentIfResolvable(Intent intent) {
		PackageManager packageManager = getActivity().getPackageManager();
		// resolveActivity is null when no installed app handles the intent; then nothing starts
		// and the action counter is not raised.
		if(intent.resolveActivity(packageManager) != null) {
			startActivity(intent);
			RateLogic rateLogic = RateLogic.getInstance();
			// Every intent actually started through here counts as one user action for RateLogic.
			rateLogic.increaseUserActions();
		}
	}
	
	@Override
	public void onShowContactDetailsClick(long contactId) {
		// Open the contact's screen:
		Intent contactDetailsIntent = new Intent(getActivity(), ContactDetailsActivity.class);
		// The contact's URI is set as data and its id is also passed as an extra for
		// ContactDetailsActivity.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId)));
		contactDetailsIntent.setData(contactUri);
		contactDetailsIntent.putExtra("launched_from_simpler", true);
		contactDetailsIntent.putExtra("arg_contact_id", contactId);
		startIntentIfResolvable(contactDetailsIntent);
		// Slides the new screen in from the right while this one stays without animation.
		getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
	}
	
	@Override
	public void onAddNumberToContacts(final String normalizedPhoneNumber) {
		String title = getString(R.string.Add_phone_number);
		String[] items = new String[] {
				getString(R.string.Create_new_contact),
				getString(R.string.Add_to_existing_contact)
		};
		// The listener keeps the fragment and the number so that the chosen option can act on
		// both.
		AddNumberDialogListener listener = new AddNumberDialogListener(this, normalizedPhoneNumber);
		Dialog listDialog = DialogUtils.createTraditionalListDialog(getActivity(), title, items, listener);
		// Tapping outside the dialog cancels it without adding the number anywhere.
		listDialog.setCanceledOnTouchOutside(true);
		listDialog.show();
	}
	
	@Override
	public void onWhatsAppClick(String normalizedPhoneNumber) {
		String whatsAppKey = ContactsLogic.getInstance().getWhatsappKey(normalizedPhoneNumber);
		// Both checks are needed: a null key or a number missing from the map means there is no
		// WhatsApp recipient id to send to.
		if (whatsAppKey != null && whatsappMap.containsKey(whatsAppKey)) {
			String recipientId = whatsappMap.get(whatsAppKey);
			Uri uri = Uri.parse("smsto:" + recipientId);
			Intent i = new Intent(Intent.ACTION_SENDTO, uri);
			// Limiting the intent to the WhatsApp package makes startIntentIfResolvable skip it
			// when that app is not installed.
			i.setPackage("com.whatsapp");
			startIntentIfResolvable(i);
			AnalyticsUtils.contactDetailsScreenFieldClick("WhatsApp click");
		}
	}

	/**
	 * A {@link AsyncTask} which refresh the contact's details if they were deleted or changed
	 */
	public static class RefreshCallLogDetailsTask extends AsyncTask<Object, Object, Object>{
		/**
		 * The task reads and writes the fragment's package-private fields directly.
		 */
		private final CallLogDetailsFragmentOld fragment;
		
		public RefreshCallLogDetailsTask(CallLogDetailsFragmentOld callLogDetailsFragment) {
			fragment = callLogDetailsFragment;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread; a null result means no contact matches, and the fragment's
			// data is then left unchanged.
			CallLogContact contactData = CallLogLogic.getInstance().getContactIDFromNumber(fragment.getActivity(), fragment.phoneNumber);
			
			if(contactData != null) {
				CallLogData callLogData = fragment.callLogs.get(0);
		
				long id = contactData.getId();
				// Updates contactId here so that the later initContactPhoto and updateFabIcon
				// calls on the UI thread see the new contact.
				fragment.contactId = id;
				callLogData.setContactId(id);
				callLogData.setContactName(contactData.getName());
				// Only the first call log is updated, because it feeds the header view.
				callLogData.setHasPhoto(contactData.hasPhoto());

			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object unused) {
			super.onPostExecute(unused);
			
			// A null activity means the fragment is no longer attached, so the views are left
			// untouched.
			if(fragment.getActivity() != null) {
				// Remove all views from the details layout:
				if(fragment.detailsLayout.getChildCount() > 0) 
					fragment.detailsLayout.removeAllViews();
				
				// Recomputes hasPhoto and the colours from the new contactId before the photo view
				// and the rows are rebuilt with them.
				fragment.initContactPhoto();
				fragment.updatePhotoView();
				
				// Add all views:
				fragment.addAllViews();
				
				// Update FAB:
				fragment.updateFabIcon();
			}
		}
	}
}
