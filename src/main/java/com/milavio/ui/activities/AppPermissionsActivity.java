/*
 * Shows a contacts-permission screen. It requests read contacts, write contacts and accounts
 * together, once on creation and again on each tap of its button. When the result for this request
 * code passes verifyPermissions, it starts the main activity and finishes. Any other result leaves
 * the screen open for another try.
 */
package com.milavio.ui.activities;

import android.Manifest;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.MainActivityUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.UiUtils;

/**
 * Asks again for the contacts permission that the home cannot work without; once granted the home
 * opens. The launch mode (ARG_LAUNCH_MODE) tells where it was opened from; 1 is the home.
 */
public class AppPermissionsActivity extends BaseActivity {

    public static final String ARG_LAUNCH_MODE = "ARG_LAUNCH_MODE";

    /**
     * Matched in onRequestPermissionsResult, so results of other requests are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 412;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_permissions);
        setActivityColors();

        ((TextView) findViewById(R.id.title)).setText(R.string.Allow_access_to_your_contacts);
        ((TextView) findViewById(R.id.subtitle)).setText(R.string.Contacts_permission_explanation);
        Button allowButton = findViewById(R.id.button);
        UiUtils.styleEnabledButton(allowButton, SettingsLogic.getPrimaryColor());
        allowButton.setOnClickListener(v -> requestContactsPermissions());
        // The request is made straight from onCreate, so the system dialog shows without a tap,
        // and a recreated activity asks again.
        requestContactsPermissions();
    }

    private void requestContactsPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE && PermissionUtils.verifyPermissions(grantResults)) {
            startActivity(MainActivityUtils.INSTANCE.getMainActivityIntent(this));
            // Finishing after starting the home keeps this screen out of the back stack.
            finish();
        }
    }
}
