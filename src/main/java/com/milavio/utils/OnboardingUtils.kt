/*
 * Fills a TextView with onboarding privacy text that names the app and has tappable Terms of Use
 * and Privacy Policy links. Two sentences are built with the app name from PackageLogic, spans are
 * added to the second only, and the two are joined with a blank line between them.
 */
package com.milavio.utils

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.milavio.logic.PackageLogic

object OnboardingUtils {

    fun setPrivacyPolicySpan(textView: TextView, context: Context) {

        // This first sentence also names both documents, but no span is set on it, so those words
        // stay plain text.
        val privacyPolicyString =
            "Your usage of ${PackageLogic.getInstance().getAppName(context)} App and our services is subject to our Terms of Use and your information will be handled as detailed in our Privacy Policy."


        val acceptString =
            "Please review our Terms of Use and Privacy Policy prior to using our ${PackageLogic.getInstance().getAppName(context)} App and services."
        val termOfServiceClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                StringsUtils.onTermsOfServiceClick(context)
            }
        }
        val privacyPolicyClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                StringsUtils.onPrivacyPolicyClick(context)
            }
        }
        val builder =
            SpannableStringBuilder().append(acceptString)
        // Spans are placed in the builder of the second sentence only, with offsets that count
        // from that sentence's own start.
        StringsUtils.setSubtextSpan(builder, acceptString, "Terms of Use", termOfServiceClick)
        StringsUtils.setSubtextSpan(builder, acceptString, "Privacy Policy", privacyPolicyClick)
        val acceptOnboardingString = SpannedString(builder)

        // SpannableStringBuilder.append keeps the spans of Spanned text, so the links move forward
        // by the first sentence's length plus the two newlines and still cover the right words.
        val builder2 =
            SpannableStringBuilder().append(privacyPolicyString).append("\n\n").append(acceptOnboardingString)
        val onboardingPrivacyDescription = SpannedString(builder2)

        textView.text = onboardingPrivacyDescription
        // LinkMovementMethod is required for the spans to get taps; the transparent highlight
        // removes the tap colour.
        textView.setMovementMethod(LinkMovementMethod.getInstance())
        textView.highlightColor = Color.TRANSPARENT
    }
}
