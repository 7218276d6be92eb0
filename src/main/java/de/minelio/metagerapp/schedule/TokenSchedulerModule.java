package de.minelio.metagerapp.schedule;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeTokenSchedulerSpec;

import java.util.concurrent.TimeUnit;

import refill.TokenSchedulerModuleCompanion;

/**
 * Schedules the token refill as a unique one-time WorkManager job that needs a network
 * connection; {@code delayMs} is clamped to a minute to a day, {@code alarm} is handed to
 * {@link TokenRefillWorker} as input.
 */
@ReactModule(name = TokenSchedulerModule.NAME)
public final class TokenSchedulerModule extends NativeTokenSchedulerSpec {
	/** One name for both the scheduled job and the cancellation: a mismatch orphans the refill. */
	private static final String WORK_NAME = "de.minelio.metagerapp.token_refill";

	/** Bounds of the refill delay. */
	private static final long MIN_DELAY_MS = 60_000;

	/**
	 * 86_400_000 ms is 24 hours.
	 */
	private static final long MAX_DELAY_MS = 86_400_000;

	public static final String NAME = "NativeTokenScheduler";

	@NonNull
	public static final TokenSchedulerModuleCompanion Companion = new TokenSchedulerModuleCompanion();

	@NonNull
	private final ReactApplicationContext reactContext;

	public TokenSchedulerModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
		this.reactContext = reactContext;
	}

	@Override
	public void scheduleRefill(final double delayMs, @NonNull final String alarm) {
		// delayMs arrives as a double and the cast truncates it; NaN becomes 0 and huge values
		// saturate. For example, 30_000 becomes 60_000 and 172_800_000 becomes 86_400_000.
		final long clamped = Math.min(Math.max((long) delayMs, MIN_DELAY_MS), MAX_DELAY_MS);
		// The delay is a minimum: the job also waits until a network is connected.
		final OneTimeWorkRequest work =
				new OneTimeWorkRequest.Builder(TokenRefillWorker.class)
						.setInitialDelay(clamped, TimeUnit.MILLISECONDS)
						.setConstraints(new Constraints.Builder()
								.setRequiredNetworkType(NetworkType.CONNECTED)
								.build())
						.setInputData(new Data.Builder()
								.putString("alarm", alarm)
								.build())
						.build();

		// REPLACE cancels any pending refill, so at most one is queued and the latest delay and
		// alarm win.
		WorkManager.getInstance(this.reactContext.getApplicationContext())
				.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work);
	}

	@Override
	public void cancelRefill() {
		// Cancels whatever is queued under WORK_NAME; with nothing queued this does nothing.
		WorkManager.getInstance(this.reactContext.getApplicationContext())
				.cancelUniqueWork(WORK_NAME);
	}

	@NonNull
	@Override
	public String getName() {
		return NAME;
	}
}
