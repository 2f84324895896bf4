/*
 * The main screen of the contacts app. onCreate takes one of three routes: it finishes at once
 * when handledMissedCalls() reports the launch was handled, it starts the welcome flow on first
 * run, or it builds the full screen. The full screen gets the search index, the navigation drawer,
 * the Home fragment, the startup background tasks and EventBus registration. The side menu is a
 * RecyclerView whose adapter reads selectedNavItem to highlight a row. Taps call selectNavItem,
 * which posts a NavItemSelectedRunnable that switches the fragment through the show*Fragment
 * methods. userTouchEnabled is shared by the back button, the options menu and the drawer lock, so
 * locking touch (for example during a backup) changes all three together.
 */
package com.milavio.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.milavio.application.SimplerApplication;
import com.milavio.contacts.R;
import com.milavio.data.SimplerUser;
import com.milavio.data.contact.AlgoContact;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.events.LoginEvent;
import com.milavio.interfaces.OnMainActivityInteractionListener;
import com.milavio.logic.BillingLogic;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.IndexLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.TasksLogic;
import com.milavio.logic.UpgradeLogic;
import com.milavio.ui.fragments.HomeFragment;
import com.milavio.ui.fragments.backup.BackupFragment;
import com.milavio.ui.fragments.filters.FiltersContainerFragment;
import com.milavio.ui.fragments.groups.FollowGroupDialogFragment;
import com.milavio.ui.fragments.groups.GroupsFragment;
import com.milavio.ui.fragments.merge.MergeFragment;
import com.milavio.ui.views.ProfileView;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.Logger;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the index listener for contact search: only searchResult does work, forwarding to
 * ContactsLogic, while the batch and publish callbacks are empty. It also serves as the
 * OnMainActivityInteractionListener that fragments use to drive the toolbar, drawer and dialogs.
 */
