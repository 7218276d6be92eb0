package internal;

/** Whether a PDF save has been settled, by its write or by its timeout. Used on the main thread. */
public final class SaveState {
	public boolean finished;
}
