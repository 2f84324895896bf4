/*
 * Lists the device's contacts from a cursor loader and overlays full-text search results that come
 * back from a search index. The loader feeds a cursor adapter in onLoadFinished, and the empty
 * layout or the list is shown depending on the adapter's count. The toolbar search view forwards
 * queries to separate listener objects. Results arrive through the IndexListener callback
 * searchResult and fill the overlay, which is faded in and out by showSearchResults and
 * hideSearchResults. A chosen contact id is returned to the caller through the result intent under
 * SELECTED_CONTACT_ARG.
 */
package com.milavio.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.milavio.contacts.R;
import com.milavio.data.contact.AlgoContact;
import com.milavio.logic.IndexLogic;
import com.milavio.ui.views.SearchResultsView;
import com.milavio.utils.QueryUtils;
import com.milavio.utils.ThemeUtils;

import java.util.List;

public class SelectContactActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, IndexListener<AlgoContact> {

    /**
     * Request code that callers can use when they start this screen for a result; nothing in this
     * class reads it.
     */
    public static final int SELECT_CONTACT_REQ_CODE = 427;

    /**
     * Extra key whose value in the result intent is the chosen contact id, stored as a long.
     */
    public static final String SELECTED_CONTACT_ARG = "selected_contact_arg";

    ContactCursorAdapter adapter;
    ListView listView;
    LinearLayout emptyLayout;
    SearchResultsView searchResultsView;

    /**
     * Created in onCreate with this activity as the listener, so its search results are delivered
     * to searchResult.
     */
    protected Index<AlgoContact> contactsIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.Choose_a_contact);
            // Clears any subtitle left over from the toolbar's earlier state.
            supportActionBar.setSubtitle(null);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        searchResultsView = findViewById(R.id.searchResultsView);
        searchResultsView.initView();
        searchResultsView.setMode(SearchResultsView.MODE_DIALER);
        searchResultsView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        searchResultsView.setResultsListener(new SearchResultsClickListener(this));

        emptyLayout = findViewById(R.id.empty_layout);

        setupListView();

        // This activity is passed for both arguments; because it implements IndexListener, it
        // receives the index's results in searchResult.
        contactsIndex = IndexLogic.getInstance().createIndex(this, this);

        // Loader id 0 with no arguments leads to onCreateLoader, then onLoadFinished; on a
        // configuration change the existing loader and its cursor are reused.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void setupListView() {
        // Starts with a null cursor, so the list is empty until onLoadFinished swaps in the loaded
        // cursor.
        adapter = new ContactCursorAdapter(this, this, null, 0);
        listView = findViewById(R.id.list_view);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setOnItemClickListener(new ContactItemClickListener(this));
        listView.setOnItemClickListener(new ContactItemSelectListener(this));
        listView.setAdapter(adapter);
    }

    /**
     * setResult must run before the activity finishes, or the caller does not receive the id;
     * onBackPressed then finishes with the slide-down exit animation.
     */
    private void returnSelectedContact(long contactID){
        Intent intent = new Intent();
        intent.putExtra(SELECTED_CONTACT_ARG, contactID);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    /**
     * Assumes that column 0 of the loader's projection holds the contact id, and that the cursor
     * is already positioned on the wanted row.
     */
    private long getContactId(Cursor cursor) {
        return cursor.getLong(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.select_contact_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Ties the search view to this activity's searchable configuration, which the
        // SearchManager looks up by component name.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.Find_contacts));

        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        MenuItemCompat.setOnActionExpandListener(menuItem, new SearchExpandListener(this));
        return true;
    }

    /**
     * Package-visible, so the helper listener classes can call it; the list and empty views are
     * refreshed before the overlay fades out over 150 ms.
     */
    final void hideSearchResults() {
        updateEmptyView();

        searchResultsView.animate()
                .alpha(0f)
                .setDuration(150)
                .setListener(new HideAnimationListener(this))
                .start();
    }

    final void showSearchResults() {
        // Resetting alpha to 0 before showing the overlay makes the fade always start from fully
        // transparent, even if an earlier animation stopped partway.
        searchResultsView.setAlpha(0f);
        searchResultsView.setVisibility(View.VISIBLE);

        searchResultsView.animate()
                .alpha(1f)
                .setDuration(150)
                .setListener(new ShowAnimationListener(this))
                .start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The up arrow behaves exactly like back, so both paths play the same exit transition.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);

        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow the finish triggered by super.onBackPressed, because it sets the transition
        // for that finish: no animation for the screen below, a slide-down for this one.
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return QueryUtils.getSelectContactCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns and closes its cursors; the adapter only swaps the reference.
        adapter.swapCursor(data);

        updateEmptyView();
    }

    private void updateEmptyView() {
        // The count is 0 both when no cursor is loaded and when the cursor has no rows, and in
        // both cases the empty layout is shown.
        if (adapter.getCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

        } else {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void searchResult(Index<AlgoContact> index, SearchResult<AlgoContact> result, SearchQuery query) {
        // The query string is passed along with the converted results, so the overlay knows which
        // text produced these items.
        searchResultsView.setItems(query.getQueryString(), IndexLogic.getInstance().toFtsContacts(result, query.getQueryString()));
    }

    @Override
    public void batchSearchResults(Index<AlgoContact> index, List<SearchResult<AlgoContact>> results, List<SearchQuery> queries) {

    }

    @Override
    public void publishChangesResult(Index<AlgoContact> index, String error, boolean isFullRebuild) {

    }
}
