/*
 * Shows a screen asking the user to install one of two companion apps, picked by the
 * AppDownloadType passed in the "app_promote_type" intent extra. onCreate stores that value in
 * promoteType, then calls helpers that each choose the analytics event, banner, message text and
 * target icon from it. CONTACTS and any other value share one branch, so only BACKUP changes the
 * result. The single button opens the matching store listing, trying the market scheme first and
 * then a web URL, and the activity finishes whether either launch succeeds.
 */
package com.milavio.ui.activities;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.UiUtils;

public class DownloadSimplerContactsActivity extends BaseActivity {

	/**
	 * Set once in onCreate and read by every helper and by the click handler, so it must be
	 * assigned before any of them runs.
	 */
	private AppDownloadType promoteType;
	public enum AppDownloadType {
		CONTACTS,
		BACKUP
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_simpler_contacts);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Change color of Android status bar on Lollipop and above devices
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			int colorDarkBlue = Color.parseColor("#2D9FF7");
			getWindow().setStatusBarColor(colorDarkBlue);

            // Gives the recents entry the current app's name and about icon, tinted the same blue
            // as the status bar.
            PackageLogic packageLogic = PackageLogic.getInstance();
            String appName = packageLogic.getAppName(this);
            int appAboutIconResId = packageLogic.getAppAboutIconResId();
            Bitmap icon = BitmapFactory.decodeResource(getResources(), appAboutIconResId);
            setTaskDescription(new ActivityManager.TaskDescription(appName, icon, colorDarkBlue));
		}

		// Must come before the four setup calls below, since each of them branches on promoteType.
		promoteType = (AppDownloadType) getIntent().getSerializableExtra("app_promote_type");
		trackDownloadScreen();
		setBannerImage();
		setThankYouText();
		setTargetAppIcons();

		// The view with id download_layout is used as a Button, so the layout must declare it as
		// one.
		final Button button = findViewById(R.id.download_layout);
		UiUtils.styleEnabledButton(button, getResources().getColor(R.color.color_primary));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// openGooglePlay always calls finish(), but the analytics event below still runs
				// because finish() does not end the current method.
				openGooglePlay();
				AnalyticsUtils.openGooglePlayFromDialerApp();
			}
		});
	}

	private void trackDownloadScreen() {
		// CONTACTS falls through to default, so any value other than BACKUP logs the contacts
		// screen.
		switch (promoteType) {
			case BACKUP:
				AnalyticsUtils.openDownloadSimplerBackupScreen();
				break;
			case CONTACTS:
			default:
				AnalyticsUtils.openDownloadSimplerContactsScreen();
				break;
		}

	}

	private void setBannerImage() {
		ImageView bannerImage = findViewById(R.id.banner_image_view);
		switch (promoteType) {
			case BACKUP:
				bannerImage.setImageResource(R.drawable.simpler_backup_cover);
				break;
			case CONTACTS:
			default:
				bannerImage.setImageResource(R.drawable.simpler_contacts_cover);
				break;
		}
	}

	/**
	 * Joins two formatted sentences with a space: a thanks sentence filled with the current app's
	 * name, then a request naming the app to download.
	 */
	private void setThankYouText() {
		TextView thankYouTextView = findViewById(R.id.thank_you_text_view);
		String currentAppName = PackageLogic.getInstance().getAppName(this);

		StringBuilder builder = new StringBuilder(String.format(getString(R.string.Thanks_for_downloading_s), currentAppName));
		builder.append(" ");

		// Only BACKUP gets the restore wording and backup app name; every other value gets the
		// feature wording and contacts app name.
		if (promoteType == AppDownloadType.BACKUP) {
			builder.append(String.format(getString(R.string.To_restore_contacts_please_download_s_from_Google_Play), getString(R.string.Easy_backup)));

		} else {
			builder.append(String.format(getString(R.string.To_use_this_feature_please_download_s_from_Google_Play), getString(R.string.Simpler_contacts)));
		}

		thankYouTextView.setText(builder.toString());
	}

	private void setTargetAppIcons() {
		// The left icon always shows the current app; only the right icon depends on promoteType.
		ImageView currentAppIcon = findViewById(R.id.current_app_icon);
		currentAppIcon.setImageResource(PackageLogic.getInstance().getAppAboutIconResId());

		ImageView targetAppIcon = findViewById(R.id.target_app_image_view);
		switch (promoteType) {
			case BACKUP:
				targetAppIcon.setImageResource(R.drawable.ic_launcher_backup);
				break;
			case CONTACTS:
			default:
				targetAppIcon.setImageResource(R.drawable.ic_launcher_contacts);
				break;
		}
	}

	/**
	 * Chooses the backup package for BACKUP and the contacts package otherwise, and uses the same
	 * choice for both the market URI and the web fallback.
	 */
	private void openGooglePlay() {
		try {
			String uriPackageName;
			if (promoteType == AppDownloadType.BACKUP) {
				uriPackageName = "com.milavio.backup";
			} else {
				uriPackageName = "com.milavio.contacts";
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + uriPackageName)));
		} catch (ActivityNotFoundException exc) {
			try {
				String storeUrl;
				if (promoteType == AppDownloadType.BACKUP) {
					storeUrl = "http://play.google.com/store/apps/details?id=com.milavio.backup";
				} else {
					storeUrl = "http://play.google.com/store/apps/details?id=com.milavio.contacts";
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// Runs on success and on every failure path, so the screen always closes after a tap.
			finish();
		}
	}

}
