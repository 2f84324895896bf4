/*
 * Bound to one row position. A tap flips that backup's checked flag on the item from
 * BackupsAdapter, redraws the list, then passes the position and the new state to the adapter's
 * onCheckBoxClickListener when one is set.
 */
package com.milavio.ui.adapters;

import android.view.View;

import com.milavio.data.backup.BackupMetaDataV2;

/** Toggles a backup row's check and tells the adapter's listener. */
class BackupsCheckBoxClickListener implements View.OnClickListener {

    private final BackupsAdapter adapter;
    private final int position;

    BackupsCheckBoxClickListener(BackupsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        BackupMetaDataV2 item = (BackupMetaDataV2) adapter.getItem(position);
        item.setChecked(!item.isChecked());
        // notifyDataSetChanged rebinds the visible rows, so the check image shows the new state
        // before the listener is told.
        adapter.notifyDataSetChanged();
        if (adapter.onCheckBoxClickListener != null) {
            adapter.onCheckBoxClickListener.onCheckBoxClick(position, item.isChecked());
        }
    }
}
