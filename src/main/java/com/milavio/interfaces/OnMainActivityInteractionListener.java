package com.milavio.interfaces;

import android.view.View;

import com.algolia.search.Index;
import com.milavio.data.contact.AlgoContact;

/**
 * What the home's sections ask of the home activity.
 */
public interface OnMainActivityInteractionListener {

    void setActionBarHomeButtonAction(boolean enable);

    void closeSideMenu();

    void openSettingsActivity();

    void enableUserTouch(boolean enable);

    void dismissStopBackupDialog();

    void refreshNavDrawerItems();

    Index<AlgoContact> getIndex();

    int getDialerState();

    void setDialerState(int dialerState);

    void onStartSearchMode(View.OnClickListener toolbarNavigationClickListener);

    void onExitSearchMode();

    void hideDialButton();

    void showDialButton();

    void setBackStackCount(int backStackCount);
}
