package com.milavio.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Returns the clicked contact's id (the list's cursor column 0, the item id) as
 * SelectContactActivity's result, and closes it.
 */
public class ContactItemSelectListener implements AdapterView.OnItemClickListener {

    private final SelectContactActivity activity;

    public ContactItemSelectListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra(SelectContactActivity.SELECTED_CONTACT_ARG, id);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.onBackPressed();
    }
}
