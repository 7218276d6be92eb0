package webview;

/** The handler that the tab WebViews' permission requests go to; null denies them. */
public final class PermissionBroker {
	public static volatile PermissionHandler current;

	private PermissionBroker() {
	}
}
