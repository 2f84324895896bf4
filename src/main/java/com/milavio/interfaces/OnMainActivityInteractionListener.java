package com.milavio.interfaces;

import android.view.View;

import com.algolia.search.Index;
import com.milavio.data.contact.AlgoContact;

/**
 * What the home's sections ask of the home activity. A host that has no drawer, search or dialer
 * (the backup and merge apps' homes) keeps the defaults.
 */
public interface OnMainActivityInteractionListener {

    default void setActionBarHomeButtonAction(boolean enable) {}

    default void closeSideMenu() {}

    default void openSettingsActivity() {}

    void enableUserTouch(boolean enable);

    void dismissStopBackupDialog();

    default void refreshNavDrawerItems() {}

    default Index<AlgoContact> getIndex() { return null; }

    default int getDialerState() { return 0; }

    default void setDialerState(int dialerState) {}

    default void onStartSearchMode(View.OnClickListener toolbarNavigationClickListener) {}

    default void onExitSearchMode() {}

    default void hideDialButton() {}

    default void showDialButton() {}

    default void setBackStackCount(int backStackCount) {}
}
