package appstate;

/** When the screen last went off, in epoch milliseconds; 0 when unset. */
public final class LeftAtStore {
	public static volatile long leftAt;

	private LeftAtStore() {
	}
}
