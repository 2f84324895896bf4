/*
 * Binds fragment.updateContacts to RecyclerView rows. It reads the fragment's list directly for
 * each bind and for the item count, so the fragment must notify this adapter whenever it changes
 * that list. Selection lives in SyncLogic, keyed by contact id: a tap toggles it there and rebinds
 * the row, so the check box always reflects SyncLogic rather than its own state.
 */
package com.milavio.ui.fragments.sync;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.contacts.R;
import com.milavio.data.contact.FullContact;
import com.milavio.data.contactinfo.Email;
import com.milavio.data.contactinfo.Phone;
import com.milavio.logic.SyncLogic;

import java.util.ArrayList;

/**
 * The contacts with updates: each row shows the name, what the server adds (other names, phones,
 * e-mails, a birthday) and whether the contact is chosen; a tap toggles the choice.
 */
public class SimplerUpdateAdapter extends RecyclerView.Adapter<SimplerUpdateAdapter.ViewHolder> {

    /**
     * The list is owned by the fragment; the adapter keeps no copy of its own.
     */
    private final SimplerUpdateFragment fragment;

    public SimplerUpdateAdapter(SimplerUpdateFragment fragment) {
        this.fragment = fragment;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTextView, detailsTextView;
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.name_text_view);
            detailsTextView = itemView.findViewById(R.id.details_text_view);
            checkBox = itemView.findViewById(R.id.check_box);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simpler_update_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // position indexes straight into the fragment's list, which must still hold at least
        // position + 1 contacts.
        final FullContact contact = fragment.updateContacts.get(position);
        holder.nameTextView.setText(contact.getDisplayName());
        holder.detailsTextView.setText(describeUpdates(contact));
        holder.checkBox.setChecked(SyncLogic.getInstance().isUpdateSelected(contact.getId()));
        // One listener serves both the row and the check box. Tapping the box therefore goes
        // through SyncLogic too, instead of only flipping the box.
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncLogic.getInstance().toggleUpdateSelection(contact.getId());
                // getAdapterPosition is read at tap time rather than using the captured position,
                // because rows may have moved since they were bound.
                notifyItemChanged(holder.getAdapterPosition());
            }
        };
        holder.itemView.setOnClickListener(toggle);
        holder.checkBox.setOnClickListener(toggle);
    }

    /**
     * Joins every addition in a fixed order: alternative names, phone numbers, e-mail addresses,
     * then the birthday. For example, one alternative name "Sam" plus one phone "555" gives "Sam,
     * 555", and a contact with no additions gives an empty string.
     */
    private static String describeUpdates(FullContact contact) {
        ArrayList<String> parts = new ArrayList<>();
        if (contact.hasAlternativeNames()) parts.addAll(contact.getAlternativeNames());
        if (contact.hasAddedPhones()) for (Phone phone : contact.getAddedPhones()) parts.add(phone.getNumber());
        if (contact.hasAddedEmails()) for (Email email : contact.getAddedEmails()) parts.add(email.getAddress());
        if (contact.hasAddedBirthday()) parts.add(contact.getAddedBirthday());
        return android.text.TextUtils.join(", ", parts);
    }

    @Override
    public int getItemCount() {
        // This reads the fragment's list size on every call, so it tracks the list as it is now.
        return fragment.updateContacts.size();
    }
}
