package com.milavio.vcards;

import java.util.ArrayList;

/**
 * A contacts account (name and account type) and the ids of the contacts it holds. type is the
 * authenticator's label (e.g. "Google"), packageName the account type, key "type_name".
 */
public class Account {

    public String name;
    public String type;
    public String packageName;
    public String key;
    public String email;
    public boolean visible;
    public ArrayList<Long> ids;

    public void addId(long id) {
        if (ids == null) ids = new ArrayList<>();
        ids.add(id);
    }

    public ArrayList<Long> getIds() {
        if (ids == null) ids = new ArrayList<>();
        return ids;
    }
}
