/*
 * Declares the bridge contract for translation models: download a language pair, ask whether it is
 * cached, and translate text with it. Each method settles a Promise instead of returning a value,
 * so a subclass may finish the work on another thread.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeTranslateModelsSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeTranslateModels";

    public NativeTranslateModelsSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void downloadPair(String pair, Promise promise);

    @ReactMethod
    public abstract void isPairCached(String pair, Promise promise);

    @ReactMethod
    public abstract void translatePair(String pair, String source, Promise promise);
}
