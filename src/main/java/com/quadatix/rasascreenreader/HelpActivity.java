/*
 * Shows the bundled help page from the assets' site folder in a WebView, after colouring the task
 * entry and the status bar. It extends BaseActivity, so the saved locale is applied first.
 */
package com.quadatix.rasascreenreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class HelpActivity extends BaseActivity {
	int color = 0x0;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		 setContentView(R.layout.activity_help);
		 Window w= getWindow();
		 w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		 // color stays 0, so the darkened result is Color.rgb(0,0,0), an opaque black status bar,
		 // and the task description colour is also 0.
		 setstatuscolor(this,color);
		 PublicVals.getSettings();

		WebView web = (WebView) findViewById(R.id.webView1);
		web.loadUrl("file:///android_asset/site/help.html");
	}
	public void setstatuscolor(final Activity ac, int aColorPrimary){

		try {
			ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(PublicVals.getString(R.string.HelpActivity_task_desc),
					BitmapFactory
							.decodeResource(ac.getResources(), R.drawable.ic_luncher), aColorPrimary);
			ac.setTaskDescription(taskDesc);
		} catch (Exception e) {
		}

		try { // Dark color
			int r = (aColorPrimary >> 16) & 0xFF;
			int g = (aColorPrimary >> 8) & 0xFF;
			int b = (aColorPrimary >> 0) & 0xFF;

			// constrain the values
			r = ((r * 80) / 100);
			g = ((g * 80) / 100);
			b = ((b * 80) / 100);

			// generate the new color
			int mColor = Color.rgb(r, g, b);
			ac.getWindow().setStatusBarColor(mColor);
		} catch (Exception e) {
			// The fallback uses the undarkened colour and, unlike the normal path, also sets the
			// navigation bar.
			ac.getWindow().setStatusBarColor(aColorPrimary);
			ac.getWindow().setNavigationBarColor(aColorPrimary);
		}
	}
}
