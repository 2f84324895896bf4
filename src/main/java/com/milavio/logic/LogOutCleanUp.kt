package com.milavio.logic

import com.milavio.application.SimplerApplication
import com.milavio.utils.FilesUtils
import java.io.File

/**
 * Removes what belonged to the user who signed out: the downloaded avatar, the legacy user file
 * and the record that its score was sent.
 */
class LogOutCleanUp {

    fun execute() {
        val context = SimplerApplication.getContext()
        File(context.filesDir, "user_avatar").delete()
        FilesUtils.saveSimplerUser(null)
        FilesUtils.saveToPreferences("scoreSent", null as Boolean?)
    }
}
