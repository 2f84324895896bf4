/*
 * Finds groups of contacts that look like duplicates in four passes: equal display names, equal
 * phone keys, equal email keys, and similar names. It turns each group into a MergeEntity, tracks
 * which groups the review screen has selected, and merges the selected groups into new contacts.
 * Every pass reads the contact snapshot in allContacts and the persisted ignoreMap, and marks
 * grouped ids in the shared addedContactIds, so a contact grouped by an earlier pass is skipped by
 * later ones. The expected order is findDuplicates (which builds the maps and then the entities),
 * then initSelectedMap, then selection calls, then backThreadMergeContacts, which merges
 * getCheckedEntities and searches again. Group ids 0 to 3 stand for duplicate contacts, phones,
 * emails and similar names throughout mergeItemsMap, the entity lists and refreshGroupCounts.
 */
package com.milavio.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.application.SimplerApplication;
import com.milavio.comparator.MostContactedComparator;
import com.milavio.comparator.NotesComparator;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.data.filterresult.DupContactsFilterResult;
import com.milavio.data.filterresult.DupEmailsFilterResult;
import com.milavio.data.filterresult.DupPhonesFilterResult;
import com.milavio.data.filterresult.SimilarNamesFilterResult;
import com.milavio.data.merge.MergeItem;
import com.milavio.data.merge.MergeListItem;
import com.milavio.events.ToolEvent;
import com.milavio.runnables.MergeContactsRunnable;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * A single instance, reached through getInstance, holds all search results and review-screen
 * state, so every caller sees the same maps and flags.
 */
public class MergeLogic extends BaseLogic {

    /**
     * Word-based name matching in areWordListsSimilar needs at least this many words on both
     * sides, so one-word names are matched only by the whole-string test in isSimilarName.
     */
    private final int minWordCount = 2;

    /**
     * Created lazily by getInstance and set back to null by killLogic.
     */
    private static MergeLogic instance;
    /**
     * Used as a set (key and value are the same id): ids already placed in a group during the
     * current search. initAddedMap replaces it at the start of each search and of each standalone
     * create*Map call.
     */
    private volatile LinkedHashMap<Long, Long> addedContactIds;
    /**
     * Set while findDuplicates runs, so a call made while the flag is set returns at once.
     */
    private boolean duplicateSearchRunning;
    /**
     * Largest edit distance allowed between two whole lower-cased names in isSimilarName.
     * createSimilarNamesMap reloads it from settings, and 0 turns the similar-names pass off.
     */
    private int nameTolerance = 1;
    /**
     * Edit-distance budget shared by all word pairs of one comparison in areWordListsSimilar,
     * reloaded from settings in createSimilarNamesMap.
     */
    private int wordTolerance = 0;

    /**
     * Results of the name pass, keyed by the lower-cased display name, or by that name with a "#n"
     * suffix when accounts are searched separately.
     */
    private volatile LinkedHashMap<String, DupContactsFilterResult> dupContactsMap;
    /**
     * Results of the phone pass, keyed by the phone map key, with the same suffix rule.
     */
    private volatile LinkedHashMap<String, DupPhonesFilterResult> dupPhonesMap;
    /**
     * Results of the email pass, keyed by the email map key, with the same suffix rule.
     */
    private volatile LinkedHashMap<String, DupEmailsFilterResult> dupEmailsMap;
    /**
     * Results of the similar-names pass, keyed by the counter that numbered each pair when it was
     * found.
     */
    private volatile LinkedHashMap<Integer, SimilarNamesFilterResult> similarNamesMap;

    /**
     * One MergeEntity per entry of dupContactsMap, built by createMergeEntities. The other three
     * lists below do the same for their maps.
     */
    private volatile ArrayList<MergeEntity> dupContactsEntities;
    private volatile ArrayList<MergeEntity> dupPhonesEntities;
    private volatile ArrayList<MergeEntity> dupEmailsEntities;
    private volatile ArrayList<MergeEntity> similarNamesEntities;

    /**
     * Entity for the contacts the user chose by hand, set by createManualMergeEntity and read by
     * backThreadManualMergeContacts.
     */
    private volatile MergeEntity manualMergeEntity;
    /**
     * Contact id to Contact, taken from BackThreadLogic. Every lookup in this class resolves ids
     * only through this map, so an id missing here is dropped.
     */
    private volatile LinkedHashMap<Long, Contact> allContacts;

    /**
     * Set to true by initFindDuplicateProcess and to false by finishFindDuplicateProcess.
     */
    private volatile boolean findingDuplicates;
    private volatile boolean modified;
    private volatile boolean duplicatesFound;
    private volatile boolean mergeEntitiesCreated;
    private volatile boolean mergeActivityVisible;
    private volatile boolean refreshFilterList;

    /**
     * MergeItem id to selected flag. The lookups that unbox a value need an entry for each item
     * id, and initSelectedMap puts false for every item.
     */
    private volatile HashMap<Long, Boolean> checkedValues;
    /**
     * Group id (0 to 3) to that group's MergeItems, in entity order.
     */
    private volatile HashMap<Long, ArrayList<MergeItem>> mergeItemsMap;
    /**
     * Contact id to the ids it must not be grouped with. Pairs are stored in both directions and
     * saved to a file on every add or remove.
     */
    private volatile HashMap<Long, HashSet<Long>> ignoreMap;
    /**
     * Id of the MergeItem last ignored through ignoreMergeEntity. It is -1 after resetLogic.
     */
    private volatile long ignoredItemFromDetailsId;
    /**
     * Time in milliseconds when findDuplicates last finished. It is 0 before any run and -1 after
     * clearLastRunDate, and didAlreadyRun treats both as "not run".
     */
    private long lastRunDate;

    /**
     * resetLogic sets the flags to false and ignoreMap to null, so the ignore map is read from its
     * file on first use.
     */
    private MergeLogic() {
        resetLogic();
    }

    // Indexes the contacts with a structured name by each lower-cased word of their display name
    private LinkedHashMap<String, LinkedHashMap<Long, Contact>> buildNameIndex(
            Context context,
            LinkedHashMap<String, ContactAccount> accountsMap,
            boolean underAllAccounts) {
        // When underAllAccounts is false this index is emptied after each account, so a word
        // bucket only ever holds contacts of one account.
        LinkedHashMap<String, LinkedHashMap<Long, Contact>> nameIndex = new LinkedHashMap<>();
        ArrayList<LinkedHashMap<String, LinkedHashMap<Long, Contact>>> nameIndexForAccounts =
                new ArrayList<>();

        if (accountsMap != null && accountsMap.values() != null) {
            for (ContactAccount contactAccount : accountsMap.values()) {
                // Accounts left out in settings contribute no contacts, but in per-account mode
                // they still add an empty index to the list.
                if (isAccountSelected(context, contactAccount.getKey())) {
                    ArrayList<Contact> contacts =
                            getContactsByIds(contactAccount.getContactsIds());
                    for (Contact contact : contacts) {
                        if (contact.hasStructuredName()) {
                            String displayName = contact.getDisplayName();
                            if (displayName == null) continue;
                            for (String part : StringsUtils.splitDisplayName(displayName)) {
                                // Lower-cased in the default locale to match the comparison in
                                // createSimilarNamesMap.
                                part = part.toLowerCase(Locale.getDefault());
                                if (nameIndex.containsKey(part)) {
                                    LinkedHashMap<Long, Contact> contacts2 = nameIndex.get(part);
                                    // A contact whose name repeats a word, or that is listed under
                                    // two accounts, enters each bucket only once.
                                    if (!contacts2.containsKey(contact.getId())) {
                                        contacts2.put(contact.getId(), contact);
                                    }
                                } else {
                                    LinkedHashMap<Long, Contact> contacts2 = new LinkedHashMap<>();
                                    contacts2.put(contact.getId(), contact);
                                    nameIndex.put(part, contacts2);
                                }
                            }
                        }
                    }
                }
                if (!underAllAccounts) {
                    // A copy is stored because nameIndex is replaced on the next line.
                    nameIndexForAccounts.add(new LinkedHashMap<>(nameIndex));
                    nameIndex = new LinkedHashMap<>();
                }
            }
        }
        // The per-account indexes are joined without merging buckets: if two accounts both have
        // the word "smith", the second bucket is stored as "smith#1", so contacts of different
        // accounts are never compared.
        if (!underAllAccounts) {
            nameIndex = new LinkedHashMap<>();
            for (LinkedHashMap<String, LinkedHashMap<Long, Contact>> temp : nameIndexForAccounts) {
                putAllKeepingEqualKeys(nameIndex, temp);
            }
        }
        return nameIndex;
    }

    /**
     * killLogic sets instance to null, and the next call here then builds a fresh object whose
     * constructor runs resetLogic.
     */
    public static MergeLogic getInstance() {
        if (instance == null) {
            instance = new MergeLogic();
        }
        return instance;
    }

