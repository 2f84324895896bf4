/*
 * Turns the stored dark-mode preference into Android resource ids for colours, drawables and theme
 * styles. Every getter goes through getDarkModePreference, which reads the preference from
 * SettingsLogic on each call, so results follow a change in the setting with nothing cached to
 * reset. Two-way getters split on isCurrentThemeLight, so DARK and BLACK share one resource, while
 * three-way getters switch over all of DarkModeEnum. Callers receive resource ids and must resolve
 * them against a Context, as setMenuTextColor does for menu item titles.
 */
package com.milavio.utils;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;

public class ThemeUtils {

    /**
     * Parses the stored string with valueOf, which needs an exact match to a constant name; any
     * failure, such as an unknown name or a null value, writes LIGHT back to the settings and
     * returns it, so later calls parse without falling into this branch again.
     */
    private static DarkModeEnum getDarkModePreference() {
        try {
            return DarkModeEnum.valueOf(SettingsLogic.getInstance().getDarkThemePref());
        } catch (Exception e) {
            SettingsLogic.getInstance().setDarkThemePref(DarkModeEnum.LIGHT);
            return DarkModeEnum.LIGHT;
        }

    }

    /**
     * Only LIGHT gets the light colour; DARK and BLACK both fall through to the dark one.
     */
    public static int getBigButtonPressedBackground() {

        if (isCurrentThemeLight())
            return R.color.big_button_pressed_background_color_light;

        return R.color.big_button_pressed_background_color_dark;
    }

