/*
 * Holds one contact's data in public fields that a generator fills either directly or through the
 * add methods, each of which appends to its list after creating that list if it is null.
 */
package com.milavio.vcards;

import java.util.ArrayList;

/** One contact's details, as the vCard generators read them; the lists are made on first add. */
public class Vcard {

    /**
     * The contact id the card was read for; the backup test compares it with the aggregated id it
     * got back from the contacts provider.
     */
    public long id;
    public StructuredName name;
    public String nickName;
    public Organization organization;
    public String note;
    public String photo;
    /**
     * The birthday is kept in its own field, apart from the events list.
     */
    public Event birthday;
    public ArrayList<Phone> phones;
    public ArrayList<Email> emails;
    public ArrayList<Address> addresses;
    public ArrayList<String> urls;
    public ArrayList<Im> ims;
    public ArrayList<Relation> relations;
    public ArrayList<Event> events;

    /**
     * A card with no phones keeps phones null rather than empty, so code that reads any of these
     * lists must check for null first.
     */
    public void addPhone(Phone phone) {
        if (phones == null) phones = new ArrayList<>();
        phones.add(phone);
    }

    public void addEmail(Email email) {
        if (emails == null) emails = new ArrayList<>();
        emails.add(email);
    }

    public void addAddress(Address address) {
        if (addresses == null) addresses = new ArrayList<>();
        addresses.add(address);
    }

    public void addUrl(String url) {
        if (urls == null) urls = new ArrayList<>();
        urls.add(url);
    }

    public void addIm(Im im) {
        if (ims == null) ims = new ArrayList<>();
        ims.add(im);
    }

    public void addRelation(Relation relation) {
        if (relations == null) relations = new ArrayList<>();
        relations.add(relation);
    }

    public void addEvent(Event event) {
        if (events == null) events = new ArrayList<>();
        events.add(event);
    }
}