    /**
     * Reads every email row in one query and keeps only rows whose contact id is in allContacts,
     * so allContacts must be loaded first. The result maps contact id to addresses in cursor
     * order. A null cursor gives an empty map.
     */
    private HashMap<Long, ArrayList<String>> loadEmailsByContact(ContentResolver cr) {
        HashMap<Long, ArrayList<String>> results = new HashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
        };
        Cursor c =
                cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null,
                        "data4");
        if (c == null) {
            return results;
        }

        int columnContactId =
                c.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
        int columnEmail = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);

        while (c.moveToNext()) {
            long contactId = c.getLong(columnContactId);
            // Rows of contacts outside the snapshot are skipped, so later passes never see ids
            // that allContacts cannot resolve.
            if (allContacts.containsKey(contactId)) {
                String emailAddress = c.getString(columnEmail);
                if (results.containsKey(contactId)) {
                    results.get(contactId).add(emailAddress);
                } else {
                    ArrayList<String> emails = new ArrayList<>();
                    emails.add(emailAddress);
                    results.put(contactId, emails);
                }
            }
        }
        c.close();
        return results;
    }

    /**
     * Returns the contacts for the given ids in the same order, dropping ids not in allContacts. A
     * null collection gives an empty list. An exception is printed, and the contacts found before
     * it are returned.
     */
    private ArrayList<Contact> getContactsByIds(Collection<Long> contactIds) {
        ArrayList<Contact> contacts = new ArrayList<>();
        try {
            if (contactIds != null) {
                for (long id : contactIds) {
                    if (allContacts.containsKey(id)) {
                        contacts.add(allContacts.get(id));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Works like loadEmailsByContact, but over phone rows sorted by display name. The result maps
     * contact id to raw number strings.
     */
    private HashMap<Long, ArrayList<String>> loadPhonesByContact(ContentResolver cr) {
        HashMap<Long, ArrayList<String>> results = new HashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        Cursor c =
                cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (c == null) {
            return results;
        }

        int columnContactId =
                c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        int columnPhoneNumber = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        while (c.moveToNext()) {
            long contactId = c.getLong(columnContactId);
            if (allContacts.containsKey(contactId)) {
                String phoneNo = c.getString(columnPhoneNumber);
                if (results.containsKey(contactId)) {
                    results.get(contactId).add(phoneNo);
                } else {
                    ArrayList<String> phones = new ArrayList<>();
                    phones.add(phoneNo);
                    results.put(contactId, phones);
                }
            }
        }
        c.close();
        return results;
    }

    /**
     * Similar-names accuracy setting 1 gives a word budget of 1; any other setting gives 0, so
     * every word must match exactly.
     */
    private int getWordTolerance() {
        int wordTolerance = SettingsLogic.getInstance().getSimilarNamesAccuracy();
        switch (wordTolerance) {
            case 1:
                return 1;
        }
        return 0;
    }

    /**
     * Setting 0 gives a name tolerance of 1 and setting 1 gives 2. Any other setting gives 0,
     * which makes createSimilarNamesMap return no groups.
     */
    private int getNameTolerance() {
        int nameTolerance = SettingsLogic.getInstance().getSimilarNamesAccuracy();
        switch (nameTolerance) {
            case 0:
                return 1;
            case 1:
                return 2;
        }
        return 0;
    }

    private boolean isAccountSelected(Context context, String key) {
        return SettingsLogic.getInstance().isAccountSelected(context, key);
    }

    /**
     * Every word of words1 must pair with a distinct, still-unused word of words2. A pair counts
     * when the words are equal or their Levenshtein distance fits the remaining budget, and that
     * budget (wordTolerance) is shared by the whole name. Both lists need at least minWordCount
     * words. Example with wordTolerance 1: [john, smith] vs [jon, smith, jr] is true, since
     * john~jon costs 1 and smith is equal. [john, smith] vs [jon, smyth] is false, because the
     * second fuzzy match would exceed the budget.
     */
    private boolean areWordListsSimilar(ArrayList<String> words1, ArrayList<String> words2) {
        // Holds the words already paired from both lists. It stores strings rather than positions,
        // so a word that occurs twice can be paired only once: [anna, anna] against [anna, bob]
        // fails.
        ArrayList<String> positiveResults = new ArrayList<>();

        if (words1.size() >= minWordCount && words2.size() >= minWordCount) {
            // Sum of the edit distances of all fuzzy pairs made so far. It only grows, and each
            // fuzzy pair must keep it within wordTolerance.
            int currentDistance = 0;
            for (String str1 : words1) {
                boolean contains = false;
                for (String str2 : words2) {
                    // A word of words2 is tried only while neither word has been used, which keeps
                    // each pairing one-to-one.
                    if (!positiveResults.contains(str2) && !positiveResults.contains(str1)) {
                        if (str1.equals(str2)) {
                            positiveResults.add(str1);
                            positiveResults.add(str2);
                            contains = true;
                        } else {
                            // Once the budget is spent, only equal words can still pair, and the
                            // distance is not computed at all.
                            if (currentDistance < wordTolerance) {
                                int distance = StringsUtils.getLevenshteinDistance(str1, str2) + currentDistance;
                                if (distance <= wordTolerance) {
                                    positiveResults.add(str1);
                                    positiveResults.add(str2);
                                    contains = true;
                                    currentDistance = distance;
                                }
                            }
                        }
                        if (contains) {
                            // The first word of words2 that fits is taken, not the closest one.
                            // Word order on either side does not matter: with a budget of 0,
                            // [john, smith] against [smith, john, jr] is true.
                            break;
                        }
                    }
                }
                if (!contains) {
                    // A single word of words1 without a partner makes the whole comparison fail.
                    // Extra words in words2 are allowed.
                    return false;
                }
            }
            return true;
        }
        // Also reached when either list has fewer than minWordCount words.
        return false;
    }

    /**
     * Removes only the direction id1 to id2, so removeFromIgnoreMap calls it for both orders. A
     * set that becomes empty is dropped so that ignoreMap keeps no empty keys.
     */
    private void removeIgnorePair(long id1, long id2) {
        if (ignoreMap == null) {
            initIgnoreMap();
        }
        if (ignoreMap.containsKey(id1)) {
            HashSet<Long> ignoredIds = ignoreMap.get(id1);
            ignoredIds.remove(id2);
            if (ignoredIds.isEmpty()) {
                ignoreMap.remove(id1);
            } else {
                ignoreMap.put(id1, ignoredIds);
            }
        }
    }

    /**
     * Removes in place each id that has an ignore pair with an id still in the list. Example: with
     * [A, B, C] and A ignoring B, A is removed because B is present. B stays, because its partner
     * A is already gone, leaving [B, C]. A group made only of one ignored pair drops to one id,
     * and callers then discard it.
     */
    private void removeIgnoredIds(ArrayList<Long> ids) {
        Iterator<Long> iterator = ids.iterator();
        while (iterator.hasNext()) {
            Long id1 = iterator.next();
            if (ignoreMap == null) {
                initIgnoreMap();
            }
            HashSet<Long> ids2 = ignoreMap.get(id1);
            if (ids2 != null && !ids2.isEmpty()) {
                for (Long id2 : ids) {
                    if (ids2.contains(id2)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    private void refreshGroupCounts() {
        if (dupContactsEntities != null) {
            // These group ids follow the order in which initSelectedMap fills mergeItemsMap.
            long groupId = 0L;
            int countChecked = getCheckedItemsInGroupCount(groupId);
            int countSum = dupContactsEntities.size();
        }
        if (dupPhonesEntities != null) {
            long groupId = 1L;
            int countChecked = getCheckedItemsInGroupCount(groupId);
            int countSum = dupPhonesEntities.size();
        }
        if (dupEmailsEntities != null) {
            long groupId = 2L;
            int countChecked = getCheckedItemsInGroupCount(groupId);
            int countSum = dupEmailsEntities.size();
        }
        if (similarNamesEntities != null) {
            long groupId = 3L;
            int countChecked = getCheckedItemsInGroupCount(groupId);
            int countSum = similarNamesEntities.size();
        }
    }

    /**
     * Replaces any list already stored under the key. mergeItemsMap must exist, through
     * initItemsMap or initUiMapsMap.
     */
    public void addMergeItemsToMap(Long key, ArrayList<MergeItem> items) {
        mergeItemsMap.put(key, items);
    }

    /**
     * Adds every ordered pair of distinct ids, so three contacts give six entries, and then writes
     * the whole map to its file. Contacts sharing an id are not paired with each other.
     */
    public void addToIgnoreMap(ArrayList<Contact> contacts) {
        for (Contact c : contacts) {
            for (Contact c2 : contacts) {
                long id1 = c.getId();
                long id2 = c2.getId();
                if (id1 != id2) {
                    addIgnorePair(id1, id2);
                }
            }
        }
        FilesUtils.saveMergeIgnoreMapToFile(ignoreMap);
    }

    /**
     * Backs up the chosen contacts, loads their details, builds one merged contact with the name
     * already held by manualMergeEntity, deletes the sources and inserts the result into the
     * account chosen by getMergedContactAccount. With no entity the handlers are told at once with
     * code 202.
     */
    public void backThreadManualMergeContacts(Context context) {
        if (manualMergeEntity != null && manualMergeEntity.getContacts() != null) {
            ArrayList<Long> backupContactsIds = new ArrayList<>();
            for (Contact contact : manualMergeEntity.getContacts()) {
                backupContactsIds.add(contact.getId());
            }
            // The backup runs before any delete, while every source contact still exists.
            BackupLogic.getInstance().backThreadBackupContacts(context, BackupLogic.MODE_MERGE, backupContactsIds);

            ContentResolver cr = SimplerApplication.getContext().getContentResolver();

            for (Contact c : manualMergeEntity.getContacts()) {
                // createMergedContact reads the phones, emails, events, addresses, websites and
                // notes of these contacts, so addAllDetailsToContact runs on each contact first.
                ContactsLogic.getInstance().addAllDetailsToContact(context, c);
            }

            Contact mergedContact = createMergedContact(manualMergeEntity.getMergedContact().getDisplayName(), manualMergeEntity.getContacts());
            Logger.i(String.format("Merging: %s", mergedContact.getDisplayName()));
            ContactAccount account = getMergedContactAccount(context, manualMergeEntity.getContacts());
            // Without a target account nothing is deleted or inserted.
            if (account == null) return;

            // The photo belongs to one of the source contacts, and those contacts are deleted
            // below, so the bitmap has to be read before the delete. The id is non-zero only when
            // applyPhotoFrom found a contact with a photo.
            Bitmap bmp = null;
            if (mergedContact.getId() != 0) {
                bmp = UiUtils.getContactSquarePhotoBitmapUiThread(mergedContact.getId(), cr);
            }

            // Ids of 0 are left out of the delete.
            ArrayList<Long> ids = new ArrayList<>();
            for (Contact c : manualMergeEntity.getContacts()) {
                long id = c.getId();
                if (id != 0) {
                    ids.add(id);
                }
            }
            Long[] idsArr = ids.toArray(new Long[ids.size()]);
            // Deleting before inserting keeps the sources and the new contact from existing side
            // by side, and by this point the photo has already been read into bmp.
            ContactsLogic.getInstance().deleteContactsById(cr, idsArr);
            ContactsLogic.getInstance()
                    .insertContactToDatabase(cr, mergedContact, account, bmp);
            // The merge leaves nothing unsaved, so modified is cleared before the handlers are
            // told with code 202.
            setModified(false);
            notifyDataDoneAllUiHandlers(null, 202);
        } else {
            notifyDataDoneAllUiHandlers(null, 202);
        }
    }

    /**
     * Merges every checked entity in turn: load details, build the merged contact, report progress
     * with code 1000, choose an account, read the photo, delete the sources and insert the result.
     * Afterwards it searches again and reports the totals with code 202.
     */
    public void backThreadMergeContacts(Context context) {

        ContentResolver cr = SimplerApplication.getContext().getContentResolver();
        SimplerApplication.getContext().getResources();
        // getCheckedEntities reads the selection from mergeItemsMap and checkedValues, so
        // initSelectedMap must have run and the user's choices must still be there.
        ArrayList<MergeEntity> entities = getCheckedEntities();
        int nbMerged = 0;
        // Read before any delete, so the count used for the final total is the count from before
        // the merge.
        int totalContacts = ContactsLogic.getInstance().getAllContactsCount(context);
        int nbNew = 0;
        int entitiesLength = entities.size();
        int counter = 0;

        for (MergeEntity entity : entities) {
            counter++;
            for (Contact c : entity.getContacts()) {
                // As in the manual merge, the details have to be loaded before createMergedContact
                // reads them.
                ContactsLogic.getInstance().addAllDetailsToContact(context, c);
            }

            // The display name comes from the entity's preview contact, so a name chosen in
            // createMergedEntity carries over as the manual name.
            Contact mergedContact = createMergedContact(entity.getMergedContact().getDisplayName(), entity.getContacts());
            Bundle bundle = new Bundle();
            // Percent done after this entity, truncated: with 3 entities the second reports (2 /
            // 3) * 100 = 66.67, stored as 66.
            bundle.putInt("progress_bar_value", (int) (((double) counter / entitiesLength) * 100));
            bundle.putInt("completed_process_value", counter);
            bundle.putInt("total_process_value", entitiesLength);
            // This id is the contact whose photo was picked, or 0 when no source has a photo.
            bundle.putLong("current_contact_id", mergedContact.getId());
            bundle.putString("current_contact_name", mergedContact.getDisplayName());
            notifyDataDoneAllUiHandlers(bundle, 1000);

            ContactAccount account = getMergedContactAccount(context, entity.getContacts());
            // As in the manual merge, the bitmap is read while its source contact still exists,
            // because the deletion follows.
            Bitmap bmp = null;
            if (mergedContact.getId() != 0) {
                bmp = UiUtils.getContactSquarePhotoBitmapUiThread(mergedContact.getId(), cr);
            }

            ArrayList<Long> ids = new ArrayList<>();
            for (Contact c : entity.getContacts()) {
                long id = c.getId();
                if (id != 0) {
                    ids.add(id);
                }
            }
            Long[] idsArr = ids.toArray(new Long[ids.size()]);
            ContactsLogic.getInstance().deleteContactsById(cr, idsArr);
            ContactsLogic.getInstance()
                    .insertContactToDatabase(cr, mergedContact, account, bmp);
            // nbMerged counts the source contacts removed (non-zero ids only), and nbNew counts
            // one inserted contact per entity.
            nbMerged += ids.size();
            nbNew++;
        }
        // Runs after all entities are processed, so the group counts are read before the new
        // search below replaces the data.
        refreshGroupCounts();
        setModified(false);
        // What is left: a new search (on the contacts as they are now) for the section, the counter and the review.
        BackThreadLogic.getInstance().resetLogic();
        // Makes didAlreadyRun false until the search on the next line sets a new time.
        clearLastRunDate();
        // The search runs on this thread, so its results exist before the totals are posted.
        findDuplicates(context);
        Bundle bundle = new Bundle();
        bundle.putInt("merged_removed_contacts_value", nbMerged);
        bundle.putInt("new_contacts_value", nbNew);
        // Example: 100 contacts before, 2 entities of 2 contacts each: nbMerged 4, nbNew 2, total
        // 100 - 4 + 2 = 98.
        int totalProcessValue = totalContacts - nbMerged + nbNew;
        bundle.putInt("total_process_value", totalProcessValue);
        notifyDataDoneAllUiHandlers(bundle, 202);

    }

    public void clearLastRunDate() {
        lastRunDate = -1;
    }

    /**
     * Runs the name pass on its own. It starts a fresh addedContactIds, so groups from other
     * passes are not excluded, and the result is returned without being stored in dupContactsMap.
     */
    public LinkedHashMap<String, DupContactsFilterResult> createDupContactsMap(Context context) {
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        LinkedHashMap<String, ContactAccount> accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        return createDupContactsMap(context, accountsMap, underAllAccounts);
    }

    /**
     * Standalone email pass with its own fresh addedContactIds. Contacts that the name pass would
     * group may be grouped here as well. The result is not stored in dupEmailsMap.
     */
    public LinkedHashMap<String, DupEmailsFilterResult> createDupEmailsMap(Context context) {
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        LinkedHashMap<String, ContactAccount> accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        return createDupEmailsMap(context, accountsMap, underAllAccounts);
    }

    /**
     * Standalone phone pass with fresh state. The result is not stored in dupPhonesMap.
     */
    public LinkedHashMap<String, DupPhonesFilterResult> createDupPhonesMap(Context context) {
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        LinkedHashMap<String, ContactAccount> accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        return createDupPhonesMap(context, accountsMap, underAllAccounts);
    }

    /**
     * allContacts is loaded only when it is still null, so an earlier snapshot is reused if there
     * is one. Ids missing from it are dropped by getContactsByIds.
     */
    public void createManualMergeEntity(Context context, Collection<Long> contactsIds) {
        ContentResolver cr = context.getContentResolver();
        if (allContacts == null) {
            initAllContactsMap(context);
        }
        manualMergeEntity = createMergedEntity(contactsIds);
    }

    /**
     * The entities are built once per search. resetLogic clears mergeEntitiesCreated, so the next
     * call after a reset rebuilds all four lists from the current maps.
     */
    public void createMergeEntities() {
        if (!mergeEntitiesCreated) {
            dupContactsEntities = createDupContactsEntities();
            dupPhonesEntities = createDupPhonesEntities();
            dupEmailsEntities = createDupEmailsEntities();
            similarNamesEntities = createSimilarNamesEntities();
            mergeEntitiesCreated = true;
        }
    }

    /**
     * Builds a new Contact from all sources, sorted with MostContactedComparator. Every pick and
     * merge helper scans in that sorted order, so the first contact wins whenever only one value
     * is kept. The result's id is 0 unless a source has a photo, in which case it takes that
     * contact's id and lookup key, which callers use to read the bitmap before the sources are
     * deleted.
     */
    public Contact createMergedContact(String displayName, Collection<Contact> contacts) {
        Contact contact = new Contact();
        // The input is copied, so sorting does not reorder the caller's collection.
        ArrayList<Contact> contactsList = new ArrayList<>(contacts);
        Collections.sort(contactsList, new MostContactedComparator());

        // A non-null displayName wins even if it is empty. Otherwise the name is picked from the
        // sorted contacts.
        String name = pickDisplayName(displayName, contactsList);
        contact.setDisplayName(name);
        applyPhotoFrom(contact, contactsList);

        String jobTitle = pickJobTitle(contactsList);
        contact.setJobTitle(jobTitle);

        String company = pickCompany(contactsList);
        contact.setCompany(company);

        ArrayList<ContactPhone> phones = mergePhones(contactsList);
        contact.setPhones(phones);
        // Derived from the merged list, so it is false when no source had a phone that produced a
        // key.
        contact.setHasPhones(!contact.getPhones().isEmpty());

        ArrayList<ContactEmail> emails = mergeEmails(contactsList);
        contact.setEmails(emails);

        boolean favorite = anyFavorite(contactsList);
        contact.setFavorite(favorite);

        ArrayList<ContactEvent> events = mergeEvents(contactsList);
        contact.setEvents(events);

        ArrayList<ContactIm> im = mergeIms(contactsList);
        contact.setIm(im);

        ArrayList<ContactAddress> addresses = mergeAddresses(contactsList);
        contact.setAddresses(addresses);

        // Websites, IM entries and addresses come back as null when nothing was found, while
        // phones, emails and events come back as empty lists.
        ArrayList<String> websites = mergeWebsites(contactsList);
        contact.setWebsites(websites);

        // Notes are joined into one string, or left null when no source has notes.
        String notes = mergeNotes(contactsList);
        contact.setNotes(notes);

        return contact;
    }

    /**
     * Builds the preview used by the review screen: the sorted contacts plus a contact holding
     * only name, photo, job title and company. Lists such as phones are merged later, in
     * createMergedContact. Ids missing from allContacts are dropped, and an empty result gives an
     * entity with no contacts and a null name.
     */
    public MergeEntity createMergedEntity(Collection<Long> contactIds) {
        Contact contact = new Contact();
        ArrayList<Contact> contacts = getContactsByIds(contactIds);
        Collections.sort(contacts, new MostContactedComparator());

        if (!contacts.isEmpty()) {
            // Keep the id of the contact with the most interactions
            contact.setId(contacts.get(0).getId());
        }

        // A null manual name lets pickDisplayName choose among the contacts.
        String name = pickDisplayName(null, contacts);
        contact.setDisplayName(name);
        // If a contact has a photo, applyPhotoFrom replaces the id set just above with that
        // contact's id. Otherwise the first sorted contact's id stays.
        applyPhotoFrom(contact, contacts);

        String jobTitle = pickJobTitle(contacts);
        contact.setJobTitle(jobTitle);

        String company = pickCompany(contacts);
        contact.setCompany(company);

        MergeEntity entity = new MergeEntity();
        entity.setContacts(contacts);
        entity.setMergedContact(contact);

        return entity;
    }

    /**
     * Standalone similar-names pass with a fresh addedContactIds. The result is not stored in
     * similarNamesMap.
     */
    public LinkedHashMap<Integer, SimilarNamesFilterResult> createSimilarNamesMap(Context context) {
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
        LinkedHashMap<String, ContactAccount> accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        return createSimilarNamesMap(context, accountsMap, underAllAccounts);
    }

    /**
     * Both the initial 0 and the -1 set by clearLastRunDate count as "not run".
     */
    public boolean didAlreadyRun() {
        return lastRunDate > 0;
    }

    /**
     * True only while all four entity lists are null, that is, before the first
     * createMergeEntities. resetLogic does not clear these lists.
     */
    public boolean didClearedFromMemory() {
        return dupContactsEntities == null && dupPhonesEntities == null && dupEmailsEntities == null && similarNamesEntities == null;
    }

    /**
     * Runs the four passes in a fixed order: names, phones, emails, similar names. Each pass skips
     * ids already in addedContactIds, so a contact grouped by name is not offered again by phone.
     * Afterwards it builds the entities, records the finish time and posts DUPLICATES_FOUND on the
     * EventBus.
     */
    public synchronized void findDuplicates(Context context) {

        if (duplicateSearchRunning) return;
        Logger.e("--- start duplicates tool task ---");
        duplicateSearchRunning = true;
        // Must come before the passes: it resets addedContactIds and loads allContacts and
        // ignoreMap, which every pass reads.
        initFindDuplicateProcess(context);

        // The account map is read once and shared by all four passes, so every pass sees the same
        // accounts.
        LinkedHashMap<String, ContactAccount> accountsMap = AccountsLogic.getInstance().getAccountsMap(context);
        initDupContactsMap(context, accountsMap);
        initDupPhonesMap(context, accountsMap);
        initDupEmailsMap(context, accountsMap);
        initSimilarNamesMap(context, accountsMap);

        // Reads the total from the four maps, so it has to follow all four passes.
        sendDuplicatesAnalytics();
        finishFindDuplicateProcess();

        lastRunDate = System.currentTimeMillis();
        duplicateSearchRunning = false;

        EventBus.getDefault().post(new ToolEvent(ToolEvent.DUPLICATES_FOUND));
    }

    /**
     * Saves the total group count (-1 when no map exists), builds the entities from the maps and
     * clears findingDuplicates.
     */
    public void finishFindDuplicateProcess() {
        FilesUtils.saveLastMergeValue(getTotalDuplicatesCount());
        createMergeEntities();
        setDuplicateFound(true);
        findingDuplicates = false;
    }

    /**
     * Collects the entity of every checked item, following the HashMap's iteration order over
     * groups and list order within a group. checkedValues must hold an entry for every item id.
     */
    public ArrayList<MergeEntity> getCheckedEntities() {
        ArrayList<MergeEntity> entities = new ArrayList<>();
        if (mergeItemsMap != null) {
            Collection<ArrayList<MergeItem>> values = mergeItemsMap.values();
            for (ArrayList<MergeItem> arrayList : values) {
                for (MergeItem item : arrayList) {
                    if (checkedValues.get(item.getId())) {
                        entities.add(item.getEntity());
                    }
                }
            }
        }
        return entities;
    }

    /**
     * Counts checked items in the group. Ignored items are unchecked by ignoreMergeEntity, so in
     * practice only valid items are counted. An unknown group gives 0.
     */
    public int getCheckedItemsInGroupCount(long groupId) {
        ArrayList<MergeItem> items = mergeItemsMap.get(groupId);
        int count = 0;
        if (items != null) {
            for (MergeListItem item : items) {
                if (checkedValues.get(item.getId())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns false when there is no selection map yet. Otherwise the id needs an entry.
     */
    public boolean getCheckedValue(long contactId) {
        if (checkedValues == null)
            return false;
        return checkedValues.get(contactId);
    }

    public ArrayList<MergeEntity> getDupContactsEntities() {
        return dupContactsEntities;
    }

    public LinkedHashMap<String, DupContactsFilterResult> getDupContactsMap() {
        return dupContactsMap;
    }

    public ArrayList<MergeEntity> getDupEmailsEntities() {
        return dupEmailsEntities;
    }

    public LinkedHashMap<String, DupEmailsFilterResult> getDupEmailsMap() {
        return dupEmailsMap;
    }

    public ArrayList<MergeEntity> getDupPhonesEntities() {
        return dupPhonesEntities;
    }

    public LinkedHashMap<String, DupPhonesFilterResult> getDupPhonesMap() {
        return dupPhonesMap;
    }

    /**
     * Lists the source contact ids of every checked entity, in the order of getCheckedEntities.
     */
    public ArrayList<Long> getIdsForBackup() {
        ArrayList<Long> backupIds = new ArrayList<>();
        ArrayList<MergeEntity> entities = getCheckedEntities();

        for (MergeEntity entity : entities) {
            for (Contact c : entity.getContacts()) {
                backupIds.add(c.getId());
            }
        }
        return backupIds;
    }

    public long getIgnoredItemFromDetailsId() {
        return ignoredItemFromDetailsId;
    }

    /**
     * The index counts only items that are not ignored. It is -1 if the item is ignored or not in
     * its group.
     */
    public int getItemPositionInGroup(MergeItem item) {
        ArrayList<MergeItem> itemsInGroup = getValidItems(item.getGroupId());
        return itemsInGroup.indexOf(item);
    }

    public MergeEntity getManualMergeEntity() {
        return manualMergeEntity;
    }

    public ArrayList<MergeItem> getMergeItemsFromMap(Long key) {
        return mergeItemsMap.get(key);
    }

    /**
     * Picks the account that receives the merged contact. It counts, per account key, how many of
     * the contacts belong to it, skipping accounts whose package is blacklisted. Only keys shared
     * by all the contacts remain. With none the default account is returned, with one that
     * account, and with several the one holding the most contacts. Example: A in {g, local} and B
     * in {g} gives g a count of 2, which equals the 2 contacts, so g is chosen.
     */
    public ContactAccount getMergedContactAccount(Context context, ArrayList<Contact> contacts) {

        AccountsLogic accountsLogic = AccountsLogic.getInstance();
        LinkedHashMap<Long, HashSet<String>> contactToAccounts =
                accountsLogic.getContactToAccountMap(context);
        HashMap<String, Integer> accountCounts = new HashMap<>();

        for (Contact c : contacts) {
            HashSet<String> keys = contactToAccounts.get(c.getId());
            // Contacts with no account entry add nothing, which leaves every count below
            // contacts.size() and leads to the default account.
            if (keys != null) {
                for (String key : keys) {
                    ContactAccount contactAccount = accountsLogic.getAccountByKey(context, key);
                    if (accountsLogic.isInBlackList(contactAccount.getPackageName())) {
                        continue;
                    }

                    Integer value;
                    if (accountCounts.containsKey(key)) {
                        value = accountCounts.get(key);
                        accountCounts.put(key, ++value);
                    } else {
                        accountCounts.put(key, 1);
                    }
                }
            }
        }

        ArrayList<String> matchingAccounts = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : accountCounts.entrySet()) {
            Integer value = entry.getValue();
            // The count is compared with the size of the list, so every contact has to belong to
            // the account.
            if (value == contacts.size()) {
                matchingAccounts.add(entry.getKey());
            }
        }

        if (matchingAccounts.isEmpty()) {
            return accountsLogic.getDefaultAccount(context);
        }
        if (matchingAccounts.size() == 1) {
            return accountsLogic.getAccountByKey(context, matchingAccounts.get(0));
        }
        ContactAccount bestAccount = null;

        for (String key : matchingAccounts) {
            ContactAccount candidate = accountsLogic.getAccountByKey(context, key);
            // A strictly larger count is needed to replace the current best, so on a tie the key
            // seen first in the HashMap's iteration wins.
            if (bestAccount == null || candidate.getContactsIds().size() > bestAccount.getContactsIds().size()) {
                bestAccount = candidate;
            }
        }

        return bestAccount;
    }

    public ArrayList<MergeEntity> getSimilarNamesEntities() {
        return similarNamesEntities;
    }

    public LinkedHashMap<Integer, SimilarNamesFilterResult> getSimilarNamesMap() {
        return similarNamesMap;
    }

    /**
     * Counts the selected items over all groups.
     */
    public int getTotalCheckedCount() {
        int count = 0;
        Collection<Boolean> values = checkedValues.values();
        for (Boolean value : values) {
            if (value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts groups, not contacts: 2 name groups plus 1 phone group gives 3. It returns -1 only
     * while all four maps are null.
     */
    public int getTotalDuplicatesCount() {
        int duplicateCount;
        if (dupContactsMap == null && dupPhonesMap == null && dupEmailsMap == null && similarNamesMap == null) {
            duplicateCount = -1;
        } else {
            duplicateCount = 0;
            if (dupContactsMap != null) {
                duplicateCount += dupContactsMap.size();
            }
            if (dupPhonesMap != null) {
                duplicateCount += dupPhonesMap.size();
            }
            if (dupEmailsMap != null) {
                duplicateCount += dupEmailsMap.size();
            }
            if (similarNamesMap != null) {
                duplicateCount += similarNamesMap.size();
            }
        }
        return duplicateCount;
    }

    /**
     * Returns the group's items that are not ignored, in list order. An unknown group gives an
     * empty list, but mergeItemsMap itself must exist.
     */
    public ArrayList<MergeItem> getValidItems(long groupId) {
        ArrayList<MergeItem> items = mergeItemsMap.get(groupId);
        ArrayList<MergeItem> validItems = new ArrayList<MergeItem>();
        if (items != null) {
            for (MergeItem item : items) {
                if (!item.isIgnored()) {
                    validItems.add(item);
                }
            }
        }
        return validItems;
    }

    public int getValidMergeItemsCount(Long groupId) {
        return getValidItems(groupId).size();
    }

    /**
     * Starting with an empty map lets every contact be grouped again in the passes that follow.
     */
    public void initAddedMap() {
        addedContactIds = new LinkedHashMap<>();
    }

    /**
     * Replaces the snapshot with BackThreadLogic's current map. Every id lookup here goes through
     * it.
     */
    public void initAllContactsMap(Context context) {
        allContacts = BackThreadLogic.getInstance().getAllContactsMap(context);
    }

    /**
     * Falls back to the application context. Without any context it returns an empty map and
     * leaves dupContactsMap unchanged. Unlike createDupContactsMap(Context), it does not reset
     * addedContactIds, so it depends on initFindDuplicateProcess having run.
     */
    public LinkedHashMap<String, DupContactsFilterResult> initDupContactsMap(
            Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        dupContactsMap = createDupContactsMap(context, accountsMap, underAllAccounts);
        return dupContactsMap;
    }

    /**
     * Same context fallback. It stores the email result in dupEmailsMap and keeps the
     * addedContactIds built by earlier passes.
     */
    public LinkedHashMap<String, DupEmailsFilterResult> initDupEmailsMap(
            Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        dupEmailsMap = createDupEmailsMap(context, accountsMap, underAllAccounts);
        return dupEmailsMap;
    }

    /**
     * Same context fallback. It stores the phone result in dupPhonesMap.
     */
    public LinkedHashMap<String, DupPhonesFilterResult> initDupPhonesMap(
            Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        dupPhonesMap = createDupPhonesMap(context, accountsMap, underAllAccounts);
        return dupPhonesMap;
    }

    /**
     * Prepares the state for a full search: clears modified, raises findingDuplicates, and reloads
     * the added-id set, the contacts and the ignore map.
     */
    public void initFindDuplicateProcess(Context context) {
        modified = false;
        findingDuplicates = true;
        initAddedMap();
        initAllContactsMap(context);
        initIgnoreMap();
    }

    /**
     * Replaces the in-memory map with the one read from the file. If nothing could be read, it
     * starts an empty map and writes it out.
     */
    public void initIgnoreMap() {
        //noinspection unchecked
        ignoreMap = (HashMap<Long, HashSet<Long>>) FilesUtils.loadMergeIgnoreMapFromFile();
        if (ignoreMap == null) {
            ignoreMap = new HashMap<>();
            FilesUtils.saveMergeIgnoreMapToFile(ignoreMap);
        }
    }

    public void initItemsMap() {
        mergeItemsMap = new HashMap<>();
    }

    /**
     * Same context fallback. It stores the similar-names result in similarNamesMap.
     */
    public LinkedHashMap<Integer, SimilarNamesFilterResult> initSimilarNamesMap(
            Context context, LinkedHashMap<String, ContactAccount> accountsMap) {
        if (context == null) {
            context = SimplerApplication.getContext();
        }
        if (context == null) {
            return new LinkedHashMap<>();
        }
        boolean underAllAccounts = SettingsLogic.getInstance().getBetweenAccounts();
        similarNamesMap = createSimilarNamesMap(context, accountsMap, underAllAccounts);
        return similarNamesMap;
    }

    /**
     * Clears every selection but keeps an existing items map. It creates the items map only if
     * none exists.
     */
    public void initUiMapsMap() {
        checkedValues = new HashMap<>();
        if (mergeItemsMap == null) {
            initItemsMap();
        }
    }

    /**
     * True once any item of the group is checked. An unknown group gives false.
     */
    public boolean isAtLeastOneChecked(long groupId) {
        ArrayList<MergeItem> items = mergeItemsMap.get(groupId);
        if (items != null) {
            for (MergeListItem item : items) {
                if (checkedValues.get(item.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDuplicatesFound() {
        return duplicatesFound;
    }

    public boolean isFindingDuplicates() {
        return findingDuplicates;
    }

    /**
     * True when every item is ignored or the group has no items. The group id must be present in
     * mergeItemsMap, which initSelectedMap ensures for ids 0 to 3.
     */
    public boolean isGroupEmpty(long groupId) {
        ArrayList<MergeItem> items = getMergeItemsFromMap(groupId);
        for (MergeItem item : items) {
            if (!item.isIgnored()) {
                return false;
            }
        }
        return true;
    }

    public boolean isMergeActivityVisible() {
        return mergeActivityVisible;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Only the static reference is cleared. Code still holding this object keeps its state.
     */
    @Override
    public void killLogic() {
        instance = null;
    }

    /**
     * Mirrors addToIgnoreMap: it removes both directions of every pair and then writes the map to
     * its file.
     */
    public void removeFromIgnoreMap(ArrayList<Contact> contacts) {
        for (Contact c : contacts) {
            for (Contact c2 : contacts) {
                long id1 = c.getId();
                long id2 = c2.getId();
                if (id1 != id2) {
                    removeIgnorePair(id1, id2);
                }
            }
        }
        FilesUtils.saveMergeIgnoreMapToFile(ignoreMap);
    }

    /**
     * Clears the flags and drops ignoreMap so that it is read from its file next time. The maps,
     * entities, selection, manualMergeEntity and lastRunDate are kept.
     */
    public void resetLogic() {
        findingDuplicates = false;
        modified = false;
        mergeEntitiesCreated = false;
        duplicatesFound = false;
        mergeActivityVisible = false;
        ignoreMap = null;
        ignoredItemFromDetailsId = -1;
    }

    /**
     * Only the first search ever stores its group count. The preference flag then stays false, so
     * later runs write nothing.
     */
    public void sendDuplicatesAnalytics() {
        boolean firstUse = FilesUtils.getBooleanFromPreferences("duplicates_found_first_time", true);
        if (firstUse) {
            FilesUtils.saveToPreferences("first_use_duplicate_count", getTotalDuplicatesCount());
            FilesUtils.saveToPreferences("duplicates_found_first_time", false);
        }
    }

    /**
     * Does nothing before initSelectedMap or initUiMapsMap has created the map.
     */
    public void setCheckedValue(long contactId, boolean value) {
        if (checkedValues != null) {
            checkedValues.put(contactId, value);
        }
    }

    public void setDuplicateFound(boolean duplicatesFound) {
        this.duplicatesFound = duplicatesFound;
    }

    public void setIgnoredItemFromDetailsId(long ignoredItemFromDetailsId) {
        this.ignoredItemFromDetailsId = ignoredItemFromDetailsId;
    }

    public void setMergeActivityVisible(boolean mergeActivityVisible) {
        this.mergeActivityVisible = mergeActivityVisible;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setRefreshFilterList(boolean refreshFilterList) {
        this.refreshFilterList = refreshFilterList;
    }

    public boolean shouldRefreshFilterList() {
        return refreshFilterList;
    }

    /**
     * The merge runs on BackThreadLogic, while the resets run at once on the calling thread.
     * Because resetLogic keeps the entities, the selection and manualMergeEntity, the merge
     * methods can still read them.
     */
    public void startMergeContactsRunnable(boolean isManual) {
        BackThreadLogic.getInstance().execute(new MergeContactsRunnable(isManual));
        AccountsLogic.getInstance().resetLogic();
        MergeLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();
        RateLogic.getInstance().increaseUserActions();
    }

    /**
     * Keeps the first phone for each phone key, in the sorted contact order. Contacts whose
     * hasPhones is false are skipped even if they hold a list.
     */
    private ArrayList<ContactPhone> mergePhones(ArrayList<Contact> contacts) {
        ArrayList<ContactPhone> result = new ArrayList<>();

        for (Contact c : contacts) {
            if (!c.hasPhones()) {
                continue;
            }
            if (c.getPhones() == null) {
                continue;
            }
            for (ContactPhone phone : c.getPhones()) {
                if (isNewPhone(result, phone)) {
                    result.add(phone);
                }
            }
        }
        return result;
    }

    /**
     * The first contact in the given order that has a photo lends its id and lookup key. With no
     * photo, target's id is left as it was: 0 for a new Contact, or the id already set by
     * createMergedEntity.
     */
    private void applyPhotoFrom(Contact target, ArrayList<Contact> sourceContacts) {

        target.setHasPhoto(false);
        for (Contact c : sourceContacts) {
            if (c.hasPhoto()) {
                target.setId(c.getId());
                target.setLookupKey(c.getLookupKey());
                target.setHasPhoto(true);
                break;
            }
        }
    }

    /**
     * Websites that differ only in letter case count as one, and the first spelling is kept.
     */
    private ArrayList<String> mergeWebsites(ArrayList<Contact> contacts) {
        ArrayList<String> result = new ArrayList<String>();
        for (Contact c : contacts) {
            if (c.getWebsites() == null) {
                continue;
            }
            for (String website : c.getWebsites()) {
                boolean exist = false;
                for (String website2 : result) {
                    String lowerCaseWebsite = website.toLowerCase(Locale.getDefault());
                    String lowerCaseWebsite2 = website2.toLowerCase(Locale.getDefault());
                    if (lowerCaseWebsite2.equals(lowerCaseWebsite)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    result.add(website);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Compares addresses without regard to case. Null entries already in the list are skipped, but
     * the candidate's address must not be null.
     */
    private boolean isNewEmail(ArrayList<ContactEmail> emails, ContactEmail email) {
        for (ContactEmail email2 : emails) {
            if (email2 == null) {
                continue;
            }
            String lowerCaseEmail1 = email2.getEmailAddress().toLowerCase(Locale.getDefault());
            String lowerCaseEmail2 = email.getEmailAddress().toLowerCase(Locale.getDefault());
            if (lowerCaseEmail1.equals(lowerCaseEmail2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two numbers count as the same when getPhoneNumberMapKey gives equal keys. A phone whose key
     * is null is reported as not new, so it never enters a merged list.
     */
    private boolean isNewPhone(ArrayList<ContactPhone> phones, ContactPhone phone) {
        String mapKey = StringsUtils.getPhoneNumberMapKey(phone.getNumber(), 9);
        if (mapKey == null) {
            return false;
        }

        for (ContactPhone phone2 : phones) {
            String mapKey2 = StringsUtils.getPhoneNumberMapKey(phone2.getNumber(), 9);
            if (mapKey2 == null) {
                continue;
            }
            if (mapKey2.contentEquals(mapKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one direction only. addToIgnoreMap supplies the reverse pair, and the map is loaded
     * first if this is its first use.
     */
    private void addIgnorePair(long id1, long id2) {
        if (ignoreMap == null) {
            initIgnoreMap();
        }
        HashSet<Long> ids;
        if (ignoreMap.containsKey(id1)) {
            ids = ignoreMap.get(id1);
        } else {
            ids = new HashSet<>();
        }
        ids.add(id2);
        ignoreMap.put(id1, ids);
    }

    /**
     * Equal strings return false. A pair is similar if the whole names are close, meaning the
     * length difference and edit distance are within nameTolerance and the word counts are equal,
     * or if the words match through areWordListsSimilar with the shorter list checked word by
     * word. With nameTolerance 1, "john smith" and "jon smith" differ in length by 1 and have
     * distance 1, so they are similar. "john smith" and "john smith jr" pass through the word
     * check instead.
     */
    private boolean isSimilarName(String string1, String string2) {
        if (string1.equals(string2)) {
            return false;
        }

        int diff = Math.abs(string1.length() - string2.length());
        ArrayList<String> words1 = StringsUtils.splitDisplayName(string1);
        ArrayList<String> words2 = StringsUtils.splitDisplayName(string2);

        if (diff <= nameTolerance && words1.size() == words2.size()) {
            int result = StringsUtils.getLevenshteinDistance(string1, string2);
            if (result <= nameTolerance) {
                return true;
            }
        }
        if (words1.size() < words2.size()) {
            return areWordListsSimilar(words1, words2);
        }
        // With equal word counts, the second name's words are the ones that each need a partner.
        return areWordListsSimilar(words2, words1);

    }

    /**
     * Each email group becomes an entity whose duplicate value is the address spelling stored for
     * its key.
     */
    private ArrayList<MergeEntity> createDupEmailsEntities() {
        ArrayList<MergeEntity> entities = new ArrayList<>();
        if (dupEmailsMap != null) {
            Collection<DupEmailsFilterResult> values = dupEmailsMap.values();
            for (DupEmailsFilterResult result : values) {
                MergeEntity entity = createMergedEntity(result.getContactsIds());
                entity.setDuplicateValue(result.getDupValue());
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Each phone group becomes an entity whose duplicate value is the original number string.
     */
    private ArrayList<MergeEntity> createDupPhonesEntities() {
        ArrayList<MergeEntity> entities = new ArrayList<>();
        if (dupPhonesMap != null) {
            Collection<DupPhonesFilterResult> values = dupPhonesMap.values();
            for (DupPhonesFilterResult result : values) {
                MergeEntity entity = createMergedEntity(result.getContactsIds());
                entity.setDuplicateValue(result.getDupValue());
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Name groups carry no duplicate value, since the shared name is shown instead.
     */
    private ArrayList<MergeEntity> createDupContactsEntities() {
        ArrayList<MergeEntity> entities = new ArrayList<>();
        if (dupContactsMap != null) {
            Collection<DupContactsFilterResult> values = dupContactsMap.values();
            for (DupContactsFilterResult result : values) {
                MergeEntity entity = createMergedEntity(result.getContactsIds());
                entity.setDuplicateValue(null);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Similar-name pairs carry no duplicate value either.
     */
    private ArrayList<MergeEntity> createSimilarNamesEntities() {
        ArrayList<MergeEntity> entities = new ArrayList<>();
        if (similarNamesMap != null) {
            Collection<SimilarNamesFilterResult> values = similarNamesMap.values();
            for (SimilarNamesFilterResult result : values) {
                MergeEntity entity = createMergedEntity(result.getContactsIds());
                entity.setDuplicateValue(null);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Groups contacts whose display names are equal after lower-casing in the default locale.
     * dupContactsMapForFrequency records every name seen with its ids, and a name moves to
     * tempResult once it has two ids. Example: "Ann Lee" and "ann lee" share the key "ann lee".
     * The final loop removes ignored pairs, drops groups left with one id and fills in the display
     * fields.
     */
    public LinkedHashMap<String, DupContactsFilterResult> createDupContactsMap(
            Context context,
            LinkedHashMap<String, ContactAccount> accountsMap,
            boolean underAllAccounts) {
        LinkedHashMap<String, DupContactsFilterResult> result = new LinkedHashMap<>();
        LinkedHashMap<String, DupContactsFilterResult> tempResult = new LinkedHashMap<>();
        ArrayList<LinkedHashMap<String, DupContactsFilterResult>> tempMaps = new ArrayList<>();
        LinkedHashMap<String, DupContactsFilterResult> dupContactsMapForFrequency =
                new LinkedHashMap<>();

        if (accountsMap != null) {
            for (ContactAccount contactAccount : accountsMap.values()) {

                if (isAccountSelected(context, contactAccount.getKey())) {
                    ArrayList<Contact> contacts =
                            getContactsByIds(contactAccount.getContactsIds());
                    for (Contact contact : contacts) {
                        long id = contact.getId();
                        // The test is on the incoming contact only, so a third contact with the
                        // same name still joins a group whose first two members are already
                        // marked.
                        if (addedContactIds.containsKey(id)) {
                            continue;
                        }
                        String displayName = contact.getDisplayName();
                        // Contacts without a display name are never grouped by name.
                        if (displayName == null) continue;
                        String keyPairDisplayName =
                                displayName.toLowerCase(Locale.getDefault());

                        // If this key is already contained, override the value
                        if (dupContactsMapForFrequency.containsKey(keyPairDisplayName)) {
                            DupContactsFilterResult filterResult =
                                    dupContactsMapForFrequency.get(keyPairDisplayName);
                            // add the contact ID only if it's not already on the map
                            ArrayList<Long> contactsIds = filterResult.getContactsIds();
                            boolean shouldAdd = true;
                            for (long itemContactId : contactsIds) {
                                if (itemContactId == id) {
                                    shouldAdd = false;
                                    break;
                                }
                            }
                            if (shouldAdd) {
                                contactsIds.add(id);
                            }

                            // Add the filterResult to the result only if the contact ids are bigger than 1
                            if (contactsIds.size() > 1) {
                                // The result is keyed by the lower-cased name, like the group, and
                                // every member is marked so that no later pass groups it again.
                                tempResult.put(keyPairDisplayName, filterResult);
                                for (long memberId : contactsIds) {
                                    addedContactIds.put(memberId, memberId);
                                }
                            }
                        }
                        // Add a new filterResult with the new key
                        else {
                            DupContactsFilterResult filterResult = new DupContactsFilterResult();
                            ArrayList<Long> ids = new ArrayList<>();
                            ids.add(id);
                            filterResult.setContactsIds(ids);
                            dupContactsMapForFrequency.put(keyPairDisplayName, filterResult);
                        }
                    }
                }

                // In per-account mode, the name record and the finished groups are both reset, so
                // equal names in different accounts are not grouped together.
                if (!underAllAccounts) {
                    tempMaps.add(new LinkedHashMap<>(tempResult));
                    tempResult = new LinkedHashMap<>();
                    dupContactsMapForFrequency = new LinkedHashMap<>();
                }
            }
        }

        if (!underAllAccounts) {
            tempResult = new LinkedHashMap<>();
            for (LinkedHashMap<String, DupContactsFilterResult> tempMap : tempMaps) {
                putAllKeepingEqualKeys(tempResult, tempMap);
            }
        }

        // Keys may carry a "#n" suffix from putAllKeepingEqualKeys. The suffixed key is kept as
        // the result key.
        for (Map.Entry<String, DupContactsFilterResult> entry : tempResult.entrySet()) {
            String displayName = entry.getKey();
            DupContactsFilterResult filterResult = entry.getValue();
            ArrayList<Long> ids = filterResult.getContactsIds();
            // Ignored pairs are removed from the group's own list in place, before the size check
            // decides whether the group survives.
            removeIgnoredIds(ids);
            if (ids.size() > 1) {
                filterResult.setContactsIds(ids);
                ArrayList<Contact> contacts = getContactsByIds(ids);
                // The preview is the first member with a photo, or the first member when none has
                // one. Its name becomes the group's name.
                Contact previewContact = null;
                for (Contact contact : contacts) {
                    filterResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                if (previewContact == null) {
                    previewContact = contacts.get(0);
                }

                filterResult.setPreviewContactId(previewContact.getId());
                filterResult.setHasPhoto(previewContact.hasPhoto());
                filterResult.setName(previewContact.getDisplayName());

                result.put(displayName, filterResult);
            }
        }
        return result;
    }

    /**
     * Groups contacts that share an email key from getEmailAddressMapKey. A contact joins an
     * existing key only if it is not the same contact and its display name differs from every
     * member's, and subject to the lone-member rule below. Example: two contacts named "Ann" and
     * "Ann Lee" with the same address form a group, while two contacts both named "Ann" do not.
     */
    public LinkedHashMap<String, DupEmailsFilterResult> createDupEmailsMap(
            Context context,
            LinkedHashMap<String, ContactAccount> accountsMap,
            boolean underAllAccounts) {

        ContentResolver cr = context.getContentResolver();
        // Only contacts that have at least one address are considered, and only if they are in
        // allContacts.
        HashMap<Long, ArrayList<String>> contactsEmails = loadEmailsByContact(cr);

        LinkedHashMap<String, DupEmailsFilterResult> result = new LinkedHashMap<>();
        LinkedHashMap<String, DupEmailsFilterResult> tempResult = new LinkedHashMap<>();
        ArrayList<LinkedHashMap<String, DupEmailsFilterResult>> tempMaps = new ArrayList<>();
        LinkedHashMap<String, DupEmailsFilterResult> dupContactsMapForFrequency =
                new LinkedHashMap<>();
        // Key to original address. Each later spelling overwrites the earlier one, so the value
        // shown is the last spelling seen for that key.
        HashMap<String, String> emailMap = new HashMap();

        if (accountsMap != null && accountsMap.values() != null) {
            for (ContactAccount contactAccount : accountsMap.values()) {
                if (isAccountSelected(context, contactAccount.getKey())) {

                    ArrayList<Contact> contacts =
                            getContactsByIds(contactAccount.getContactsIds());
                    for (Contact contact : contacts) {
                        long id = contact.getId();

                        if (!contactsEmails.containsKey(id)) {
                            continue;
                        }

                        if (addedContactIds.containsKey(id)) {
                            continue;
                        }

                        ArrayList<String> emails = contactsEmails.get(id);
                        for (String originEmail : emails) {
                            String mapKey = StringsUtils.getEmailAddressMapKey(originEmail);
                            // Addresses that give no key are skipped.
                            if (mapKey == null) {
                                continue;
                            }
                            emailMap.put(mapKey, originEmail);

                            // * Existing contact match case *
                            // If this key is already contained, override the value
                            if (dupContactsMapForFrequency.containsKey(mapKey)) {
                                DupEmailsFilterResult filterResult =
                                        dupContactsMapForFrequency.get(mapKey);

                                // A contact already grouped (by an earlier address) joins no
                                // other group, nor does any contact join a lone member grouped
                                // elsewhere, so no contact lands in two groups.
                                ArrayList<Long> memberIds = filterResult.getContactsIds();
                                boolean shouldAdd = !addedContactIds.containsKey(id)
                                        && !(memberIds.size() == 1 && addedContactIds.containsKey(memberIds.get(0)));
                                ArrayList<Contact> filterContacts =
                                        getContactsByIds(filterResult.getContactsIds());
                                for (Contact filterContact : filterContacts) {
                                    String displayName = contact.getDisplayName();
                                    String filterDisplayName = filterContact.getDisplayName();
                                    boolean matchingDisplayNames = false;
                                    if (displayName != null && filterDisplayName != null) {
                                        if (!displayName.isEmpty() && !filterDisplayName.isEmpty()) {
                                            if (filterDisplayName.equals(displayName)) {
                                                matchingDisplayNames = true;
                                            }
                                        }
                                    }
                                    boolean isSameContact = filterContact.getId() == id;
                                    // One shared exact display name is enough to keep the contact
                                    // out, and empty names never count as shared.
                                    if (isSameContact || matchingDisplayNames) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                                if (shouldAdd) {
                                    filterResult.getContactsIds().add(id);
                                }

                                // A group enters the results only once it has a second member.
                                // Every member is then marked in addedContactIds.
                                if (filterResult.getContactsIds().size() > 1) {
                                    // The group's value is refreshed each time a member is added,
                                    // using the spelling currently stored for the key.
                                    filterResult.setDupValue(emailMap.get(mapKey));
                                    tempResult.put(mapKey, filterResult);
                                    for (long memberId : filterResult.getContactsIds()) {
                                        addedContactIds.put(memberId, memberId);
                                    }
                                }
                            }
                            // Add a new filterResult with the new key
                            else {

                                DupEmailsFilterResult filterResult = new DupEmailsFilterResult();
                                // The group's name stays this key. Unlike in the name pass, the
                                // final loop does not replace it.
                                filterResult.setName(mapKey);
                                ArrayList<Long> ids = new ArrayList<>();
                                ids.add(contact.getId());
                                filterResult.setContactsIds(ids);
                                dupContactsMapForFrequency.put(mapKey, filterResult);
                            }
                        }
                    }
                }

                // In per-account mode, the groups and the key record are reset per account, while
                // emailMap is kept across accounts.
                if (!underAllAccounts) {
                    tempMaps.add(new LinkedHashMap<>(tempResult));
                    tempResult = new LinkedHashMap<>();
                    dupContactsMapForFrequency = new LinkedHashMap<>();
                }
            }
        }

        if (!underAllAccounts) {
            tempResult = new LinkedHashMap<>();
            for (LinkedHashMap<String, DupEmailsFilterResult> tempMap : tempMaps) {
                putAllKeepingEqualKeys(tempResult, tempMap);
            }
        }

        // Same final step as the name pass: remove ignored pairs, require two ids, pick the
        // preview. Here the group's name is left unchanged.
        for (Map.Entry<String, DupEmailsFilterResult> entry : tempResult.entrySet()) {
            String displayName = entry.getKey();
            DupEmailsFilterResult filterResult = entry.getValue();
            ArrayList<Long> ids = filterResult.getContactsIds();
            removeIgnoredIds(ids);
            if (ids.size() > 1) {
                filterResult.setContactsIds(ids);
                ArrayList<Contact> contacts = getContactsByIds(ids);
                Contact previewContact = null;
                for (Contact contact : contacts) {
                    filterResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                if (previewContact == null) {
                    previewContact = contacts.get(0);
                }
                filterResult.setPreviewContactId(previewContact.getId());
                filterResult.setHasPhoto(previewContact.hasPhoto());

                result.put(displayName, filterResult);
            }

        }

        return result;
    }

    /**
     * Groups contacts that share a phone key from getPhoneNumberMapKey. Unlike the other passes,
     * it walks the account's raw ids, and ids missing from allContacts fall out because
     * contactsPhones has no entry for them. Keys become groups only in addPhoneGroups, which runs
     * after each account in per-account mode or once after all accounts otherwise.
     */
    public LinkedHashMap<String, DupPhonesFilterResult> createDupPhonesMap(
            Context context,
            LinkedHashMap<String, ContactAccount> accountsMap,
            boolean underAllAccounts) {

        ContentResolver cr = context.getContentResolver();
        HashMap<Long, ArrayList<String>> contactsPhones = loadPhonesByContact(cr);

        LinkedHashMap<String, DupPhonesFilterResult> result = new LinkedHashMap<>();
        LinkedHashMap<String, DupPhonesFilterResult> tempResult = new LinkedHashMap<>();
        ArrayList<LinkedHashMap<String, DupPhonesFilterResult>> tempMaps = new ArrayList<>();
        LinkedHashMap<String, LinkedHashMap<Long, Long>> dupContactsMapForFrequency =
                new LinkedHashMap<>();
        // Key to original number. This map is never reset between accounts, so the string shown is
        // the last spelling seen for that key so far.
        HashMap<String, String> phoneMap = new HashMap<>();

        if (accountsMap != null && accountsMap.values() != null) {
            for (ContactAccount contactAccount : accountsMap.values()) {
                if (isAccountSelected(context, contactAccount.getKey())) {
                    Collection<Long> contactIds = contactAccount.getContactsIds();

                    for (long id : contactIds) {
                        if (!contactsPhones.containsKey(id)) {
                            continue;
                        }

                        if (addedContactIds.containsKey(id)) {
                            continue;
                        }

                        ArrayList<String> phones = contactsPhones.get(id);
                        for (String originPhoneNumber : phones) {
                            String mapKey = StringsUtils.getPhoneNumberMapKey(originPhoneNumber, 9);
                            // Keys shorter than 5 characters are too short to be compared and are
                            // skipped.
                            if (mapKey == null || mapKey.length() < 5) {
                                continue;
                            }
                            phoneMap.put(mapKey, originPhoneNumber);
                            // If this key is already contained, override the value
                            if (dupContactsMapForFrequency.containsKey(mapKey)) {
                                LinkedHashMap<Long, Long> contactsIds =
                                        dupContactsMapForFrequency.get(mapKey);
                                // A lone member already grouped by its other number is not
                                // joined, so it does not land in two groups.
                                if (contactsIds.size() == 1
                                        && addedContactIds.containsKey(contactsIds.keySet().iterator().next())) {
                                    // The lone member was already grouped under another number, so
                                    // this number opens no second group for it. The contact's next
                                    // number is tried instead.
                                    continue;
                                }

                                if (!contactsIds.containsKey(id)) {
                                    contactsIds.put(id, id);
                                    // When the second id arrives, both ids are marked. The line
                                    // after this marks each later joiner as well.
                                    if (contactsIds.size() == 2) {
                                        for (long itemContactId : contactsIds.values()) {
                                            addedContactIds.put(itemContactId, itemContactId);
                                        }
                                    }
                                    addedContactIds.put(id, id);
                                } else {
                                    // The same contact listing one number twice does not join its
                                    // own group.
                                    continue;
                                }
                                // After joining one group, the contact's other numbers are not
                                // examined, so it belongs to one phone group only.
                                break;
                            } else {
                                LinkedHashMap<Long, Long> contactsIds = new LinkedHashMap<>();
                                contactsIds.put(id, id);
                                dupContactsMapForFrequency.put(mapKey, contactsIds);
                            }
                        }
                    }
                }

                if (!underAllAccounts) {
                    addPhoneGroups(dupContactsMapForFrequency, phoneMap, tempResult);
                    tempMaps.add(new LinkedHashMap<>(tempResult));
                    tempResult = new LinkedHashMap<>();
                    dupContactsMapForFrequency = new LinkedHashMap<>();
                }
            }
        }

        // In shared-account mode the groups are built here, once, from the record of all accounts.
        if (!underAllAccounts) {
            tempResult = new LinkedHashMap<>();
            for (LinkedHashMap<String, DupPhonesFilterResult> tempMap : tempMaps) {
                putAllKeepingEqualKeys(tempResult, tempMap);
            }
        } else {
            addPhoneGroups(dupContactsMapForFrequency, phoneMap, tempResult);
        }

        for (Map.Entry<String, DupPhonesFilterResult> entry : tempResult.entrySet()) {
            String displayName = entry.getKey();
            DupPhonesFilterResult filterResult = entry.getValue();
            ArrayList<Long> contactIds = filterResult.getContactsIds();
            removeIgnoredIds(contactIds);
            if (contactIds.size() > 1) {
                filterResult.setContactsIds(contactIds);
                ArrayList<Contact> contacts = getContactsByIds(contactIds);
                // Skips a group whose ids no longer resolve in allContacts, so the preview below
                // has a contact to use.
                if (contacts == null || contacts.isEmpty()) {
                    continue;
                }
                Contact previewContact = null;
                for (Contact contact : contacts) {
                    filterResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                if (previewContact == null) {
                    previewContact = contacts.get(0);
                }
                filterResult.setPreviewContactId(previewContact.getId());
                filterResult.setHasPhoto(previewContact.hasPhoto());
                result.put(displayName, filterResult);
            }
        }
        return result;
    }

    /**
     * Compares contacts that share a name word, using isSimilarName. It reads both tolerances from
     * settings and returns nothing when nameTolerance is 0. Each match forms a pair of exactly two
     * contacts, and both are marked, so a contact enters at most one pair in this pass. Pairs are
     * keyed 0, 1, 2 … in the order they are found.
     */
    public LinkedHashMap<Integer, SimilarNamesFilterResult> createSimilarNamesMap(
            Context context,
            LinkedHashMap<String, ContactAccount> accountsMap, boolean underAllAccounts) {
        LinkedHashMap<Integer, SimilarNamesFilterResult> result = new LinkedHashMap<>();

        // The index is built before the tolerance check, so it is built even when the pass is
        // turned off.
        LinkedHashMap<String, LinkedHashMap<Long, Contact>> nameIndex = buildNameIndex(context, accountsMap, underAllAccounts);

        nameTolerance = getNameTolerance();
        wordTolerance = getWordTolerance();

        if (nameTolerance == 0) {
            return result;
        }

        int counter = 0;
        for (LinkedHashMap<Long, Contact> contactsHashMap : nameIndex.values()) {
            // A word shared by fewer than two contacts cannot produce a pair.
            if (contactsHashMap.size() <= 1) {
                continue;
            }
            else {
                ArrayList<Contact> contacts = new ArrayList<>(contactsHashMap.values());

                for (int i = 0; i < contacts.size(); i++) {
                    Contact c1 = contacts.get(i);
                    if (addedContactIds.containsKey(c1.getId())) {
                        continue;
                    }
                    for (int j = i + 1; j < contacts.size(); j++) {
                        Contact c2 = contacts.get(j);
                        // c1 is rechecked because a pair formed earlier in this loop marks it, and
                        // once it is paired nothing else is tried for it.
                        if (addedContactIds.containsKey(c1.getId())) {
                            break;
                        }
                        if (addedContactIds.containsKey(c2.getId())) {
                            continue;
                        }
                        // buildNameIndex skips null display names, so these names are never null.
                        String name1 = c1.getDisplayName().toLowerCase(Locale.getDefault());
                        String name2 = c2.getDisplayName().toLowerCase(Locale.getDefault());
                        if (isSimilarName(name1, name2)) {
                            ArrayList<Long> ids = new ArrayList<>();
                            ids.add(c1.getId());
                            ids.add(c2.getId());
                            SimilarNamesFilterResult filterResult = new SimilarNamesFilterResult();
                            filterResult.setName(String.valueOf(counter));
                            filterResult.setContactsIds(ids);
                            result.put(counter, filterResult);
                            addedContactIds.put(c1.getId(), c1.getId());
                            addedContactIds.put(c2.getId(), c2.getId());
                            counter++;
                        }
                    }
                }
            }
        }

        // Ignored pairs drop to one id and are left out, so the surviving keys may have gaps: 0
        // and 2 remain if pair 1 was ignored.
        Set<Map.Entry<Integer, SimilarNamesFilterResult>> entries = result.entrySet();

        LinkedHashMap<Integer, SimilarNamesFilterResult> newResult = new LinkedHashMap<>();
        for (Map.Entry<Integer, SimilarNamesFilterResult> entry : entries) {
            int mapKey = entry.getKey();
            SimilarNamesFilterResult filterResult = entry.getValue();
            ArrayList<Long> contactIds = filterResult.getContactsIds();
            removeIgnoredIds(contactIds);
            if (contactIds.size() > 1) {
                filterResult.setContactsIds(contactIds);
                ArrayList<Contact> contacts = getContactsByIds(contactIds);
                if (contacts == null || contacts.isEmpty()) {
                    continue;
                }
                Contact previewContact = null;
                for (Contact contact : contacts) {
                    filterResult.appendContactName(contact.getDisplayName());
                    if (previewContact == null && contact.hasPhoto()) {
                        previewContact = contact;
                    }
                }
                if (previewContact == null) {
                    previewContact = contacts.get(0);
                }
                filterResult.setPreviewContactId(previewContact.getId());
                filterResult.setHasPhoto(previewContact.hasPhoto());
                // This replaces the counter string set in the pair loop with the preview contact's name.
                filterResult.setName(previewContact.getDisplayName());
                newResult.put(mapKey, filterResult);
            }
        }
        return newResult;
    }

    /**
     * A non-null manual name is returned even if it is empty. Otherwise the first non-empty name
     * of a contact with a structured name wins, and failing that, the first non-empty name. With
     * no name at all the result is null.
     */
    private String pickDisplayName(String manualName, ArrayList<Contact> contacts) {
        if (manualName != null) {
            return manualName;
        }
        for (Contact c : contacts) {
            String name = c.getDisplayName();
            if (name != null && !name.isEmpty() && c.hasStructuredName()) {
                return name;
            }
        }
        for (Contact c : contacts) {
            String name = c.getDisplayName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Takes the first non-empty job title in the given order, or null.
     */
    private String pickJobTitle(ArrayList<Contact> contacts) {
        for (Contact c : contacts) {
            String jobTitle = c.getJobTitle();
            if (jobTitle != null && !jobTitle.isEmpty()) {
                return jobTitle;
            }
        }
        return null;
    }

    /**
     * Takes the first non-empty company in the given order, or null.
     */
    private String pickCompany(ArrayList<Contact> contacts) {
        for (Contact c : contacts) {
            String company = c.getCompany();
            if (company != null && !company.isEmpty()) {
                return company;
            }
        }
        return null;
    }

    /**
     * Collects every address once, ignoring case, in sorted contact order. The result is an empty
     * list, not null, when no source has emails.
     */
    private ArrayList<ContactEmail> mergeEmails(ArrayList<Contact> contacts) {
        ArrayList<ContactEmail> result = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.getEmails() == null) {
                continue;
            }
            for (ContactEmail email : c.getEmails()) {
                if (isNewEmail(result, email)) {
                    result.add(email);
                }
            }
        }
        return result;
    }

    /**
     * The merged contact is a favorite if any source is one.
     */
    private boolean anyFavorite(ArrayList<Contact> contacts) {
        for (Contact c : contacts) {
            if (c.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the first birthday found, in sorted contact order. All other events from every
     * source are added as they are, without de-duplication. getEvents must be non-null whenever
     * hasEvents is true.
     */
    private ArrayList<ContactEvent> mergeEvents(ArrayList<Contact> contacts) {
        ArrayList<ContactEvent> result = new ArrayList<>();
        boolean birthdayAdded = false;
        for (Contact c : contacts) {
            if (!c.hasEvents()) {
                continue;
            }
            for (ContactEvent event : c.getEvents()) {
                if (event.isBirthday()) {
                    if (!birthdayAdded) {
                        result.add(event);
                        birthdayAdded = true;
                    }
                } else {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /**
     * IM entries are compared by value, ignoring case, and the first one is kept. The result is
     * null when none exist.
     */
    private ArrayList<ContactIm> mergeIms(ArrayList<Contact> contacts) {
        ArrayList<ContactIm> result = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.getIm() == null) {
                continue;
            }
            for (ContactIm im : c.getIm()) {
                boolean exist = false;
                for (ContactIm im2 : result) {
                    String lowerCaseIm = im.getValue().toLowerCase(Locale.getDefault());
                    String lowerCaseIm2 = im2.getValue().toLowerCase(Locale.getDefault());
                    if (lowerCaseIm2.equals(lowerCaseIm)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    result.add(im);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Addresses are compared by their text, ignoring case, and the first one is kept. The result
     * is null when none exist.
     */
    private ArrayList<ContactAddress> mergeAddresses(ArrayList<Contact> contacts) {
        ArrayList<ContactAddress> result = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.getAddresses() == null) {
                continue;
            }
            for (ContactAddress address : c.getAddresses()) {
                boolean exist = false;
                for (ContactAddress address2 : result) {
                    String lowerCaseAddress = address.getAddress().toLowerCase(Locale.getDefault());
                    String lowerCaseAddress2 = address2.getAddress().toLowerCase(Locale.getDefault());
                    if (lowerCaseAddress2.equals(lowerCaseAddress)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    result.add(address);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Sorts the non-empty notes with NotesComparator and joins them with blank lines. A note
     * already contained as text in what has been built is skipped. Example: if "call back" comes
     * first, "call" is skipped and the result is "call back". In the other order it is
     * "call\n\ncall back". The final substring removes the trailing "\n\n".
     */
    private String mergeNotes(ArrayList<Contact> contacts) {
        ArrayList<String> allNotes = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.getNotes() != null && !c.getNotes().isEmpty()) {
                allNotes.add(c.getNotes());
            }
        }
        if (allNotes.isEmpty()) {
            return null;
        }
        Collections.sort(allNotes, new NotesComparator());
        String notes = "";
        for (String note : allNotes) {
            if (!notes.contains(note)) {
                notes += note + "\n\n";
            }
        }

        return notes.substring(0, notes.length() - 2);
    }

    /**
     * Turns each phone key with two or more ids into a DupPhonesFilterResult whose name and
     * duplicate value are the original number from phoneMap. The ids keep the order in which they
     * joined.
     */
    private void addPhoneGroups(LinkedHashMap<String, LinkedHashMap<Long, Long>> dupContactsMapForFrequency,
                                HashMap<String, String> phoneMap, LinkedHashMap<String, DupPhonesFilterResult> tempResult) {
        for (Map.Entry<String, LinkedHashMap<Long, Long>> entry :
                dupContactsMapForFrequency.entrySet()) {
            LinkedHashMap<Long, Long> contacts = entry.getValue();
            String mapKey = entry.getKey();
            if (contacts.size() > 1) {
                DupPhonesFilterResult filterResult = new DupPhonesFilterResult();
                String phone = phoneMap.get(mapKey);
                filterResult.setName(phone);
                ArrayList<Long> ids = new ArrayList<>();
                ids.addAll(contacts.values());
                filterResult.setContactsIds(ids);
                filterResult.setDupValue(phone);
                tempResult.put(mapKey, filterResult);
            }
        }
    }

    /**
     * Joins one account's results into all accounts' results; a key already taken by an earlier
     * account gets a suffix, so neither group is lost.
     */
    private static <T> void putAllKeepingEqualKeys(LinkedHashMap<String, T> target, LinkedHashMap<String, T> source) {
        for (Map.Entry<String, T> entry : source.entrySet()) {
            String key = entry.getKey();
            // The suffix counts up from 1 until a key is free: if "smith" and "smith#1" are both
            // taken, the new entry is stored as "smith#2".
            for (int i = 1; target.containsKey(key); i++) {
                key = entry.getKey() + "#" + i;
            }
            target.put(key, entry.getValue());
        }
    }

    // Selection by the review screen's group types (1 duplicate contacts, 3 phones, 4 emails, 5
    // similar names; 0 and 2 are section headers) and entity positions, kept in mergeItemsMap and
    // checkedValues, so that what the screen selects is what getCheckedEntities merges.

    /** One MergeItem per entity of each group, none selected. */
    public void initSelectedMap() {
        // Every selection is reset here, so earlier selections are dropped whenever the items are
        // rebuilt.
        checkedValues = new HashMap<>();
        initItemsMap();
        ArrayList<ArrayList<MergeEntity>> groups = new ArrayList<>();
        groups.add(dupContactsEntities);
        groups.add(dupPhonesEntities);
        groups.add(dupEmailsEntities);
        groups.add(similarNamesEntities);
        // Item ids run on across groups: 2 name entities and 3 phone entities get ids 0 and 1 in
        // group 0 and ids 2, 3 and 4 in group 1.
        long itemId = 0;
        for (long groupId = 0; groupId < groups.size(); groupId++) {
            ArrayList<MergeItem> items = new ArrayList<>();
            // A null entity list still stores an empty group, so mergeItemsMap always holds ids 0
            // to 3 after this call.
            if (groups.get((int) groupId) != null) {
                for (MergeEntity entity : groups.get((int) groupId)) {
                    MergeItem item = new MergeItem(itemId++, groupId, entity);
                    items.add(item);
                    checkedValues.put(item.getId(), false);
                }
            }
            addMergeItemsToMap(groupId, items);
        }
    }

    /**
     * Returns null for an unknown group type, a missing items map, or a position outside the list.
     * The position counts every item of the group, ignored ones included.
     */
    private MergeItem getMergeItem(int groupType, int position) {
        long groupId = getGroupIdOfType(groupType);
        ArrayList<MergeItem> items = mergeItemsMap == null || groupId < 0 ? null : mergeItemsMap.get(groupId);
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    /**
     * Translates a screen group type into a group id. For example, type 4 (emails) gives group 2,
     * and types 0 and 2 give -1.
     */
    private static long getGroupIdOfType(int groupType) {
        switch (groupType) {
            case 1: return 0;
            case 3: return 1;
            case 4: return 2;
            case 5: return 3;
            default: return -1;
        }
    }

    /** Selects the entity, or unselects it if it was selected. */
    public void onMergeEntityClick(int groupType, int position) {
        // Clicks on ignored items or on positions that do not resolve are ignored.
        MergeItem item = getMergeItem(groupType, position);
        if (item != null && !item.isIgnored()) {
            setCheckedValue(item.getId(), !getCheckedValue(item.getId()));
        }
    }

    /** Selects every entity of the group, or unselects them all when all were selected. */
    public void onGroupCheckBoxClick(int groupType) {
        long groupId = getGroupIdOfType(groupType);
        if (groupId < 0 || mergeItemsMap == null) return;
        ArrayList<MergeItem> items = getValidItems(groupId);
        // Example: 3 valid items with 2 checked gives select = true, so all three are checked.
        // With 3 of 3 checked, all are unchecked.
        boolean select = getCheckedItemsInGroupCount(groupId) < items.size();
        for (MergeItem item : items) {
            setCheckedValue(item.getId(), select);
        }
    }

    public int getSelectedEntitiesCount(int groupType) {
        long groupId = getGroupIdOfType(groupType);
        // Unknown group types, and calls made before the items exist, give 0.
        return groupId < 0 || mergeItemsMap == null ? 0 : getCheckedItemsInGroupCount(groupId);
    }

    public boolean isChildSelected(int groupType, int position) {
        MergeItem item = getMergeItem(groupType, position);
        return item != null && getCheckedValue(item.getId());
    }

    /** The entity is ignored from now on: its contacts as pairs in the ignore map, its item unselected. */
    public void ignoreMergeEntity(int groupType, int position) {
        // An unresolved type or position leaves everything unchanged.
        MergeItem item = getMergeItem(groupType, position);
        if (item == null) return;
        // The ignore pairs are written to the file at once, so later searches remove them through
        // removeIgnoredIds.
        addToIgnoreMap(item.getEntity().getContacts());
        item.setIgnored(true);
        setCheckedValue(item.getId(), false);
        setIgnoredItemFromDetailsId(item.getId());
        // Marks the state as modified and records this item's id through
        // setIgnoredItemFromDetailsId.
        setModified(true);
    }
}
