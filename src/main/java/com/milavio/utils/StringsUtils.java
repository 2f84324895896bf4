package com.milavio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milavio.logic.PackageLogic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringsUtils {

    private static final String TERMS_OF_USE = "Terms of Use";
    private static final String PRIVACY_POLICY = "Privacy Policy";

    /** Puts the span on the first occurrence of the phrase in the text; nothing when it is absent. */
    public static void setSubtextSpan(SpannableStringBuilder builder, String text, String phrase, Object span) {
        int start = text.indexOf(phrase);
        if (start < 0) return;
        builder.setSpan(span, start, start + phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Shows the text with its "Terms of Use" and "Privacy Policy" phrases as links, underlined if asked. */
    public static void setPrivacyPolicySpan(final Context context, TextView textView, String text, boolean underline) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        setSubtextSpan(builder, text, TERMS_OF_USE, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onTermsOfServiceClick(context);
            }
        });
        setSubtextSpan(builder, text, PRIVACY_POLICY, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onPrivacyPolicyClick(context);
            }
        });
        if (underline) {
            setSubtextSpan(builder, text, TERMS_OF_USE, new UnderlineSpan());
            setSubtextSpan(builder, text, PRIVACY_POLICY, new UnderlineSpan());
        }
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    public static void onTermsOfServiceClick(Context context) {
        openUrl(context, PackageLogic.getInstance().getBaseUrl() + "terms");
    }

    public static void onPrivacyPolicyClick(Context context) {
        openUrl(context, PackageLogic.getInstance().getBaseUrl() + "privacy");
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("StringsUtils", "No browser for " + url);
        }
    }

    /** The lower-case hex SHA-256 of the text's UTF-8 bytes. */
    public static String toSha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isEditTextEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }
}
