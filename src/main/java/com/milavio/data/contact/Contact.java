package com.milavio.data.contact;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A contact with its details, as the app reads it from the provider or builds it (a merged
 * contact, a group's contact). Serializable: screens receive it as an intent extra.
 */
public class Contact implements Serializable {

    private long id;
    private String lookupKey;
    private String displayName;
    private String jobTitle;
    private String company;
    private String notes;
    private String groupPhotoPath;
    private boolean favorite;
    private boolean hasPhones;
    private boolean hasPhoto;
    private boolean hasStructuredName;
    private ArrayList<ContactPhone> phones;
    private ArrayList<ContactEmail> emails;
    private ArrayList<ContactAddress> addresses;
    private ArrayList<ContactEvent> events;
    private ArrayList<ContactIm> im;
    private ArrayList<ContactGroup> groups;
    private ArrayList<String> websites;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /** The photo file of a group's contact, null for a contact from the provider. */
    public String getGroupPhotoPath() {
        return groupPhotoPath;
    }

    public void setGroupPhotoPath(String groupPhotoPath) {
        this.groupPhotoPath = groupPhotoPath;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean hasPhones() {
        return hasPhones;
    }

    public void setHasPhones(boolean hasPhones) {
        this.hasPhones = hasPhones;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public boolean hasStructuredName() {
        return hasStructuredName;
    }

    public void setHasStructuredName(boolean hasStructuredName) {
        this.hasStructuredName = hasStructuredName;
    }

    public boolean hasEvents() {
        return events != null && !events.isEmpty();
    }

    public ArrayList<ContactPhone> getPhones() {
        return phones;
    }

    public void setPhones(ArrayList<ContactPhone> phones) {
        this.phones = phones;
    }

    public ArrayList<ContactEmail> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<ContactEmail> emails) {
        this.emails = emails;
    }

    public ArrayList<ContactAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayList<ContactAddress> addresses) {
        this.addresses = addresses;
    }

    public ArrayList<ContactEvent> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<ContactEvent> events) {
        this.events = events;
    }

    public ArrayList<ContactIm> getIm() {
        return im;
    }

    public void setIm(ArrayList<ContactIm> im) {
        this.im = im;
    }

    public ArrayList<ContactGroup> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<ContactGroup> groups) {
        this.groups = groups;
    }

    public ArrayList<String> getWebsites() {
        return websites;
    }

    public void setWebsites(ArrayList<String> websites) {
        this.websites = websites;
    }

    // How often the contact was called or written to (the provider's times_contacted), for MostContactedComparator.
    private int timesContacted;

    public int getTimesContacted() {
        return timesContacted;
    }

    public void setTimesContacted(int timesContacted) {
        this.timesContacted = timesContacted;
    }
}
