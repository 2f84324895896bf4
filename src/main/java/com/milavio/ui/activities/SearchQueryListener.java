/*
 * Runs the same lookup on every keystroke and on submit. An empty query clears the list without
 * reaching the database. Any other text is queried in FtsContactsRepository, and the matches go to
 * the activity's search results view together with the query.
 */
package com.milavio.ui.activities;

import androidx.appcompat.widget.SearchView;

import com.milavio.model.data.FtsContact;
import com.milavio.model.local.repositories.FtsContactsRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the contacts' full-text index as the user types in SelectContactActivity's search,
 * and shows the results.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {

    private final SelectContactActivity activity;

    public SearchQueryListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        return true;
    }

    private void search(String text) {
        List<FtsContact> results = text.isEmpty() ? null : new FtsContactsRepository(activity).getFtsContactsList(text);
        // A null result becomes an empty list, and non-null results are copied into a new
        // ArrayList, so setItems always gets a list of its own.
        activity.searchResultsView.setItems(text, results == null ? new ArrayList<FtsContact>() : new ArrayList<>(results));
    }
}
