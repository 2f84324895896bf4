// Stand-in for com.algolia.search.Serializer of Algolia's old on-device search SDK (not served by
// Maven Central). Only the writes that the app's Indexables call.
package com.algolia.search;

import java.io.IOException;

public interface Serializer {

    void writeInteger(int value) throws IOException;

    void writeUnsignedInteger(int value) throws IOException;

    void writeLong(long value) throws IOException;

    void writeString(String value) throws IOException;
}
