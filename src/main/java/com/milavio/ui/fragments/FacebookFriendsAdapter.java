/*
 * Reads straight from FacebookFriendsFragment's facebookFriends list instead of a copy, so the
 * count, items and IDs follow that list. Changes to the list show only after notifyDataSetChanged.
 * Each row reuses a recycled view when one is given and loads the picture with Glide.
 */
package com.milavio.ui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milavio.contacts.R;
import com.milavio.data.contact.FullContact;

/** The Facebook friends of FacebookFriendsFragment: a row per friend with the picture and the name. */
public class FacebookFriendsAdapter extends BaseAdapter {

    private final FacebookFriendsFragment fragment;
    private final LayoutInflater inflater;

    public FacebookFriendsAdapter(FacebookFriendsFragment fragment, Context context) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return fragment.facebookFriends.size();
    }

    @Override
    public FullContact getItem(int position) {
        return fragment.facebookFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the friend's own ID rather than the position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given. A new row inflates with attachToRoot false, because
        // the list adds it itself.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.facebook_friend_item, parent, false);
        FullContact friend = getItem(position);
        ((TextView) view.findViewById(R.id.name_text_view)).setText(friend.getDisplayName());
        ImageView photo = view.findViewById(R.id.photo_image_view);
        // Glide.with(photo) ties the load to the view's lifecycle, and into(photo) cancels any
        // earlier load on a recycled row, so the row does not end up with a previous friend's
        // picture. The placeholder shows while loading.
        Glide.with(photo).load(friend.getFacebookImageUrl()).placeholder(R.drawable.contact_photo_placeholder_light).into(photo);
        return view;
    }
}
