/*
 * A themed LinearLayout shows a fixed notice about updated terms, with tappable Terms of Use and
 * Privacy Policy phrases and an accept button. The init block inflates the layout, finds the three
 * child views, colours the spinner and wires up the text and the click handler. Tapping accept
 * saves terms version 1 locally, then either reports success at once or sends a bearer-token
 * request, swapping the button for the spinner until Retrofit calls back. The host learns of
 * acceptance only through the listener passed to setOnAcceptListener, which is read when the click
 * or the response happens, not at construction.
 */
package com.milavio.ui.views

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.milavio.R
import com.milavio.logic.SettingsLogic
import com.milavio.logic.UserManager
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.requests.AcceptTermsRequest
import com.milavio.model.responds.AcceptTermsResponse
import com.milavio.utils.FilesUtils
import com.milavio.utils.StringsUtils
import com.milavio.utils.ThemeUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewTermsView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0): LinearLayout(context, attributeSet, defStyle) {

    private val acceptButton: TextView
    private val termsTextView: TextView
    private val progressIndicator: CircularProgressIndicator
    private var acceptListener: OnAcceptListener? = null

    init {
        // Wrapping the context with the ThemeUtils theme makes the inflated layout resolve its
        // attributes against that theme instead of the host's theme.
        val inflater = LayoutInflater.from(
            ContextThemeWrapper(getContext(), ThemeUtils.getThemeResId())
        )
        // attachToRoot is true, so the inflated views become children of this layout, which is
        // what lets the findViewById calls below find them.
        inflater.inflate(R.layout.accept_new_terms_layout, this, true)

        acceptButton = findViewById(R.id.button_ok)
        termsTextView = findViewById(R.id.accept_textView)
        progressIndicator = findViewById(R.id.progress_bar)

        progressIndicator.setIndicatorColor(SettingsLogic.getPrimaryColor())

        // Both setup calls use the views found above, so they must stay after the findViewById
        // lines.
        setupTermsText()
        setupAcceptClick()
    }

    private fun acceptTerms() {
        // The local version is written before any network call, so it stays saved even if the
        // request later fails.
        FilesUtils.saveToPreferences("terms_version", 1)
        val token = UserManager.instance.token
        // With no token there is no request and the button state is not touched; the listener is
        // told at once.
        if (token.isNullOrEmpty()) {
            acceptListener?.onSuccess()
        } else {
            // Hiding the button while the request runs keeps it from being tapped a second time.
            acceptButton.visibility = View.GONE
            progressIndicator.visibility = View.VISIBLE
            ApiController.createService(RemoteUserApi::class.java).acceptTerms(
                "bearer ${UserManager.instance.token}",
                AcceptTermsRequest(1))
                .enqueue(object : Callback<AcceptTermsResponse> {
                    // Retrofit calls onResponse for any HTTP reply, including error statuses, and
                    // the body is not read, so any reply counts as acceptance here.
                    override fun onResponse(
                        call: Call<AcceptTermsResponse>,
                        response: Response<AcceptTermsResponse>
                    ) {
                        acceptListener?.onSuccess()
                        acceptButton.visibility = View.VISIBLE
                        progressIndicator.visibility = View.GONE

                    }

                    // onFailure covers transport or conversion errors; the listener is not called,
                    // and the button comes back so the user can tap again.
                    override fun onFailure(call: Call<AcceptTermsResponse>, t: Throwable) {
                        Toast.makeText(
                            context, "Api error: ${t.message}", Toast
                                .LENGTH_SHORT
                        ).show()

                        acceptButton.visibility = View.VISIBLE
                        progressIndicator.visibility = View.GONE
                    }
                })
        }
    }

    private fun setupAcceptClick() {
        acceptButton.setOnClickListener { view ->
            view.apply {
                acceptTerms()
            }
        }
    }

    private fun setupTermsText() {
        val termOfServiceClick = object : ClickableSpan() {
            override fun onClick(textView: View) {
                StringsUtils.onTermsOfServiceClick(context)
            }
        }
        val privacyPolicyClick = object : ClickableSpan() {
            override fun onClick(textView: View) {
                StringsUtils.onPrivacyPolicyClick(context)
            }
        }

        // Each setSubtextSpan call below gets the plain string together with the phrase that its
        // span is to cover.
        val acceptString = "Hi there,\n\nWe want to let you know about our new owner (Example Owner Co.), We have also updated our Privacy Policy and Terms of Use.\n\nChanges will go into effect on 08 August 2022. By continuing to use the app following 08 August 2022 you accept these updates.\n\nFor more info: privacy@owner.example"
            val builder =
                SpannableStringBuilder().append(acceptString)
            StringsUtils.setSubtextSpan(builder, acceptString, "Terms of Use", termOfServiceClick)
            StringsUtils.setSubtextSpan(builder, acceptString, "Privacy Policy", privacyPolicyClick)

            val termsAndPolicyText = SpannedString(builder)

        termsTextView.text = termsAndPolicyText
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans; the
        // transparent highlight hides the tap colour.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance())
        termsTextView.highlightColor = Color.TRANSPARENT
    }

    interface OnAcceptListener {
        /**
         * onSuccess has an empty default body, so an implementer does not have to override it.
         */
        fun onSuccess() {}
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnAcceptListener(listener: OnAcceptListener) {
        this.acceptListener = listener
    }
}
