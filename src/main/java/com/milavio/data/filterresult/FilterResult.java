package com.milavio.data.filterresult;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of contacts a filter found: its name (title), the names of its contacts (subtitle), the
 * contacts' ids and the contact whose photo previews it.
 */
public class FilterResult implements Serializable {

    private String name;
    private ArrayList<Long> contactsIds = new ArrayList<>();
    private final StringBuilder contactNames = new StringBuilder();
    private long previewContactId;
    private boolean hasPhoto;

    public String getTitle() {
        return name;
    }

    /** The names appended so far, comma separated; null when none was. */
    public String getSubtitle() {
        return contactNames.length() == 0 ? null : contactNames.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Long> getContactsIds() {
        return contactsIds;
    }

    public void setContactsIds(ArrayList<Long> contactsIds) {
        this.contactsIds = contactsIds;
    }

    public void appendContactName(String contactName) {
        if (contactName == null) return;
        if (contactNames.length() > 0) contactNames.append(", ");
        contactNames.append(contactName);
    }

    public long getPreviewContactId() {
        return previewContactId;
    }

    public void setPreviewContactId(long previewContactId) {
        this.previewContactId = previewContactId;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }
}
