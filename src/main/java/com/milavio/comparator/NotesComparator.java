/*
 * Sorts strings by length, descending, so a 12-character note comes before a 5-character one.
 */
package com.milavio.comparator;

import java.util.Comparator;

/** The longer note first. */
public class NotesComparator implements Comparator<String> {

    @Override
    public int compare(String note1, String note2) {
        return Integer.compare(note2.length(), note1.length());
    }
}