public class ContactsAppActivity extends MainActivity implements IndexListener<AlgoContact>,
		OnMainActivityInteractionListener {

	/**
	 * onActivityResult matches this code and resumes a pending follow-group action only when the
	 * login screen returns RESULT_LOGGED_IN.
	 */
	public static final int LOGIN_ACTIVITY_REQ_CODE = 101;

	/**
	 * Set to true only on the full startup route of onCreate.
	 */
	boolean ready;

	private Index<AlgoContact> contactsIndex;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private Toolbar toolbar;
	private CardView cardView;
	/**
	 * Only stored and returned through getDialerState/setDialerState; this class never interprets
	 * the value.
	 */
	private int dialerState;
	/**
	 * When false, onOptionsItemSelected consumes every item, the back button asks to stop the
	 * backup, and the drawer is locked closed.
	 */
	private boolean userTouchEnabled;
	private ProfileView profileView;
	private NavigationDrawerAdapter navDrawerAdapter;
	/**
	 * Index into the adapter's menu arrays, where 0 is Home. onBindViewHolder compares each row
	 * position with it to draw the highlight.
	 */
	int selectedNavItem = 0;
	private Dialog stopBackupDialog;
	Button proButton;
	/**
	 * Kept so followGroupAfterLogin can resume the follow action after the login screen returns.
	 */
	FollowGroupDialogFragment followGroupDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView so the layout is inflated with the chosen locale's resources.
		applyLocalization();

 		setContentView(R.layout.activity_contacts_app_old);

        toolbar = findViewById(R.id.toolbar);
        cardView = findViewById(R.id.card_view);

 		setSupportActionBar(toolbar);
		setActivityColors();
		// Available only after setSupportActionBar has installed the toolbar; the title is cleared
		// because Home shows no title.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(null);
		}

		if (handledMissedCalls()) {
			finish();
		} else if (PackageLogic.getInstance().isFirstRun()) {
			startWelcomeFlow();
			finish();
		} else {
			userTouchEnabled = true;
			ready = true;
			clearNotificationsAndInitIndex();
			// setupNavigationDrawer and setupDrawer each create an ActionBarDrawerToggle.
			// setDrawerListener in setupDrawer replaces the earlier toggle, so the drawerToggle
			// field holds the one that stays active, while SideMenuDrawerListener, added with
			// addDrawerListener, is kept.
			setupNavigationDrawer();
			setupDrawer();
			disableHardwareMenuKey();
			// The Home section and its card are shown only when this layout has a fragment container.
			if (findViewById(R.id.fragment_container) != null) {
				showHome();
			}

			sendInitialAnalytics();

			searchDuplicatesOnStartup();

			// finish() does not return from onCreate, so the startup task, photo update and
			// EventBus registration below still run in this call even when the permissions screen
			// is opened.
			if (!PermissionUtils.hasContactsPermissions(this)) {
				Intent intent = new Intent (this, AppPermissionsActivity.class);
				intent.putExtra(AppPermissionsActivity.ARG_LAUNCH_MODE, 1);
				startActivity(intent);
				finish();
			}

			new StartupTask(this).execute();

			updateUserPhoto();

			// Registered only on the full startup route; onDestroy unregisters it.
			EventBus.getDefault().register(this);
		}
	}

	private void applyLocalization() {
		// With no saved preference, the device locale is left untouched. Otherwise the shared
		// resource Configuration is changed in place and then pushed back through
		// updateConfiguration.
		if (SettingsLogic.getInstance().getLocalizationPref() != null) {
			Resources applicationResources = getResources();
			DisplayMetrics applicationDisplayMetrics = applicationResources.getDisplayMetrics();
			Configuration applicationConfiguration = applicationResources.getConfiguration();
			applicationConfiguration.locale = SettingsLogic.getInstance().getLocalization();
			applicationResources.updateConfiguration(applicationConfiguration, applicationDisplayMetrics);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start with the current intent's data; onNewIntent stores a newer intent
		// with setIntent so the next session init reads its link.
		initBranchSession();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Without setIntent, getIntent() would keep returning the intent that first created the
		// activity.
		setIntent(intent);

		if (handledMissedCalls()) {
			finish();
		}
	}

	private void initBranchSession() {

		Branch branch = Branch.getInstance(this);
		branch.initSession(new BranchInitListener(this, branch), getIntent().getData(), this);
	}

	private void setupDrawer() {
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerLayout.addDrawerListener(new SideMenuDrawerListener(this));
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.Open_drawer, R.string.Close_drawer);
		// setDrawerListener removes the listener previously set the same way (the toggle from
		// setupNavigationDrawer) and installs this toggle; syncState then draws the hamburger to
		// match the current drawer state.
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}

	// Makes the overflow menu show even on devices with a hardware menu key
	private void disableHardwareMenuKey() {
		try {
			// Clears the hidden sHasPermanentMenuKey flag on this ViewConfiguration so the toolbar
			// shows its overflow button. Any reflection failure is swallowed and the device's
			// normal behaviour remains.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ignore) {}
	}

	private void sendInitialAnalytics() {
		// The preference defaults to true, so the task runs on every startup until that key is
		// stored as false.
		if (FilesUtils.getBooleanFromPreferences("send_initial_analytics_2", true)) {
			new SendInitialAnalyticsTask(this).execute();
		}
	}

	@Override
	public void setActionBarHomeButtonAction(boolean enable) {
		// Passing true unlocks the drawer and false locks it closed, and only in the contacts app
		// build.
		if (PackageLogic.getInstance().isContactsApp()) {
			setDrawerLockEnabled(enable);
		}
	}

	@Override
	public void closeSideMenu() {
		if (PackageLogic.getInstance().isContactsApp()) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
	}

	private void clearNotificationsAndInitIndex(){
		NotificationsLogic.getInstance().clearSimplerNotification(this);
		initIndex();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once BillingLogic reports a valid value, the pro button is hidden; it is looked up here
		// if setupProButton has not already cached it.
		if (BillingLogic.getInstance().isDiffValueValid()) {
			if (proButton == null) {
				proButton = (Button) findViewById(R.id.pro_button);
			}

			proButton.setVisibility(View.GONE);
		}

		// A one-shot flag: the theme dialog is reopened once and the flag is cleared so the next
		// resume does not show it again.
		if (FilesUtils.getBooleanFromPreferences("reopen_theme_dialog", false)) {
			showThemeDialog();
			FilesUtils.saveToPreferences("reopen_theme_dialog", false);
		}
	}

	private void setupNavigationDrawer() {
		drawerLayout = findViewById(R.id.drawer_layout);
        findViewById(R.id.navigation_view).setBackgroundResource(ThemeUtils.getScreenBackgroundColor());

        refreshProfileView();

		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		navDrawerAdapter = new NavigationDrawerAdapter(this);
        recyclerView.setAdapter(navDrawerAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// This local toggle shadows the field and is replaced soon after by the one created in
		// setupDrawer.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.Open_drawer, R.string.Close_drawer);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();

		setupProButton();

        refreshProfileView();
	}

	private void refreshProfileView() {
        if (PackageLogic.getInstance().isContactsApp()) {
            // Looked up once and cached for later refreshes, such as those triggered by
            // onLoginEvent.
            if (profileView == null) {
                profileView = findViewById(R.id.profile_view);
            }

            SimplerUser user = LoginLogic.getInstance().getUser();
            if (user != null) {
                profileView.setName(user.getFullName());
                profileView.setEmail(user.getEmail());
            } else {
                // Signed out: the row reads as a login prompt, and the subtitle fills the app name
                // into the Get_the_most_out_of format string.
                profileView.setName(getString(R.string.Tap_to_Login));
                String signinSubtitle = String.format(getString(R.string.Get_the_most_out_of), getString(R.string.Simpler));
                profileView.setEmail(signinSubtitle);
            }
            // Receives null when nobody is signed in.
            profileView.setAvatar(user);
            profileView.setOnClickListener(new ProfileViewClickListener(this));
        }
    }

	/**
	 * Signed out opens the login screen with extras describing the side-menu origin; signed in
	 * opens the profile. Both use the slide-up transition.
	 */
	final void openLoginOrProfile() {
		if (LoginLogic.getInstance().getUser() == null) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.putExtra("launched_from_app_flow", true);
			loginIntent.putExtra("screen_title", getString(R.string.Login));
			String subtitle = String.format(getString(R.string.Get_the_most_out_of), getString(R.string.Simpler));
			loginIntent.putExtra("screen_subtitle", subtitle);
			loginIntent.putExtra("came_from", "side menu - user manual click");
			startActivity(loginIntent);
			overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
		} else {
			startActivity(new Intent(this, ProfileActivity.class));
			overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
		}
	}

    private void setupProButton() {
        proButton = findViewById(R.id.pro_button);
        UiUtils.styleEnabledButton(proButton, SettingsLogic.getPrimaryColor());
        proButton.setOnClickListener(new ProButtonClickListener(this));
    }

	final void openUpgradeActivity(String interaction, String trialDaysMessage) {
		Intent upgradeIntent = new Intent(this, UpgradeLogic.getInstance().getUpgradeActivityClass());
		upgradeIntent.putExtra("go_pro_action", interaction);
		// The details extra is added only when a message is given, so callers may pass null.
		if (trialDaysMessage != null) {
			upgradeIntent.putExtra("go_pro_details_text", trialDaysMessage);
		}

		startActivity(upgradeIntent);
		overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When touch is disabled this returns true without delegating, which consumes every menu
		// item.
		return !userTouchEnabled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent receivedIntent) {
		super.onActivityResult(requestCode, resultCode, receivedIntent);

		// 679 is the settings request code from openSettingsActivity. 530 and 531 are group
		// screens whose result code picks the callback: 621 created, 622 modified, 623 deleted.
		// Any other request or result code is ignored.
		switch (requestCode) {
			case 679:
				onSettingsResult(resultCode);
				break;
			case 530:
			case 531:
				switch (resultCode) {
					case 621:
					case 622:
					case 623:
						Object savedGroup = receivedIntent.getSerializableExtra("arg_saved_group");
						if (savedGroup instanceof GroupMetaData) {
							GroupMetaData group = (GroupMetaData) savedGroup;

							// Only a visible GroupsFragment is told. If the user has moved to
							// another section, the change is not forwarded here.
							GroupsFragment groupsFragment = findVisibleGroupsFragment();
							if (groupsFragment != null) {
								if (resultCode == 621) {
									groupsFragment.onGroupCreated(group);
								} else if (resultCode == 622){
									groupsFragment.onGroupModified();
								} else {
									groupsFragment.onGroupDeleted(group);
								}
							}
						}

						break;
				}
				break;
			case LOGIN_ACTIVITY_REQ_CODE:
				// Only RESULT_LOGGED_IN from the login screen resumes a pending follow-group
				// action.
				if (resultCode == LoginActivity.RESULT_LOGGED_IN) {
					followGroupAfterLogin();
				}
				break;
			// Handled whatever the result code is.
			case 648:
				TasksLogic.getInstance().handleContactsDataBaseChange();
				break;
		}
	}

	final void dismissFollowGroupDialog() {
		if (followGroupDialog != null) {
			followGroupDialog.dismiss();
			// Cleared so followGroupAfterLogin does nothing once the dialog has been dismissed.
			followGroupDialog = null;
		}
	}

	private GroupsFragment findVisibleGroupsFragment() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof GroupsFragment && fragment.isVisible()) {
					return (GroupsFragment) fragment;
				}
			}
		}

		return null;
	}

	private void onSettingsResult(final int resultCode) {
		switch (resultCode) {
			// Only result 680 from settings causes a refresh, posted to the UI thread through
			// SettingsChangedRunnable.
			case 680:
				runOnUiThread(new SettingsChangedRunnable(this, this));
				break;
		}
	}

	@Override
	public void setBackStackCount(int backStackCount) {
		// Any child back stack entry (for example 1) switches the toolbar to search mode with an
		// up arrow; a count of 0 restores the hamburger.
		if (backStackCount > 0) {
			onStartSearchMode(new SearchModeNavigationClickListener(this));
		} else {
			onExitSearchMode();
		}
	}

	@Override
	public void onConfigurationFileSet() {
		super.onConfigurationFileSet();

		// The config can hide the upgrade button; the null check covers a layout that lacks it.
		if (!ConfigurationLogic.getInstance().isUpgradeButtonVisible()) {
			if (proButton == null) {
				proButton = findViewById(R.id.pro_button);
			}

			if (proButton != null) {
				proButton.setVisibility(View.GONE);
			}
		}
	}

	final void showThemeDialog() {
		SettingsLogic.getInstance().showColorsDialog(this, new ColorsDialogListener(this));
		closeSideMenu();
	}

	@Override
	public void openSettingsActivity() {
		// Request code 679 routes the result to onSettingsResult.
		startActivityForResult(new Intent(SimplerApplication.getContext(), SettingsActivity.class),
				679);
		overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
	}

	private void showCardView() {
		// The check skips setting a visibility the card already has.
		if (cardView.getVisibility() != View.VISIBLE) {
			cardView.setVisibility(View.VISIBLE);
		}
	}

	private void hideCardView() {
		if (cardView.getVisibility() != View.GONE) {
			cardView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public void enableUserTouch(boolean enable) {
		userTouchEnabled = enable;

		// The flag itself is stored in every build, but the drawer lock and home button follow it
		// only in the contacts app.
		if (PackageLogic.getInstance().isContactsApp()) {
			setDrawerLockEnabled(userTouchEnabled);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(userTouchEnabled);
			}
		}
	}

	private void setDrawerLockEnabled(boolean enable) {
		if (enable) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	public void onBackPressed() {
		if (userTouchEnabled) {
			// Back first pops the child back stack of the first visible fragment that has entries.
			// Only when none has entries does it return to Home.
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment != null) {
					if (fragment.isVisible()) {
						FragmentManager childFragmentManager = fragment.getChildFragmentManager();
						if (childFragmentManager.getBackStackEntryCount() > 0) {
							childFragmentManager.popBackStack();
							return;
						}
					}
				}
			}

			resetToHome();
		} else {
			showStopBackupDialog();
		}
	}

	private void resetToHome() {
		// Does nothing when Home is already selected, so back on Home leaves the screen as it is.
		if (selectedNavItem != 0) {
			showHome();
			selectedNavItem = 0;
			refreshNavDrawerItems();
		}
	}

	private void showStopBackupDialog() {
		// A new dialog is built on each call, and the field keeps the latest one for
		// dismissStopBackupDialog.
		stopBackupDialog = DialogUtils.createTwoButtonsDialog(this, getString(R.string.Stop_backup_process_), getString(R.string.Stop),
				getString(R.string.Continue), new StopBackupDialogListener(this));
		stopBackupDialog.show();
	}

	final void showHome() {
		showFragment(HomeFragment.class);
		setTitle(null);
		showCardView();
	}

	final void showBackupFragment() {
		showFragment(BackupFragment.class);
		setTitle(getString(R.string.Backups));
		hideCardView();
	}

	final void showGroupsFragment() {
		showFragment(GroupsFragment.class);
		setTitle(getString(R.string.Groups));
		hideCardView();
	}

	final void showMergeFragment() {
		showFragment(MergeFragment.class);
		setTitle(getString(R.string.Duplicates));
		hideCardView();
	}

	final void showFiltersFragment() {
		showFragment(FiltersContainerFragment.class);
		setTitle(getString(R.string.Filters));
		hideCardView();
	}

	private void showFragment(Class<? extends Fragment> fragmentToReplaceClass) {
		try {
			// The tag is the class's simple name, for example "GroupsFragment". The fragment is
			// built with newInstance, so it needs an accessible no-argument constructor; if
			// creation fails, the error is logged and the current screen stays.
			String fragmentTag = fragmentToReplaceClass.getSimpleName();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, fragmentToReplaceClass.newInstance(), fragmentTag)
					.commit();
		} catch (InstantiationException e) {
			e.printStackTrace();
			Logger.e("Simpler", e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.e("Simpler", e);
		}
	}

	@Override
	public void dismissStopBackupDialog() {
		if (stopBackupDialog != null) {
			stopBackupDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no more LoginEvents reach this activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Delivered on the main thread because refreshProfileView changes views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoginEvent(LoginEvent event) {
		Logger.d("Sam", String.format("-- %s: onLoginEvent", getClass().getSimpleName()));
		refreshProfileView();
	}

	@Override
	public void refreshNavDrawerItems() {
		// Rebinding all rows redraws the highlight and the duplicates counter.
		if (PackageLogic.getInstance().isContactsApp()) {
			navDrawerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void batchSearchResults(Index<AlgoContact> index, List<SearchResult<AlgoContact>> resultSets, List<SearchQuery> queries) {

	}

	@Override
	public void publishChangesResult(Index<AlgoContact> index, String indexName, boolean success) {

	}

	@Override
	public void searchResult(Index<AlgoContact> index, SearchResult<AlgoContact> result, SearchQuery query) {
		ContactsLogic.getInstance().publishContactsSearchResults(index, result, query);
	}

	public void initIndex() {
		// The activity is passed both as context and as listener, so search results come back
		// through searchResult.
		contactsIndex = IndexLogic.getInstance().createIndex(this, this);
	}

	@Override
	public Index<AlgoContact> getIndex() {
		return contactsIndex;
	}

	@Override
	public int getDialerState() {
		return dialerState;
	}

	@Override
	public void setDialerState(int dialerState) {
		this.dialerState = dialerState;
	}

	@Override
	public void onStartSearchMode(View.OnClickListener toolbarNavigationClickListener) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The up arrow and its click handler apply only when an action bar exists, but the
			// drawer is locked either way so swiping cannot open it during search.
			drawerToggle.setDrawerIndicatorEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			drawerToggle.setToolbarNavigationClickListener(toolbarNavigationClickListener);
		}
		setDrawerLockEnabled(false);
	}

	@Override
	public void onExitSearchMode() {
		// Builds a fresh toggle instead of re-enabling the old one, which restores the hamburger
		// icon and its default click behaviour.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.Open_drawer, R.string.Close_drawer);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();

		setDrawerLockEnabled(true);
	}

	private void searchDuplicatesOnStartup() {
		if (PermissionUtils.hasContactsPermissions(this)) {
			if (FilesUtils.getBooleanFromPreferences("search_dups_on_startup", true)) {
				// Three conditions must all hold: contacts permission, the preference (default
				// true) and the PackageLogic check. The search then waits 15 seconds, that is
				// 15000 ms, after startup.
				if (PackageLogic.getInstance().shouldRunFindDuplicatesBackgroundTask(this)) {
					new Handler().postDelayed(new FindDuplicatesRunnable(this), TimeUnit.SECONDS.toMillis(15L));
				}
			}
		}
	}

	private void updateUserPhoto() {
		if (FilesUtils.getBooleanFromPreferences("should_update_user_photo", true)) {
			SimplerUser user = LoginLogic.getInstance().getUser();
			// With no user or no avatar, the flag is saved as false so later startups skip this
			// check. Otherwise the task runs and the flag is left as it is here.
			if (user != null && user.getAvatar() != null) {
				new UpdateUserPhotoTask(this, user).execute();
			} else {
				FilesUtils.saveToPreferences("should_update_user_photo", false);
			}
		}
	}

	@Override
	public void hideDialButton() {

	}

	@Override
	public void showDialButton() {

	}

	public void showFollowGroupDialog(final String groupName, final String groupId) {
		// The dialog is prepared on a background task, which receives the group's name and id.
		new ShowFollowGroupDialogTask(this, groupName, groupId).execute();
	}

	public void followGroupAfterLogin() {
		// Resumes only when the dialog still exists and is showing. If it was dismissed during
		// login, nothing happens.
		if (followGroupDialog != null) {
			if (followGroupDialog.isVisible()) {
				followGroupDialog.executeFollowGroupTask();
			}
		}
	}

	final void selectNavItem(int position) {
		// Tapping the current item does nothing. For example, tapping Groups (1) from Home sets
		// selectedNavItem to 1, redraws the list, closes the drawer and runs the switch 20 ms
		// later. Style (5) leaves the selection as it was and waits 250 ms.
		if (position != selectedNavItem) {
			// Style (5) and Settings (6) open dialogs/screens and don't become the selected item
			if (position != 5 && position != 6) {
				selectedNavItem = position;
				navDrawerAdapter.notifyDataSetChanged();
			}

			closeSideMenu();
			int delay = position == 5 ? 250 : 20;

			new Handler().postDelayed(new NavItemSelectedRunnable(this, position), delay);
		}
	}

	/**
	 * The titles and icons are parallel arrays in the same order, and their positions are the
	 * indices used by selectNavItem (5 Style, 6 Settings) and by the duplicates counter (2).
	 * Adding an item means updating both arrays and those checks.
	 */
	public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.NavigationDrawerViewHolder> {

		final ContactsAppActivity activity;
		String[] menuTitles;
		int[] menuIcons;
		private final LayoutInflater inflater;

		public NavigationDrawerAdapter(ContactsAppActivity contactsAppActivity) {
			super();
			activity = contactsAppActivity;
			menuTitles = new String[]{
					activity.getString(R.string.Home),
					activity.getString(R.string.Groups),
					activity.getString(R.string.Duplicates),
					activity.getString(R.string.Backups),
					activity.getString(R.string.Filters),
					activity.getString(R.string.Style),
					activity.getString(R.string.Settings)};

			menuIcons = new int[]{
					R.drawable.ic_sidemenu_home_light,
					R.drawable.ic_group_white_24dp,
					R.drawable.ic_sidemenu_merge_light,
					R.drawable.ic_sidemenu_backup_light,
					R.drawable.ic_sidemenu_filter_light,
					R.drawable.ic_sidemenu_style,
					R.drawable.ic_sidemenu_settings_light};

			inflater = LayoutInflater.from(contactsAppActivity);
		}

		@Override
		public NavigationDrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.drawer_list_item, parent, false);
			return new NavigationDrawerViewHolder(this, view);
		}

		@Override
		public void onBindViewHolder(NavigationDrawerViewHolder holder, int position) {
			View itemView = holder.itemView;
			itemView.setSelected(activity.selectedNavItem == position);
			holder.iconView.setImageResource(menuIcons[position]);
			holder.titleView.setText(menuTitles[position]);
			// Hidden first because rows are recycled, so a row reused from position 2 must not
			// keep its counter.
			holder.counterView.setVisibility(View.GONE);

			// Only the Duplicates row shows a counter, using the last stored merge value when it
			// is above 0; with 0 it stays hidden.
			if (position == 2) {
				int duplicates = FilesUtils.getLastMergeValue();
				if (duplicates > 0) {
					holder.counterView.setVisibility(View.VISIBLE);
					holder.counterView.setText(String.valueOf(duplicates));
				}
			}

			int color;
			// A selected row takes the primary color and the selected background; other rows take
			// the theme icon color and a clickable selector. The same color tints title, counter
			// and icon, the icon through SRC_IN.
			if (itemView.isSelected()) {
				color = SettingsLogic.getPrimaryColor();
				itemView.setBackgroundResource(ThemeUtils.getSideMenuSelectedBackgroundColor());
			} else {
				color = activity.getResources().getColor(ThemeUtils.getSideMenuIconsColorResId());
				itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
			}

			holder.titleView.setTextColor(color);
			holder.counterView.setTextColor(color);
			holder.iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		@Override
		public int getItemCount() {
			// The icons array must be at least this long, or onBindViewHolder would index past its
			// end.
			return menuTitles.length;
		}

		public class NavigationDrawerViewHolder extends RecyclerView.ViewHolder {

			ImageView iconView;
			final NavigationDrawerAdapter adapter;
			TextView titleView;
			TextView counterView;

			public NavigationDrawerViewHolder(NavigationDrawerAdapter adapter, View itemView) {
				super(itemView);
				this.adapter = adapter;
				iconView = itemView.findViewById(R.id.icon);
				titleView = itemView.findViewById(R.id.title);
				counterView = itemView.findViewById(R.id.counter);

				itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
				// The listener receives the holder and the adapter so a click can find its
				// position and reach the activity.
				itemView.setOnClickListener(new NavigationItemClickListener(this, adapter));
			}
		}
	}
}
