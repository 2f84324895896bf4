package com.milavio.ui.activities;

import android.os.Bundle;

import com.milavio.R;
import com.milavio.ui.fragments.merge.MergeFragment;

/**
 * The merge app's home: the duplicates tool (MergeFragment).
 */
public class MergeAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge);
        setActivityColors();
        setTitle(R.string.Duplicates);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new MergeFragment(), MergeFragment.class.getSimpleName())
                    .commit();
        }
    }
}
