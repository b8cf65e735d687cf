package com.quadatix.rasascreenreader;

import android.os.Bundle;

/**
 * setResult is never called, so the caller gets the default canceled result.
 */
public class DownloadVoiceData extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Nothing to download; close right away
		finish();

	}
}
