/*
 * Wraps a Facebook id and name as an Indexable. The id, as a decimal string, is the UID, and the
 * name is the only indexed text. serialize writes the id as a long and then the name, the order
 * deserialize reads back. compare sorts by name, ignoring case.
 */
package com.milavio.data.contact;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlgoFacebook implements Indexable {

    private final int schemaVersion = 1;

    private long facebookId = 0;
    /**
     * Stays null until setFacebookName is called, and until then textToIndex holds a single null
     * entry.
     */
    private String facebookName = null;

    public AlgoFacebook() {
    }

    @Override
    public String getUID() {
        return String.valueOf(facebookId);
    }

    @Override
    public List<String> textToIndex() {
        List<String> fields = new ArrayList<>();

        fields.add(facebookName);

        return fields;
    }

    @Override
    public void serialize(Serializer s) throws IOException {
        s.writeLong(facebookId);
        s.writeString(facebookName);
    }

    @Override
    public void deserialize(Deserializer s, int version) throws IOException {
        // Data written with an older schema is not read.
        if (version < 1) return;

        facebookId = s.readLong();
        facebookName = s.readString();
    }

    @Override
    public int compare(Indexable indexable) {
        AlgoFacebook algoFacebook = (AlgoFacebook)indexable;

        // Sorts ascending by name, ignoring case, so "alice" comes before "Bob". Both names must
        // be non-null, or compareToIgnoreCase throws.
        return this.getFacebookName().compareToIgnoreCase(algoFacebook.getFacebookName());
    }

    @Override
    public int classVersion() {
        return schemaVersion;
    }

    @Override
    public float getLatitude() {
        return 0;
    }

    @Override
    public float getLongitude() {
        return 0;
    }

    @Override
    public List<String> getTags() {
        // Returns null rather than an empty list, so callers of getTags must handle null for this
        // type.
        return null;
    }

    public long getFacebookId() {
        return facebookId;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public void setFacebookId(long facebookId) {
        this.facebookId = facebookId;
    }

    public void setFacebookName(String facebookName) {
        this.facebookName = facebookName;
    }
}
