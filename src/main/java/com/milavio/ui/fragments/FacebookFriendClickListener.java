/*
 * Maps a tapped position to the fragment's facebookFriends entry and opens an ACTION_VIEW intent
 * for the profile URL built from that friend's ID.
 */
package com.milavio.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.milavio.data.contact.FullContact;

/** A tap on a Facebook friend opens the friend's Facebook profile. */
public class FacebookFriendClickListener implements AdapterView.OnItemClickListener {

    private final FacebookFriendsFragment fragment;

    public FacebookFriendClickListener(FacebookFriendsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes facebookFriends directly, which matches only while the list has no
        // header rows and the adapter reads the same list.
        FullContact friend = fragment.facebookFriends.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + friend.getId()));
        // With no app to open the link, startActivity throws ActivityNotFoundException, which is
        // swallowed so the tap does nothing.
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no browser on the device
        }
    }
}
