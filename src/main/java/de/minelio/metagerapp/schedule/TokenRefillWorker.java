package de.minelio.metagerapp.schedule;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.NoRetryPolicy;


import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import refill.RefillLauncher;
import refill.RefillTaskListener;

/**
 * Runs the token refill as a headless JS task in the background and waits up to a minute for
 * its outcome.
 */
public final class TokenRefillWorker extends Worker {
	private static final String TAG = "MineLioTokenRefill";

	/** The headless JS task that the app's JavaScript registers for the refill. */
	private static final String TASK_KEY = "TokenRefill";

	/** How long the worker waits for the refill's outcome. */
	private static final long BOOT_TIMEOUT_MILLIS = 60_000;

	/** The run attempt that fails instead of retrying. */
	private static final int MAX_RUN_ATTEMPTS = 3;

	/** The outcome the refill reported. */
	public final AtomicReference<Result> result = new AtomicReference<>();

	/** Released once the outcome is known. */
	public final CountDownLatch latch = new CountDownLatch(1);

	/** Set once {@link #doWork} gives up waiting for the outcome. */
	public final AtomicBoolean timedOut = new AtomicBoolean(false);

	public TokenRefillWorker(
			@NonNull final Context context,
			@NonNull final WorkerParameters parameters) {
		super(context, parameters);
	}

	/**
	 * Without a ReactHost the refill cannot run and the work fails.
	 */
	@NonNull
	@Override
	public Result doWork() {
		final Context context = getApplicationContext();
		// A context that is not a ReactApplication leaves no host, and the work fails below.
		final ReactApplication application = context instanceof ReactApplication ? (ReactApplication) context : null;
		final ReactHost reactHost = application != null ? application.getReactHost() : null;
		if (reactHost == null) {
			Log.e(TAG, "no ReactHost: the background refill cannot run");
			return Result.failure();
		}

		final String alarm = getInputData().getString("alarm");
		// doWork runs off the main thread, so blocking on the latch below does not stall the
		// launch posted here.
		UiThreadUtil.runOnUiThread(new RefillLauncher(reactHost, this, alarm, 0));

		try {
			// timedOut records that doWork gave up; the outcome may still arrive after this
			// returns.
			if (!this.latch.await(BOOT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
				this.timedOut.set(true);
				Log.w(TAG, "the background refill did not complete within its window");
				return retryOrFailure();
			}

			final Result outcome = this.result.get();
			// A released latch without an outcome is treated like a timeout.
			return outcome != null ? outcome : retryOrFailure();
		} catch (final InterruptedException interrupted) {
			// doWork cannot declare InterruptedException, so it propagates unchecked.
			throw sneakyThrow(interrupted);
		}
	}

	/**
	 * Retries until the last allowed attempt, which fails.
	 */
	@NonNull
	public final Result retryOrFailure() {
		// The count is 0 on the first run. With a maximum of 3, runs 0 and 1 retry, and run 2
		// (0-based), the third, fails.
		return getRunAttemptCount() + 1 >= MAX_RUN_ATTEMPTS ? Result.failure() : Result.retry();
	}

	/** Starts the refill task; a start that fails reports its outcome right away. */
	public final void startBackgroundRefill(@NonNull final ReactContext context, @Nullable final String alarm) {
		final CountDownLatch ready = this.latch;
		final AtomicReference<Result> outcome = this.result;
		final HeadlessJsTaskContext headless = HeadlessJsTaskContext.getInstance(context);
		// -1 until the task has been given an id.
		final AtomicInteger taskId = new AtomicInteger(-1);
		final RefillTaskListener listener = new RefillTaskListener(taskId, headless, this);
		final WritableMap payload = Arguments.createMap();
		if (alarm != null) {
			payload.putString("alarm", alarm);
		}

		// The listener is added before the start so it is in place before the task can report. It
		// is removed again if the start throws.
		headless.addTaskEventListener(listener);
		try {
			final HeadlessJsTaskConfig config =
					new HeadlessJsTaskConfig(TASK_KEY, payload, BOOT_TIMEOUT_MILLIS, false, NoRetryPolicy.INSTANCE);
			taskId.set(headless.startTask(config));
			final String what = alarm != null ? " (" + alarm + ")" : "";
			Log.i(TAG, "the background refill started" + what);
		} catch (final IllegalStateException busy) {
			headless.removeTaskEventListener(listener);
			Log.i(TAG, "the app is in the foreground; its own scheduler owns the refill");
			outcome.set(Result.success());
			ready.countDown();
		} catch (final Exception error) {
			headless.removeTaskEventListener(listener);
			Log.w(TAG, "the background refill task could not be started", error);
			// Any other start error retries or fails depending on the attempt count, and releases
			// the latch at once.
			outcome.set(retryOrFailure());
			ready.countDown();
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original exception is thrown unchanged.
		throw (T) thrown;
	}

}
