// Stand-in for com.algolia.search.SearchResult of Algolia's old on-device search SDK (not served by
// Maven Central): the entries that matched one query, best ranked first.
package com.algolia.search;

import java.util.Collections;
import java.util.List;

public class SearchResult<T extends Indexable> {

    private final List<T> hits;

    SearchResult(List<T> hits) {
        this.hits = Collections.unmodifiableList(hits);
    }

    public List<T> getHits() {
        return hits;
    }
}
