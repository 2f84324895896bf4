package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.text.Collator;
import java.util.Comparator;

/** Orders contacts by display name, alphabetically for the device's language; unnamed ones last. */
public class NameComparator implements Comparator<Contact> {

    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(Contact first, Contact second) {
        String a = first.getDisplayName(), b = second.getDisplayName();
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        return collator.compare(a, b);
    }
}
