package com.milavio.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's dialogs.
 */
public class DialogUtils {

    /** A dialog with a title and two buttons; the listener hears BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static Dialog createTwoButtonsDialog(Context context, String title, String positiveText,
                                                String negativeText, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener)
                .create();
    }

    /** A dialog with a title and a plain list of items; the listener hears the chosen item's index. */
    public static Dialog createTraditionalListDialog(android.app.Activity activity, String title, String[] items,
                                                     DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity).setTitle(title).setItems(items, listener).create();
    }
}
