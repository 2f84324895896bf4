/*
 * Supplies the privacy notice about sharing contacts with the parent company for anti-spam and
 * enrichment, written as HTML.
 */
package com.milavio.utils

import android.content.Context
import com.milavio.logic.PackageLogic

object PrivacyTextUtils {

    /**
     * The text holds b and br tags, so it shows as intended only when the caller renders it as
     * HTML; the app name from PackageLogic goes into the bold privacy sentence.
     */
    fun getText(context: Context): String {
        val appName = PackageLogic.getInstance().getAppName(context)
        return "<b>Anti-spam</b>: To reduce fraud and identify and block spam calls or SMS, we will share your contacts’ information with our parent company Northwind Corp. (“<b>Northwind</b>”), for identity verification<br><br><b>Enrichment</b>: To update your contact information and enrich it with additional business information (such as employer name and business intelligence insights), we will share your contacts’ information with Northwind who will process it in accordance with its Privacy Policy (including using the information in its business intelligence services and licensing business contact information to its customers).<br><br><b>$appName respects your right to privacy. Your phonebook will never be searchable or public</b><br><br>You may opt out from either service  making your choices on the next screen or via the options menu at any time. If you opt out, then integral parts of our features will not be operational."
    }
}
