/*
 * Runs the onboarding screen: it picks a list of slide type ids from the app variant that
 * PackageLogic reports, and a ViewPager adapter turns each id into a BoardingFragment, which maps
 * its id to a title, subtitle and image. All main views start transparent and fade in 700 ms after
 * onCreate. The Get Started button stays unclickable until those fades end. A tap opens a privacy
 * alert, and continuing with login type 0 starts OnBoardingPermissionsActivity and finishes this
 * one. itemTypes must be filled before the adapter is attached, because the adapter's count and
 * pages read it.
 */
package com.milavio.ui.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.milavio.R
import com.milavio.logic.PackageLogic
import com.milavio.ui.views.LoginPrivacyAlertView
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.StringsUtils

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator

class OnBoardingActivity : BaseActivity() {

    /**
     * Slide type ids carried in fragment arguments and in itemTypes;
     * BoardingFragment.onViewCreated maps each one to its resources, and any other value falls to
     * its default branch.
     */
    companion object {
        const val ITEM_TYPE_DUPLICATES = 0
        const val ITEM_TYPE_BACKUP = 1
        const val ITEM_TYPE_CALLER_ID = 2
        const val ITEM_TYPE_CALLER_ID_SPAM = 3
        const val ITEM_TYPE_CALLER_ID_CALL_LOG = 4

        /**
         * Ids 5 to 7 make up the slide lists for the backup and merge variants.
         */
        const val ITEM_TYPE_BACKUP_APP_BACKUP = 5
        const val ITEM_TYPE_BACKUP_APP_MERGE = 6
        const val ITEM_TYPE_BACKUP_APP_CLEANUP = 7
    }

    private val TAG = "OnBoardingActivity"

    /**
     * Stays null until onCreate fills it; the adapter treats null as zero pages.
     */
    private var itemTypes: ArrayList<Int>? = null
    private lateinit var viewPager: ViewPager
    private lateinit var indicator: CircleIndicator
    private lateinit var headlineLayout: LinearLayout
    private lateinit var getStartedButton: Button
    private lateinit var termsTextView: TextView

    /**
     * One onboarding page whose only state is its type id in the arguments Bundle, so the
     * FragmentManager can rebuild it from that Bundle alone.
     */
    class BoardingFragment : Fragment() {
        companion object Factory {
            const val ARG_ITEM_TYPE = "item_type"

            fun newInstance(itemType: Int): BoardingFragment {
                val fragment = BoardingFragment()

                val args = Bundle()
                args.putInt(ARG_ITEM_TYPE, itemType)
                fragment.arguments = args

                return fragment
            }
        }

