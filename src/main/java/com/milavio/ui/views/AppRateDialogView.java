/*
 * Builds a rating prompt view that opens either on a face question or, for any other starting
 * mode, on an advanced rate-or-feedback panel, and forwards taps to an OnRateDialogClickListener.
 * Tapping a face cross-fades the question into a positive or negative panel, records the new mode
 * and logs the choice through AnalyticsUtils. The owner can read getMode to learn which panel the
 * user ended on. Each listener call is skipped when the listener is null, but the layout switches
 * and analytics still run.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

public class AppRateDialogView extends LinearLayout implements View.OnClickListener {

    private OnRateDialogClickListener listener;

    private LinearLayout questionLayout, positiveLayout, negativeLayout, advancedLayout;
    private ImageView positiveImageView, negativeImageView1, negativeImageView2;
    private TextView neverShowTextView;

    private String sourceName;
    private boolean neverShowEnabled;

    /**
     * MODE_INITIAL means the face question is showing, and MODE_POSITIVE and MODE_NEGATIVE are set
     * after the matching face is tapped; any starting value other than MODE_INITIAL opens the
     * advanced panel instead.
     */
    public static final int MODE_INITIAL = 0, MODE_POSITIVE = 1, MODE_NEGATIVE = 2;
    private int mode;

    public AppRateDialogView(Context context, String sourceName, boolean neverShowEnabled, int mode, OnRateDialogClickListener listener) {
        super(context);
        this.sourceName = sourceName;
        this.listener = listener;
        this.neverShowEnabled = neverShowEnabled;
        this.mode = mode;
        // Runs after every field is assigned because initViews reads mode and neverShowEnabled to
        // decide what is visible.
        initViews();
    }

    /**
     * Replaces the question with the negative panel and hides the never-show link so it does not
     * stay under the follow-up panel.
     */
    private void showNegativeLayout() {
        crossFade(negativeLayout, questionLayout);
        mode = MODE_NEGATIVE;
        neverShowTextView.setVisibility(View.GONE);
    }

    private void showPositiveLayout() {
        crossFade(positiveLayout, questionLayout);
        mode = MODE_POSITIVE;
        neverShowTextView.setVisibility(View.GONE);
    }

    /**
     * Fades viewToShow from 0 to 1 and viewToHide to 0 over the platform medium animation time.
     * Alpha is zeroed before VISIBLE so the shown view never flashes at full opacity. The hidden
     * view becomes GONE only when its fade ends, so it keeps its place in the layout while fading.
     */
    private void crossFade(final View viewToShow, final View viewToHide) {
        int animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        viewToShow.setAlpha(0f);
        viewToShow.setVisibility(View.VISIBLE);

        // Clearing the listener matters because ViewPropertyAnimator keeps its listener between
        // animate() calls, so a leftover end listener could otherwise hide this view.
        viewToShow.animate()
                .alpha(1f)
                .setDuration(animationDuration)
                .setListener(null);
        viewToHide.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToHide.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Detaching all three faces after the first tap stops a second tap from starting another
     * cross-fade, firing a second callback or logging a second analytics event.
     */
    private void clearFaceListeners() {
        positiveImageView.setOnClickListener(null);
        negativeImageView1.setOnClickListener(null);
        negativeImageView2.setOnClickListener(null);
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.app_rate_dialog_layout, this, true);

        questionLayout = findViewById(R.id.question_layout);
        positiveLayout       = findViewById(R.id.positive_layout);
        negativeLayout       = findViewById(R.id.negative_layout);
        advancedLayout       = findViewById(R.id.advanced_layout);

        // Only MODE_INITIAL starts on the question; MODE_POSITIVE, MODE_NEGATIVE or any other
        // value starts on the advanced panel.
        if (mode == MODE_INITIAL) {
            questionLayout.setVisibility(View.VISIBLE);
            advancedLayout.setVisibility(View.GONE);
        } else {
            advancedLayout.setVisibility(VISIBLE);
            questionLayout.setVisibility(GONE);
        }

        // Both follow-up panels start hidden whatever the mode, and only a face tap reveals one of
        // them.
        positiveLayout.setVisibility(View.GONE);
        negativeLayout.setVisibility(View.GONE);

        ImageView cancelImageView = (ImageView) findViewById(R.id.cancel_imageView);
        cancelImageView.setOnClickListener(this);

        Button closeButton = (Button) findViewById(R.id.close_button);
        Button rateButton = (Button) findViewById(R.id.rate_button);
        Button advancedRateButton = (Button) findViewById(R.id.advanced_rate_button);
        findViewById(R.id.send_feedback_textView).setOnClickListener(this);

        closeButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        advancedRateButton.setOnClickListener(this);

        // All three buttons share the user's primary color from settings.
        int themePrimaryColor = SettingsLogic.getPrimaryColor();

        UiUtils.styleEnabledButton(closeButton, themePrimaryColor);
        UiUtils.styleEnabledButton(rateButton, themePrimaryColor);
        UiUtils.styleEnabledButton(advancedRateButton, themePrimaryColor);

        positiveImageView = findViewById(R.id.positive_imageView);
        negativeImageView1 = findViewById(R.id.negative_imageView_1);
        negativeImageView2 = findViewById(R.id.negative_imageView_2);

        positiveImageView.setOnClickListener(this);
        negativeImageView1.setOnClickListener(this);
        negativeImageView2.setOnClickListener(this);

        TextView question = (TextView) findViewById(R.id.question_textView);
        // Formats the question string with the Simpler string resource as its argument.
        question.setText(String.format(getContext().getString(R.string.How_happy_are_you_with_s), getContext().getString(R.string.Simpler)));

        neverShowTextView = findViewById(R.id.never_show_textView);
        // The link gets a click listener only when enabled, so a link hidden here can never report
        // onNeverShowClick.
        if (neverShowEnabled) {
            neverShowTextView.setVisibility(VISIBLE);
            neverShowTextView.setOnClickListener(this);
        } else {
            neverShowTextView.setVisibility(GONE);
        }

        // ThemeUtils returns color resource ids, which are resolved here to color ints before use.
        int titleColor         = ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor());
        int subtitleExtraColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());

        question.setTextColor(titleColor);
        neverShowTextView.setTextColor(subtitleExtraColor);
        cancelImageView.setColorFilter(subtitleExtraColor, PorterDuff.Mode.SRC_IN);

        ((TextView) findViewById(R.id.question_headline)).setTextColor(titleColor);
        ((TextView) findViewById(R.id.thank_you_textView)).setTextColor(titleColor);

        TextView loveSimplerTextView = findViewById(R.id.love_simpler_text_view);
        loveSimplerTextView.setTextColor(titleColor);
        // This line takes the app name from PackageLogic rather than from a fixed resource.
        loveSimplerTextView.setText(getContext().getString(R.string.Love_Simpler_question, PackageLogic.getInstance().getAppName(getContext())));

        ((TextView) findViewById(R.id.please_rate_textView)).setTextColor(titleColor);
        ((TextView) findViewById(R.id.thank_you_negative_textView)).setTextColor(titleColor);
        ((TextView) findViewById(R.id.email_us_textView)).setTextColor(titleColor);
        ((TextView) findViewById(R.id.if_you_find_useful_textView)).setTextColor(titleColor);

    }

    /**
     * Returns the starting mode until a face tap changes it to MODE_POSITIVE or MODE_NEGATIVE.
     */
    public int getMode() {
        return mode;
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id, and each listener call is guarded, so a null listener leaves only
        // the layout switch and analytics effects.
        switch (v.getId()) {

            // Tapping cancel yields two callbacks in order, onCancelClick then onDismissed, while
            // the close button yields only onDismissed.
            case R.id.cancel_imageView: {
                if (listener != null) {
                    listener.onCancelClick();
                }
            }
            // cancel falls through so that it also dismisses
            case R.id.close_button: {
                if (listener != null) {
                    listener.onDismissed();
                }
                break;
            }

            // Both rate buttons report the same onRateClick.
            case R.id.rate_button:
            case R.id.advanced_rate_button: {
                if (listener != null) {
                    listener.onRateClick();
                }
                break;
            }

            // Listeners are cleared before the panel switch so the tapped face cannot be handled
            // again during the fade.
            case R.id.positive_imageView: {
                clearFaceListeners();
                showPositiveLayout();
                if (listener != null) {
                    listener.onPositiveImageClick();
                }
                AnalyticsUtils.faceDialogClick(getContext(), "happy");
                break;
            }

            // The two negative faces share the negative panel and onNegativeImageClick. Only the
            // analytics label tells them apart: sad here, normal for the second face.
            case R.id.negative_imageView_1: {
                clearFaceListeners();
                showNegativeLayout();
                if (listener != null) {
                    listener.onNegativeImageClick();
                }
                AnalyticsUtils.faceDialogClick(getContext(), "sad");
                break;
            }

            case R.id.negative_imageView_2: {
                clearFaceListeners();
                showNegativeLayout();
                if (listener != null) {
                    listener.onNegativeImageClick();
                }
                AnalyticsUtils.faceDialogClick(getContext(), "normal");
                break;
            }

            case R.id.send_feedback_textView: {
                if (listener != null) {
                    listener.onSendFeedbackClick();
                }
                break;
            }

            // The analytics event is logged only in MODE_INITIAL, so a dialog that opened on the
            // advanced panel reports the callback without the event.
            case R.id.never_show_textView: {
                if (listener != null) {
                    listener.onNeverShowClick();
                }
                if (mode == MODE_INITIAL) {
                    AnalyticsUtils.faceDialogClick(getContext(), "never_show_again");
                }
                break;
            }

            default:
                break;
        }
    }

    public interface OnRateDialogClickListener {
        void onPositiveImageClick();
        void onNegativeImageClick();
        void onNeverShowClick();
        void onRateClick();
        void onSendFeedbackClick();
        void onCancelClick();
        void onDismissed();
        void setDialog(AlertDialog alertDialog);
    }
}
