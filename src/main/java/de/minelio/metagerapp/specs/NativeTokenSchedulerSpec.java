/*
 * Declares the bridge contract for a token refill that can be scheduled and cancelled. A subclass
 * supplies both methods, and the base class reports the fixed module name that React Native
 * registers it under.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Abstract base class for TokenScheduler.
 */
public abstract class NativeTokenSchedulerSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeTokenScheduler";

    public NativeTokenSchedulerSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void scheduleRefill(double delaySeconds, String token);

    @ReactMethod
    public abstract void cancelRefill();
}
