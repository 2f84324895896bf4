package com.milavio.interfaces;

/** What the home's sections ask of the activity that shows them. */
public interface OnMainActivityInteractionListener {

    /** While a backup runs the host takes no touches, and Back offers to stop the backup. */
    void enableUserTouch(boolean enable);

    void dismissStopBackupDialog();
}
