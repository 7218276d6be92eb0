/*
 * Gives JavaScript passphrase-based encryption and decryption of backup text, plus system pickers
 * to open and save backup files. encrypt and decrypt each run on a new thread: encryption derives
 * a key from the passphrase and a random salt, seals the text with AES-GCM using the format string
 * as additional authenticated data, and wraps salt, IV, iteration count and ciphertext in a JSON
 * envelope, which decryption checks and reverses. openFile and saveFile park the caller's promise
 * (and, for saving, the content) in fields before starting a picker. finishOpen and finishSave
 * later take and clear those fields, then read from or write to the chosen URI. At most one open
 * and one save can be pending at a time.
 */
package de.minelio.metagerapp.backup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import backupkit.BackupActivityListener;
import backupkit.BackupModuleCompanion;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeBackupSpec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.ranges.RangesKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted backups and the native file picker.
 */
@ReactModule(name = BackupModule.NAME)
public final class BackupModule extends NativeBackupSpec {

    /**
     * Passed as the first argument of each deriveKey call below.
     */
    public static final BackupModuleCompanion Companion = new BackupModuleCompanion();

    private static final int IV_BYTES = 12;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; finishOpen rejects once its buffer grows past this.
     */
    private static final int MAX_FILE_BYTES = 10 * 1024 * 1024;
    /**
     * With MIN_ITERATIONS, bounds the file's iter value: 1,000 becomes 100,000 and 9,000,000
     * becomes 5,000,000. A clamped value derives a different key, so such a file then fails as
     * WRONG_PASSPHRASE.
     */
    private static final int MAX_ITERATIONS = 5_000_000;
    private static final int MIN_ITERATIONS = 100_000;
    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * Used for every new backup and recorded in the envelope, so older files keep decrypting if
     * this changes, as long as their count lies within the clamp range.
     */
    private static final int ITERATIONS = 310_000;

    /**
     * Both the envelope's format field and the GCM additional data on both paths. Changing it
     * makes every existing backup fail the header check.
     */
    private static final String FORMAT = "minelio-app-backup";
    /**
     * The open and save codes must stay distinct so the two picker results can be told apart.
     */
    private static final int OPEN_REQUEST_CODE = 4344655;
    private static final int SALT_BYTES = 16;
    private static final int SAVE_REQUEST_CODE = 4344659;
    /**
     * GCM tag length; doFinal appends the 16-byte tag to the ciphertext and checks it when
     * decrypting.
     */
    private static final int TAG_BITS = 128;
    public static final String NAME = "NativeBackup";

    /**
     * Registered in the constructor and removed in invalidate.
     */
    private final ActivityEventListener activityListener = new BackupActivityListener(this, 0);

    /**
     * Non-null while a picker is in flight; a second request meanwhile is rejected with
     * REQUEST_PENDING.
     */
    private Promise pendingOpen;
    private Promise pendingSave;
    /** Written once the save picker returns a target. */
    private String pendingSaveContent;

