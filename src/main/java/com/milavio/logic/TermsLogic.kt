/*
 * Decides whether to show the terms popup: only an install that is not fresh and has no stored
 * terms version gets it.
 */
package com.milavio.logic

import android.content.Context
import com.milavio.utils.isFreshInstall
import com.milavio.utils.FilesUtils

object TermsLogic {

    private const val TERMS_VERSION = "terms_version"

    fun isNeedNewTermsPopup(context: Context): Boolean {
        // -1 means no terms version has been stored yet
        return !context.isFreshInstall() && FilesUtils.getIntFromPreferences(
            TERMS_VERSION,
            -1
        ) == -1
    }

    fun acceptTerms() {
    }
}
