/*
 * Binds a contacts cursor to list rows, showing each name with its avatar. It keeps an
 * AlphabetIndexer over the name column so fast scroll can map letters to positions. The indexer is
 * rebuilt whenever the cursor is swapped and is null whenever there is no cursor. With no cursor,
 * the section methods report no sections and position 0.
 */
package com.milavio.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.ThemeUtils;

/**
 * The contacts of SelectContactActivity's list (cursor: id, name), with the name letters for
 * fast scroll.
 */
public class ContactCursorAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * AlphabetIndexer treats each character as one ordered section, so a space and '#' come before
     * the letters. Lookups assume the cursor is sorted by name in this order.
     */
    private static final String SECTIONS = " #ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final SelectContactActivity activity;
    private AlphabetIndexer indexer;

    public ContactCursorAdapter(Context context, SelectContactActivity activity, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.activity = activity;
        // Column 1 is the name column, also read in bindView.
        if (cursor != null) indexer = new AlphabetIndexer(cursor, 1, SECTIONS);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The indexer is rebuilt before delegating, so section lookups follow the new cursor's
        // rows.
        indexer = newCursor == null ? null : new AlphabetIndexer(newCursor, 1, SECTIONS);
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The title colour is set once per inflated row, not on each bind, because recycled rows
        // keep it.
        View view = LayoutInflater.from(context).inflate(R.layout.select_contact_list_item, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setTextColor(
                ContextCompat.getColor(context, ThemeUtils.getTitleColor()));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 0 is the contact id, which is passed to the avatar along with the name.
        String name = cursor.getString(1);
        ((TextView) view.findViewById(android.R.id.text1)).setText(name);
        ((ContactAvatar) view.findViewById(android.R.id.icon)).showContactAvatar(name, cursor.getLong(0), true);
    }

    @Override
    public Object[] getSections() {
        return indexer == null ? new Object[0] : indexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return indexer == null ? 0 : indexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer == null ? 0 : indexer.getSectionForPosition(position);
    }
}
