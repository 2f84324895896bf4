/*
 * Inflates the header layout into itself, keeps its three views in final fields, and fills them
 * through setters. setAvatar chooses between the saved picture and a bundled placeholder.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.data.SimplerUser;
import com.milavio.utils.UiUtils;

import java.io.File;

/**
 * The drawer's header: the user's picture, name and e-mail (or the sign-in invitation).
 */
public class ProfileView extends LinearLayout {

    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView emailView;

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The three ids below must exist in view_profile, or findViewById returns null and the
        // setters throw.
        LayoutInflater.from(context).inflate(R.layout.view_profile, this, true);
        avatarView = findViewById(R.id.avatar);
        nameView = findViewById(R.id.name);
        emailView = findViewById(R.id.email);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setEmail(String email) {
        emailView.setText(email);
    }

    /** The user's saved picture, round; the placeholder for a guest or a user without one. */
    public void setAvatar(SimplerUser user) {
        String path = user == null ? null : user.getAvatar();
        // isFile rather than exists, so a missing path and a directory both fall back to the
        // placeholder, as do a null user and a user whose avatar path is null; an empty path also
        // gives the placeholder.
        if (path != null && new File(path).isFile()) {
            avatarView.setImageBitmap(UiUtils.roundBitmap(BitmapFactory.decodeFile(path)));
        } else {
            avatarView.setImageResource(R.drawable.contact_photo_outline);
        }
    }
}
