/*
 * Shows promoted apps, taken in order from PackageLogic's more-apps list, in three fixed slot
 * layouts. initViews pairs list position i with slot i, picks a name and icon for each recognized
 * package, and makes the slot visible and clickable. onClick maps the tapped slot back to the same
 * list position and hands that package name to the listener. promoAppPackages is kept as a field
 * so that clicks resolve against the list read at construction.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class AppsPromoView extends LinearLayout implements View.OnClickListener {

    OnAppsPromoClickListener listener;
    ArrayList<String> promoAppPackages;

    public AppsPromoView(Context context, OnAppsPromoClickListener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    private void initViews() {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.apps_promo_layout, this, true);

        LinearLayout layout01 = (LinearLayout) findViewById(R.id.layout01);
        LinearLayout layout02 = (LinearLayout) findViewById(R.id.layout02);
        LinearLayout layout03 = (LinearLayout) findViewById(R.id.layout03);

        ArrayList<LinearLayout> views = new ArrayList<>();
        views.add(layout01);
        views.add(layout02);
        views.add(layout03);

        promoAppPackages = PackageLogic.getInstance().getMoreAppsList();

        // Slot order follows list order, so the first package fills layout01; slots past the
        // list's size keep the visibility the layout declares.
        for (int i = 0; i < promoAppPackages.size(); i++) {

            String appPackage = promoAppPackages.get(i);

            // Each recognized package sets a string resource id and a drawable resource id, and
            // bindAppView then applies both to the slot.
            int appName = 0, appIcon = 0;
            LinearLayout promoLayout = views.get(i);

            if ("com.milavio.contacts".equals(appPackage)) {
                appName = R.string.Simpler;
                appIcon = R.drawable.ic_launcher_contacts;
            } else if ("com.milavio.dialer".equals(appPackage)) {
                appName = R.string.Simpler_dialer;
                appIcon = R.drawable.about_dialer;
            } else if ("com.milavio.merge".equals(appPackage)) {
                appName = R.string.Cleaner_app_name;
                appIcon = R.drawable.ic_launcher_merge;
            } else if ("com.milavio.backup".equals(appPackage)) {
                appName = R.string.Easy_backup;
                appIcon = R.drawable.ic_launcher_backup;
            } else if ("io.sneakpeek.app".equals(appPackage)) {
                appName = R.string.Sneakpeek;
                appIcon = R.drawable.ic_sneakpeek_icon;
            }

            promoLayout.setVisibility(View.VISIBLE);
            bindAppView(promoLayout, appIcon, appName);
            promoLayout.setOnClickListener(this);
            // The background selector is taken from the theme so the slot's look follows the
            // current theme.
            promoLayout.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
        }
    }

    private void bindAppView(LinearLayout layout, int icon, int name) {

        TextView appName = (TextView) layout.findViewById(R.id.app_name);
        ImageView appIcon = (ImageView) layout.findViewById(R.id.app_icon);

        appName.setText(name);
        appIcon.setImageResource(icon);

        // The text color is resolved from the theme's title color resource each time a slot is
        // bound.
        appName.setTextColor(getContext().getResources().getColor(ThemeUtils.getTitleColor()));
    }

    @Override
    public void onClick(View v) {

        String packName = null;
        // Slot ids map to list indexes 0, 1 and 2, matching the order used in initViews. Any other
        // id leaves packName null, so no callback is made.
        switch (v.getId()) {
            case R.id.layout01:
                packName = promoAppPackages.get(0);
                break;
            case R.id.layout02:
                packName = promoAppPackages.get(1);
                break;
            case R.id.layout03:
                packName = promoAppPackages.get(2);
                break;
            default:
                break;
        }
        if (listener != null && packName != null) {
            listener.onAppPromoClick(packName);
        }
    }

    public interface OnAppsPromoClickListener {
        void onAppPromoClick(String appPackage);
    }
}
