/*
 * Sets up the base activity, shows the about layout and fills its version label.
 */
package com.quadatix.rasascreenreader;

import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's logo, name and version.
 */
public class AboutusActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);

		TextView txt = (TextView) findViewById(R.id.txtAboutusVersion);
		// The label reads the localized word for version, a colon, then the current version
		// string.
		txt.setText(PublicVals.getString(R.string.Word_Version) + ": " + PublicVals.getCurrentVersionStr());
	}
}
