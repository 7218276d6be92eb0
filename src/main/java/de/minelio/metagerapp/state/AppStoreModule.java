/*
 * Exposes a persistent string key-value store to JavaScript. Every call is queued on one
 * single-thread executor and also holds the store's lock, so each operation loads the whole map,
 * changes it and saves it without interleaving with another. Results and failures go back through
 * the caller's Promise from that worker thread. invalidate stops the executor when the React
 * context goes away.
 */
package de.minelio.metagerapp.state;

import keyvalue.KeyValueStore;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeAppStoreSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native string storage by key. Values are plain strings.
 *
 * All operations run on one worker thread (serialized reads and writes) and
 * resolve their promise from there.
 */
@ReactModule(name = AppStoreModule.NAME)
public final class AppStoreModule extends NativeAppStoreSpec {
    /**
     * Backing store. Its lock field guards every load, modify and save sequence below.
     */
    private final KeyValueStore store;

    // One worker thread for all store operations.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        return new Thread(r, "MineLioAppStore");
    });

    public AppStoreModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.store = new KeyValueStore(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void get(String key, Promise promise) {
        onStoreThread(promise, () -> {
            synchronized (this.store.lock) {
                Map<String, String> values = this.store.load();
                return values.get(key);
            }
        });
    }

    @Override
    public void set(String key, String value, Promise promise) {
        onStoreThread(promise, () -> {
            synchronized (this.store.lock) {
                Map<String, String> values = this.store.load();
                // Only write when the stored value actually changes.
                if (!Objects.equals(values.get(key), value)) {
                    // Objects.equals treats two nulls as equal, so setting a null value for an
                    // absent key also skips the save.
                    values.put(key, value);
                    this.store.save(values);
                }
            }
            return null;
        });
    }

    @Override
    public void remove(String key, Promise promise) {
        onStoreThread(promise, () -> {
            synchronized (this.store.lock) {
                Map<String, String> values = this.store.load();
                // The map is saved only when the key held a non-null value, so removing an absent
                // key leaves the stored data untouched.
                if (values.remove(key) != null) {
                    this.store.save(values);
                }
            }
            return null;
        });
    }

    @Override
    public void keys(Promise promise) {
        onStoreThread(promise, () -> {
            WritableArray array = Arguments.createArray();
            List<String> keys;
            synchronized (this.store.lock) {
                // The keys are copied under the lock, and the bridge array is built outside it, so
                // the lock is held only for the load.
                keys = new ArrayList<>(this.store.load().keySet());
            }
            for (String key : keys) {
                array.pushString(key);
            }
            return array;
        });
    }

    @Override
    public void invalidate() {
        // shutdown lets already queued operations run to completion but accepts no new tasks.
        this.executor.shutdown();
        super.invalidate();
    }

    /**
     * Runs `work` on the store thread and settles the Promise with its
     * result, or with the failure as a `rejected('app_store', …)`.
     */
    private void onStoreThread(Promise promise, StoreOperation work) {
        // Each call queues one task, and the single thread runs the tasks in submission order.
        this.executor.execute(() -> {
            try {
                Object result = work.perform();
                promise.resolve(result);
            } catch (Throwable error) {
                Log.w(TAG, "the app store rejected an operation", error);
                // Any Throwable, including a failure in load or save, becomes a rejection with
                // code app_store and the error's message.
                promise.reject(ERROR_CODE, error.getMessage(), error);
            }
        });
    }

    /** A store operation plus the value to resolve (null → undefined). */
    private interface StoreOperation {
        Object perform() throws Exception;
    }

    private static final String TAG = "MineLioAppStore";
    private static final String ERROR_CODE = "app_store";
    public static final String NAME = "NativeAppStore";
}
