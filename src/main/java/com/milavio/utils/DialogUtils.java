package com.milavio.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The app's dialogs.
 */
public class DialogUtils {

    /** A dialog with a title and two buttons; the listener hears BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static AlertDialog createTwoButtonsDialog(Context context, String title, String positiveText,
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

    /** A list of radio buttons with the checked one marked; the listener hears the index tapped. */
    public static AlertDialog createRadioButtonsListDialog(Context context, String title, String[] items,
                                                           int checkedItem, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, listener)
                .create();
    }

    /**
     * A list of checkboxes: each tap updates states (and the indexes of the checked items) and
     * then the listener hears the index tapped.
     */
    public static AlertDialog createMultipleChoiceDialog(Context context, String title, String[] items,
                                                         final boolean[] states, final ArrayList<Integer> checkedItemsIndexes,
                                                         final DialogInterface.OnClickListener listener) {
        for (int i = 0; i < states.length; i++) if (states[i]) checkedItemsIndexes.add(i);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        states[which] = isChecked;
                        checkedItemsIndexes.remove(Integer.valueOf(which));
                        if (isChecked) checkedItemsIndexes.add(which);
                        listener.onClick(dialog, which);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