        override fun onCreateView(inflater: LayoutInflater,
                                  container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {

            val layoutResId: Int

            // The layout follows the app variant, not the item type, so both layouts must contain
            // the image, title and subtitle ids that onViewCreated looks up.
            if (PackageLogic.getInstance().isBackupApp() || PackageLogic.getInstance().isMergeApp()) {
                layoutResId = R.layout.fragment_boarding_backup_app
            } else
                layoutResId = R.layout.fragment_boarding

            return inflater.inflate(layoutResId, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // `as? Int` gives null when the argument is missing or not an Int, and null goes to
            // the else branch.
            val itemType = arguments?.get(ARG_ITEM_TYPE) as? Int
            val imageView = view.findViewById<ImageView>(R.id.image)
            val titleTextView = view.findViewById<TextView>(R.id.title)
            val subtitleTextView = view.findViewById<TextView>(R.id.subtitle)

            val titleResId: Int
            val subtitleResId: Int
            val drawableResId: Int

            when (itemType) {
                ITEM_TYPE_DUPLICATES -> {
                    titleResId = R.string.Duplicates
                    subtitleResId = R.string.Merge_all_duplicates_in_one_tap
                    drawableResId = R.drawable.boarding_merge
                }

                ITEM_TYPE_BACKUP -> {
                    titleResId = R.string.Backups
                    subtitleResId = R.string.Never_lose_your_contacts_again
                    drawableResId = R.drawable.boarding_backup
                }

                ITEM_TYPE_CALLER_ID -> {
                    titleResId = R.string.identify_unknown_callers
                    subtitleResId = R.string.know_who_calls_you_in_real_time
                    drawableResId = R.drawable.boarding_caller_id
                }

                ITEM_TYPE_CALLER_ID_SPAM -> {
                    titleResId = R.string.Detect_spam_calls
                    subtitleResId = R.string.Dont_waste_your_time_on_unwanted_calls
                    drawableResId = R.drawable.boarding_spam
                }

                ITEM_TYPE_CALLER_ID_CALL_LOG -> {
                    titleResId = R.string.Smarter_call_history
                    subtitleResId = R.string.See_who_recently_called_you
                    drawableResId = R.drawable.boarding_call_log
                }

                ITEM_TYPE_BACKUP_APP_BACKUP -> {
                    titleResId = R.string.Backup
                    subtitleResId = R.string.Backup_all_address_book_to_keep_your_contacts_in_a_safe_place
                    drawableResId = R.drawable.tutorial_backup
                }

                ITEM_TYPE_BACKUP_APP_MERGE -> {
                    titleResId = R.string.Merge
                    // One type id yields two subtitles: in the merge app, id 6 shows
                    // Merge_all_duplicates_in_one_tap, and in the backup app it shows
                    // Merge_duplicate_contacts.
                    if (PackageLogic.getInstance().isMergeApp()) {
                        subtitleResId = R.string.Merge_all_duplicates_in_one_tap
                    } else {
                        subtitleResId = R.string.Merge_duplicate_contacts
                    }
                    drawableResId = R.drawable.tutorial_duplicates
                }

                ITEM_TYPE_BACKUP_APP_CLEANUP -> {
                    titleResId = R.string.Cleanup
                    subtitleResId = R.string.Simply_remove__unnecessary_contacts
                    drawableResId = R.drawable.tutorial_cleanup
                }

                else -> {
                    titleResId = R.string.Simpler
                    subtitleResId = R.string.Your_phone_just_got_Simpler
                    drawableResId = R.drawable.contact_photo_outline
                }
            }

            titleTextView.setText(titleResId)
            subtitleTextView.setText(subtitleResId)
            imageView.setImageResource(drawableResId)
        }
    }

    /**
     * Fades run 900 ms. The headline fades only for the backup and merge variants, because
     * onCreate sets it to GONE for the others.
     */
    private fun animateViews() {
        if (PackageLogic.getInstance().isBackupApp() || PackageLogic.getInstance().isMergeApp()) {
            headlineLayout.animate().alpha(1f).setDuration(900).start()
        }

        viewPager.animate().alpha(1f).setDuration(900).start()
        indicator.animate().alpha(1f).setDuration(900).start()

        // One listener serves both the terms and button animators, so whichever ends first makes
        // the button clickable again.
        val animatorListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                getStartedButton.isClickable = true
            }
        }

        // 800 ms puts the terms and button fades 100 ms before the 900 ms pager fade ends. The
        // button finishes at 800 + 900 = 1700 ms after this call, about 2.4 s after onCreate
        // counting the 700 ms post.
        val delay = (900 - 100).toLong()
        // The terms text stops at 0.75 alpha rather than full opacity. ViewPropertyAnimator starts
        // these on its own even without start().
        termsTextView.animate().alpha(.75f).setStartDelay(delay).setDuration(900).setListener(animatorListener)
        getStartedButton.animate().alpha(1f).setStartDelay(delay).setDuration(900).setListener(animatorListener)
    }

    /**
     * The order added here is the page order in the pager.
     */
    private fun getBackupAppItemTypes(): ArrayList<Int> {
        val result = ArrayList<Int>()
        result.add(ITEM_TYPE_BACKUP_APP_BACKUP)
        result.add(ITEM_TYPE_BACKUP_APP_MERGE)
        result.add(ITEM_TYPE_BACKUP_APP_CLEANUP)

        return result
    }

    private fun getContactsAppItemTypes(): ArrayList<Int> {
        val result = ArrayList<Int>()
        result.add(ITEM_TYPE_CALLER_ID)
        result.add(ITEM_TYPE_CALLER_ID_SPAM)
        result.add(ITEM_TYPE_CALLER_ID_CALL_LOG)
        result.add(ITEM_TYPE_DUPLICATES)
        result.add(ITEM_TYPE_BACKUP)

        return result
    }

    private fun getDialerAppItemTypes(): ArrayList<Int> {
        val result = ArrayList<Int>()
        result.add(ITEM_TYPE_CALLER_ID)
        result.add(ITEM_TYPE_CALLER_ID_SPAM)
        result.add(ITEM_TYPE_CALLER_ID_CALL_LOG)

        return result
    }

    /**
     * Checks run in this order, so if several variant flags are true, the earliest one wins. If
     * none matches, the list is empty and the pager has no pages.
     */
    private fun getItemTypesForApp(): ArrayList<Int> {
        return if (PackageLogic.getInstance().isContactsApp()) {
            getContactsAppItemTypes()
        } else if (PackageLogic.getInstance().isDialerApp()) {
            getDialerAppItemTypes()
        } else if (PackageLogic.getInstance().isMergeApp()) {
            getMergeAppItemTypes()
        } else if (PackageLogic.getInstance().isBackupApp()) {
            getBackupAppItemTypes()
        } else {
            ArrayList<Int>()
        }
    }

