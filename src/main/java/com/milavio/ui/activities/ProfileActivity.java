/*
 * Shows the user held by UserManager's singleton and lets them sign out. With no user, the screen
 * finishes at once and no layout is set. The sign-in label comes from a fixed three-entry table
 * indexed by registration type. The avatar is decoded from a file path when one is present, and
 * both the sign-out and close buttons end the screen.
 */
package com.milavio.ui.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.milavio.R;
import com.milavio.data.SimplerUser;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.utils.UiUtils;

/** The signed-in user: picture, name, e-mail, how it signed in, and signing out. */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimplerUser user = UserManager.Companion.getInstance().getUser();
        // This check comes before setContentView, so no views are inflated for a missing user, and
        // the return skips the rest of onCreate.
        if (user == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_profile);
        ((TextView) findViewById(R.id.name_text_view)).setText(user.getFullName());
        ((TextView) findViewById(R.id.email_text_view)).setText(user.getEmail());
        // Indexed by registration type: 0 is email, 1 is Facebook and 2 is Google. Any other
        // value, such as 5 or -1, falls back to index 0, the email label.
        int[] signedInWith = {R.string.Signed_in_with_email, R.string.Signed_in_with_Facebook, R.string.Signed_in_with_Google};
        int type = user.getRegistrationType();
        ((TextView) findViewById(R.id.account_type_text_view)).setText(signedInWith[type >= 0 && type <= 2 ? type : 0]);
        ImageView avatar = findViewById(R.id.avatar_image_view);
        // getAvatar holds a file path. decodeFile returns null for a file it cannot decode, which
        // leaves the image view empty.
        if (user.getAvatar() != null) avatar.setImageBitmap(BitmapFactory.decodeFile(user.getAvatar()));

        Button signOut = findViewById(R.id.sign_out_button);
        UiUtils.styleEnabledButton(signOut, SettingsLogic.getPrimaryColor());
        signOut.setOnClickListener(v -> {
            // The sign-out runs before finish, so the screen closes only after UserManager has
            // dropped the user.
            UserManager.Companion.getInstance().signOut();
            finish();
        });
        findViewById(R.id.close_button).setOnClickListener(v -> finish());
    }
}
