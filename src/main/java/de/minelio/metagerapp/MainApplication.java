package de.minelio.metagerapp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;

import java.util.Collections;

/**
 * The application: its React host holds the app's package. It also configures WorkManager, which
 * is initialised on demand.
 */
public final class MainApplication extends Application implements ReactApplication, Configuration.Provider {
	private ReactHost reactHost;

	@NonNull
	@Override
	public synchronized ReactHost getReactHost() {
		if (this.reactHost == null) {
			this.reactHost = new ReactHost(this, Collections.singletonList(new MineLioPackage()));
		}
		return this.reactHost;
	}

	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}
}
