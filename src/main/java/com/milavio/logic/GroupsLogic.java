/*
 * Reads the contact groups from the Android contacts provider: one group's title, one member of a
 * group, every undeleted group with its member count, a lookup by title, and an insert for a new
 * group. Group photos live outside the provider, as PNG files named by group id under an
 * app-private folder, which getGroupContact checks. Every query goes through the application
 * context's content resolver, and each cursor is closed by try-with-resources.
 */
package com.milavio.logic;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;

import android.content.ContentValues;
import android.net.Uri;

import com.milavio.application.SimplerApplication;
import com.milavio.data.contact.Contact;
import com.milavio.data.groups.GroupMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The contacts groups, read from the contacts provider.
 */
public class GroupsLogic {

    private static GroupsLogic instance;

    public static synchronized GroupsLogic getInstance() {
        if (instance == null) instance = new GroupsLogic();
        return instance;
    }

    /** The group's title, null when there is no such group. */
    public String getGroupName(String groupId) {
        // The id string is parsed as the row id appended to the groups URI. A non-numeric id such
        // as "abc" throws NumberFormatException and yields null without any query.
        try (Cursor cursor = SimplerApplication.getContext().getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, Long.parseLong(groupId)),
                new String[]{ContactsContract.Groups.TITLE}, null, null, null)) {
            // A null cursor and an empty result both yield null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The file holding the group's photo (it may not exist). */
    public File getGroupPhotoFile(String groupId) {
        // The path is built whether or not the file or its folder exists; group "7" maps to
        // files/group_photos/7.png.
        return new File(new File(SimplerApplication.getContext().getFilesDir(), "group_photos"), groupId + ".png");
    }

    /**
     * The member of the group as the group shows it (name and the group's photo), null when the
     * contact is not in the group.
     */
    public Contact getGroupContact(String groupId, long contactId) {
        // Membership rows live in the Data table under the group-membership mimetype, so filtering
        // on group row id and contact id finds this contact's membership of this group. The first
        // such row supplies the name.
        String selection = ContactsContract.Data.MIMETYPE + "=? AND "
                + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=? AND "
                + ContactsContract.Data.CONTACT_ID + "=?";
        String[] args = {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId,
                String.valueOf(contactId)};
        try (Cursor cursor = SimplerApplication.getContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DISPLAY_NAME},
                selection, args, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            Contact contact = new Contact();
            contact.setId(contactId);
            contact.setDisplayName(cursor.getString(0));
            File photo = getGroupPhotoFile(groupId);
            // The photo path is set only when the file is present, so callers see no group photo
            // otherwise.
            if (photo.exists()) {
                contact.setGroupPhotoPath(photo.getAbsolutePath());
            }
            return contact;
        }
    }

    /** The provider's groups with their member counts, by title. */
    public List<GroupMetaData> getGroups() {
        // The first pass counts membership rows per group row id across the whole Data table. This
        // lets the second pass attach counts without running one query per group.
        HashMap<Long, Integer> counts = new HashMap<>();
        try (Cursor cursor = SimplerApplication.getContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // For example, three membership rows for group 5 leave counts as {5=3}.
                Integer count = counts.get(cursor.getLong(0));
                counts.put(cursor.getLong(0), count == null ? 1 : count + 1);
            }
        }
        List<GroupMetaData> groups = new ArrayList<>();
        try (Cursor cursor = SimplerApplication.getContext().getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                ContactsContract.Groups.DELETED + "=?", new String[]{"0"}, ContactsContract.Groups.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                // A group with no membership rows has no entry in counts and gets 0.
                Integer count = counts.get(cursor.getLong(0));
                groups.add(new GroupMetaData(String.valueOf(cursor.getLong(0)), cursor.getString(1), count == null ? 0 : count));
            }
        }
        return groups;
    }

    /** The group with this title, null when there is none. */
    public GroupMetaData findGroupByTitle(String title) {
        // Each call runs both queries of getGroups again. The comparison is exact and
        // case-sensitive, and the first match in title order wins.
        for (GroupMetaData group : getGroups()) {
            if (group.getTitle() != null && group.getTitle().equals(title)) return group;
        }
        return null;
    }

    /** Adds a group with this title to the provider. */
    public GroupMetaData createGroup(String title) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, title);
        // insert returns the new row's URI, and its last path segment is taken as the new group
        // id. A null URI yields null, and a new group starts with 0 members.
        Uri uri = SimplerApplication.getContext().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
        return uri == null ? null : new GroupMetaData(uri.getLastPathSegment(), title, 0);
    }
}
