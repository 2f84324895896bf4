package com.milavio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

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

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** True when both are given and the text holds the needle. */
    public static boolean isContains(String text, String needle) {
        return text != null && needle != null && text.contains(needle);
    }

    /** The text with its first occurrence of the needle (ignoring case) in the colour. */
    public static Spannable createHighlightedText(int color, String text, String needle) {
        Spannable spannable = new SpannableString(text);
        if (isNullOrEmpty(needle)) return spannable;
        int start = text.toLowerCase(Locale.getDefault()).indexOf(needle.toLowerCase(Locale.getDefault()));
        if (start >= 0 && start + needle.length() <= text.length()) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + needle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * The name with the letters behind the first occurrence of the digits in its T9 form in the
     * colour. T9Utils leaves out the characters it cannot map, so each T9 position is mapped back
     * to the name character it came from.
     */
    public static Spannable createHighlightedT9Text(int color, String name, String t9Name, String digits) {
        Spannable spannable = new SpannableString(name);
        int start = isNullOrEmpty(digits) || t9Name == null ? -1 : t9Name.indexOf(digits);
        if (start < 0) return spannable;
        int[] namePositions = new int[t9Name.length()];
        int t9Position = 0;
        for (int i = 0; i < name.length() && t9Position < namePositions.length; i++) {
            if (!T9Utils.getT9Name(String.valueOf(name.charAt(i))).isEmpty()) {
                namePositions[t9Position++] = i;
            }
        }
        int end = start + digits.length() - 1;
        if (end < t9Position) {
            spannable.setSpan(new ForegroundColorSpan(color), namePositions[start], namePositions[end] + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** The number without formatting: only its digits, and a leading '+'. */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phoneNumber.length(); i++) {
            char ch = phoneNumber.charAt(i);
            if (Character.isDigit(ch) || (ch == '+' && sb.length() == 0)) sb.append(ch);
        }
        return sb.toString();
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

    // Duplicates: the keys contacts are grouped by, and name comparison.
    /** The words of a display name (split on white space, commas, periods and hyphens). */
    public static java.util.ArrayList<String> splitDisplayName(String displayName) {
        java.util.ArrayList<String> words = new java.util.ArrayList<>();
        if (displayName == null) return words;
        for (String word : displayName.trim().split("[\\s,.\\-]+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    /** The number of single-character insertions, deletions and substitutions from one text to the other. */
    public static int getLevenshteinDistance(String s, String t) {
        int[] previous = new int[t.length() + 1];
        int[] current = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) previous[j] = j;
        for (int i = 1; i <= s.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[t.length()];
    }

    /** The last digits (at most lastDigits) of the number, so that formats of one number match; null without digits. */
    public static String getPhoneNumberMapKey(String phoneNumber, int lastDigits) {
        if (phoneNumber == null) return null;
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        return digits.length() > lastDigits ? digits.substring(digits.length() - lastDigits) : digits;
    }

    /** The address trimmed and lower-cased; null for an empty one. */
    public static String getEmailAddressMapKey(String emailAddress) {
        if (emailAddress == null || emailAddress.trim().isEmpty()) return null;
        return emailAddress.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
