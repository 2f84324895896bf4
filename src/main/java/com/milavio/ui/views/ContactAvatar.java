package com.milavio.ui.views;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.ContactsContract;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.milavio.utils.UiUtils;

import java.io.InputStream;

/**
 * A contact's round avatar: its photo, or its initials on a colour chosen by its id.
 */
public class ContactAvatar extends AppCompatImageView {

    private String initials;
    private int circleColor;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ContactAvatar(Context context) {
        super(context);
    }

    public ContactAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the (already round) bitmap instead of the initials. */
    public void showBitmapOnUI(Bitmap bitmap) {
        initials = null;
        setImageBitmap(bitmap);
    }

    /**
     * Shows the contact's initials on its colour; with loadPhoto, the contact's photo from the
     * provider instead when it has one.
     */
    public void showContactAvatar(String name, long id, boolean loadPhoto) {
        if (loadPhoto && id > 0) {
            try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))) {
                Bitmap photo = input == null ? null : BitmapFactory.decodeStream(input);
                if (photo != null) {
                    showBitmapOnUI(UiUtils.roundBitmap(photo));
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        setImageDrawable(null);
        initials = getInitials(name);
        circleColor = UiUtils.getContactDetailsPrimaryColor(id, false);
        invalidate();
    }

    /** The first letters of the first and last words, e.g. "Dan Li" gives "DL". */
    static String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        String[] words = name.trim().split("\\s+");
        String result = words[0].substring(0, 1);
        if (words.length > 1) result += words[words.length - 1].substring(0, 1);
        return result.toUpperCase();
    }

    public String getInitials() {
        return initials;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (initials == null) {
            super.onDraw(canvas);
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        circlePaint.setColor(circleColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, circlePaint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(size * 0.4f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(initials, getWidth() / 2f, y, textPaint);
    }

    /** The contact's photo when it has one, else its initials. */
    public void setContactDetails(String name, long id, boolean hasPhoto) {
        showContactAvatar(name, id, hasPhoto);
    }
}
