/*
 * Turns a backup passphrase and salt into an AES key with PBKDF2-HMAC-SHA256; the same passphrase,
 * salt and iteration count always give the same key.
 */
package backupkit;

import androidx.annotation.NonNull;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** BackupModule's Kotlin companion object. */
public final class BackupModuleCompanion {
	/**
	 * Length of the derived key: 256 bits, which is 32 bytes, an AES-256 key.
	 */
	private static final int KEY_BITS = 256;

	/** The backup's AES key from the passphrase: PBKDF2 with HMAC-SHA256. */
	@NonNull
	public static SecretKey deriveKey(@NonNull final BackupModuleCompanion companion,
			@NonNull final String passphrase, @NonNull final byte[] salt, final int iterations)
			throws GeneralSecurityException {
		final PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, KEY_BITS);
		try {
			final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} finally {
			// Runs whether or not derivation throws, so the spec's copy of the password characters
			// is always wiped.
			spec.clearPassword();
		}
	}
}
