package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: where the engine keeps downloaded dictionaries. The choice takes effect when the screen
 * is left.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MSDictApp.setCacheFolder();
	}
}
