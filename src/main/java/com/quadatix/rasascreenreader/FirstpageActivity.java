/*
 * The splash chooses the copy mode from stored settings. A run that is neither the first install
 * nor a version change copies with false; otherwise it clears the first-run flag and stores the
 * current version, then copies with true. The handler task from onStart polls CopyAssets.isCopying
 * after its first delay. It is removed in onDestroy and before each new schedule.
 */
package com.quadatix.rasascreenreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quadatix.rasascreenreader.untils.CopyAssets;
import com.quadatix.rasascreenreader.untils.Logger;

/**
 * Splash screen. It starts the model asset copy and, 2 s after onStart or once the copy with its
 * dialogs has ended, opens TtsSettingsActivity and finishes.
 */
public class FirstpageActivity extends BaseActivity {
	private int color = 0x0;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		setContentView(R.layout.activity_firstpage);

		Logger.i(
				"DIR_TEST",
				"LayoutDirection = " + getWindow().getDecorView().getLayoutDirection()
		);
		// A missing view or a failing colour lookup is only logged, so the splash still reaches
		// its timer in onStart.
		try {
            color = getResources().getColor(R.color.app_color);

            View v = findViewById(R.id.LinearLayout1);
            if (v != null) {
                v.setBackgroundColor(color);
            } else {
                Logger.e("FirstpageActivity", "LinearLayout1 is null!");
            }

            setstatuscolor(this, color);

			TextView txt = (TextView) findViewById(R.id.txtFirstPageVersion);
			if (txt != null) {
				txt.setText(
						PublicVals.getContext().getResources().getString(R.string.Word_Version)
								+ ": " + PublicVals.getCurrentVersionStr());
			} else {
				Logger.e("FirstpageActivity", "txtFirstPageVersion is null!");
			}
		} catch (Exception e) {
			Logger.e("FirstpageActivity", "Error in onCreate: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Set task description and status bar color
	 */
	public void setstatuscolor(final Activity ac, int aColorPrimary) {
		try {
			ActivityManager.TaskDescription taskDesc =
					new ActivityManager.TaskDescription("Example Studio", BitmapFactory.decodeResource(ac.getResources(), R.drawable.ic_luncher), aColorPrimary);
			ac.setTaskDescription(taskDesc);
		} catch (Exception e) {
			// Ignore
		}

		try {
			// Scales each channel to 80% with integer division and drops alpha. Example:
			// 0xFF3366CC gives r 51→40, g 102→81 and b 204→163, an opaque status bar colour. On
			// any exception the undarkened colour is used instead.
			int r = (aColorPrimary >> 16) & 0xFF;
			int g = (aColorPrimary >> 8) & 0xFF;
			int b = (aColorPrimary >> 0) & 0xFF;

			// 80% darker
			r = ((r * 80) / 100);
			g = ((g * 80) / 100);
			b = ((b * 80) / 100);

			ac.getWindow().setStatusBarColor(Color.rgb(r, g, b));
		} catch (Exception e) {
			ac.getWindow().setStatusBarColor(aColorPrimary);
		}
	}

	@Override
	public void onDestroy() {
		// Removing callbacks stops a pending task from opening TtsSettingsActivity after this
		// splash is destroyed.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!PublicVals.getSettings().getFirstInstallRun()
				&& PublicVals.getSettings().getApplicationVersion().equals(PublicVals.getCurrentVersionStr())) {
			CopyAssets.copyModelWithProgress(FirstpageActivity.this, false);
		} else {
			PublicVals.getSettings().setFirstInstallRun(false);
			PublicVals.getSettings().setApplicationVersion(PublicVals.getCurrentVersionStr());

			CopyAssets.copyModelWithProgress(FirstpageActivity.this, true);

		}
		// Clearing old callbacks first leaves only one pending task when onStart runs again, such
		// as after returning from another app.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = new Handler();
		handler.postDelayed(mUpdateTimeTask, 2000);
	}

	private Handler handler;
	private final Boolean enable = true;
	private final Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			// The copy's dialogs belong to this activity, so it stays until the copy has ended.
			if (CopyAssets.isCopying()) {
				// Rechecks every 500 ms, so the 2 s delay is only a minimum and the splash stays
				// for as long as the copy lasts.
				handler.postDelayed(this, 500);
				return;
			}
			if (enable) {
				// enable is a final true, so this branch always runs once the copy is idle. It
				// opens the settings screen with a slide animation and finishes, so Back does not
				// return to the splash.
				Intent i = new Intent(FirstpageActivity.this, TtsSettingsActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				finish();
			}
		}
	};

}
