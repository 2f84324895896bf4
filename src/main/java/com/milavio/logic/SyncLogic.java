/*
 * Builds one merged contact map from the device contacts, a friends list from FacebookLogic,
 * raw-contact account data, and per-contact updates that a server returns for an encrypted upload
 * of the device's names, phones, emails and birthdays. startPhotosToolAsync starts four background
 * loads at once; each one stores its result on the main thread and bumps a shared counter, and the
 * fourth completion runs mergeContactSources. The merge replaces the contacts map, rebuilds the
 * selection sets, records the run time, posts a SYNC_DONE event and may send analytics.
 * updatePhotosInDatabase downloads the selected photos in parallel, then writes each one into a
 * raw contact chosen by account preference. All state lives in the singleton's fields, so most
 * getters return empty results until a merge has finished.
 */
package com.milavio.logic;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.comparator.NameComparator;
import com.milavio.data.backup.ProgressResponseBody;
import com.milavio.data.contact.FullContact;
import com.milavio.data.contact.RawContactInfo;
import com.milavio.events.FacebookPhotoSyncEvent;
import com.milavio.events.ToolEvent;
import com.milavio.generators.FullContactsGenerator;
import com.milavio.utils.AESCrypt;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.Stopper;
import com.milavio.vcards.Event;
import com.milavio.vcards.StructuredName;
import com.milavio.vcards.Vcard;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okio.BufferedSink;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLogic extends BaseLogic {

    /**
     * Created on the first getInstance call and cleared by killLogic, so the next getInstance
     * after a kill starts with empty state.
     */
    private static SyncLogic instance;

    /**
     * Contact IDs picked for photo writing and for updates; both stay null until initSelectionSets
     * runs, which the merge does.
     */
    private HashSet<Long> facebookSelection, updateSelection;
    /**
     * contacts holds device contacts keyed by contact ID and is replaced by the merged map after
     * each run; simplerUpdateContacts holds the server's per-contact updates keyed by contact_id.
     */
    private HashMap<Long, FullContact> contacts, simplerUpdateContacts;
    private HashMap<Long, FullContact> facebookFriends;
    /**
     * Maps each contact ID to its raw contacts; findPreferredRawContactId reads it to choose where
     * a photo is written.
     */
    private HashMap<Long, ArrayList<RawContactInfo>> contactIdToRawContacts;
    private boolean shouldShowBadge = true;
    /**
     * Zero until the first merge and -1 after clearLastRunDate; didAlreadyRun tests for greater
     * than zero, so both of those values mean not run.
     */
    private long lastRunTime;
    /**
     * How many of the four loads of the current run have reported back; only the fourth completion
     * triggers the merge.
     */
    private int pendingLoadCount;
    /**
     * Set when a run starts and cleared only when the merge finishes, so a second start during a
     * run is ignored.
     */
    private boolean photosToolRunning;

    private SyncLogic() {
    }

    public static SyncLogic getInstance() {
        if (instance == null) {
            instance = new SyncLogic();
        }
        return instance;
    }

    /**
     * Setting -1 makes didAlreadyRun false again, and the photos badge is shown again.
     */
    public void clearLastRunDate() {
        lastRunTime = -1;
        shouldShowBadge = true;
    }

    /**
     * Deletes the temporary full-size image folder on a pool thread and returns at once, without
     * waiting for the deletion.
     */
    public void deleteFacebookImagesFromDisk() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                File file = new File(FilesUtils.getTempFacebookFullSizeImagesPath());
                if (file.exists()) FilesUtils.deleteRecursive(file);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean didAlreadyRun() {
        return lastRunTime > 0;
    }

    /**
     * Keeps only contacts whose match type equals the argument and sorts them with NameComparator;
     * before the first load it returns an empty list.
     */
    public ArrayList<FullContact> getFacebookPhotosContacts(int matchType) {
        ArrayList<FullContact> photosMatchContacts = new ArrayList<>();
        if (contacts != null) {
            for (FullContact contact : contacts.values()) {
                if (contact.getFacebookMatchType() == matchType) {
                    photosMatchContacts.add(contact);
                }
            }
            Collections.sort(photosMatchContacts, new NameComparator());
        }
        return photosMatchContacts;
    }

    /**
     * Counts match types 1 and 2 together; for example, contacts with types 2, 1 and 0 give 2.
     */
    public int getFacebookPhotosMatchCount() {
        int total = 0;
        if (contacts != null) {
            for (FullContact contact : contacts.values()) {
                if (contact.getFacebookMatchType() == 2 || contact.getFacebookMatchType() == 1) {
                    total++;
                }
            }
        }
        return total;
    }

    public FullContact getFullContact(long id) {
        return contacts != null ? contacts.get(id) : null;
    }

    public int getSelectedPhotosCount() {
        return facebookSelection != null ? facebookSelection.size() : 0;
    }

    /**
     * Needs initSelectionSets to have run, because updateSelection is only created there.
     */
    public int getSelectedUpdatesCount() {
        return updateSelection.size();
    }

    /**
     * Filters the current contacts map on hasSimplerUpdate, so it shows merged results only after
     * mergeContactSources has replaced that map.
     */
    public ArrayList<FullContact> getSimplerUpdateContacts() {
        ArrayList<FullContact> updateContacts = new ArrayList<>();
        if (contacts != null) {
            for (FullContact contact : contacts.values()) {
                if (contact.hasSimplerUpdate()) updateContacts.add(contact);
            }
            Collections.sort(updateContacts, new NameComparator());
        }
        return updateContacts;
    }

    public int getUpdatesCount() {
        int total = 0;
        if (contacts != null) {
            for (FullContact contact : contacts.values()) {
                if (contact.hasSimplerUpdate()) total++;
            }
        }
        return total;
    }

    /**
     * Replaces both sets, so any earlier choices are lost. Photo selection starts with every
     * contact of match type 2, and update selection starts empty; for example, types 2, 1 and 2
     * preselect two contacts.
     */
    public void initSelectionSets() {
        facebookSelection = new HashSet<>();
        updateSelection = new HashSet<>();
        if (contacts != null) {
            for (FullContact contact : contacts.values()) {
                if (contact.getFacebookMatchType() == 2) {
                    facebookSelection.add(contact.getId());
                }
            }
        }
    }

    public boolean isFacebookSelected(long id) {
        return facebookSelection != null && facebookSelection.contains(id);
    }

    /**
     * Same precondition as getSelectedUpdatesCount: updateSelection exists only after
     * initSelectionSets.
     */
    public boolean isUpdateSelected(long id) {
        return updateSelection.contains(id);
    }

    @Override
    public void killLogic() {
        // Only the static reference is dropped; tasks that are still running hold SyncLogic.this
        // and keep writing to the old object.
        instance = null;
    }

    /**
     * Needs facebookSelection to exist. Because it is a set, adding an ID twice or removing an
     * absent ID changes nothing.
     */
    public void setFacebookSelection(long contactId, boolean isSelected) {
        if (isSelected) {
            facebookSelection.add(contactId);
        } else {
            facebookSelection.remove(contactId);
        }
    }

    public void setShouldShowBadge(boolean shouldShowBadge) {
        this.shouldShowBadge = shouldShowBadge;
    }

    public boolean shouldShowPhotosBadge() {
        return shouldShowBadge;
    }

    /**
     * The counter is reset before any load starts, so all four completions of this run count
     * toward the merge. Start order does not matter, because the merge waits for the count rather
     * than for a particular load.
     */
    public void startPhotosToolAsync(Context context) {
        if (!photosToolRunning) {
            Logger.e("--- start photos tool task ---");
            photosToolRunning = true;
            pendingLoadCount = 0;
            loadSimplerUpdates(context);
            loadFacebookFriends();
            loadFacebookContacts(context);
            loadRawContactMap(context);
        }
    }

    /**
     * Uses isFacebookSelected for the test, but the add branch still needs the set to exist.
     */
    public void toggleFacebookSelection(long id) {
        if (isFacebookSelected(id)) {
            facebookSelection.remove(id);
        } else {
            facebookSelection.add(id);
        }
    }

    public void toggleUpdateSelection(long id) {
        if (isUpdateSelected(id)) {
            updateSelection.remove(id);
        } else {
            updateSelection.add(id);
        }
    }

    /**
     * Runs the whole download and write pass on the calling thread and returns only when every
     * selected photo has been handled.
     */
    public void updatePhotosInDatabase(Context context) {
        downloadFacebookPhotos(context);
    }

    // Merges all sources once the four async loads have finished
    private void onLoadStepDone() {
        // Called only from onPostExecute, which runs on the main thread, so the four increments
        // never overlap; counts of 1, 2 and 3 do nothing.
        pendingLoadCount++;
        if (pendingLoadCount == 4) mergeContactSources();
    }

    /**
     * Fetches the friends list over the network on a pool thread; the merge later copies the
     * stored result and tests it for emptiness in analytics.
     */
    private void loadFacebookFriends() {
        new AsyncTask<Void, Void, HashMap<Long, FullContact>>() {
            @Override
            protected HashMap<Long, FullContact> doInBackground(Void... params) {
                return FacebookLogic.getInstance().requestFriendsListNetwork();
            }

            @Override
            protected void onPostExecute(HashMap<Long, FullContact> result) {
                super.onPostExecute(result);
                facebookFriends = result;
                onLoadStepDone();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The generated device contacts become the base map that the merge copies and then enriches.
     */
    private void loadFacebookContacts(final Context context) {
        new AsyncTask<Void, Void, HashMap<Long, FullContact>>() {
            @Override
            protected HashMap<Long, FullContact> doInBackground(Void... params) {
                return new FullContactsGenerator().start(context, true);
            }

            @Override
            protected void onPostExecute(HashMap<Long, FullContact> result) {
                super.onPostExecute(result);
                contacts = result;
                onLoadStepDone();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The raw-contact map is used only when photos are written, but the merge still waits for it.
     */
    private void loadRawContactMap(final Context context) {
        new AsyncTask<Void, Void, HashMap<Long, ArrayList<RawContactInfo>>>() {
            @Override
            protected HashMap<Long, ArrayList<RawContactInfo>> doInBackground(Void... params) {
                return AccountsLogic.getInstance().createContactIdToRawContactIdMap(context);
            }

            @Override
            protected void onPostExecute(HashMap<Long, ArrayList<RawContactInfo>> result) {
                super.onPostExecute(result);
                contactIdToRawContacts = result;
                onLoadStepDone();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads the device contact data and turns the server's reply into update records. The result
     * is an empty map when there is no login token, when the request JSON cannot be built, or when
     * the reply cannot be decrypted or parsed.
     */
    private void loadSimplerUpdates(final Context context) {
        new AsyncTask<Void, Void, HashMap<Long, FullContact>>() {
            @Override
            protected HashMap<Long, FullContact> doInBackground(Void... params) {
                Stopper stopper = new Stopper("getSimplerUpdatesAsync");
                HashMap<Long, FullContact> serverResult = new HashMap<>();
                String token = LoginLogic.getInstance().getToken();
                if (token != null) {
                    JSONObject json = buildUpdatesJson(context);
                    if (json != null) {
                        // requestSimplerUpdates may return null; decrypt is then given null, and
                        // any exception it throws is swallowed below, leaving jsonStr null.
                        String requestResult = requestSimplerUpdates(token, json), jsonStr = null;
                        try {
                            // Uses the same key string that requestSimplerUpdates encrypts with,
                            // so the reply is read with the key the request used.
                            jsonStr = AESCrypt.decrypt("AES_KEY_PLACEHOLDER", requestResult);
                        } catch (Exception ignored) {
                        }
                        if (jsonStr != null) {
                            serverResult = parseContactUpdates(jsonStr);
                        }
                        // Timing stops only on the branch where a request was built, so runs with
                        // no token or no JSON record no time.
                        stopper.stop();
                    }
                }
                return serverResult;
            }

            @Override
            protected void onPostExecute(HashMap<Long, FullContact> result) {
                super.onPostExecute(result);
                simplerUpdateContacts = result;
                onLoadStepDone();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads every phone row in the Data table and keeps only the rows whose contact ID is in ids.
     * It prefers the normalized number and falls back to the raw number, and skips the row when
     * both are null. An exception part way through keeps the phones already added.
     */
    private void loadPhones(Context context, HashSet<Long> ids, HashMap<Long, Vcard> vcardsMap) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                if (ids.contains(contactId)) {
                    String phoneNumber = cursor.getString(1);
                    String phoneNumberNormal = cursor.getString(2);
                    if (phoneNumberNormal == null) phoneNumberNormal = phoneNumber;
                    if (phoneNumberNormal != null) {
                        Vcard vcard = vcardsMap.get(contactId);
                        // Any of the four loaders may be the first to see a contact, so each one
                        // creates the Vcard when it is missing and puts it back into the map.
                        if (vcard == null) {
                            vcard = new Vcard();
                            vcard.id = contactId;
                        }
                        com.milavio.vcards.Phone phone = new com.milavio.vcards.Phone();
                        phone.number = phoneNumberNormal;
                        vcard.addPhone(phone);
                        vcardsMap.put(contactId, vcard);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * When a contact has several structured-name rows, each one overwrites vcard.name, so the last
     * row read wins.
     */
    private void loadDisplayNames(Context context, HashSet<Long> ids, HashMap<Long, Vcard> vcardsMap) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID, "display_name"};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                if (ids.contains(contactId)) {
                    String displayName = cursor.getString(1);
                    if (displayName != null) {
                        Vcard vcard = vcardsMap.get(contactId);
                        if (vcard == null) {
                            vcard = new Vcard();
                            vcard.id = contactId;
                        }
                        StructuredName structuredName = new StructuredName();
                        structuredName.displayName = displayName;
                        vcard.name = structuredName;
                        vcardsMap.put(contactId, vcard);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Every non-null address becomes its own email entry, so a contact can carry several; the
     * upload later sends all of them.
     */
    private void loadEmails(Context context, HashSet<Long> ids, HashMap<Long, Vcard> vcardsMap) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS};
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                if (ids.contains(contactId)) {
                    String email = cursor.getString(1);
                    if (email != null) {
                        Vcard vcard = vcardsMap.get(contactId);
                        if (vcard == null) {
                            vcard = new Vcard();
                            vcard.id = contactId;
                        }
                        com.milavio.vcards.Email vcardEmail = new com.milavio.vcards.Email();
                        vcardEmail.address = email;
                        vcard.addEmail(vcardEmail);
                        vcardsMap.put(contactId, vcard);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The birthday type constant is joined straight into the selection text, so only birthday
     * events are returned, not other event types.
     */
    private void loadEvents(Context context, HashSet<Long> ids, HashMap<Long, Vcard> vcardsMap) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.CONTACT_ID, ContactsContract.CommonDataKinds.Event.START_DATE};
            String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                if (ids.contains(contactId)) {
                    String date = cursor.getString(1);
                    if (date != null) {
                        Vcard vcard = vcardsMap.get(contactId);
                        if (vcard == null) {
                            vcard = new Vcard();
                            vcard.id = contactId;
                        }
                        Event event = new Event();
                        event.date = date;
                        vcard.addEvent(event);
                        vcardsMap.put(contactId, vcard);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Counts the shared latch down exactly once per request: in onFailure, or after onResponse's
     * try/catch whatever happens inside it. This lets downloadFacebookPhotos stop waiting even
     * when a download fails.
     */
    private class PhotoDownloadCallback implements Callback {

        private CountDownLatch latch;
        private Context context;
        private FullContact contact;

        public PhotoDownloadCallback(Context context, FullContact contact, CountDownLatch latch) {
            this.context = context;
            this.contact = contact;
            this.latch = latch;
        }

        @Override
        public void onFailure(Request request, IOException e) {
            e.printStackTrace();
            latch.countDown();
        }

        @Override
        public void onResponse(Response response) {
            try {
                // A non-2xx status becomes an exception, so no file is written and no event is
                // posted, but the latch is still counted down below.
                if (!response.isSuccessful()) throw new IOException("Photo download failed: HTTP " + response.code());
                File facebookImageFile = new File(contact.getFacebookPhotoFilePath());
                // Try-with-resources closes the file sink and the response body before the photo
                // is written to the contact.
                try (BufferedSink sink = Okio.buffer(Okio.sink(facebookImageFile));
                     ResponseBody originalBody = response.body()) {
                    ProgressResponseBody progressResponseBody = new ProgressResponseBody(originalBody, null);
                    sink.writeAll(progressResponseBody.source());
                }
                // Must follow the closed write above, because writeFacebookPhotoToContact reads
                // the image back from that file. Its boolean result is ignored, so the sync event
                // is posted even when no raw contact received the photo.
                writeFacebookPhotoToContact(context, contact);
                EventBus.getDefault().post(new FacebookPhotoSyncEvent(contact.getDisplayName(), facebookImageFile.getAbsolutePath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            latch.countDown();
        }
    }

    /**
     * Gathers names, phones, emails and birthdays for every contact ID into Vcards, then
     * serializes them. Contacts without a display name are skipped. Each output entry looks like
     * {contact_id, full_name:[name], phones:[...], emails:[...], birthday}, and the entries sit
     * under contacts next to user_country_code. It returns null only if a JSONException occurs.
     */
    private JSONObject buildUpdatesJson(Context context) {
        JSONObject json;
        HashMap<Long, Vcard> vcardsMap = new HashMap<>();
        HashSet<Long> ids = getAllContactIds(context);
        loadDisplayNames(context, ids, vcardsMap);
        loadPhones(context, ids, vcardsMap);
        loadEmails(context, ids, vcardsMap);
        loadEvents(context, ids, vcardsMap);
        try {
            json = new JSONObject();
            // Country part of the default locale, such as "US"; it is sent as-is and can be empty
            // when the locale has no region.
            String countryCode = Locale.getDefault().getCountry();
            JSONArray contactsJsonArray = new JSONArray();
            for (Vcard vcard : vcardsMap.values()) {
                if (vcard != null && vcard.name != null && vcard.name.displayName != null) {
                    JSONObject contactJson = new JSONObject();
                    ArrayList<com.milavio.vcards.Phone> phones = vcard.phones;
                    // Contacts with more than seven phones are left out entirely: eight phones
                    // skips the contact, seven is sent.
                    if (phones != null && phones.size() > 7) continue;
                    contactJson.put("contact_id", vcard.id);
                    JSONArray fullNameJsonArray = new JSONArray();
                    fullNameJsonArray.put(vcard.name.displayName);
                    contactJson.put("full_name", fullNameJsonArray);
                    if (phones != null && !phones.isEmpty()) {
                        JSONArray phonesJsonArray = new JSONArray();
                        for (com.milavio.vcards.Phone phone : phones) phonesJsonArray.put(phone.number);
                        contactJson.put("phones", phonesJsonArray);
                    }
                    ArrayList<com.milavio.vcards.Email> emails = vcard.emails;
                    if (emails != null && !emails.isEmpty()) {
                        JSONArray emailsJsonArray = new JSONArray();
                        for (com.milavio.vcards.Email email : emails) emailsJsonArray.put(email.address);
                        contactJson.put("emails", emailsJsonArray);
                    }
                    ArrayList<Event> events = vcard.events;
                    if (events != null && !events.isEmpty()) {
                        // Only the first birthday read for the contact is sent.
                        contactJson.put("birthday", events.get(0).date);
                    }
                    contactsJsonArray.put(contactJson);
                }
            }
            json.put("user_country_code", countryCode);
            json.put("contacts", contactsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Runs FacebookLogic's merge and copyAddedDetails on copies of the three maps, so the fields
     * stay unchanged until onPostExecute swaps in the result. The copies are shallow, so the
     * FullContact objects inside are shared. All three source fields must be set, because the
     * HashMap copy constructor is given each of them.
     */
    private void mergeContactSources() {
        new AsyncTask<Void, Void, HashMap<Long, FullContact>>() {
            @Override
            protected HashMap<Long, FullContact> doInBackground(Void... params) {
                HashMap<Long, FullContact> mergedContacts = new HashMap<>(SyncLogic.this.contacts);
                HashMap<Long, FullContact> facebookFriendsMap = new HashMap<>(facebookFriends);
                HashMap<Long, FullContact> simplerUpdatesMap = new HashMap<>(simplerUpdateContacts);
                FacebookLogic.getInstance().addFacebookDetailsToLocalMap(mergedContacts, facebookFriendsMap, simplerUpdatesMap);
                copyAddedDetails(mergedContacts, simplerUpdatesMap);
                return mergedContacts;
            }

            @Override
            protected void onPostExecute(HashMap<Long, FullContact> result) {
                super.onPostExecute(result);
                contacts = result;
                // Must come after contacts is replaced, so the preselection of match type 2
                // reflects the merged data rather than the raw device map.
                initSelectionSets();
                lastRunTime = System.currentTimeMillis();
                // Clearing the flag here lets the next startPhotosToolAsync begin a new run.
                photosToolRunning = false;
                EventBus.getDefault().post(new ToolEvent(ToolEvent.SYNC_DONE));
                trackInitialPhotosResults();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only contacts found in both maps are touched, and only non-empty update fields are copied,
     * so existing values are never cleared. Updates whose IDs are not in the target map are
     * ignored.
     */
    private void copyAddedDetails(HashMap<Long, FullContact> targetMap, HashMap<Long, FullContact> sourceMap) {
        for (Map.Entry<Long, FullContact> entry : targetMap.entrySet()) {
            Long contactId = entry.getKey();
            FullContact contact = entry.getValue();
            FullContact updateContact = sourceMap.get(contactId);
            if (updateContact != null) {
                if (updateContact.hasAddedPhones()) contact.setAddedPhones(updateContact.getAddedPhones());
                if (updateContact.hasAddedEmails()) contact.setAddedEmails(updateContact.getAddedEmails());
                if (updateContact.hasAddedBirthday()) contact.setAddedBirthday(updateContact.getAddedBirthday());
                if (updateContact.hasAlternativeNames()) contact.setAlternativeNames(updateContact.getAlternativeNames());
                if (updateContact.hasDuplicates()) contact.setDuplicates(updateContact.getDuplicates());
            }
        }
    }

    /**
     * Encrypts the JSON text, posts it with the client key and token headers, and returns the raw
     * response body. It returns null if encryption fails or yields null, or if the call throws
     * IOException; a non-2xx response's body is still returned as a string.
     */
    private String requestSimplerUpdates(String token, JSONObject json) {
        String serverResponse = null;
        String requestUrl = String.format("%s/service/1.0/user/authenticated/contact_updates_aes", getServerBaseUrl());
        String encryptedJsonString = null;
        try {
            encryptedJsonString = AESCrypt.encrypt("AES_KEY_PLACEHOLDER", json.toString());
            if (encryptedJsonString == null) return serverResponse;
        } catch (GeneralSecurityException e) {
            return serverResponse;
        }
        OkHttpClient client = new OkHttpClient();
        // The body is the encrypted string, even though the declared media type is JSON.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), encryptedJsonString);
        Request request = new Request.Builder().url(requestUrl).addHeader("ClientAppKey", getClientAppKey()).addHeader("AuthenticationToken", token).post(requestBody).build();
        try {
            Response response = client.newCall(request).execute();
            serverResponse = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serverResponse;
    }

    /**
     * Expects {success, contacts:[{contact_id, alternative_names, emails:{add},
     * phones:{add:[{normalized_number, record_type_id}]}, birthday, duplicates}]}. When success is
     * false the error is logged and the map stays empty. A JSONException stops parsing but keeps
     * the entries parsed so far, and a repeated contact_id overwrites the earlier entry.
     */
    private HashMap<Long, FullContact> parseContactUpdates(String jsonStr) {
        HashMap<Long, FullContact> resultsMap = new HashMap<>();
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json.getBoolean("success")) {
                JSONArray updateContacts = json.getJSONArray("contacts");
                for (int i = 0; i < updateContacts.length(); i++) {
                    JSONObject item = (JSONObject) updateContacts.get(i);
                    FullContact updateContact = new FullContact();
                    updateContact.setId(item.getLong("contact_id"));
                    if (item.has("alternative_names")) {
                        JSONArray alternativeNames = item.getJSONArray("alternative_names");
                        for (int j = 0; j < alternativeNames.length(); j++) {
                            updateContact.addAlternativeName(alternativeNames.getString(j));
                        }
                    }
                    if (item.has("emails")) {
                        JSONObject emailsObject = item.getJSONObject("emails");
                        if (emailsObject.has("add")) {
                            JSONArray addedEmails = emailsObject.getJSONArray("add");
                            for (int j = 0; j < addedEmails.length(); j++) {
                                String email = addedEmails.getString(j);
                                // Every email added by the server is stored with the fixed type
                                // "home".
                                updateContact.addAddedEmail(new com.milavio.data.contactinfo.Email(email, "home"));
                            }
                        }
                    }
                    if (item.has("phones")) {
                        JSONObject phonesObject = item.getJSONObject("phones");
                        if (phonesObject.has("add")) {
                            JSONArray addedPhones = phonesObject.getJSONArray("add");
                            for (int j = 0; j < addedPhones.length(); j++) {
                                JSONObject phoneObject = addedPhones.getJSONObject(j);
                                String phone = phoneObject.getString("normalized_number");
                                String type = phoneObject.getString("record_type_id");
                                // The server's record_type_id is kept as a string and passed
                                // through as the phone type.
                                updateContact.addAddedPhone(new com.milavio.data.contactinfo.Phone(phone, type, false));
                            }
                        }
                    }
                    if (item.has("birthday")) {
                        updateContact.setAddedBirthday(item.getString("birthday"));
                    }
                    if (item.has("duplicates")) {
                        JSONArray duplicates = item.getJSONArray("duplicates");
                        for (int j = 0; j < duplicates.length(); j++) {
                            updateContact.addDuplicate(duplicates.getLong(j));
                        }
                    }
                    resultsMap.put(updateContact.getId(), updateContact);
                }
            } else {
                Logger.e("-- Alternative names response error: " + json.getString("error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultsMap;
    }

    private long findPreferredRawContactId(long contactId) {
        long rawContactId = -1;
        if (contactIdToRawContacts == null) return rawContactId;
        ArrayList<RawContactInfo> rawContacts = contactIdToRawContacts.get(contactId);
        if (rawContacts == null || rawContacts.isEmpty()) return rawContactId;
        if (rawContacts.size() == 1) return rawContacts.get(0).rawId;
        for (RawContactInfo rawContact : rawContacts) {
            // try to pick a google gmail account
            if (rawContact.accountName.toLowerCase().endsWith("@gmail.com")) return rawContact.rawId;
        }
        for (RawContactInfo rawContact : rawContacts) {
            // try to pick a raw contact that has a google account
            if (rawContact.accountType.toLowerCase().equals("com.google")) return rawContact.rawId;
        }
        HashSet<String> blackList = AccountsLogic.getInstance().getBlackList();
        for (RawContactInfo rawContact : rawContacts) {
            // try pick a random contact which is not on the black list and can be used
            if (!blackList.contains(rawContact.accountType.toLowerCase())) return rawContact.rawId;
        }
        return rawContacts.get(0).rawId;
    }

    /**
     * Reads the saved image into a buffer the size of the file and writes those bytes through the
     * raw contact's display-photo descriptor opened in "rw" mode. It returns true only after the
     * write succeeds, and false when the file is missing, cannot be read, or no raw contact is
     * found.
     */
    private boolean writeFacebookPhotoToContact(Context context, FullContact contact) {
        boolean writtenToDisk = false;
        File file = new File(contact.getFacebookPhotoFilePath());
        if (file.exists()) {
            byte[] byteFile = new byte[(int) file.length()];
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                bis.read(byteFile, 0, byteFile.length);
            } catch (IOException e) {
                e.printStackTrace();
                return writtenToDisk;
            }
            long rawContactId = findPreferredRawContactId(contact.getId());
            if (rawContactId >= 0) {
                Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
                Uri photoUri = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
                try (AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(photoUri, "rw");
                     OutputStream os = afd.createOutputStream()) {
                    os.write(byteFile);
                    writtenToDisk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return writtenToDisk;
    }

    /**
     * Collects the first column of QueryLogic's cursor; any exception gives back an empty set, so
     * no contacts are uploaded.
     */
    private HashSet<Long> getAllContactIds(Context context) {
        HashSet<Long> ids = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = QueryLogic.getInstance().getAllContactsMapCursor(context);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ids = new HashSet<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Does nothing when nothing is selected. Otherwise it recreates the temp folder, spreads the
     * requests over ten clients in turn and waits on a latch sized to the selection. For example,
     * with three selected and one missing URL, the latch starts at 3, is counted down once
     * straight away, and two calls go to clients 0 and 1.
     */
    private void downloadFacebookPhotos(Context context) {
        if (facebookSelection != null && !facebookSelection.isEmpty()) {
            // delete temp photos directory from disk and create a new one
            File directory = new File(FilesUtils.getTempFacebookFullSizeImagesPath());
            if (directory.exists()) FilesUtils.deleteRecursive(directory);
            directory.mkdirs();
            // create 10 OkHttp clients to parallelize downloads
            HashMap<Integer, OkHttpClient> clients = new HashMap<>();
            for (int i = 0; i < 10; i++) {
                clients.put(i, new OkHttpClient());
            }
            // download all photos
            int imagesCount = facebookSelection.size();
            Logger.e("-- downloads to do: " + imagesCount);
            int clientIndex = 0;
            long contactId;
            CountDownLatch latch = new CountDownLatch(imagesCount);
            for (Long selectionId : facebookSelection) {
                contactId = selectionId;
                // Every selected ID must still be in contacts; selections come from
                // initSelectionSets or from callers passing IDs.
                FullContact contact = contacts.get(contactId);
                String url = contact.getFacebookImageUrl();
                if (url == null) {
                    latch.countDown();
                    continue;
                }
                int using = clientIndex % 10;
                Request request = new Request.Builder().url(url).build();
                Call call = clients.get(using).newCall(request);
                call.enqueue(new PhotoDownloadCallback(context, contact, latch));
                clientIndex++;
            }
            try {
                // Blocks until every selected contact has counted down; an interrupt ends the wait
                // early while downloads may still be running.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the match percentage once, and only when both friends and server updates are non-empty
     * and the preference flag is still true. Integer division truncates: 37 matches out of 120
     * contacts gives 3700 / 120 = 30. The flag is then saved as false, so it is not sent again.
     */
    private void trackInitialPhotosResults() {
        boolean isFacebookEmpty = facebookFriends.isEmpty();
        boolean isSimplerEmpty = simplerUpdateContacts.isEmpty();
        boolean shouldSendAnalytics = FilesUtils.getBooleanFromPreferences("send_initial_photos_analytics", true);
        if (!isFacebookEmpty && !isSimplerEmpty && shouldSendAnalytics) {
            int totalContactsCount = contacts.size();
            int photosMatchCount = getFacebookPhotosMatchCount();
            int percentage = totalContactsCount == 0 ? 0 : (photosMatchCount * 100 / totalContactsCount);
            AnalyticsUtils.sendInitialPhotosResultsAnalytics(percentage);
            FilesUtils.saveToPreferences("send_initial_photos_analytics", false);
        }
    }
}
