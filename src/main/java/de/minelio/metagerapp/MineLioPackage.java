/*
 * Builds the native modules that React Native exposes to the app's JavaScript, twenty-two of them,
 * each given the same application context. MainApplication puts one instance of this package into
 * its React host, and React Native calls createNativeModules on it to get the modules. The package
 * keeps no state of its own, so every module's configuration lives in its own constructor.
 */
package de.minelio.metagerapp;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import de.minelio.metagerapp.backup.BackupModule;
import de.minelio.metagerapp.bookmarks.BookmarkFileModule;
import de.minelio.metagerapp.bookmarks.BookmarkStoreModule;
import de.minelio.metagerapp.blocklist.RequestBlockerModule;
import de.minelio.metagerapp.browser.LinkContextModule;
import de.minelio.metagerapp.browser.PageExportModule;
import de.minelio.metagerapp.browser.PageScriptModule;
import de.minelio.metagerapp.browser.PageToolsModule;
import de.minelio.metagerapp.browser.SecureScreenModule;
import de.minelio.metagerapp.browser.WebViewUserAgentModule;
import de.minelio.metagerapp.downloads.DownloadEntryStoreModule;
import de.minelio.metagerapp.history.HistoryStoreModule;
import de.minelio.metagerapp.lock.AppLockModule;
import de.minelio.metagerapp.media.ImageSaverModule;
import de.minelio.metagerapp.net.ConnectivityModule;
import de.minelio.metagerapp.profiles.WebViewProfilesModule;
import de.minelio.metagerapp.safebrowse.WebViewCookiesModule;
import de.minelio.metagerapp.schedule.TokenSchedulerModule;
import de.minelio.metagerapp.secrets.SecretStoreModule;
import de.minelio.metagerapp.sites.SitePolicyModule;
import de.minelio.metagerapp.state.AppStoreModule;
import de.minelio.metagerapp.translate.TranslateModelsModule;

import java.util.Arrays;
import java.util.List;

/** Creates the app's native modules. */
public final class MineLioPackage implements ReactPackage {
	/**
	 * Called by React Native with the context the modules share; every module here is constructed
	 * from that one context and nothing else.
	 */
	@NonNull
	@Override
	public List<NativeModule> createNativeModules(@NonNull final ReactApplicationContext context) {
		// Each call builds fresh module instances and caches none of them, so their lifetime
		// belongs to the React host that asked. Arrays.asList returns a fixed-size list, so adding
		// or removing a module means editing this call rather than changing the list afterwards.
		// Modules read from one another only through shared statics such as InterceptorHolder, so
		// the order of this list does not wire them together.
		return Arrays.asList(
				new ConnectivityModule(context),
				new AppLockModule(context),
				new SecureScreenModule(context),
				new WebViewUserAgentModule(context),
				new WebViewCookiesModule(context),
				new WebViewProfilesModule(context),
				new AppStoreModule(context),
				new TokenSchedulerModule(context),
				new TranslateModelsModule(context),
				new HistoryStoreModule(context),
				new DownloadEntryStoreModule(context),
				new BookmarkStoreModule(context),
				new SecretStoreModule(context),
				new BackupModule(context),
				new BookmarkFileModule(context),
				new SitePolicyModule(context),
				new RequestBlockerModule(context),
				new PageToolsModule(context),
				new PageScriptModule(context),
				new LinkContextModule(context),
				new PageExportModule(context),
				new ImageSaverModule(context));
	}
}