    public BackupModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this.activityListener);
    }

    /**
     * A header mismatch or non-JSON text gives NOT_A_BACKUP. A failed tag check gives
     * WRONG_PASSPHRASE. Missing fields or bad Base64 give NOT_A_BACKUP with the cause attached.
     */
    private static void decryptBackup(String envelope, Promise promise, String passphrase) {
        JSONObject candidate = null;
        try {
            JSONObject parsed = new JSONObject(envelope);
            // optString returns an empty string and optInt returns 0 for absent keys, so an
            // envelope missing any header field is rejected here rather than throwing.
            if (FORMAT.equals(parsed.optString("format"))
                    && parsed.optInt("v") == 1
                    && "pbkdf2-sha256".equals(parsed.optString("kdf"))) {
                candidate = parsed;
            }
        } catch (JSONException ignored) {
            // Not JSON at all, which is itself the answer.
        }
        if (candidate == null) {
            promise.reject("NOT_A_BACKUP", "Not a MineLio backup");
            return;
        }
        try {
            // Bound the iteration count taken from the file.
            int iterations = RangesKt.coerceIn(candidate.getInt("iter"), MIN_ITERATIONS, MAX_ITERATIONS);
            Cipher cipher = Cipher.getInstance(CIPHER);
            byte[] salt = Base64.decode(candidate.getString("salt"), Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE,
                    BackupModuleCompanion.deriveKey(BackupModule.Companion, passphrase, salt, iterations),
                    new GCMParameterSpec(TAG_BITS, Base64.decode(candidate.getString("iv"), Base64.NO_WRAP)));
            // Must match the additional data used in encryptBackup exactly, or every tag check
            // fails.
            cipher.updateAAD(FORMAT.getBytes(StandardCharsets.UTF_8));

            byte[] ciphertext = Base64.decode(candidate.getString("ct"), Base64.NO_WRAP);
            // doFinal verifies the tag before returning plaintext. A wrong passphrase derives a
            // different key and throws AEADBadTagException, but so does any altered salt, IV or
            // ciphertext.
            promise.resolve(new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
        } catch (AEADBadTagException error) {
            promise.reject("WRONG_PASSPHRASE", "The passphrase does not open this backup");
        } catch (Exception error) {
            promise.reject("NOT_A_BACKUP", "Not a readable MineLio backup", error);
        }
    }

    /**
     * Fresh salt and IV on every call, since GCM must never reuse an IV under one key.
     */
    private static void encryptBackup(String plaintext, Promise promise, String passphrase) {
        try {
            // A new salt per backup also gives each backup a new derived key.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_BYTES];
            random.nextBytes(salt);
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE,
                    BackupModuleCompanion.deriveKey(BackupModule.Companion, passphrase, salt, ITERATIONS),
                    new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(FORMAT.getBytes(StandardCharsets.UTF_8));
            // The output is the ciphertext plus the 16-byte tag. For example, 100 bytes of UTF-8
            // become 116 bytes, which encode to 156 Base64 characters.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            // Field names and the NO_WRAP encoding must stay in step with what decryptBackup
            // reads.
            JSONObject envelope = new JSONObject()
                    .put("format", FORMAT)
                    .put("v", 1)
                    .put("kdf", "pbkdf2-sha256")
                    .put("iter", ITERATIONS)
                    .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                    .put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            promise.resolve(envelope.toString());
        } catch (Exception error) {
            promise.reject("ENCRYPT_FAILED", "Could not encrypt the backup", error);
        }
    }

    /**
     * Hands back `null` rather than an empty string, so "nothing chosen" is distinguishable from a file
     * that happens to be empty.
     */
    public final void finishOpen(int resultCode, Intent data) {
        Promise promise = this.pendingOpen;
        if (promise == null) {
            return;
        }
        // Cleared before any I/O, so a repeated result finds null and returns without resolving
        // twice.
        this.pendingOpen = null;

        // Cancelling, or a result with no data, resolves null.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            promise.resolve(null);
            return;
        }

        try {
            String content;
            try (InputStream stream = getReactApplicationContext()
                    .getContentResolver()
                    .openInputStream(uri)) {
                // A provider that returns no stream is treated like nothing chosen.
                if (stream == null) {
                    content = null;
                } else {
                    // Bounded read: anything past MAX_FILE_BYTES is not a backup.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = stream.read(chunk)) >= 0) {
                        buffer.write(chunk, 0, read);
                        // Checked after each chunk, so a file of exactly 10,485,760 bytes is
                        // accepted and one byte more is rejected. The early return still closes
                        // the stream through try-with-resources.
                        if (buffer.size() > MAX_FILE_BYTES) {
                            promise.reject("NOT_A_BACKUP", "File too large to be a MineLio backup");
                            return;
                        }
                    }
                    content = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            promise.resolve(content);
        } catch (Exception error) {
            promise.reject("READ_FAILED", "Could not read the file", error);
        }
    }

    /**
     * `false` means the user did not save and is carrying on, which is an outcome and not an error.
     */
    public final void finishSave(int resultCode, Intent data) {
        Promise promise = this.pendingSave;
        if (promise == null) {
            return;
        }
        // Content is captured before both fields are cleared, so the next saveFile can start at
        // once.
        String content = this.pendingSaveContent;
        this.pendingSave = null;
        this.pendingSaveContent = null;

        Uri uri = data != null ? data.getData() : null;
        // Cancelling, a missing URI or missing content all resolve false rather than rejecting.
        if (resultCode != Activity.RESULT_OK || uri == null || content == null) {
            promise.resolve(false);
            return;
        }

        try {
            try (OutputStream stream = getReactApplicationContext()
                    .getContentResolver()
                    .openOutputStream(uri, "wt")) {
                if (stream != null) {
                    stream.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            promise.resolve(true);
        } catch (Exception error) {
            promise.reject("WRITE_FAILED", "Could not write the backup", error);
        }
    }

    /**
     * Returns `false` when the intent could not be started.
     */
    private boolean start(Intent intent, int requestCode) {
        try {
            // Only ActivityNotFoundException is caught; any other exception reaches the caller.
            getReactApplicationContext().startActivityForResult(intent, requestCode, null);
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        }
    }

    /**
     * Runs the key derivation off the JS thread.
     */
    @Override
    public void decrypt(String envelope, String passphrase, Promise promise) {
        // Each call starts its own thread, and the promise is settled from that thread.
        new Thread(() -> decryptBackup(envelope, promise, passphrase)).start();
    }

    /**
     * Runs the key derivation off the JS thread.
     */
    @Override
    public void encrypt(String plaintext, String passphrase, Promise promise) {
        new Thread(() -> encryptBackup(plaintext, promise, passphrase)).start();
    }

    /**
     * The name JS looks this module up by.
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Detaches the activity listener so it does not outlive the module.
     */
    @Override
    public void invalidate() {
        // Removed before super.invalidate, so no picker result reaches a torn-down module.
        getReactApplicationContext().removeActivityEventListener(this.activityListener);
        super.invalidate();
    }

    @Override
    public void openFile(Promise promise) {
        if (this.pendingOpen != null) {
            promise.reject("REQUEST_PENDING", "An open picker is already open");
            return;
        }
        // Any MIME type is allowed; whether the file is a backup is decided later, when decrypt
        // parses it.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        // Set before starting the picker and cleared again if it cannot start, so the field never
        // stays set without a picker.
        this.pendingOpen = promise;
        if (!start(intent, OPEN_REQUEST_CODE)) {
            this.pendingOpen = null;
            promise.reject("NO_ACTIVITY", "No activity on screen to host the file picker");
        }
    }

    @Override
    public void saveFile(String suggestedName, String content, Promise promise) {
        if (this.pendingSave != null) {
            promise.reject("REQUEST_PENDING", "A save picker is already open");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, suggestedName);
        this.pendingSave = promise;
        // The content is held in memory until finishSave writes or discards it.
        this.pendingSaveContent = content;
        if (!start(intent, SAVE_REQUEST_CODE)) {
            this.pendingSave = null;
            this.pendingSaveContent = null;
            promise.reject("NO_ACTIVITY", "No activity on screen to host the file picker");
        }
    }
}
