/*
 * Lists the contacts that SyncLogic reports as needing an information update, in a vertical
 * RecyclerView. The contact list is fetched once in onCreate into a package-visible field, before
 * the view exists. onViewCreated then sets the toolbar title and builds the adapter from this
 * fragment. Change animations are turned off, so rows that are updated in place do not cross-fade.
 */
package com.milavio.ui.fragments.sync;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milavio.contacts.R;
import com.milavio.data.contact.FullContact;
import com.milavio.logic.SyncLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class SimplerUpdateFragment extends BaseFragment {

    /**
     * Filled in onCreate and not refreshed afterwards; every view created for this fragment
     * instance sees the same list.
     */
    ArrayList<FullContact> updateContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateContacts = SyncLogic.getInstance().getSimplerUpdateContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_simpler_update, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Casting assumes the host is an AppCompatActivity; the title is set here, so it is set
        // again each time the view is recreated.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.Update_Contacts_Information);
            supportActionBar.setSubtitle(null);
        }

        SimplerUpdateAdapter adapter = new SimplerUpdateAdapter(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The instanceof check guards the cast; RecyclerView's default animator,
        // DefaultItemAnimator, is a SimpleItemAnimator, but a custom animator might not be.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
