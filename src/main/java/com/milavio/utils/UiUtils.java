package com.milavio.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Button;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.logic.SettingsLogic;

import java.io.InputStream;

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

    /** The colours a contact without a photo is shown in, chosen by its id. */
    private static final int[] CONTACT_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA,
            0xFFFB8C00, 0xFF00897B, 0xFF6D4C41, 0xFF3949AB};

    /** A circular copy of the bitmap (cut to its centre square); null for null. */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /** The same colour for the same contact every time; a contact with a photo gets a dark grey. */
    public static int getContactDetailsPrimaryColor(long id, boolean hasPhoto) {
        if (hasPhoto) return 0xFF424242;
        if (contactColor == null) initContactColor();
        if (contactColor == SettingsLogic.ContactColorEnum.THEME_COLOR) return SettingsLogic.getPrimaryColor();
        if (contactColor == SettingsLogic.ContactColorEnum.GRAY)
            return ContextCompat.getColor(SimplerApplication.getContext(), ThemeUtils.getGrayAvatarColor());
        return CONTACT_COLORS[(int) (Math.abs(id) % CONTACT_COLORS.length)];
    }

    public static int getContactDetailsSecondaryColor(int primaryColor) {
        return getPrimaryDarkColor(primaryColor);
    }

    /** The contact's full-size photo (or its thumbnail), null when it has none. */
    public static Bitmap getContactSquarePhotoBitmapUiThread(long contactId, ContentResolver contentResolver) {
        if (contactId < 1) return null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri, true)) {
            return input == null ? null : BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        }
    }

    /** A disabled button: a faded shade of the colour. */
    public static void styleDisabledButton(Button button, int color) {
        button.setEnabled(false);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.argb(90, Color.red(color), Color.green(color), Color.blue(color))));
        button.setTextColor(Color.WHITE);
    }

    /** A short toast with the text, from the app's context. */
    public static void makeToast(String text) {
        android.widget.Toast.makeText(com.milavio.application.SimplerApplication.getContext(), text, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** The contact's photo (full size or thumbnail), null for no contact or no photo. */
    public static Uri getContactPhotoUri(android.content.Context context, long contactId, boolean thumbnail) {
        if (contactId < 1) return null;
        String column = thumbnail ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI : ContactsContract.Contacts.PHOTO_URI;
        try (android.database.Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return Uri.parse(cursor.getString(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** How contacts without a photo are coloured (the Contact color setting), read by initContactColor. */
    private static SettingsLogic.ContactColorEnum contactColor;

    public static void initContactColor() {
        contactColor = SettingsLogic.getInstance().getContactColor();
    }

    /** Checkbox tint: the theme colour when checked, the subtitle colour otherwise. */
    public static ColorStateList getCheckboxColorStateList(Context context) {
        return new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{SettingsLogic.getPrimaryColor(), ContextCompat.getColor(context, ThemeUtils.getSubtitleColor())});
    }
}
