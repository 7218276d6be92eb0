/*
 * Exposes a string key/value secret store and legacy SharedPreferences data to React Native. Every
 * call is queued onto one background thread and settled through its Promise. onStoreThread runs
 * each operation and resolves the promise with the operation's result, or with null for operations
 * that return nothing. If the operation throws anything, the promise is rejected with the code
 * "secret_store". Store reads and writes hold store.lock and work on the whole map (readAll,
 * change, writeAll). The legacy side reads a fixed set of preference keys into a JSON string and
 * can remove those keys again.
 */
package de.minelio.metagerapp.secrets;

import secretstore.LegacyStore;
import secretstore.SecretStore;

import kotlin.Unit;

import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeSecretStoreSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code NativeSecretStore} native module: a key/value secret store plus
 * read and clear access to the legacy SharedPreferences data.
 */
@ReactModule(name = SecretStoreModule.NAME)
public final class SecretStoreModule extends NativeSecretStoreSpec {
    public static final String NAME = "NativeSecretStore";
    private static final String TAG = "MineLioSecretStore";
    /**
     * Code passed to every promise rejection made by onStoreThread.
     */
    private static final String ERROR_CODE = "secret_store";

    /**
     * A single thread runs every operation in the order it was issued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, TAG));

    private final SecretStore store;
    private final LegacyStore legacy;

    /**
     * @param reactContext the owning application react context
     */
    public SecretStoreModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.store = new SecretStore(reactContext);
        this.legacy = new LegacyStore(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void get(String key, Promise promise) {
        // Resolves with null when the key is not in the map returned by readAll.
        onStoreThread(promise, () -> getValue(key));
    }

    @Override
    public void set(String key, String value, Promise promise) {
        onStoreThread(promise, () -> {
            setValue(key, value);
            // Returning null makes the promise resolve with null.
            return null;
        });
    }

    @Override
    public void remove(String key, Promise promise) {
        onStoreThread(promise, () -> {
            removeKey(key);
            return null;
        });
    }

    @Override
    public void keys(Promise promise) {
        onStoreThread(promise, this::listKeys);
    }

    @Override
    public void readLegacyStore(Promise promise) {
        onStoreThread(promise, this::readLegacy);
    }

    @Override
    public void clearLegacyStore(Promise promise) {
        onStoreThread(promise, () -> {
            clearLegacyStore();
            return null;
        });
    }

    @Override
    public void invalidate() {
        // Operations already queued still run, but the executor accepts no new ones after this.
        executor.shutdown();
        super.invalidate();
    }

    private String getValue(String key) {
        // Holding store.lock keeps this read from interleaving with a read-modify-write in
        // setValue or removeKey.
        synchronized (store.lock) {
            return store.readAll().get(key);
        }
    }

    private void setValue(String key, String value) {
        synchronized (store.lock) {
            // The whole map is read, changed and written back under one lock, so two writers
            // cannot drop each other's update.
            Map<String, String> entries = store.readAll();
            // Only persist when the stored value actually changes.
            if (!Objects.equals(entries.get(key), value)) {
                entries.put(key, value);
                store.writeAll(entries);
            }
        }
    }

    private void removeKey(String key) {
        synchronized (store.lock) {
            Map<String, String> entries = store.readAll();
            // Removing an absent key returns null, so nothing is written back.
            if (entries.remove(key) != null) {
                store.writeAll(entries);
            }
        }
    }

    private WritableArray listKeys() {
        WritableArray keys = Arguments.createArray();
        List<String> names;
        synchronized (store.lock) {
            // The names are copied while the lock is held, and the bridge array is filled after
            // the lock is released.
            names = new ArrayList<>(store.readAll().keySet());
        }
        for (String name : names) {
            keys.pushString(name);
        }
        return keys;
    }

    /**
     * Returns the legacy key, tokens and token manager state as a JSON string,
     * or {@code null} when neither a key nor tokens were stored.
     */
    private Object readLegacy() throws JSONException {
        SharedPreferences preferences = legacy.preferences;
        // This stays null unless a positive long is stored under "tokenmanager_first_usage".
        Long firstUsage = null;
        String key = preferences.getString("key", null);
        String tokens = preferences.getString("tokens", null);
        // && binds tighter than ||, so at least one of key or tokens must be non-empty. For
        // example, key "" with tokens null returns null. Key "" with tokens "x" yields JSON that
        // holds both "key": "" and "tokens": "x".
        if (key != null && key.length() != 0 || tokens != null && tokens.length() != 0) {
            JSONObject result = new JSONObject();
            if (key != null) {
                result.put("key", key);
            }
            if (tokens != null) {
                result.put("tokens", tokens);
            }
            // The key charge may have been stored as float, int or long.
            double keyCharge;
            try {
                // When the key is absent, this returns 0.0 without throwing, so "keycharge" is
                // always present in the JSON.
                keyCharge = preferences.getFloat("tokenmanager_keycharge", 0.0F);
            } catch (ClassCastException e) {
                try {
                    keyCharge = preferences.getInt("tokenmanager_keycharge", 0);
                } catch (ClassCastException e1) {
                    try {
                        keyCharge = preferences.getLong("tokenmanager_keycharge", 0L);
                    } catch (ClassCastException e2) {
                        // A value of any other stored type, such as a string, is reported as 0.0.
                        keyCharge = 0.0;
                    }
                }
            }
            result.put("keycharge", keyCharge);
            if (preferences.contains("tokenmanager_first_usage")) {
                try {
                    long usage = preferences.getLong("tokenmanager_first_usage", 0L);
                    // Zero or negative values are dropped, so storing 0 leaves "firstUsage" out of
                    // the JSON.
                    if (usage > 0L) {
                        firstUsage = usage;
                    }
                } catch (ClassCastException e) {
                    // Not stored as a long: leave it out.
                }
            }
            if (firstUsage != null) {
                result.put("firstUsage", firstUsage.longValue());
            }
            return result.toString();
        }
        return null;
    }

    private void clearLegacyStore() {
        // Also removes token-manager keys that readLegacy never reads. apply() updates the
        // in-memory preferences at once and writes to disk in the background.
        legacy.preferences.edit()
                .remove("key")
                .remove("tokens")
                .remove("tokenmanager_keycharge")
                .remove("tokenmanager_first_usage")
                .remove("tokenmanager_token_target_amount")
                .remove("tokenmanager_token_last_use")
                .remove("tokenmanager_decitoken_target_amount")
                .remove("tokenmanager_decitoken_last_use")
                .apply();
    }

    private void onStoreThread(Promise promise, Operation operation) {
        executor.execute(() -> {
            try {
                Object result = operation.run();
                // An operation that returns kotlin Unit also resolves with null, just like the
                // lambdas here that return null.
                if (result instanceof Unit) {
                    promise.resolve(null);
                } else {
                    promise.resolve(result);
                }
            } catch (Throwable e) {
                Log.w(TAG, "the secret store rejected an operation", e);
                // The Throwable's message may be null.
                promise.reject(ERROR_CODE, e.getMessage(), e);
            }
        });
    }

    @FunctionalInterface
    private interface Operation {
        /**
         * May throw checked exceptions such as JSONException, which onStoreThread turns into
         * promise rejections.
         */
        Object run() throws Exception;
    }
}
