package de.minelio.metagerapp;

import com.facebook.react.ReactActivity;

/** The one activity; React Native renders the app's screens into it. */
public final class MainActivity extends ReactActivity {
	@Override
	protected String getMainComponentName() {
		return "MineLio";
	}
}
