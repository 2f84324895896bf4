/*
 * A card that shows one grouped call-log entry as an onboarding example of caller identification,
 * first with the raw phone number and then, once the user is logged in, with the cached caller
 * name and an identified mark. bindValues must run before the button is clicked or a login event
 * arrives, because both paths read groupedCallLogs. show fades the whole card in, then
 * animateContentIn staggers the texts, the card and the button. A click either rebinds the content
 * as identified or opens the login screen, and a later login event polls the caller cache every
 * 2000 ms. dismiss fades the card out, unregisters from the event bus and reports an analytics
 * label built from the login state and the click.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.provider.CallLog;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.data.callerid.Caller;
import com.milavio.data.calllog.CallLogData;
import com.milavio.data.calllog.GroupedCallLogs;
import com.milavio.events.CallLogCallerIdBoardingEvent;
import com.milavio.events.LoginEvent;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.LoginActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallLogBoardingView extends RelativeLayout {

    /**
     * Milliseconds, used both for the fade-in in show and for the fade-out in dismiss.
     */
    public static final long VIEW_FADE_IN_ANIMATION_DURATION = 800L;

    private TextView topText;
    private TextView bottomText;
    private RelativeLayout callLogLayout;
    private TextView titleText;
    private TextView phoneTypeText;
    private ImageView identifiedImage;
    private TextView counterText;
    private TextView callTimeText;
    private ContactAvatar avatar;
    private ImageView directionImage1;
    private ImageView directionImage2;
    private ImageView directionImage3;
    private ImageView callLogImage;
    private Button actionButton;
    private View dummyBackground;
    private LinearLayout progressLayout;

    /**
     * Set by bindValues; its first call entry supplies the date for the cache lookup, and its
     * title is replaced with the caller name once the cache answers.
     */
    private GroupedCallLogs groupedCallLogs;
    /**
     * True from the first bindValues until dismiss; pending cache retries check it before running
     * again.
     */
    private boolean visible;
    /**
     * Login state captured once at construction, so dismiss can tell a user who logged in during
     * the flow from one who was already logged in.
     */
    private boolean loggedIn;
    /**
     * Set by the first button listener on either branch, including when it only opened the login
     * screen.
     */
    private boolean actionClicked;
    /**
     * Set when a scheduled retry fires while the card is detached; onAttachedToWindow consumes it.
     */
    private boolean retryOnAttach;

    public CallLogBoardingView(Context context) {
        super(context);
        initViews();
    }

    public CallLogBoardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CallLogBoardingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater  inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the children below are found on this view itself.
        inflater.inflate(R.layout.calllog_caller_id_boarding_view_layout, this, true);

        topText = (TextView) findViewById(R.id.top_text);
        bottomText = (TextView) findViewById(R.id.bottom_text);
        callLogLayout = (RelativeLayout) findViewById(R.id.call_log_layout);
        titleText = (TextView)findViewById(android.R.id.text1);
        phoneTypeText = (TextView)findViewById(R.id.phone_type_text_view);
        identifiedImage = (ImageView)findViewById(R.id.identified_image_view);
        counterText = (TextView)findViewById(R.id.counter_text_view);
        callTimeText = (TextView)findViewById(R.id.call_time_text_view);
        avatar = (ContactAvatar)findViewById(android.R.id.icon);
        directionImage1 = (ImageView)findViewById(R.id.call_direction_image_view_1);
        directionImage2 = (ImageView)findViewById(R.id.call_direction_image_view_2);
        directionImage3 = (ImageView)findViewById(R.id.call_direction_image_view_3);
        callLogImage = (ImageView)findViewById(R.id.callLog_image_view);
        dummyBackground = findViewById(R.id.dummy_background_view);
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);

        phoneTypeText.setTextColor(ContextCompat.getColor(getContext(),ThemeUtils.getTitleColor()));
        counterText.setTextColor(ContextCompat.getColor(getContext(),ThemeUtils.getTitleColor()));
        callTimeText.setTextColor(ContextCompat.getColor(getContext(),ThemeUtils.getSubtitleColor()));
        identifiedImage.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        int subtitleColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());
        callLogImage.setColorFilter(subtitleColor, PorterDuff.Mode.SRC_IN);

        // Action button
        actionButton = (Button) findViewById(R.id.button);
        // First click handler; fadeInIdentifiedContent later replaces it with one that only posts
        // the boarding event. A logged-in user sees the identified content at once, otherwise
        // identification waits for a LoginEvent.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (LoginLogic.getInstance().isUserLoggedIn()){
                    fadeOutContent();
                } else {
                    openLoginScreen();
                }
                actionClicked = true;
            }
        });

        // Everything starts transparent so that show and animateContentIn can fade the parts in
        // one by one; the progress stays hidden until a cache lookup misses.
        setAlpha(0);
        topText.setAlpha(0);
        bottomText.setAlpha(0);
        callLogLayout.setAlpha(0);
        actionButton.setAlpha(0);
        dummyBackground.setAlpha(0);
        progressLayout.setAlpha(0);
        loggedIn = LoginLogic.getInstance().isUserLoggedIn();
    }

    /**
     * Each part fades in over 600 ms after its own delay from the moment animateContentIn runs.
     */
    private void animateFadeIn(View view, long delay) {
        view.animate().alpha(1).setDuration(600).setStartDelay(delay).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    private void openLoginScreen() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.putExtra("screen_title", getContext().getString(R.string.Login));
        intent.putExtra("screen_subtitle", getContext().getString(R.string.Login_to_reveal_unknown_callers));
        intent.putExtra("came_from", "onboarding_call_log_example");
        getContext().startActivity(intent);
    }

    /**
     * The button is made unclickable so a second tap cannot start the sequence twice. Texts and
     * button vanish in 250 ms, the card fades from 500 ms to 1250 ms, and only then is it rebound
     * as identified.
     */
    private void fadeOutContent() {
        actionButton.setClickable(false);
        topText.animate().alpha(0).setStartDelay(0).setDuration(250).start();
        bottomText.animate().alpha(0).setStartDelay(0).setDuration(250).start();
        actionButton.animate().alpha(0).setStartDelay(0).setDuration(250).start();
        callLogLayout.animate().alpha(0).setStartDelay(500).setDuration(750).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fadeInIdentifiedContent();
            }
        }).start();
    }

    private void fadeInIdentifiedContent() {
        // Rebinding with identified true shows groupedCallLogs' title instead of the number and
        // reveals the identified mark while the card is still transparent.
        bindValues(groupedCallLogs, true);
        // The card returns over 750 ms after 500 ms; the new texts and the replacement button
        // listener are set only once it is fully shown.
        callLogLayout.animate().alpha(1).setStartDelay(500).setDuration(750).setListener(new AnimatorListenerAdapter(){

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                topText.setText(R.string.Here_is_how_we_identify_unknown_callers_for_you);
                bottomText.setText(R.string.Your_next_calls_will_be_identified_while_ringing);

                actionButton.setText(String.format("%s!", getContext().getString(R.string.Amazing)));
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postBoardingEvent();
                    }
                });

                // Texts and button reappear one after another, at 400, 600 and 800 ms.
                topText.animate().alpha(1).setStartDelay(400).setDuration(300).start();
                bottomText.animate().alpha(1).setStartDelay(600).setDuration(300).start();
                // A ViewPropertyAnimator keeps its listener for later animations, so the listener
                // left by onLoginEvent is cleared here; otherwise this fade-in would call
                // getCallerIdAfterLogin again when it ends.
                actionButton.animate().alpha(1).setStartDelay(800).setDuration(300).setListener(null).start();
            }
        }).start();
    }

    private void animateContentIn() {
        // Top text and card start at 500 ms, bottom text at 2500, background at 4000 and button at
        // 4500, so the button comes last.
        animateFadeIn(topText, 500);
        animateFadeIn(callLogLayout, 500);
        animateFadeIn(bottomText, 2500);
        animateFadeIn(actionButton, 4500);
        animateFadeIn(dummyBackground, 4000);
    }

    private void postBoardingEvent() {
        // The event carries a null payload; it only signals that the user finished the example.
        EventBus.getDefault().post(new CallLogCallerIdBoardingEvent(null));
    }

    /**
     * Looks up the cache with the first call's date and a count of 1, so the call list must not be
     * empty. A hit hides the progress, fades the card out, stores the caller name as title and
     * rebinds; a miss shows the progress and schedules another attempt.
     */
    private void getCallerIdAfterLogin() {
        long first = groupedCallLogs.getCallLogsList().get(0).getCallDate();
        final Caller caller = CallerIdLogic.getInstance().getCallerFromCache(groupedCallLogs.getPhoneNumber(), first, 1);

        if ( caller != null ) {
            // Only an earlier miss makes the progress visible, so on a first-try hit nothing is
            // faded.
            if (progressLayout.getAlpha() > 0) {
                progressLayout.animate().alpha(0.0f).setStartDelay(500).setDuration(750).start();
            }
            callLogLayout.animate().alpha(0).setStartDelay(500).setDuration(750).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The title must be set before fadeInIdentifiedContent, since its bindValues
                    // call reads getTitle.
                    groupedCallLogs.setTitle(caller.getName());
                    fadeInIdentifiedContent();
                }
            }).start();
        } else {
            // Not cached yet: fade the progress in (only if not already fully shown) and retry
            // every 2000 ms until the cache returns a caller or the card is dismissed. A detached
            // card stops retrying and starts again when it is attached.
            if (progressLayout.getAlpha() < 1.0f){
                progressLayout.animate().alpha(1).setStartDelay(0).setDuration(1000).start();
            }
            // The Handler uses the calling thread's looper, the main thread here, as the callers
            // run from animator callbacks or onAttachedToWindow.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (visible && isAttachedToWindow()) getCallerIdAfterLogin();
                    else retryOnAttach = visible;
                }
            }, 2000);
        }
    }

    public void bindValues(GroupedCallLogs groupedCallLogs, boolean identified) {

        // Login events matter only for a user who is not yet logged in; the isRegistered check
        // keeps repeated bindValues calls from registering twice.
        if ( !LoginLogic.getInstance().isUserLoggedIn() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        visible = true;
        this.groupedCallLogs = groupedCallLogs;
        
        int titleColor = ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor());
        Locale locale = SettingsLogic.getInstance().getLocalization();

        //set title (name/phone number)
        String phoneNumber = this.groupedCallLogs.getPhoneNumber();
        // For example, unidentified shows "5551234" while identified shows the stored title.
        String title = identified ? this.groupedCallLogs.getTitle() : phoneNumber;

        titleText.setText(title);
        titleText.setTextColor(titleColor);
        if (!identified) {
            // The phone number has to parse as a long, or a NumberFormatException is thrown; it
            // also serves as the avatar id. An identified rebind leaves the avatar set by the
            // first binding.
            long id = Long.parseLong(phoneNumber);
            avatar.showContactAvatar(title, id, false);
        }
        phoneTypeText.setVisibility(GONE);

        ArrayList<CallLogData> callLogDataList = this.groupedCallLogs.getCallLogsList();
        // get(0) throws on an empty list, so a group must hold at least one call.
        CallLogData firstCallLogData = callLogDataList.get(0);

        final String firstDate = StringsUtils.getCallLogDateString(getContext(), firstCallLogData.getCallDate(), locale);
        callTimeText.setText(firstDate);

        // When the date helper returns exactly the "Yesterday" string, the yesterday sentence is
        // used; any other date is inserted into the format string.
        String topMessage = getContext().getString(R.string.Yesterday).equals(firstDate) ? getContext().getString(R.string.You_had_this_call_yesterday) : String.format(getContext().getString(R.string.You_had_this_call_on_s), firstDate);
        topText.setText(topMessage);

        int counter = 0;
        // Icon i shows the direction of call i. Calls beyond the list, or with a code that is not
        // incoming, outgoing or missed, hide the icon: two calls, incoming and missed, show icons
        // 1 and 2 and hide icon 3.
        ImageView directionImages[] = {directionImage1, directionImage2, directionImage3};
        for (ImageView directionImage : directionImages) {
            int imageResId = 0;
            if (counter < callLogDataList.size()) {
                switch (callLogDataList.get(counter).getDirectionCode()) {
                    case CallLog.Calls.INCOMING_TYPE:
                        imageResId = R.drawable.ic_calllog_incoming_call;
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        imageResId = R.drawable.ic_calllog_outgoing_call;
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        imageResId = R.drawable.ic_calllog_missed_call;
                        break;
                }

                if (imageResId != 0) {
                    directionImage.setImageResource(imageResId);
                    directionImage.setVisibility(VISIBLE);
                } else {
                    directionImage.setVisibility(GONE);
                }
            } else {
                directionImage.setVisibility(GONE);
            }
            counter++;
        }

        //handle counter
        int callLogSize = this.groupedCallLogs.getCallLogsList().size();
        // Up to three calls already show as icons, so the count appears only above three: five
        // calls give "(5)".
        if (callLogSize > 3) {
            counterText.setText(String.format("(%d)", callLogSize));
            counterText.setVisibility(VISIBLE);
        } else {
            counterText.setVisibility(GONE);
        }

        //handle identified image
        if (identified) {
            identifiedImage.setVisibility(VISIBLE);
        } else {
            identifiedImage.setVisibility(GONE);
        }

        // Fixed light colours replace the theme colours set in initViews for these texts and
        // backgrounds.
        int subtitleColor =  ContextCompat.getColor(getContext(), R.color.subtitle_light);
        callLogLayout.setBackgroundResource(R.color.background_light);
        dummyBackground.setBackgroundResource(R.color.background_light);
        this.callLogImage.setBackgroundResource(R.color.background_light);
        phoneTypeText.setTextColor(subtitleColor);
        callTimeText.setTextColor(subtitleColor);
        counterText.setTextColor(subtitleColor);
    }

    /**
     * The fade-out listener comes from the caller. Setting visible to false stops pending cache
     * retries, and the example is flagged not to be shown again.
     */
    public void dismiss(AnimatorListenerAdapter callerIdExampleFadeOutListener) {
        animate().alpha(0).setDuration(VIEW_FADE_IN_ANIMATION_DURATION).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(callerIdExampleFadeOutListener).start();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        visible = false;
        CallerIdLogic.getInstance().setShowCallerIdBoardingExample(false);
        String label;
        // Labels, for example: not logged in at start, clicked, and logged in by now gives "flow
        // completed with login"; clicked but still logged out gives "dismiss after open login
        // screen".
        if (loggedIn) {
            label = actionClicked ? "flow completed" : "dismiss before completed";
        } else {
            label = LoginLogic.getInstance().isUserLoggedIn() ? "flow completed with login" : actionClicked ? "dismiss after open login screen" : "dismiss before open login screen";
        }

        AnalyticsUtils.callerIdExampleUserAction(loggedIn, label);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is cleared before retrying so only one retry chain resumes per attach.
        if (retryOnAttach && visible) {
            retryOnAttach = false;
            getCallerIdAfterLogin();
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        // Only a successful login acts. Unregistering ignores later events, and the lookup starts
        // after the texts and button fade out from 750 to 1250 ms.
        if ( event.isLoggedIn ) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            actionButton.setClickable(false);
            topText.animate().alpha(0).setStartDelay(750).setDuration(500).start();
            bottomText.animate().alpha(0).setStartDelay(750).setDuration(500).start();
            actionButton.animate().alpha(0).setStartDelay(750).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    getCallerIdAfterLogin();
                }
            }).start();
        }
    }

    public void show() {
        // The content animations start only after the whole card has faded in over 800 ms.
        animate().alpha(1).setDuration(VIEW_FADE_IN_ANIMATION_DURATION).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateContentIn();
            }
        }).start();
    }
}
