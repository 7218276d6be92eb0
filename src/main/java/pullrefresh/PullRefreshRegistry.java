package pullrefresh;

import de.minelio.metagerapp.browser.PageToolsModule;

/** The module that the tab WebViews' pull gestures go to; null while pull-to-refresh is off. */
public final class PullRefreshRegistry {
	public static volatile PageToolsModule target;

	private PullRefreshRegistry() {
	}
}
