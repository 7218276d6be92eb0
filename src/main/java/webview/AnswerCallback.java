package webview;

import java.util.Set;

/** Receives the answer to a site's permission request: the kinds granted. */
public interface AnswerCallback {
	void deliver(Set<String> granted);
}
