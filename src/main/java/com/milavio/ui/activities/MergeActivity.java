package com.milavio.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.milavio.R;
import com.milavio.events.ToolEvent;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.ui.fragments.merge.MergeSummaryFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The duplicates review: hosts MergeSummaryFragment (and the details it opens), searches for
 * duplicates first when none were searched in this process (e.g. opened by the duplicates
 * notification, "merge_activity_called_from"), and shows the merge's progress and its numbers.
 */
public class MergeActivity extends BaseActivity {

    public static final String EXTRA_CALLED_FROM = "merge_activity_called_from";

    private MergeLogic mergeLogic;
    private ProgressDialog progressDialog;
    private boolean summaryShown;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                showProgress((Bundle) msg.obj);
            } else if (msg.what == 202) {
                showMergeDone((Bundle) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge);
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mergeLogic = MergeLogic.getInstance();
        mergeLogic.registerUiHandler(handler);
        mergeLogic.setMergeActivityVisible(true);
        EventBus.getDefault().register(this);

        summaryShown = savedInstanceState != null;
        if (!summaryShown) {
            if (mergeLogic.didAlreadyRun() && !mergeLogic.didClearedFromMemory()) {
                showSummary();
            } else {
                final android.content.Context context = getApplicationContext();
                BackThreadLogic.getInstance().execute(() -> mergeLogic.findDuplicates(context));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolEvent(ToolEvent event) {
        if (event.tool == ToolEvent.DUPLICATES_FOUND && !summaryShown && !isFinishing()) {
            showSummary();
        }
    }

    private void showSummary() {
        summaryShown = true;
        replaceFragment(MergeSummaryFragment.class, null, false, false);
    }

    /** Shows a new fragment of the class with the arguments, optionally on the back stack and animated. */
    public void replaceFragment(Class<? extends Fragment> fragmentClass, Bundle arguments, boolean addToBackStack,
                                boolean animate) {
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), fragmentClass.getName());
        fragment.setArguments(arguments);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.activity_slide_from_right, R.anim.no_animation,
                    R.anim.no_animation, R.anim.activity_slide_down_animation);
        }
        transaction.replace(R.id.fragment_container, fragment, fragmentClass.getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(fragmentClass.getSimpleName());
        }
        transaction.commit();
    }

    private void showProgress(Bundle bundle) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }
        progressDialog.setProgress(bundle.getInt("progress_bar_value"));
        progressDialog.setMessage(String.format(getString(R.string.Merging_s), bundle.getString("current_contact_name")));
    }

    private void showMergeDone(Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (isFinishing()) {
            return;
        }
        String message = bundle == null ? getString(R.string.Contacts_merged)
                : String.format(getString(R.string.Merged_d_contacts_into_d_You_now_have_d_contacts),
                bundle.getInt("merged_removed_contacts_value"), bundle.getInt("new_contacts_value"),
                bundle.getInt("total_process_value"));
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    setResult(RESULT_OK);
                    finish();
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        mergeLogic.unRegisterUiHandler(handler);
        mergeLogic.setMergeActivityVisible(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
