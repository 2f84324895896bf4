/*
 * Shows the user's Facebook friends in a list. The friends are fetched from FacebookLogic once, in
 * onCreate, into a package-visible field. Because that happens before any view exists, the list is
 * already in place when onViewCreated builds the adapter from this fragment. A click listener that
 * also gets this fragment handles taps on rows.
 */
package com.milavio.ui.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.milavio.contacts.R;
import com.milavio.data.contact.FullContact;
import com.milavio.logic.FacebookLogic;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class FacebookFriendsFragment extends BaseFragment {

    ArrayList<FullContact> facebookFriends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment instance; if the view is recreated, the same list is reused and
        // not fetched again.
        facebookFriends = FacebookLogic.getInstance().getAllFacebookFriends();

        // Casting assumes the host activity is an AppCompatActivity; any other host throws a
        // ClassCastException here.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.Facebook_friends);
            supportActionBar.setSubtitle(null);
        }
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_facebook_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter receives the fragment as well as a context, which keeps it tied to this
        // fragment's lifecycle and fields.
        FacebookFriendsAdapter adapter = new FacebookFriendsAdapter(this, getContext());

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(new FacebookFriendClickListener(this));

        listView.setAdapter(adapter);
    }
}
