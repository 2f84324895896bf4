package com.milavio.vcards;

import java.util.ArrayList;

/** One contact's details as they go into a vCard; the lists stay null until their first item. */
public class Vcard {

    public long id;
    public StructuredName name;
    public ArrayList<Phone> phones;
    public ArrayList<Email> emails;
    public ArrayList<Event> events;

    public void addPhone(Phone phone) {
        if (phones == null) phones = new ArrayList<>();
        phones.add(phone);
    }

    public void addEmail(Email email) {
        if (emails == null) emails = new ArrayList<>();
        emails.add(email);
    }

    public void addEvent(Event event) {
        if (events == null) events = new ArrayList<>();
        events.add(event);
    }
}
