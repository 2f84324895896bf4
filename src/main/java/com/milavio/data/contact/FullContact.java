/*
 * Extends Contact with details found for it later. These are a match type, a remote image URL and
 * a local photo file path, plus suggested names, phones, e-mails, a birthday and the ids of
 * duplicate contacts. Each suggestion list follows Contact's pattern: null until set or first
 * added, created on first use by its add method, and tested by a has method that treats null and
 * empty alike.
 */
package com.milavio.data.contact;

import com.milavio.data.contactinfo.Email;
import com.milavio.data.contactinfo.Phone;

import java.util.ArrayList;

/**
 * A contact with every detail, plus what the photos and updates tool found for it: the Facebook
 * friend it matches (1 = a possible match, 2 = a sure one, chosen by default) with the picture,
 * and the server's suggestions (other names, added phones and e-mails, a birthday, duplicates).
 * A Facebook friend is a FullContact too, keyed by its Facebook id.
 */
public class FullContact extends Contact {

    /**
     * 0 by default, which is neither of the two match levels.
     */
    private int facebookMatchType;
    private String facebookImageUrl;
    /**
     * Set separately from facebookImageUrl; either can be set without the other.
     */
    private String facebookPhotoFilePath;
    private ArrayList<String> alternativeNames;
    private ArrayList<Phone> addedPhones;
    private ArrayList<Email> addedEmails;
    private String addedBirthday;
    /**
     * Contact ids stored as boxed Longs and appended by addDuplicate; repeated ids are kept, not
     * merged.
     */
    private ArrayList<Long> duplicates;

    public int getFacebookMatchType() {
        return facebookMatchType;
    }

    public void setFacebookMatchType(int facebookMatchType) {
        this.facebookMatchType = facebookMatchType;
    }

    public String getFacebookImageUrl() {
        return facebookImageUrl;
    }

    public void setFacebookImageUrl(String facebookImageUrl) {
        this.facebookImageUrl = facebookImageUrl;
    }

    public String getFacebookPhotoFilePath() {
        return facebookPhotoFilePath;
    }

    public void setFacebookPhotoFilePath(String facebookPhotoFilePath) {
        this.facebookPhotoFilePath = facebookPhotoFilePath;
    }

    /** Whether the server suggests details the contact lacks (duplicates are told apart). */
    public boolean hasSimplerUpdate() {
        // True once any one of the four kinds is non-empty. A contact with only an added birthday
        // counts, while one with only duplicates does not.
        return hasAlternativeNames() || hasAddedPhones() || hasAddedEmails() || hasAddedBirthday();
    }

    public boolean hasAlternativeNames() {
        return alternativeNames != null && !alternativeNames.isEmpty();
    }

    public ArrayList<String> getAlternativeNames() {
        return alternativeNames;
    }

    public void setAlternativeNames(ArrayList<String> alternativeNames) {
        this.alternativeNames = alternativeNames;
    }

    /**
     * Appends without checking for a repeat or for a name equal to the display name.
     */
    public void addAlternativeName(String name) {
        if (alternativeNames == null) alternativeNames = new ArrayList<>();
        alternativeNames.add(name);
    }

    public boolean hasAddedPhones() {
        return addedPhones != null && !addedPhones.isEmpty();
    }

    public ArrayList<Phone> getAddedPhones() {
        return addedPhones;
    }

    public void setAddedPhones(ArrayList<Phone> addedPhones) {
        this.addedPhones = addedPhones;
    }

    public void addAddedPhone(Phone phone) {
        if (addedPhones == null) addedPhones = new ArrayList<>();
        addedPhones.add(phone);
    }

    public boolean hasAddedEmails() {
        return addedEmails != null && !addedEmails.isEmpty();
    }

    public ArrayList<Email> getAddedEmails() {
        return addedEmails;
    }

    public void setAddedEmails(ArrayList<Email> addedEmails) {
        this.addedEmails = addedEmails;
    }

    public void addAddedEmail(Email email) {
        if (addedEmails == null) addedEmails = new ArrayList<>();
        addedEmails.add(email);
    }

    public boolean hasAddedBirthday() {
        // An empty string counts as no birthday, the same as null.
        return addedBirthday != null && !addedBirthday.isEmpty();
    }

    public String getAddedBirthday() {
        return addedBirthday;
    }

    public void setAddedBirthday(String addedBirthday) {
        this.addedBirthday = addedBirthday;
    }

    public boolean hasDuplicates() {
        return duplicates != null && !duplicates.isEmpty();
    }

    public ArrayList<Long> getDuplicates() {
        return duplicates;
    }

    public void setDuplicates(ArrayList<Long> duplicates) {
        this.duplicates = duplicates;
    }

    public void addDuplicate(long id) {
        if (duplicates == null) duplicates = new ArrayList<>();
        duplicates.add(id);
    }
}
