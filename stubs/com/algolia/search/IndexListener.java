// Stand-in for com.algolia.search.IndexListener of Algolia's old on-device search SDK (not served by
// Maven Central): the callbacks that the app's screens implement.
package com.algolia.search;

import java.util.List;

public interface IndexListener<T extends Indexable> {

    /** The hits of one {@link Index#asyncSearch(SearchQuery)}, on the main thread. */
    void searchResult(Index<T> index, SearchResult<T> result, SearchQuery query);

    void batchSearchResults(Index<T> index, List<SearchResult<T>> results, List<SearchQuery> queries);

    /** After {@link Index#publishChanges()}, on the main thread: the index name and success. */
    void publishChangesResult(Index<T> index, String indexName, boolean success);
}