    /**
     * From API 23 on this returns a plain colour resource, below it a selector drawable resource,
     * so callers must load the id in a way that accepts both kinds.
     */
    public static int getClickableBackgroundNew() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getScreenBackgroundColor();
        else
            return getClickableBackgroundSelector();
    }

    public static int getClickableBackgroundSelector() {
        // LIGHT shares its branch with default, so any constant without its own case gets the
        // light selector.
        switch (getDarkModePreference()) {

            case BLACK:
                return R.drawable.background_selector_black;
            case DARK:
                return R.drawable.background_selector_dark;
            case LIGHT:
            default:
                return R.drawable.background_selector_light;
        }
    }

    public static int getClickableBackgroundTransparentNew() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getScreenBackgroundColor();
        else
            return getClickableBackgroundTransparentSelector();
    }

    /**
     * Same three-way split as getClickableBackgroundSelector, using the transparent variants of
     * each selector.
     */
    public static int getClickableBackgroundTransparentSelector() {

        switch (getDarkModePreference()) {

            case BLACK:
                return R.drawable.background_selector_black_transparent;
            case DARK:
                return R.drawable.background_selector_dark_transparent;
            case LIGHT:
            default:
                return R.drawable.background_selector_light_transparent;

        }
    }

    public static int getContactAvatarPlaceHolder() {

        if (isCurrentThemeLight())
            return R.drawable.contact_photo_placeholder_light;

        return R.drawable.contact_photo_placeholder_dark;
    }

    public static int getDividerColor() {

        if (isCurrentThemeLight())
            return R.color.divider_light;

        return R.color.divider_dark;
    }

    public static int getEditModeBackgroundSelector() {

        if (isCurrentThemeLight())
            return R.drawable.background_selector_edit_mode_light;

        return R.drawable.background_selector_edit_mode_dark;
    }

    public static int getEditModeSelectedBackground() {

        if (isCurrentThemeLight())
            return R.color.edit_mode_selected_background_light;

        return R.color.edit_mode_selected_background_dark;
    }

    public static int getEditModeSubtitleTextSelected() {

        if (isCurrentThemeLight())
            return R.color.title_light;

        return R.color.title_dark;
    }

    public static int getEditModeSubtitleTextSelector() {

        if (isCurrentThemeLight())
            return R.drawable.subtitle_text_edit_mode_selector_light;

        return R.drawable.subtitle_text_edit_mode_selector_dark;
    }

    /** The FAB's press ripple: the given colour, half transparent. */
    public static int getFabRippleColor(int color) {
        // Keeps the RGB bits and forces alpha to 0x80, which is 128 of 255: 0xFF2196F3 becomes
        // 0x802196F3, and an input that was already fully transparent, 0x002196F3, gives the same
        // result.
        return (color & 0x00FFFFFF) | 0x80000000;
    }

    public static int getGrayAvatarColor() {

        if (isCurrentThemeLight())
            return R.color.gray_avatar_color_light;

        return R.color.gray_avatar_color_dark;
    }

    public static int getHeadlineTextColor() {

        if (isCurrentThemeLight())
            return R.color.headline_text_light;

        return R.color.headline_text_dark;
    }

    public static int getNavigationDrawerTextColor() {

        if (isCurrentThemeLight())
            return R.color.navigation_drawer_text_light;

        return R.color.navigation_drawer_text_dark;
    }

    public static int getRedColor() {

        if (isCurrentThemeLight())
            return R.color.red_text_color_light;

        return R.color.red_text_color_dark;
    }

    /**
     * Unlike the two-way getters, BLACK and DARK get separate backgrounds here.
     */
    public static int getScreenBackgroundColor() {

        switch (getDarkModePreference()) {

            case BLACK:
                return R.color.background_black;
            case DARK:
                return R.color.background_dark;
            case LIGHT:
            default:
                return R.color.background_light;

        }
    }

    public static int getSideMenuIconsColorResId() {

        if (isCurrentThemeLight())
            return R.color.side_menu_icons_color_light;
        
        return R.color.side_menu_icons_color_dark;
    }

    public static int getSideMenuSelectedBackgroundColor() {
        if (isCurrentThemeLight())
            return R.color.side_menu_selected_background_light;

        return R.color.side_menu_selected_background_dark;
    }

    public static int getSimCardDrawableResId() {

        if (isCurrentThemeLight())
            return R.drawable.ic_sim_card_grey600_24dp;

        return R.drawable.ic_sim_card_white_24dp;
    }

    public static int getSmartPhoneDrawableResId() {

        if (isCurrentThemeLight())
            return R.drawable.ic_smartphone_grey600_24dp;

        return R.drawable.ic_smartphone_white_24dp;
    }

    public static int getSubtitleColor() {

        if (isCurrentThemeLight())
            return R.color.subtitle_light;

        return R.color.subtitle_dark;
    }

    public static int getSubtitleExtraColor() {

        if (isCurrentThemeLight())
            return R.color.subtitle_extra_light;

        return R.color.subtitle_extra_dark;
    }

    /**
     * Returns the style id for the whole app theme, with the same three-way split as the
     * background getters.
     */
    public static int getThemeResId() {

        switch (getDarkModePreference()) {

            case BLACK:
                return R.style.AppBlackTheme;
            case DARK:
                return R.style.AppDarkTheme;
            case LIGHT:
            default:
                return R.style.AppLightTheme;

        }
    }

    public static int getTitleColor() {

        if (isCurrentThemeLight())
            return R.color.title_light;

        return R.color.title_dark;
    }

    public static int getVoiceMailImageResId() {

        if (isCurrentThemeLight())
            return R.drawable.ic_call_voicemail_light;

        return R.drawable.ic_call_voicemail_dark;
    }

    /**
     * True only for LIGHT, so BLACK counts as dark in every two-way getter.
     */
    public static boolean isCurrentThemeLight() {
        return getDarkModePreference() == DarkModeEnum.LIGHT;
    }

    public static void setMenuTextColor(Context context, Menu menu) {
        // Tint menu items (toolbar items) color according to dark/light mode.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            // Wraps the current title and colours it from index 0 to its full length; the colour
            // id is looked up per item, so the preference is re-read on each pass through
            // getTitleColor.
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ThemeUtils.getTitleColor())), 0, spannableString.length(), 0);
            // The coloured span only takes effect once it replaces the item's title.
            item.setTitle(spannableString);
        }
    }

    /**
     * The constant names are what getDarkModePreference parses from settings, so renaming one
     * makes stored values fail to parse and resets the user to LIGHT.
     */
    public enum DarkModeEnum {
        LIGHT, DARK, BLACK
    }
}
