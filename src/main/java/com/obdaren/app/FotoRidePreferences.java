/*
 * A preference screen built wholly from an XML resource, with no logic of its own.
 */
package com.obdaren.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It keeps capture_resolution and jpeg_qlty in the default preferences,
 * where CameraView.setPrefs reads them.
 */
public class FotoRidePreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflating after super.onCreate binds each entry to its stored value, so the list opens
		// on the current choice.
		addPreferencesFromResource(R.xml.preferences);
	}
}
