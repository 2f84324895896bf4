package com.milavio.data.filterresult;

/** A group of contacts sharing a value, which it keeps as the contacts wrote it. */
public class DupPhonesFilterResult extends FilterResult {

    private String dupValue;

    public String getDupValue() {
        return dupValue;
    }

    public void setDupValue(String dupValue) {
        this.dupValue = dupValue;
    }
}
