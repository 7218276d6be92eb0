/*
 * Listens to a headless JS task context. When the task whose id the shared AtomicInteger holds
 * finishes, it marks the worker's result as success, releases its latch and unregisters itself.
 */
package refill;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;

import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;

import de.minelio.metagerapp.schedule.TokenRefillWorker;

import java.util.concurrent.atomic.AtomicInteger;

/** Reports the refill task's end to the waiting worker as success. */
public final class RefillTaskListener implements HeadlessJsTaskEventListener {
	/**
	 * Read at each finish rather than copied, so the id may be stored after this listener is
	 * registered.
	 */
	@NonNull
	private final AtomicInteger taskId;

	@NonNull
	private final HeadlessJsTaskContext headless;

	@NonNull
	private final TokenRefillWorker worker;

	public RefillTaskListener(
			@NonNull final AtomicInteger taskId,
			@NonNull final HeadlessJsTaskContext headless,
			@NonNull final TokenRefillWorker worker) {
		this.taskId = taskId;
		this.headless = headless;
		this.worker = worker;
	}

	@Override
	public void onHeadlessJsTaskStart(final int id) {
	}

	@Override
	public void onHeadlessJsTaskFinish(final int id) {
		// Other tasks of the same context finish here too.
		if (id != this.taskId.get()) {
			return;
		}
		// Set before the count-down, so the worker sees the result once its wait on the latch
		// returns.
		this.worker.result.set(ListenableWorker.Result.success());
		this.worker.latch.countDown();
		this.headless.removeTaskEventListener(this);
	}
}
