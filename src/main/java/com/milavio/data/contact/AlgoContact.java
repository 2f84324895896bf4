/*
 * Holds one contact's fields and adapts them to the Indexable contract: textToIndex supplies
 * searchable strings, serialize and deserialize write and read a fixed field sequence, compare
 * orders contacts by times contacted, and getTags exposes the tag list. The add methods drop empty
 * input and cap phones, emails and addresses at 20 entries. addPhone stores each number both as
 * its kept characters and as a matching string of its suffixes. deserialize reads nothing for
 * versions below 4, the value classVersion returns.
 */
package com.milavio.data.contact;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlgoContact implements Indexable {
    /**
     * These highlighted strings are neither indexed nor serialized, so they do not survive a
     * serialize and deserialize round trip.
     */
    private String highlightedTitle;
    private String highlightedSubtitle;

    // Schema: format of the info stored in the index.
    private final int schemaVersion = 4;

    // Data: version of the data stored
    private int dbVersion = -1;

    // Identifier
    private String id = "";
    /**
     * Serialized but not among the indexed text fields.
     */
    private String groupId = "";

    // Fields to index
    private String displayName = "";
    private String t9Name = "";
    private String jobTitle = "";
    private String notes = "";
    /**
     * Set to 1 or 0 by setHasPhoto and indexed as the text "1" or "0"; hasPhoto treats any stored
     * value other than 1 as false.
     */
    private int hasPhotoFlag = 0;
    /**
     * When filled through addPhone, phones and subPhones grow in pairs, so entry i of subPhones is
     * the suffix string built from entry i of phones.
     */
    private ArrayList<String> phones = new ArrayList<>();
    private ArrayList<String> subPhones = new ArrayList<>();
    private ArrayList<String> emails = new ArrayList<>();
    private ArrayList<String> addresses = new ArrayList<>();
    /**
     * Tags are serialized and returned by getTags but are not added to textToIndex.
     */
    private ArrayList<String> tags = new ArrayList<>();
    
    // Fields as attributes for ranking
    private int timesContacted = 0;

    public AlgoContact() {
    }

    /**
     * @return the id parsed as a number, or 0 if it is not numeric
     */
    public long getLocalContactId() {
        try{
            // The default id "" fails to parse, so a contact without an id gives 0, as does "abc",
            // while "42" gives 42.
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getUID() {
        return id;
    }

    @Override
    public List<String> textToIndex() {
        // Lists are flattened into this one list, so the number of fields varies with how many
        // phones, sub-phones, emails and addresses the contact holds. Tags and timesContacted are
        // left out.
        List<String> fields = new ArrayList<>(1);

        fields.add(displayName);
        appendPhones(fields);
        fields.add(t9Name);
        appendSubPhones(fields);
        fields.add(jobTitle);
        fields.add(notes);
        fields.add(String.valueOf(hasPhotoFlag));
        appendEmails(fields);
        appendAddresses(fields);

        return fields;
    }

    private void appendAddresses(List<String> fields) {
        if (!addresses.isEmpty()){
            for (String address : addresses)
                fields.add(address);
        }
    }

    private void appendEmails(List<String> fields) {
        if (!emails.isEmpty()){
            for (String email : emails)
                fields.add(email);
        }
    }

    private void appendPhones(List<String> fields) {
        if (!phones.isEmpty()){
            for (String phone : phones)
                fields.add(phone);
        }
    }

    private void appendSubPhones(List<String> fields) {
        if (!subPhones.isEmpty()){
            for (String subPhone : subPhones)
                fields.add(subPhone);
        }
    }

    @Override
    public void serialize(Serializer s) throws IOException {
        // Each list is written as an unsigned count followed by that many strings. deserialize
        // must read in exactly this order, so adding or moving a field means changing both methods
        // together.
        s.writeInteger(dbVersion);
        s.writeString(id);
        s.writeString(groupId);
        s.writeString(displayName);
        writePhones(s);
        s.writeString(t9Name);
        writeSubPhones(s);
        s.writeString(jobTitle);
        s.writeString(notes);
        s.writeInteger(hasPhotoFlag);
        writeEmails(s);
        writeAddresses(s);
        writeTags(s);
        s.writeInteger(timesContacted);
    }

    private void writeAddresses(Serializer s) throws IOException {
        s.writeUnsignedInteger(addresses.size());
        for (String address : addresses)
            s.writeString(address);
    }

    private void writeTags(Serializer s) throws IOException {
        s.writeUnsignedInteger(tags.size());
        for (String tag : tags)
            s.writeString(tag);
    }

    private void writeEmails(Serializer s) throws IOException {
        s.writeUnsignedInteger(emails.size());
        for (String email : emails)
            s.writeString(email);
    }

    private void writePhones(Serializer s) throws IOException {
        s.writeUnsignedInteger(phones.size());
        for (String phone : phones)
            s.writeString(phone);
    }

    private void writeSubPhones(Serializer s) throws IOException {
        s.writeUnsignedInteger(subPhones.size());
        for (String subPhone : subPhones)
            s.writeString(subPhone);
    }

    @Override
    public void deserialize(Deserializer s, int version) throws IOException {
        // Data written with an older schema is not read.
        if (version < 4) return;

        // Reads mirror serialize field for field, and any mismatch would shift every later read
        // onto the wrong data.
        dbVersion = s.readInteger();
        id = s.readString();
        groupId = s.readString();
        displayName = s.readString();
        readPhones(s);
        t9Name = s.readString();
        readSubPhones(s);
        jobTitle = s.readString();
        notes = s.readString();
        hasPhotoFlag = s.readInteger();
        readEmails(s);
        readAddresses(s);
        readTags(s);
        timesContacted = s.readInteger();
    }

    private void readAddresses(Deserializer s) throws IOException {
        int nbAddresses = s.readUnsignedInteger();
        // Each read helper replaces its list rather than appending, so deserializing into a used
        // object does not mix old entries with the ones read.
        addresses = new ArrayList<>();
        for (int i=0; i<nbAddresses; i++){
            addresses.add(s.readString());
        }
    }

    private void readTags(Deserializer s) throws IOException {
        int nbTags = s.readUnsignedInteger();
        tags = new ArrayList<>();
        for (int i=0; i<nbTags; i++){
            tags.add(s.readString());
        }
    }

    private void readEmails(Deserializer s) throws IOException {
        int nbEmails = s.readUnsignedInteger();
        emails = new ArrayList<>();
        for (int i=0; i<nbEmails; i++){
            emails.add(s.readString());
        }
    }

    private void readPhones(Deserializer s) throws IOException {
        int nbPhones = s.readUnsignedInteger();
        phones = new ArrayList<>();
        for (int i=0; i<nbPhones; i++){
            phones.add(s.readString());
        }
    }

    private void readSubPhones(Deserializer s) throws IOException {
        int nbSubPhones = s.readUnsignedInteger();
        subPhones = new ArrayList<>();
        for (int i=0; i<nbSubPhones; i++){
            subPhones.add(s.readString());
        }
    }

    @Override
    public int compare(Indexable indexable) {
        AlgoContact algoContact = (AlgoContact)indexable;
        // Returns the other contact's count minus this one's. With this at 3 and the other at 7
        // the result is 4, which puts the more-contacted contact first. Passing any other
        // Indexable type throws ClassCastException at the cast.
        return (algoContact.getTimesContacted() - this.getTimesContacted()); // Higher timesContacted first
    }

    @Override
    public int classVersion() {
        return schemaVersion;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public float getLatitude() {
        return 0;
    }

    @Override
    public float getLongitude() {
        return 0;
    }

    public void addAddresses(String address){
        // Null or empty addresses are dropped, and once 20 are held further ones are ignored
        // without notice.
        if ((address == null) || (address.isEmpty())) return;
        if (addresses == null) addresses = new ArrayList<>();
        if (addresses.size() >= 20) return;
        addresses.add(address);
    }

    public void addTag(String tag){
        // Unlike the other add methods, tags are neither checked for null or empty nor capped.
        if (tags == null) tags = new ArrayList<>();
        tags.add(tag);
    }

    public void addEmail(String email){
        if ((email == null) || (email.isEmpty())) return;
        if (emails == null) emails = new ArrayList<>();
        if (emails.size() >= 20) return;
        emails.add(email);
    }

    public void addPhone(String phone){
        if ((phone == null) || (phone.isEmpty())) return;
        if (phones == null) phones = new ArrayList<>();
        // The cap is checked on phones only. subPhones grows in step with it, so both stay at 20
        // or fewer when only addPhone fills them.
        if (phones.size() >= 20) return;
        if (subPhones == null) subPhones = new ArrayList<>();
        // phones keep dialable characters only; subPhones hold the number's suffixes
        String phoneDigits = stripNonDigits(phone);
        // The emptiness check runs before stripping, so an input such as "ext" still adds an empty
        // string to both lists.
        phones.add(phoneDigits);
        String subPhone = formatSubPhone(phone);
        subPhones.add(subPhone);
    }

    private String formatSubPhone(String phone) {
        String phoneDigits = stripNonDigits(phone);
        return spaceOut(phoneDigits);
    }

    private String stripNonDigits(String str){
        if (str == null) return "";
        // Keeps digits plus #, * and +, so "+1 (555) 12" becomes "+155512".
        return str.replaceAll("[^\\d#*+]","");
    }

    // Joins the string and its suffixes (down to two characters) with spaces
    private String spaceOut(String str){
        String spacedOut = "";
        if ((str == null) || (str.isEmpty())) return "";
        // For "+155512" the loop yields "+155512 155512 55512 5512 512 12". A single character
        // such as "5" gives just "5", because the body runs once before the length check.
        do {
            spacedOut += str + " ";
            str = str.substring(1, str.length());
        } while (str.length() >= 2);
        // Drops the trailing space left by the last pass. At least one pass always ran, so the
        // string is never empty here.
        spacedOut = spacedOut.substring(0, spacedOut.length() - 1);
        return spacedOut;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // String setters ignore null, so these fields keep their previous non-null value.
        if (displayName != null)
            this.displayName = displayName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        if (jobTitle != null)
            this.jobTitle = jobTitle;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        if (notes != null)
            this.notes = notes;
    }

    public void setHasPhoto(boolean hasPhoto){
        this.hasPhotoFlag = (hasPhoto) ? 1 : 0;
    }

    public boolean hasPhoto(){
        return (hasPhotoFlag == 1);
    }

    public ArrayList<String> getPhones() {
        // Getters return the stored list itself, so changes made through it alter the contact.
        return phones;
    }

    public void setPhones(ArrayList<String> phones) {
        // List setters ignore null and keep the caller's list as the field without copying it.
        // setPhones does not touch subPhones, so after it the pairing between the two lists
        // depends on the caller.
        if (phones != null)
            this.phones = phones;
    }

    public ArrayList<String> getSubPhones() {
        return subPhones;
    }

    public void setSubPhones(ArrayList<String> subPhones) {
        if (subPhones != null)
            this.subPhones = subPhones;
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<String> emails) {
        if (emails != null)
            this.emails = emails;
    }

    public ArrayList<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayList<String> addresses) {
        if (addresses != null)
            this.addresses = addresses;
    }

    public void setTags(ArrayList<String> tags) {
        if (tags != null)
            this.tags = tags;
    }

    public String getT9Name() {
        return t9Name;
    }

    public void setT9Name(String t9Name) {
        if (t9Name != null)
            this.t9Name = t9Name;
    }

    public String getHighlightedTitle() {
        return highlightedTitle;
    }

    public void setHighlightedTitle(String highlightedTitle) {
        this.highlightedTitle = highlightedTitle;
    }

    public String getHighlightedSubtitle() {
        return highlightedSubtitle;
    }

    public void setHighlightedSubtitle(String highlightedSubtitle) {
        this.highlightedSubtitle = highlightedSubtitle;
    }

    /**
     * timesContacted is serialized and drives compare but is not indexed as text.
     */
    public int getTimesContacted() {
        return timesContacted;
    }

    public void setTimesContacted(int timesContacted) {
        this.timesContacted = timesContacted;
    }
}
