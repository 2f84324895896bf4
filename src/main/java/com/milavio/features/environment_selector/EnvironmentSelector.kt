/*
 * Screen with three cards that lets the user pick a backend environment. A tap stores the choice
 * in the shared PackageLogic instance, then opens the main activity for the current app type.
 * Every click handler funnels into selectEnvironment, which must set the environment before
 * openAppActivity starts the next screen. The selector finishes itself after launching, so back
 * navigation does not return to it.
 */
package com.milavio.features.environment_selector

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.milavio.R
import com.milavio.logic.PackageLogic
import com.milavio.ui.activities.BackupAppActivity
import com.milavio.ui.activities.ContactsAppActivity
import com.milavio.ui.activities.MergeAppActivity

class EnvironmentSelector : AppCompatActivity() {
    private fun onStageCardClicked(view: View) {
        selectEnvironment(Environment.STAGE)
    }

    private fun onSecondEnvironmentCardClicked(view: View) {
        selectEnvironment(Environment.LUSHA)
    }

    private fun onProductionCardClicked(view: View) {
        selectEnvironment(Environment.PRODUCTION)
    }

    private fun selectEnvironment(environment: Environment) {
        PackageLogic.getInstance().setEnvironment(environment)
        openAppActivity()
    }

    private fun openAppActivity() {
        val packageLogic = PackageLogic.getInstance()

        // Dialer and contacts app types share ContactsAppActivity. Branches are checked in order,
        // so the first matching type wins. An app reporting none of the four types throws here,
        // after the environment has already been stored.
        val activityClass = when {
            packageLogic.isDialerApp() -> ContactsAppActivity::class.java
            packageLogic.isContactsApp() -> ContactsAppActivity::class.java
            packageLogic.isBackupApp() -> BackupAppActivity::class.java
            packageLogic.isMergeApp() -> MergeAppActivity::class.java
            else -> throw IllegalArgumentException("Invalid app type")
        }
        val intent = Intent(this, activityClass)

        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_environment_selector)

        val stageCard = findViewById<CardView>(R.id.stage_container)
        val secondEnvironmentCard = findViewById<CardView>(R.id.lusha_container)
        val productionCard = findViewById<CardView>(R.id.prod_container)

        stageCard.setOnClickListener { onStageCardClicked(it) }
        secondEnvironmentCard.setOnClickListener { onSecondEnvironmentCardClicked(it) }
        productionCard.setOnClickListener { onProductionCardClicked(it) }
    }
}
