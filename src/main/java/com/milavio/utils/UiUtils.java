package com.milavio.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.Button;

public class UiUtils {

    /** Colours an enabled button with the given background colour and white text. */
    public static void styleEnabledButton(Button button, int color) {
        button.setEnabled(true);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setTextColor(Color.WHITE);
    }

    /** A darker shade of the colour, for the status bar. */
    public static int getPrimaryDarkColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** A disabled button: a faded shade of the colour. */
    public static void styleDisabledButton(Button button, int color) {
        button.setEnabled(false);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.argb(90, Color.red(color), Color.green(color), Color.blue(color))));
        button.setTextColor(Color.WHITE);
    }
}
