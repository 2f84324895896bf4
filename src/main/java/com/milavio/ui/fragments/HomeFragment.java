/*
 * Wires a SearchView to a SearchResultsView in contacts mode. Every text change and submit runs
 * search, which queries FtsContactsRepository for non-empty text and hands the view a new list
 * with the query. The fragment also listens to the results view: it reruns the current query after
 * contacts are deleted, and it copies a tapped recent search into the field.
 */
package com.milavio.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.milavio.R;
import com.milavio.model.data.FtsContact;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.views.SearchResultsView;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The home's Home section: a search field over the contacts' full-text index, with the recent
 * searches shown while the field is empty.
 */
public class HomeFragment extends BaseFragment implements SearchResultsView.OnSearchResultsListener,
        SearchView.OnQueryTextListener {

    /**
     * Both fields are set in onCreateView, so search and onRecentSearchClick must not run before
     * the view exists.
     */
    private SearchView searchView;
    private SearchResultsView searchResultsView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        searchResultsView = view.findViewById(R.id.searchResultsView);
        searchResultsView.initView();
        searchResultsView.setMode(SearchResultsView.MODE_CONTACTS);
        searchResultsView.setResultsListener(this);
        searchView = view.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        return view;
    }

    @Override
    protected void setThemeValues(View view) {
        // Only the root's background follows the theme here.
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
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
        // Empty text skips the database and yields an empty list. A non-null result is copied so
        // the view gets its own list.
        List<FtsContact> results = text.isEmpty() ? null : new FtsContactsRepository(getContext()).getFtsContactsList(text);
        searchResultsView.setItems(text, results == null ? new ArrayList<FtsContact>() : new ArrayList<>(results));
        if (text.isEmpty()) {
            // setMode is where the view loads and shows the recent searches.
            searchResultsView.setMode(SearchResultsView.MODE_CONTACTS);
        }
    }

    @Override
    public void onSearchResultContactsDeleted(String query) {
        // query is the search the deletion happened in, so rerunning it drops the deleted contacts
        // from the shown list.
        search(query);
    }

    @Override
    public void onSearchResultEmptyListClick() {
    }

    @Override
    public void onSearchResultContactDial(String number) {
    }

    @Override
    public void onRecentSearchClick(String query) {
        // Passing false only fills the field. SearchView still calls onQueryTextChange, which runs
        // the search for the tapped query.
        searchView.setQuery(query, false);
    }
}