    /**
     * Uses the same ids as the backup variant but leads with the merge slide; the merge slide's
     * subtitle then differs by variant in onViewCreated.
     */
    private fun getMergeAppItemTypes(): ArrayList<Int> {
        val result = ArrayList<Int>()
        result.add(ITEM_TYPE_BACKUP_APP_MERGE)
        result.add(ITEM_TYPE_BACKUP_APP_BACKUP)
        result.add(ITEM_TYPE_BACKUP_APP_CLEANUP)

        return result
    }

    /**
     * An inner class, so it can read the activity's itemTypes. With this behavior only the visible
     * page reaches RESUMED, and the rest stay at STARTED.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return itemTypes?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            // The `?: 0` fallback maps to ITEM_TYPE_DUPLICATES. When itemTypes is null, getCount
            // returns 0, so this is not normally reached.
            return BoardingFragment.newInstance(itemTypes?.get(position) ?: 0)
        }
    }

    private fun showLoginPrivacyAlert(loginType: Int) {
        // The dialog is created before its view, so the view and its listener can hold the dialog
        // and dismiss it.
        val alertDialog = AlertDialog.Builder(this).create()

        alertDialog.setView(LoginPrivacyAlertView(this, alertDialog, loginType, object : LoginPrivacyAlertView.LoginPrivacyAlertViewListener {
            override fun onContinueClick(loginType: Int) {
                // Only login type 0 moves on to the permissions screen; any other type just closes
                // the alert.
                if (loginType == 0) {
                    startPermissionsActivity()
                }
                alertDialog.dismiss()
            }

            override fun onOptionClick() {}
        }))
        // The button takes taps again once this alert is gone.
        alertDialog.setOnDismissListener { getStartedButton.isClickable = true }

        alertDialog.show()
    }

    private fun showLoginPrivacyAlertDelayed() {
        // A tap posts its alert 150 ms later, always with login type 0; until that alert is
        // dismissed the button takes no further taps, so alerts cannot stack.
        getStartedButton.isClickable = false
        Handler(mainLooper).postDelayed({ showLoginPrivacyAlert(0) }, 150)
    }

    /**
     * finish() drops onboarding from the back stack, so Back from the permissions screen does not
     * return here.
     */
    private fun startPermissionsActivity() {
        startActivity(Intent(this, OnBoardingPermissionsActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must exist before the lookups below, and their alpha is zeroed before the
        // first frame so nothing flashes before the fade-in.
        setContentView(R.layout.activity_boarding)
        setActivityColors()

        val primaryColor = ContextCompat.getColor(this, R.color.color_primary)
        window.statusBarColor = primaryColor

        viewPager = findViewById(R.id.viewpager)
        indicator = findViewById(R.id.indicator)
        getStartedButton = findViewById(R.id.button)
        headlineLayout = findViewById(R.id.headline_layout)
        termsTextView = findViewById(R.id.terms_textView)

        viewPager.alpha = 0f
        indicator.alpha = 0f
        getStartedButton.alpha = 0f
        headlineLayout.alpha = 0f
        termsTextView.alpha = 0f

        val termsTextViewString = getString(R.string.by_clicking_get_started_you_agree_to_our_terms_of_use_and_privacy_policy)
        StringsUtils.setPrivacyPolicySpan(this, termsTextView, termsTextViewString, true)

        // Only the backup and merge variants show the welcome headline with the app name from
        // PackageLogic.
        if (PackageLogic.getInstance().isBackupApp() || PackageLogic.getInstance().isMergeApp()) {
            headlineLayout.visibility = View.VISIBLE

            val welcomeTextView = findViewById<TextView>(R.id.welcome_text_view)
            val welcomeStringFormat = getString(R.string.Welcome_to_s)
            val welcomeText = String.format(welcomeStringFormat, "")
            welcomeTextView.setText(welcomeText)

            val nameTextView = findViewById<TextView>(R.id.app_name_text_view)
            nameTextView.setText(PackageLogic.getInstance().getAppName(this))

        } else
            headlineLayout.visibility = View.GONE

        // Filled before the adapter is set on the next lines, since getCount runs as soon as the
        // adapter is attached.
        itemTypes = getItemTypesForApp()

        viewPager.adapter = SectionsPagerAdapter(supportFragmentManager)
        // Bound after the adapter is set, because the indicator draws one dot per adapter page.
        indicator.setViewPager(viewPager)

        getStartedButton.setOnClickListener { showLoginPrivacyAlertDelayed() }

        // Clickable again once the fade-in animation ends
        getStartedButton.isClickable = false

        // The 700 ms post starts the fades after the first layout. Together with the delays inside
        // animateViews, this fixes when the button becomes clickable.
        Handler(mainLooper).postDelayed({ animateViews() }, 700)
        AnalyticsUtils.onboardingStarted(this)
    }
}
