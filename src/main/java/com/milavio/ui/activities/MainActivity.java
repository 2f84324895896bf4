package com.milavio.ui.activities;

import com.milavio.interfaces.OnMainActivityInteractionListener;

/**
 * A home of the app: the launcher's start gates plus what its sections ask of it.
 */
public abstract class MainActivity extends BaseAppLauncherActivity implements OnMainActivityInteractionListener {
}
