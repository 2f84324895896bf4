package com.milavio.ui.activities;

import com.milavio.R;

/**
 * The short sign-in sheet a setting asks for (extras extra_subtitle_text_res_id, extra_came_from):
 * Facebook or Google only.
 */
public class LoginBottomSheetActivity extends LoginActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login_bottom_sheet;
    }

    @Override
    protected String getSubtitleText() {
        int subtitleResId = getIntent().getIntExtra("extra_subtitle_text_res_id", 0);
        return subtitleResId != 0 ? getString(subtitleResId) : null;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameFrom = getIntent().getStringExtra("extra_came_from");
    }
}
