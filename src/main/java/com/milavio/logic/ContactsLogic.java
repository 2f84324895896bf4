package com.milavio.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.milavio.R;
import com.milavio.data.contact.AlgoContact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The contacts of the device's provider as the app uses them: the numbers to dial, and the
 * search results of the contacts index, published to the registered UI handlers.
 */
public class ContactsLogic extends BaseLogic {

    /** The call-back code of published contacts search results. */
    public static final int CONTACTS_SEARCH_RESULTS = 301;

    private static ContactsLogic instance;

    private SearchResult<AlgoContact> lastSearchResult;
    private SearchQuery lastSearchQuery;

    public static synchronized ContactsLogic getInstance() {
        if (instance == null) instance = new ContactsLogic();
        return instance;
    }

    /**
     * The numbers a call to the contact may go to: its default number alone when it has one,
     * otherwise each of its numbers once (numbers differing only in formatting count once).
     */
    public ArrayList<ContactPhone> getDialingPhoneNumber(Context context, long contactId) {
        ArrayList<ContactPhone> phones = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY};
        HashSet<String> seen = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (StringsUtils.isNullOrEmpty(number)) continue;
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                }
                ContactPhone phone = new ContactPhone(cursor.getLong(0), number, label, type, cursor.getInt(4));
                if (phone.isSuperPrimary() == 1) {
                    phones.clear();
                    phones.add(phone);
                    return phones;
                }
                if (seen.add(StringsUtils.normalizePhoneNumber(number))) {
                    phones.add(phone);
                }
            }
        }
        return phones;
    }

    /** Asks which of the contact's numbers to call, and calls the chosen one. */
    public void handleMultiplePhonesClick(final Context context, long contactId,
                                          final ArrayList<ContactPhone> phones, final String source) {
        String[] items = new String[phones.size()];
        for (int i = 0; i < phones.size(); i++) {
            ContactPhone phone = phones.get(i);
            items[i] = StringsUtils.isNullOrEmpty(phone.getLabel()) ? phone.getNumber()
                    : phone.getNumber() + " (" + phone.getLabel() + ")";
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.Choose_a_number)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dial(context, phones.get(which).getNumber(), source);
                    }
                })
                .show();
    }

    @SuppressLint("MissingPermission")
    private void dial(Context context, String number, String source) {
        AnalyticsUtils.dialingEvent(context, source);
        if (!PermissionUtils.hasPhonePermissions(context)) return;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the contacts index's result of a search to every registered UI handler (what =
     * CONTACTS_SEARCH_RESULTS, obj = the result) and keeps it as the last search.
     */
    public void publishContactsSearchResults(Index<AlgoContact> index, SearchResult<AlgoContact> result, SearchQuery query) {
        lastSearchResult = result;
        lastSearchQuery = query;
        notifyDataDoneAllUiHandlers(result, CONTACTS_SEARCH_RESULTS);
    }

    public SearchResult<AlgoContact> getLastSearchResult() {
        return lastSearchResult;
    }

    public SearchQuery getLastSearchQuery() {
        return lastSearchQuery;
    }
}
