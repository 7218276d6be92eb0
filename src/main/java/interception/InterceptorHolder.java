package interception;

import tabs.TabObserver;

/** What the tab WebViews' client reports to and asks; set by the modules. */
public final class InterceptorHolder {
	public static volatile RequestInterceptor interceptor;

	public static volatile TabObserver tabRegistry;

	private InterceptorHolder() {
	}
}
