/*
 * Sorts contacts by times contacted, descending: the arguments are swapped in Integer.compare, so
 * a count of 7 comes before a count of 3.
 */
package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.util.Comparator;

/** The most contacted contact first. */
public class MostContactedComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contact1, Contact contact2) {
        return Integer.compare(contact2.getTimesContacted(), contact1.getTimesContacted());
    }
}
