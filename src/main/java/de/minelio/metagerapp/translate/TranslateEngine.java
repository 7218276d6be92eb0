package de.minelio.metagerapp.translate;

import android.os.Build;

/**
 * JNI bridge to libmetagertranslate.so, the native translation core.
 *
 * One shot per call: no native handle crosses the JNI boundary.
 */
public final class TranslateEngine {
    /**
     * All calls go through this one shared instance. This class never loads the native library
     * itself; callers must load it before calling nativeTranslateOneShot.
     */
    public static final TranslateEngine instance = new TranslateEngine();

    /**
     * Translates `source` with the given pair manifest. `maxOutputBytes`
     * is the caller's output buffer size.
     */
    public final native String nativeTranslateOneShot(String manifest, String source, int maxOutputBytes);

    /**
     * Whether this device can run the native translation core: a 64-bit
     * device on API 28 or newer.
     */
    public static final boolean isSupported =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && android.os.Process.is64Bit();
}
