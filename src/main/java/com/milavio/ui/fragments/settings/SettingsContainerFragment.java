/*
 * Hosts the settings screens in a child fragment manager. It starts with SettingsFragment and, on
 * each child back-stack change, sets the activity's action bar title and home-button mode from
 * whichever child is on top. onCreateView registers this fragment as a back-stack listener and
 * then does the first replace. onDestroy removes the listener. The data, theme and logic callbacks
 * are left empty.
 */
package com.milavio.ui.fragments.settings;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milavio.contacts.R;
import com.milavio.ui.activities.MainActivity;
import com.milavio.ui.fragments.BaseFragment;

import java.util.List;

public class SettingsContainerFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_container, container, false);
        // Registered on the child manager, so only back-stack changes among the settings screens
        // reach onBackStackChanged, not changes in the activity's own stack.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        replaceFragment();

        return view;
    }

    protected void replaceFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Replace without addToBackStack, so SettingsFragment is the base screen that a back-stack
        // count of zero stands for.
        transaction.replace(R.id.settings_fragment_container, new SettingsFragment());

        transaction.commit();
    }

    @Override
    public void onGetDataDone(Object data, int callBackCode) {

    }

    @Override
    public void onGetDataError(String errorMsg, int callBackCode) {

    }

    @Override
    protected void setThemeValues(View view) {

    }

    @Override
    protected void registerToLogic() {

    }

    @Override
    protected void unRegisterFromLogic() {

    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The fragment on top is the last one the manager holds (children are replaced, not added)
        int backStackCount = fragmentManager.getBackStackEntryCount();
        List<Fragment> fragments = fragmentManager.getFragments();
        Fragment lastFragment = fragments.get(fragments.size() - 1);
        String className =  lastFragment.getClass().getSimpleName();

        // Titles are chosen by simple class name, so a renamed child class falls through to the
        // default Settings title.
        if("AboutFragment".equals(className)){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.About));
        }else if("LocalizationFragment".equals(className)){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.Display_language));
        }else if("SupportFragment".equals(className)){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.Support));
        }else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.Settings));
        }

        MainActivity activity = getMainActivity();
        if(activity != null){
            // True only when the child back stack is empty. After one settings screen is pushed
            // the count is 1 and false is passed.
            activity.setActionBarHomeButtonAction(backStackCount == 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreateView.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }
}
