package com.milavio.logic

object FacebookLogic {


    /**
     * Facebook login is offered only when the package is the backup app.
     */
    fun isFacebookEnable(): Boolean {
        return PackageLogic.getInstance().isBackupApp()
    }
}
