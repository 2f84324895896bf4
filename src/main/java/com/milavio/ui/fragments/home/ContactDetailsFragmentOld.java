/*
 * Shows one contact's photo, favorite star and sections for phones, emails, organization,
 * addresses, groups, events, websites, IM and notes. The data comes from the platform contacts
 * provider or, for an unsaved contact, from a Contact object carried in the activity intent. For a
 * contact URI, onViewCreated first reads the lookup key, star and photo synchronously and queries
 * five sections on the spot. It then restarts ten loaders, and onLoadFinished routes each result
 * by id to a bind method. Each bind method clears its section down to its header, drops duplicate
 * rows and then shows or hides the section, so a second bind adds no duplicates.
 */
package com.milavio.ui.fragments.home;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milavio.contacts.R;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactGroup;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactPhone;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactDataView;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.Logger;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The fragment is its own LoaderCallbacks for every loader, so onCreateLoader and onLoadFinished
 * both switch on the QUERY_ID values of the nested query interfaces. Those ids run from 1 to 10,
 * each taken once, and must stay distinct.
 */
public class ContactDetailsFragmentOld extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Share of the display height that setPhotoSize gives to both photo views.
     */
    public static final double PHOTO_HEIGHT_SCREEN_FRACTION = 0.35;
    ImageView contactPhotoView;
    ImageView personImageView;
    FloatingActionButton favoriteFab;
    /**
     * Set in onCreate by loadColors before any view exists. It is then used for section headers,
     * the FAB tint, the primary-number highlight, the SMS icon and the placeholder background.
     */
    int primaryColor;
    int photoHalfHeight;
    /**
     * Derived from primaryColor in loadColors; in this class it only feeds the FAB ripple.
     */
    int secondaryColor;
    boolean showDetailsEnabled;
    /**
     * Mirrors the STARRED column, where 1 means starred, or Contact.isFavorite for an object
     * contact; updateFavoriteIcon draws it.
     */
    boolean isFavorite;
    /**
     * False only when the intent flag launched_from_merged_contact_details is true; it gates the
     * options menu, the FAB click and the SMS icons.
     */
    private boolean editable;
    /**
     * Written by showPhoto and showDefaultPhoto; loadColors keeps its own local flag and leaves
     * this field alone.
     */
    private boolean hasPhoto;
    /**
     * Stays null unless onViewCreated finds a data URI or a saved contact id. While it is null, no
     * query or loader starts and loader results are dropped.
     */
    private Uri contactUri;
    private LinearLayout eventsLayout;
    private LinearLayout notesLayout;
    private LinearLayout websitesLayout;
    private LinearLayout imLayout;
    private LinearLayout groupsLayout;
    private LinearLayout addressLayout;
    private LinearLayout emailsLayout;
    private LinearLayout organizationLayout;
    private LinearLayout phonesLayout;
    /**
     * Filled from the detail query by loadContact or bindPhoto; shareContact does nothing while it
     * is null, as it stays for a contact bound from its object.
     */
    private String lookupKey;
    /**
     * Kept so that onStop can dismiss it; the snackbar is indefinite and would otherwise stay up
     * until the user acts.
     */
    private Snackbar permissionSnackbar;

    public ContactDetailsFragmentOld() {
    }

    /**
     * Resets the contact state before the view exists. loadColors runs here so that primaryColor
     * and secondaryColor are ready when onViewCreated tints the headers and the FAB.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactUri = null;
        lookupKey = null;
        isFavorite = false;
        showDetailsEnabled = true;
        hasPhoto = true;
        loadColors();
    }

    /**
     * Inflated without attaching; the container attaches the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_details_old, container, false);
    }

    /**
     * Finds the views, tints them, reads the intent to choose the contact source and then starts
     * the queries. setPhotoSize, header tinting and FAB setup all need the views found first, so
     * those lookups come before them.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contactPhotoView = (ImageView) view.findViewById(R.id.contact_photo_image_view);
        personImageView = (ImageView) view.findViewById(R.id.person_image_view);
        phonesLayout = (LinearLayout) view.findViewById(R.id.phones_layout);
        emailsLayout = (LinearLayout) view.findViewById(R.id.emails_layout);
        addressLayout = (LinearLayout) view.findViewById(R.id.address_layout);
        organizationLayout = (LinearLayout) view.findViewById(R.id.organization_layout);
        groupsLayout = (LinearLayout) view.findViewById(R.id.groups_layout);
        eventsLayout = (LinearLayout) view.findViewById(R.id.events_layout);
        websitesLayout = (LinearLayout) view.findViewById(R.id.websites_layout);
        imLayout = (LinearLayout) view.findViewById(R.id.im_layout);
        notesLayout = (LinearLayout) view.findViewById(R.id.notes_layout);
        favoriteFab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Must follow the lookup of both image views, whose layout params it changes.
        setPhotoSize();

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // The listener receives this fragment and the scroll view. Registered on the view tree
        // observer, it is told of every scroll change in this view tree.
        vto.addOnScrollChangedListener(new ScrollSyncListener(this, scrollView));

        ((TextView) view.findViewById(R.id.phones_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.emails_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.address_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.organization_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.groups_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.events_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.websites_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.im_text_view)).setTextColor(primaryColor);
        ((TextView) view.findViewById(R.id.notes_text_view)).setTextColor(primaryColor);

        // The FAB takes the contact color as its background tint; secondaryColor only feeds its
        // ripple.
        ColorStateList fabBackgroundColor = ColorStateList.valueOf(primaryColor);
        favoriteFab.setBackgroundTintList(fabBackgroundColor);
        favoriteFab.setRippleColor(ThemeUtils.getFabRippleColor(secondaryColor));

        Intent intent = getActivity().getIntent();
        // A missing extra reads as false, so the fragment is editable unless the activity was
        // opened from merged contact details.
        editable = !intent.getBooleanExtra("launched_from_merged_contact_details", false);
        // The menu is on only when editable; the object branch below can still turn it off.
        setHasOptionsMenu(editable);
        Uri intentUri = intent.getData();
        // A data URI wins over a Contact extra. loadContact fills lookupKey and isFavorite before
        // setupFab draws the star further down.
        if (intentUri != null) {
            contactUri = intentUri;
            loadContact();
        } else if (intent.getSerializableExtra("arg_contact_object") != null) {
            // Object contacts get no options menu, whatever editable says.
            setHasOptionsMenu(false);
            Contact contact = (Contact) intent.getSerializableExtra("arg_contact_object");
            if (contact != null) {
                // An id below 1, such as 0 or -1, is bound straight from the object's fields, and
                // contactUri stays null, so no query or loader runs for it.
                if (contact.getId() < 1) {
                    bindContact(contact);
                } else {
                    // A saved contact id is turned into a contacts content URI, so id 42 gives
                    // that base URI with /42 appended, and it is then loaded exactly like a data
                    // URI.
                    contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contact.getId())));
                    loadContact();
                }
            } else {
                // finish only schedules the close; the method carries on, and with contactUri null
                // no query or loader starts below.
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }

        // Runs after the intent branch, so isFavorite is already set when updateFavoriteIcon draws
        // the star.
        setupFab((ViewGroup) view);

        // Phones, emails, organization, addresses and groups are queried synchronously on the
        // calling thread. Each query reads the contact's data directory, narrowed to one MIME type
        // by the query's SELECTION.
        if (contactUri != null) {
            Uri dataUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            Cursor cursor = null;
            try {
                String where = ContactPhonesQuery.SELECTION;
                cursor = getActivity().getContentResolver().query(dataUri, ContactPhonesQuery.PROJECTION, where, null, null);
                bindPhones(cursor);
                // Each cursor is closed as soon as its bind ends; the finally closes the groups
                // cursor, or whichever cursor was open when an exception hit.
                if (cursor != null) cursor.close();

                where = ContactEmailsQuery.SELECTION;
                cursor = getActivity().getContentResolver().query(dataUri, ContactEmailsQuery.PROJECTION, where, null, null);
                bindEmails(cursor);
                if (cursor != null) cursor.close();

                where = ContactOrganizationQuery.SELECTION;
                cursor = getActivity().getContentResolver().query(dataUri, ContactOrganizationQuery.PROJECTION, where, null, null);
                bindOrganization(cursor);
                if (cursor != null) cursor.close();

                where = ContactAddressQuery.SELECTION;
                cursor = getActivity().getContentResolver().query(dataUri, ContactAddressQuery.PROJECTION, where, null, null);
                bindAddresses(cursor);
                if (cursor != null) cursor.close();

                where = ContactGroupsQuery.SELECTION;
                cursor = getActivity().getContentResolver().query(dataUri, ContactGroupsQuery.PROJECTION, where, null, null);
                bindGroups(cursor);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("AppLog", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // restartLoader drops any loader already registered under the id and starts a fresh
            // one, so recreating the view reloads everything. Events, websites, IM and notes are
            // loaded only this way.
            getLoaderManager().restartLoader(ContactEventsQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactWebsitesQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactImQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactNotesQuery.QUERY_ID, null, this);
        }

        // Only with a contact URI: onCreateLoader has no loader to give without one.
        if (contactUri != null) {
        // The detail loader re-reads the lookup key, star and photo through bindPhoto.
        getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
        // These five sections were already bound synchronously above. Their loader results bind
        // them again, and the clearLayout call at the start of each bind keeps the rows from
        // doubling.
        getLoaderManager().restartLoader(ContactPhonesQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(ContactEmailsQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(ContactOrganizationQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(ContactAddressQuery.QUERY_ID, null, this);
        getLoaderManager().restartLoader(ContactGroupsQuery.QUERY_ID, null, this);
        }
    }

    /**
     * Picks primaryColor and then derives secondaryColor from it. Without a known contact URI it
     * starts from the settings color. If the intent carries a data URI, it probes for a photo and
     * derives the color from the URI's trailing id and whether a photo stream opened.
     */
    private void loadColors() {
        // A local flag, separate from the hasPhoto field, which this method never changes.
        boolean hasPhoto = false;
        if (contactUri != null) {
            primaryColor = UiUtils.getContactDetailsPrimaryColor(getContactId(), this.hasPhoto);
        } else {
            primaryColor = SettingsLogic.getPrimaryColor();
            try {
                Uri data = getActivity().getIntent().getData();
                if (data != null) {
                    // The true argument prefers the high-resolution display photo. Only whether a
                    // stream opens matters here, so the stream is closed without being read.
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), data, true);
                    if (input != null) {
                        hasPhoto = true;
                        input.close();
                    }
                    // A data URI ending in /42 gives id 42 for the color lookup.
                    primaryColor = UiUtils.getContactDetailsPrimaryColor(ContentUris.parseId(data), hasPhoto);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a non-numeric last segment rejected by parseId, falls
                // back to the settings color.
                primaryColor = SettingsLogic.getPrimaryColor();
            }
        }
        secondaryColor = UiUtils.getContactDetailsSecondaryColor(primaryColor);
        // When no photo was found, including when the intent has no data URI, ColorInitTask is
        // posted to the current thread's looper. It runs after the current callback returns.
        if (!hasPhoto) {
            new Handler().post(new ColorInitTask(this));
        }
    }

    /**
     * Synchronously reads the detail row for contactUri: lookup key, star state and photo. Only
     * the first row is read, and with no rows nothing changes. Any exception is printed, and the
     * fields keep whatever values they already had.
     */
    private void loadContact() {
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(contactUri, ContactDetailQuery.PROJECTION, null, null, null);

            if (cursor.moveToFirst()) {
                lookupKey = cursor.getString(ContactDetailQuery.LOOKUP_KEY);
                isFavorite = cursor.getInt(ContactDetailQuery.STARRED) == 1;
                // The photo is opened from contactUri, not from the row. A null stream means the
                // contact has no photo, so the placeholder is shown instead.
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri, true);
                if (input != null) {
                    showPhoto(BitmapFactory.decodeStream(input));
                    input.close();
                } else {
                    showDefaultPhoto();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Worked example: heightPixels 1920 gives height 672 and photoHalfHeight 336.
     */
    private void setPhotoSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = (int) (displaymetrics.heightPixels * PHOTO_HEIGHT_SCREEN_FRACTION);
        photoHalfHeight = (int) (height * 0.5);
        // Both image views get the same height, so whichever one is visible fills the same space.
        contactPhotoView.getLayoutParams().height = height;
        personImageView.getLayoutParams().height = height;
    }

    private void setupFab(ViewGroup rootView) {
        // The pre-draw listener receives this fragment. The star is drawn now from isFavorite, and
        // the click listener is added only when editable.
        favoriteFab.getViewTreeObserver().addOnPreDrawListener(new FabPreDrawListener(this));
        updateFavoriteIcon();
        if (editable) {
            favoriteFab.setOnClickListener(new FabClickListener(this));
        }
    }

    /**
     * Called only while setHasOptionsMenu(true) holds, which onViewCreated sets from editable and
     * clears for object contacts.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_detail_menu, menu);
    }

    /**
     * Edit, share and delete are handled here and return true; any other item goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_edit_contact:
                try {
                    // ACTION_EDIT on contactUri opens a contacts editor, with the boolean extra
                    // finishActivityOnSaveCompleted passed along. If no activity handles it, the
                    // exception is printed and nothing else happens.
                    Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_share_contact:
                shareContact();
                break;
            case R.id.menu_delete_contact:
                // Deleting needs storage permission first. Without it, the request ends in
                // onRequestPermissionsResult, which opens this same confirmation once the
                // permission is granted.
                if (PermissionUtils.hasStoragePermissions(getActivity())) {
                    confirmDelete();
                } else {
                    requestStoragePermission();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Shows a two-button dialog with Delete and Cancel; DeleteConfirmListener is given this
     * fragment.
     */
    private void confirmDelete() {
        // create a dialog
        String delete = getString(R.string.Delete);
        String cancel = getString(R.string.Cancel);
        String message = getString(R.string.Delete_contact);
        DeleteConfirmListener listener = new DeleteConfirmListener(this);
        DialogUtils.createTwoButtonsDialog(getActivity(), message, delete, cancel, listener).show();
    }

    /**
     * Shares the contact's vCard as a stream through a system chooser. While lookupKey is still
     * null, before the detail row has been read or for an object contact, nothing happens.
     */
    private void shareContact() {
        if (lookupKey != null) {
            // The vCard content URI with the lookup key appended names this one contact's vCard.
            Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, vcardUri);
            share.setType("text/x-vcard");
            startActivity(Intent.createChooser(share, "Send to"));
        }
    }

    /**
     * Override from BaseFragment; sets the root background from the theme.
     */
    @Override
    protected void setThemeValues(View rootView) {
        rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    /**
     * Returns the numeric id for contactUri, preferring the URI that lookupContact resolves. When
     * that returns null, it parses the trailing segment of contactUri itself, so a URI ending in
     * /42 gives 42; a non-numeric segment makes parseId throw.
     */
    final long getContactId() {
        Uri contactUri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), this.contactUri);
        return contactUri != null ? ContentUris.parseId(contactUri) : ContentUris.parseId(this.contactUri);
    }

    /**
     * Filled star when isFavorite is true, outline otherwise. Callers change isFavorite first and
     * then call this.
     */
    final void updateFavoriteIcon() {
        int iconId = isFavorite ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp;
        favoriteFab.setImageResource(iconId);
    }

    /**
     * Fills the screen from a Contact object without touching the provider: title, star, photo and
     * every section. Unlike the cursor binds, it clears nothing and drops no duplicates. A section
     * with no data keeps the visibility it had after inflation.
     */
    private void bindContact(Contact contact) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(contact.getDisplayName());
        }
        isFavorite = contact.isFavorite();

        // The provider photo for the id is tried first. The group photo file is used only when
        // that returns null and the file exists on disk.
        Bitmap photo = UiUtils.getContactSquarePhotoBitmapUiThread(contact.getId(), getActivity().getContentResolver());
        if (photo == null && contact.getGroupPhotoPath() != null) {
            File imgFile = new File(contact.getGroupPhotoPath());
            if (imgFile.exists()) {
                photo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            }
        }
        if (photo != null) {
            showPhoto(photo);
        } else {
            showDefaultPhoto();
        }

        ArrayList<ContactPhone> phones = contact.getPhones();
        if (phones != null && !phones.isEmpty()) {
            for (ContactPhone phone : phones) {
                // Numbers and labels are shown exactly as the object holds them, with no
                // type-to-label lookup.
                ContactDataView pv = createPhoneView(phone.getNumber(), phone.isSuperPrimary(), phone.getLabel(), -1);
                phonesLayout.addView(pv);
            }
            showLayout(phonesLayout);
        }

        ArrayList<ContactEmail> emails = contact.getEmails();
        if (emails != null && !emails.isEmpty()) {
            for (ContactEmail email : emails) {
                ContactDataView emailView = createEmailView(email.getEmailAddress(), email.getLabel());
                emailsLayout.addView(emailView);
            }
            showLayout(emailsLayout);
        }

        // Null means the object has neither company nor title, so nothing is added.
        ContactDataView orgView = createOrganizationView(contact.getCompany(), contact.getJobTitle());
        if (orgView != null) {
            organizationLayout.addView(orgView);
            showLayout(organizationLayout);
        }

        ArrayList<ContactAddress> addresses = contact.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            for (ContactAddress address : addresses) {
                ContactDataView addressView = createAddressView(address.getAddress(), address.getLabel());
                addressLayout.addView(addressView);
            }
            showLayout(addressLayout);
        }

        ArrayList<ContactGroup> groups = contact.getGroups();
        if (groups != null && !groups.isEmpty()) {
            // Group names are joined one per line into a single row; unlike bindGroups, no group
            // is left out because of its name.
            StringBuilder sb = new StringBuilder("");
            for (ContactGroup group : groups) {
                if (!sb.toString().isEmpty()) {
                    sb.append("\n");
                }
                sb.append(group.getName());
            }
            if (!sb.toString().isEmpty()) {
                ContactDataView cdv = new ContactDataView(getActivity(), sb.toString(), null);
                groupsLayout.addView(cdv);
                showLayout(groupsLayout);
            } else {
                hideLayout(groupsLayout);
            }
        }

        ArrayList<ContactEvent> events = contact.getEvents();
        if (events != null && !events.isEmpty()) {
            for (ContactEvent event : events) {
                // Event dates are shown as stored, without the reformatting that bindEvents
                // applies.
                ContactDataView cdv = new ContactDataView(getActivity(), event.getDate(), null);
                cdv.setSubtitle(event.getTypeString());
                eventsLayout.addView(cdv);
            }
            showLayout(eventsLayout);
        }

        ArrayList<String> webAddresses = contact.getWebsites();
        if (webAddresses != null && !webAddresses.isEmpty()) {
            for (String webAddress : webAddresses) {
                ContactDataView cdv = createWebsiteView(webAddress);
                websitesLayout.addView(cdv);
            }
            showLayout(websitesLayout);
        }

        ArrayList<ContactIm> imList = contact.getIm();
        if (imList != null && !imList.isEmpty()) {
            for (ContactIm im : imList) {
                ContactDataView cdv = new ContactDataView(getActivity(), im.getValue(), null);
                cdv.setSubtitle(im.getLabel());
                imLayout.addView(cdv);
            }
            showLayout(imLayout);
        }

        String note = contact.getNotes();
        if (note != null && !note.isEmpty()) {
            ContactDataView cdv = new ContactDataView(getActivity(), note, null);
            notesLayout.addView(cdv);
            showLayout(notesLayout);
        }
    }

    /**
     * Builds one CursorLoader per query id. The detail query reads contactUri itself, and every
     * other query reads its data directory narrowed by that query's MIME type SELECTION. Returns
     * null when contactUri is null or the id is unknown.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        Uri contactUri = this.contactUri;
        String where;
        if (contactUri != null) {
            switch (id) {
                case ContactDetailQuery.QUERY_ID:
                    loader = new CursorLoader(getActivity(), contactUri, ContactDetailQuery.PROJECTION, null, null, null);
                    break;
                case ContactPhonesQuery.QUERY_ID:
                    Uri phonesUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactPhonesQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), phonesUri, ContactPhonesQuery.PROJECTION, where, null, null);
                    break;
                case ContactEmailsQuery.QUERY_ID:
                    Uri emailsUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactEmailsQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), emailsUri, ContactEmailsQuery.PROJECTION, where, null, null);
                    break;
                case ContactOrganizationQuery.QUERY_ID:
                    Uri organizationUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactOrganizationQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), organizationUri, ContactOrganizationQuery.PROJECTION, where, null, null);
                    break;
                case ContactAddressQuery.QUERY_ID:
                    Uri addressUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactAddressQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), addressUri, ContactAddressQuery.PROJECTION, where, null, null);
                    break;
                case ContactGroupsQuery.QUERY_ID:
                    Uri groupsUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactGroupsQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), groupsUri, ContactGroupsQuery.PROJECTION, where, null, null);
                    break;
                case ContactEventsQuery.QUERY_ID:
                    Uri eventsUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactEventsQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), eventsUri, ContactEventsQuery.PROJECTION, where, null, null);
                    break;
                case ContactWebsitesQuery.QUERY_ID:
                    Uri websitesUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactWebsitesQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), websitesUri, ContactWebsitesQuery.PROJECTION, where, null, null);
                    break;
                case ContactImQuery.QUERY_ID:
                    Uri imUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactImQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), imUri, ContactImQuery.PROJECTION, where, null, null);
                    break;
                case ContactNotesQuery.QUERY_ID:
                    Uri notesUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    where = ContactNotesQuery.SELECTION;
                    loader = new CursorLoader(getActivity(), notesUri, ContactNotesQuery.PROJECTION, where, null, null);
                    break;
            }
        }
        return loader;
    }

    /**
     * Routes each loader's cursor by id to its bind method on the main thread. The loader owns the
     * cursor, so no bind method called from here closes it. Results that arrive while contactUri
     * is null are dropped.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (contactUri != null) {
            switch (loader.getId()) {
                case ContactDetailQuery.QUERY_ID:
                    bindPhoto(cursor);
                    break;
                case ContactPhonesQuery.QUERY_ID:
                    bindPhones(cursor);
                    break;
                case ContactEmailsQuery.QUERY_ID:
                    bindEmails(cursor);
                    break;
                case ContactOrganizationQuery.QUERY_ID:
                    bindOrganization(cursor);
                    break;
                case ContactAddressQuery.QUERY_ID:
                    bindAddresses(cursor);
                    break;
                case ContactGroupsQuery.QUERY_ID:
                    bindGroups(cursor);
                    break;
                case ContactEventsQuery.QUERY_ID:
                    bindEvents(cursor);
                    break;
                case ContactWebsitesQuery.QUERY_ID:
                    bindWebsites(cursor);
                    break;
                case ContactImQuery.QUERY_ID:
                    bindIm(cursor);
                    break;
                case ContactNotesQuery.QUERY_ID:
                    bindNotes(cursor);
                    break;
            }
        }
    }

    /**
     * Nothing is released here; the rows already bound stay on screen after the loader's cursor
     * goes away.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Adds one row per distinct non-empty note, compared exactly. The section hides when the
     * cursor is empty or when every note is null, empty or a repeat; for example, notes A, A and
     * an empty one give a single row.
     */
    private void bindNotes(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(notesLayout);
            boolean noteAdded = false;
            ArrayList<String> values = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String value = cursor.getString(ContactNotesQuery.NOTE);

                    if ((!values.contains(value)) && (value != null && !value.isEmpty())) {
                        ContactDataView cdv = new ContactDataView(getActivity(), value, null);
                        notesLayout.addView(cdv);
                        values.add(value);
                        noteAdded = true;
                    }
                } while (cursor.moveToNext());
            }
            if (noteAdded) {
                showLayout(notesLayout);
            } else {
                hideLayout(notesLayout);
            }
        } else {
            hideLayout(notesLayout);
        }
    }

    /**
     * Adds one clickable row per distinct URL, compared exactly, and skips rows that repeat an
     * earlier URL. The section shows whenever the cursor has rows.
     */
    private void bindWebsites(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(websitesLayout);
            ArrayList<String> values = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String webAddress = cursor.getString(ContactWebsitesQuery.URL);

                    if (!values.contains(webAddress)) {
                        ContactDataView cdv = createWebsiteView(webAddress);
                        websitesLayout.addView(cdv);
                        values.add(webAddress);
                    }
                } while (cursor.moveToNext());
            }
            showLayout(websitesLayout);
        } else {
            hideLayout(websitesLayout);
        }
    }

    private ContactDataView createWebsiteView(String webAddress) {
        // The click listener receives this fragment and the URL text.
        return new ContactDataView(getActivity(), webAddress, new WebsiteClickListener(this, webAddress));
    }

    /**
     * Adds one row per distinct IM value, with the protocol as subtitle. A repeated value is
     * skipped even when its protocol differs.
     */
    private void bindIm(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(imLayout);
            ArrayList<String> values = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String value = cursor.getString(ContactImQuery.DATA);
                    if (!values.contains(value)) {
                        int protocol = cursor.getInt(ContactImQuery.PROTOCOL);
                        String type = cursor.getString(ContactImQuery.CUSTOM_PROTOCOL);
                        // Every platform protocol, AIM's 0 included, gets the platform label. A
                        // custom (or missing) protocol shows the custom protocol column as is, and
                        // it may be null.
                        if (!cursor.isNull(ContactImQuery.PROTOCOL) && protocol != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                            type = ContactsContract.CommonDataKinds.Im.getProtocolLabel(getResources(), protocol, "").toString();
                        }
                        ContactDataView cdv = new ContactDataView(getActivity(), value, null);
                        cdv.setSubtitle(type);
                        imLayout.addView(cdv);
                        values.add(value);
                    }
                } while (cursor.moveToNext());
            }
            showLayout(imLayout);
        } else {
            hideLayout(imLayout);
        }
    }

    /**
     * Maps each membership row's group id to a title from loadGroupNames and joins the titles into
     * one row, one per line. Ids without a title are skipped, so an empty map from a failed
     * loadGroupNames hides the section. For example, titles Family, My Contacts and Work give
     * Family and Work on two lines.
     */
    private void bindGroups(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(groupsLayout);
            HashMap<Long, String> groupNames = loadGroupNames();
            StringBuilder sb = new StringBuilder("");
            if (cursor.moveToFirst()) {
                do {
                    long groupRowId = cursor.getLong(ContactGroupsQuery.GROUP_ROW_ID);
                    String name = groupNames.get(groupRowId);
                    if (name != null) {
                        // Don't show the default group that contains all contacts
                        if (!name.toLowerCase(Locale.getDefault()).equals("my contacts")) {
                            if (!sb.toString().isEmpty()) {
                                sb.append("\n");
                            }
                            sb.append(name);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (!sb.toString().isEmpty()) {
                ContactDataView cdv = new ContactDataView(getActivity(), sb.toString(), null);
                groupsLayout.addView(cdv);
                showLayout(groupsLayout);
            } else {
                hideLayout(groupsLayout);
            }
        } else {
            hideLayout(groupsLayout);
        }
    }

    /**
     * Adds one row per distinct start-date string, with a label subtitle, so two events on the
     * same date show only the first. Custom events keep their stored label, anniversary and
     * birthday get app strings, and any other type shows Other.
     */
    private void bindEvents(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(eventsLayout);
            ArrayList<String> values = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String value = cursor.getString(ContactEventsQuery.START_DATE);
                    if (!values.contains(value)) {
                        int type = cursor.getInt(ContactEventsQuery.TYPE);
                        String label = cursor.getString(ContactEventsQuery.LABEL);
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                                break;
                            case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                                label = getString(R.string.Anniversary);
                                break;
                            case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                                label = getString(R.string.Birthday);
                                break;
                            default:
                                label = getString(R.string.Other);
                                break;
                        }

                        // The stored value is the fallback. A value in year-month-day form becomes
                        // the full month name, two-digit day and year in the default locale, and
                        // anything that fails to parse is shown as stored.
                        String formattedDate = value;
                        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        DateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                        try {
                            Date d = inputFormat.parse(value);
                            formattedDate = outputFormat.format(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ContactDataView cdv = new ContactDataView(getActivity(), formattedDate, null);
                        cdv.setSubtitle(label);
                        eventsLayout.addView(cdv);
                        values.add(value);
                    }
                } while (cursor.moveToNext());
            }
            showLayout(eventsLayout);
        } else {
            hideLayout(eventsLayout);
        }
    }

    /**
     * Adds one row per address, compared in lower case, so rows differing only in case show once,
     * spelled as in the first row. A positive type gets the platform label, while type 0, the
     * custom type, keeps the stored label.
     */
    private void bindEmails(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(emailsLayout);
            ArrayList<String> values = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String value = cursor.getString(ContactEmailsQuery.ADDRESS);
                    String lcValue = value.toLowerCase();
                    if (!values.contains(lcValue)) {
                        int type = cursor.getInt(ContactEmailsQuery.TYPE);
                        String label = cursor.getString(ContactEmailsQuery.LABEL);
                        if (type > 0) {
                            label = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, "").toString();
                        }
                        ContactDataView cdv = createEmailView(value, label);
                        emailsLayout.addView(cdv);
                        values.add(lcValue);
                    }
                } while (cursor.moveToNext());
            }
            showLayout(emailsLayout);
        } else {
            hideLayout(emailsLayout);
        }
    }

    /**
     * Row clicks go to EmailClickListener, which receives this fragment and the address; the label
     * may be null.
     */
    private ContactDataView createEmailView(String emailAddress, String label) {
        ContactDataView cdv = new ContactDataView(getActivity(), emailAddress, new EmailClickListener(this, emailAddress));
        cdv.setSubtitle(label);
        return cdv;
    }

    /**
     * Drops duplicates by comparing StringsUtils.normalizePhoneNumber output, while each number
     * shown keeps the form it was stored in. A positive type gets the platform label, and type 0
     * keeps the stored label. The count passed on is the cursor's full row count, duplicates
     * included, so two rows for one number give 2.
     */
    private void bindPhones(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(phonesLayout);
            HashSet<String> values = new HashSet<>();
            if (cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor.getString(ContactPhonesQuery.NUMBER);
                    int type = cursor.getInt(ContactPhonesQuery.TYPE);
                    String label = cursor.getString(ContactPhonesQuery.LABEL);
                    int isSuperPrimary = cursor.getInt(ContactPhonesQuery.IS_SUPER_PRIMARY);
                    String normalizedNumber = StringsUtils.normalizePhoneNumber(phoneNumber);
                    if (!values.contains(normalizedNumber)) {
                        values.add(normalizedNumber);
                        if (type > 0) {
                            label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "").toString();
                        }
                        ContactDataView pv = createPhoneView(phoneNumber, isSuperPrimary, label, cursor.getCount());
                        phonesLayout.addView(pv);
                    }
                } while (cursor.moveToNext());
            }
            showLayout(phonesLayout);
        } else {
            hideLayout(phonesLayout);
        }
    }

    /**
     * Long-press is attached only when phoneCount is above 1, so the -1 passed from
     * bindContact never enables it. The SMS icon requires editable, and superPrimary 1 marks the
     * number as primary in primaryColor.
     */
    private ContactDataView createPhoneView(String number, int superPrimary, String label, int phoneCount) {
        AccountsLogic.getInstance();
        // Clicking the row hands the number to PhoneClickListener along with this fragment.
        ContactDataView pv = new ContactDataView(getActivity(), number, new PhoneClickListener(this, number));
        pv.setSubtitle(label);
        if (phoneCount > 1) {
            pv.setOnLongClickListener(new PhoneLongClickListener(this, superPrimary, number));
        }
        if (editable) {
            pv.enableSmsIcon(new SmsClickListener(this, number), primaryColor);
        }
        if (superPrimary == 1) {
            pv.setPrimary(primaryColor);
        }
        return pv;
    }

    /**
     * Loader result for the detail query: refreshes lookupKey, the star and the photo. The photo
     * always comes from contactUri, not from the row, and with several rows the last row's values
     * win. Any failure while opening the photo shows the placeholder.
     */
    private void bindPhoto(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    // save the lookup key
                    lookupKey = cursor.getString(ContactDetailQuery.LOOKUP_KEY);
                    isFavorite = cursor.getInt(ContactDetailQuery.STARRED) == 1;
                    updateFavoriteIcon();
                    try {
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri, true);
                        if (input != null) {
                            showPhoto(BitmapFactory.decodeStream(input));
                            input.close();
                        } else {
                            showDefaultPhoto();
                        }
                    } catch (Exception e) {
                        showDefaultPhoto();
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Shows the real photo, hides the placeholder and marks hasPhoto, so exactly one of the two
     * image views is visible after each call.
     */
    private void showPhoto(Bitmap bitmap) {
        contactPhotoView.setImageBitmap(bitmap);
        contactPhotoView.setVisibility(View.VISIBLE);
        personImageView.setVisibility(View.GONE);
        hasPhoto = true;
    }

    /**
     * The placeholder takes primaryColor as its background and the real photo view is hidden.
     */
    private void showDefaultPhoto() {
        hasPhoto = false;
        personImageView.setBackgroundColor(primaryColor);
        personImageView.setVisibility(View.VISIBLE);
        contactPhotoView.setVisibility(View.GONE);
    }

    /**
     * Only the first organization row is shown; later rows are ignored.
     */
    private void bindOrganization(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(organizationLayout);
            if (cursor.moveToFirst()) {
                String company = cursor.getString(ContactOrganizationQuery.COMPANY);
                String title = cursor.getString(ContactOrganizationQuery.TITLE);
                ContactDataView odv = createOrganizationView(company, title);
                if (odv != null) {
                    organizationLayout.addView(odv);
                    showLayout(organizationLayout);
                } else {
                    hideLayout(organizationLayout);
                }
            }
        } else {
            hideLayout(organizationLayout);
        }
    }

    /**
     * The company leads, with the title as subtitle; with no company, the title alone is the row.
     * Null and empty strings both count as absent, and null comes back when both are absent.
     */
    private ContactDataView createOrganizationView(String company, String title) {
        boolean hasCompany = company != null && !company.isEmpty();
        boolean hasTitle = title != null && !title.isEmpty();
        ContactDataView odv = null;
        if (hasCompany || hasTitle) {
            if (hasCompany) {
                odv = new ContactDataView(getActivity(), company, null);
                if (hasTitle) {
                    odv.setSubtitle(title);
                }
            } else {
                odv = new ContactDataView(getActivity(), title, null);
            }
        }
        return odv;
    }

    /**
     * Adds one row per exact formatted address. A positive type gets the platform postal label,
     * and type 0 keeps the stored label.
     */
    private void bindAddresses(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            clearLayout(addressLayout);
            ArrayList<String> values = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String address = cursor.getString(ContactAddressQuery.ADDRESS);
                    if (!values.contains(address)) {
                        int type = cursor.getInt(ContactAddressQuery.TYPE);
                        String label = cursor.getString(ContactAddressQuery.LABEL);
                        if (type > 0) {
                            label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(getResources(), type, "").toString();
                        }
                        ContactDataView adv = createAddressView(address, label);
                        addressLayout.addView(adv);
                        values.add(address);
                    }
                } while (cursor.moveToNext());
            }
            showLayout(addressLayout);
        } else {
            hideLayout(addressLayout);
        }
    }

    private ContactDataView createAddressView(String address, String label) {
        // Clicks hand the address text to AddressClickListener along with this fragment.
        ContactDataView adv = new ContactDataView(getActivity(), address, new AddressClickListener(this, address));
        adv.setSubtitle(label);
        return adv;
    }

    /**
     * Reads every group's id and title into a map for bindGroups. On any failure, the partly
     * filled map is swapped for an empty one, so no title is found and the groups section hides.
     */
    private HashMap<Long, String> loadGroupNames() {
        HashMap<Long, String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    ContactsContract.Groups._ID,
                    ContactsContract.Groups.TITLE
            };
            cursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, null, null, ContactsContract.Groups.TITLE);
            // Column positions are looked up by name rather than assumed from the projection
            // order.
            int idIdx = cursor.getColumnIndex(ContactsContract.Groups._ID);
            int titleIdx = cursor.getColumnIndex(ContactsContract.Groups.TITLE);
            while (cursor.moveToNext()) {
                long groupRowId = cursor.getLong(idIdx);
                String title = cursor.getString(titleIdx);
                map.put(groupRowId, title);
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = new HashMap<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    private void hideLayout(LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    private void showLayout(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
    }

    // Removes every child except the section header
    private void clearLayout(LinearLayout layout) {
        // Each cursor bind calls this first, so binding a section twice, once synchronously and
        // once from its loader, leaves only the second set of rows.
        while (layout.getChildCount() > 1) {
            layout.removeViewAt(layout.getChildCount() - 1);
        }
    }

    private boolean tryStartActivity(Intent intent) {
        boolean result = false;
        try {
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
                result = true;
            }
        } catch (Exception e) {
            Logger.e("AppLog", e);
        }
        return result;
    }

    /**
     * Asks for the permissions from PermissionUtils.getBackupMergePermission under request code
     * 204. When a rationale is due, the snackbar is shown instead and no request is made here.
     */
    private void requestStoragePermission() {
        String[] permission = PermissionUtils.getBackupMergePermission(getActivity());
        if (PermissionUtils.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            showPermissionSnackbar();
        } else {
            requestPermissions(permission, 204);
        }
    }

    final void showPermissionSnackbar() {
        // Indefinite snackbar anchored on the photo view; its Allow action goes to
        // PermissionSnackbarListener with this fragment. The reference is kept for
        // hidePermissionSnackbar.
        permissionSnackbar = Snackbar.make(contactPhotoView, R.string.Storage_permission_is_needed_to_backup_your_deleted_contacts, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.Allow, new PermissionSnackbarListener(this));
        permissionSnackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 204 matches requestStoragePermission. The delete confirmation opens only when
            // verifyPermissions accepts the grant results; otherwise nothing happens.
            case 204:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    confirmDelete();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen dismisses the indefinite snackbar.
        super.onStop();
        hidePermissionSnackbar();
    }

    public void hidePermissionSnackbar() {
        // Does nothing when the snackbar was never made or is no longer shown.
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
    }

    /**
     * Columns of the contact row itself. The index constants are positions in PROJECTION, so
     * reordering the array means renumbering them.
     */
    public interface ContactDetailQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.LOOKUP_KEY
        };

        int ID = 0;
        int DISPLAY_NAME = 1;
        int STARRED = 2;
        int LOOKUP_KEY = 3;
        /**
         * A loader id, not a column index; it only has to differ from the other queries' ids.
         */
        int QUERY_ID = 1;
    }

    /**
     * Phone data rows, where DATA1 is the number, DATA2 the type and DATA3 the custom label,
     * matching NUMBER, TYPE and LABEL.
     */
    public interface ContactPhonesQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
        };

        int ID = 0;
        int LABEL = 3;
        int NUMBER = 1;
        int TYPE = 2;
        int IS_SUPER_PRIMARY = 4;
        int QUERY_ID = 4;
        /**
         * Matches only data rows of the phone MIME type. The value is a fixed constant, so no
         * selection arguments are passed.
         */
        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
    }

    /**
     * Email rows, with the address, type and custom label at indexes 1 to 3.
     */
    public interface ContactEmailsQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY
        };

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int ADDRESS = 1;
        int TYPE = 2;
        int LABEL = 3;
        int IS_SUPER_PRIMARY = 4;
        int QUERY_ID = 5;
    }

    /**
     * FORMATTED_ADDRESS supplies the single-string address shown on screen; DATA3 is the custom
     * label.
     */
    public interface ContactAddressQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.Data.DATA3,
        };

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int LABEL = 3;
        int TYPE = 2;
        int ADDRESS = 1;
        int QUERY_ID = 2;
    }

    /**
     * Only company and title are read, and only from the first row.
     */
    public interface ContactOrganizationQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Organization._ID,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE
        };

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int COMPANY = 1;
        int TITLE = 2;
        int QUERY_ID = 3;
    }

    /**
     * Membership rows carry only the group row id; titles come separately from loadGroupNames.
     */
    public interface ContactGroupsQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.GroupMembership._ID,
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
        };

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int GROUP_ROW_ID = 1;
        int QUERY_ID = 7;
    }

    /**
     * START_DATE holds the date text that bindEvents parses and compares for duplicates; DATA3 is
     * the custom label.
     */
    public interface ContactEventsQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Event._ID,
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.IS_SUPER_PRIMARY,
        };

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int START_DATE = 1;
        int TYPE = 2;
        int LABEL = 3;
        int IS_SUPER_PRIMARY = 4;
        int QUERY_ID = 6;
    }

    /**
     * The URL at index 1 is the only value shown.
     */
    public interface ContactWebsitesQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Website._ID,
                ContactsContract.CommonDataKinds.Website.URL,
        };

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int URL = 1;
        int QUERY_ID = 9;
    }

    /**
     * PROTOCOL and CUSTOM_PROTOCOL feed the subtitle chosen in bindIm.
     */
    public interface ContactImQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Im._ID,
                ContactsContract.CommonDataKinds.Im.DATA,
                ContactsContract.CommonDataKinds.Im.PROTOCOL,
                ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
        };

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int DATA = 1;
        int PROTOCOL = 2;
        int CUSTOM_PROTOCOL = 3;
        int QUERY_ID = 8;
    }

    /**
     * NOTE is at index 1; a contact may have several note rows, which bindNotes compares for
     * duplicates.
     */
    public interface ContactNotesQuery {
        String[] PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Note._ID,
                ContactsContract.CommonDataKinds.Note.NOTE
        };
        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'";
        int ID = 0;
        int NOTE = 1;
        int QUERY_ID = 10;
    }
}
