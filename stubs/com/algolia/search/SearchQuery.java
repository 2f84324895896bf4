// Stand-in for com.algolia.search.SearchQuery of Algolia's old on-device search SDK (not served by
// Maven Central): the text of one search.
package com.algolia.search;

public class SearchQuery {

    private final String queryString;

    public SearchQuery(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }
}
