// Stand-in for com.algolia.search.Index of Algolia's old on-device search SDK (not served by Maven
// Central): an in-memory index of Indexables. A query matches an entry when every word of the query
// is, ignoring case, the start of a word of the entry's textToIndex(); hits are ranked by
// Indexable.compare and delivered to the IndexListener on the main thread.
package com.algolia.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Index<T extends Indexable> {

    private final String name;
    private final IndexListener<T> listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** By UID, in insertion order (the order of equally ranked hits). */
    private final Map<String, T> entries = new LinkedHashMap<>();

    public Index(String name, IndexListener<T> listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Adds the entry, or replaces the entry with the same UID. */
    public synchronized void setEntry(T entry) {
        entries.put(entry.getUID(), entry);
    }

    public synchronized void removeEntry(String uid) {
        entries.remove(uid);
    }

    /** Tells the listener that the entries set so far are searchable. */
    public void publishChanges() {
        mainHandler.post(() -> listener.publishChangesResult(this, name, true));
    }

    /** Searches now; the listener gets the result on the main thread. */
    public void asyncSearch(SearchQuery query) {
        SearchResult<T> result = search(query);
        mainHandler.post(() -> listener.searchResult(this, result, query));
    }

    /** An empty or null query matches every entry. */
    private SearchResult<T> search(SearchQuery query) {
        List<String> queryWords = words(query.getQueryString());
        List<T> hits = new ArrayList<>();
        synchronized (this) {
            for (T entry : entries.values()) {
                if (matches(entry, queryWords)) {
                    hits.add(entry);
                }
            }
        }
        hits.sort((a, b) -> a.compare(b));
        return new SearchResult<>(hits);
    }

    private static boolean matches(Indexable entry, List<String> queryWords) {
        if (queryWords.isEmpty()) {
            return true;
        }
        List<String> entryWords = new ArrayList<>();
        List<String> texts = entry.textToIndex();
        if (texts != null) {
            for (String text : texts) {
                entryWords.addAll(words(text));
            }
        }
        for (String queryWord : queryWords) {
            boolean found = false;
            for (String entryWord : entryWords) {
                if (entryWord.startsWith(queryWord)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Lower-case runs of letters and digits. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text == null) {
            return words;
        }
        StringBuilder word = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                word.append(c);
            } else if (word.length() > 0) {
                words.add(word.toString());
                word.setLength(0);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }
}
