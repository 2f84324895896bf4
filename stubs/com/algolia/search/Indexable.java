// Stand-in for com.algolia.search.Indexable of Algolia's old on-device search SDK (not served by
// Maven Central). Only the members that the app's documents (AlgoContact, AlgoFacebook) implement.
package com.algolia.search;

import java.io.IOException;
import java.util.List;

/** A document of an {@link Index}: found by the words of {@link #textToIndex()}. */
public interface Indexable {

    /** Unique id: a second entry with the same UID replaces the first. */
    String getUID();

    /** The texts whose words the index searches. Null entries are skipped. */
    List<String> textToIndex();

    void serialize(Serializer s) throws IOException;

    void deserialize(Deserializer s, int version) throws IOException;

    /** Ranking of hits: negative when this entry comes before {@code other}. */
    int compare(Indexable other);

    int classVersion();

    float getLatitude();

    float getLongitude();

    List<String> getTags();
}
