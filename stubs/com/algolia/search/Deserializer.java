// Stand-in for com.algolia.search.Deserializer of Algolia's old on-device search SDK (not served by
// Maven Central). Only the reads that the app's Indexables call.
package com.algolia.search;

import java.io.IOException;

public interface Deserializer {

    int readInteger() throws IOException;

    int readUnsignedInteger() throws IOException;

    long readLong() throws IOException;

    String readString() throws IOException;
}
