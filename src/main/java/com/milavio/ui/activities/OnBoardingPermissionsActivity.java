package com.milavio.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.milavio.R;
import com.milavio.features.onboarding_permissions.Permission;
import com.milavio.features.onboarding_permissions.PermissionInteractor;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.UiUtils;

/**
 * Asks for the app's runtime permissions one group at a time. A granted group leads to the next;
 * a denied one is asked again. When all are granted the welcome flow is done and the app starts.
 */
public class OnBoardingPermissionsActivity extends BaseActivity {

    private static final int PERMISSIONS_REQUEST_CODE = 411;

    private PermissionInteractor permissionInteractor;
    private TextView titleTextView;
    private TextView subtitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_permissions);
        setActivityColors();

        permissionInteractor = new PermissionInteractor();
        titleTextView = findViewById(R.id.title);
        subtitleTextView = findViewById(R.id.subtitle);
        Button allowButton = findViewById(R.id.button);
        UiUtils.styleEnabledButton(allowButton, SettingsLogic.getPrimaryColor());
        allowButton.setOnClickListener(v -> requestNextPermissions());

        showNextPermissions();
    }

    private void showNextPermissions() {
        if (permissionInteractor.isAllPermissionsGranted()) {
            PackageLogic.getInstance().setFirstRunDone();
            startActivity(new Intent(this, BaseAppLauncherActivity.class));
            finish();
            return;
        }

        if (permissionInteractor.getNextPermissionsRequest() instanceof Permission.Contacts) {
            titleTextView.setText(R.string.Allow_access_to_your_contacts);
            subtitleTextView.setText(R.string.Contacts_permission_explanation);
        } else {
            titleTextView.setText(R.string.Allow_access_to_your_calls);
            subtitleTextView.setText(R.string.Phone_permission_explanation);
        }
        requestNextPermissions();
    }

    private void requestNextPermissions() {
        String[] permissions = permissionInteractor.getNextPermissionsRequest().getPermissionsList().toArray(new String[0]);
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE) return;

        if (permissionInteractor.isRequestSuccess(grantResults)) showNextPermissions();
    }
}
