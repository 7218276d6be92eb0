/*
 * Exposes device-lock checks to React Native: it reports whether the device is secured, asks the
 * user to confirm their identity, toggles recents screenshots, and returns then clears the value
 * in LeftAtStore. On API 30 and later, authenticate shows a BiometricPrompt whose outcome goes to
 * AuthCallback. On older versions it launches the keyguard confirmation activity and parks the
 * promise in pendingCredential, and the activity listener settles it when the matching result
 * arrives. Construction registers that listener and a screen-off receiver, and invalidate removes
 * both.
 */
package de.minelio.metagerapp.lock

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import applock.AuthCallback
import applock.ScreenOffReceiver
import appstate.LeftAtStore
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import de.minelio.metagerapp.specs.NativeAppLockSpec

@ReactModule(name = AppLockModule.NAME)
class AppLockModule(context: ReactApplicationContext) : NativeAppLockSpec(context) {

    override fun getName(): String = NAME

    /**
     * Holds at most one promise waiting for the pre-API-30 credential activity; it is cleared once
     * its result is delivered.
     */
    var pendingCredential: Promise? = null

    private val activityListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == CREDENTIAL_REQUEST_CODE) {
                // Resolves true only for RESULT_OK, so cancelling gives false; results with other
                // request codes are ignored.
                pendingCredential?.resolve(resultCode == Activity.RESULT_OK)
                pendingCredential = null
            }
        }
    }

    private val screenOff = ScreenOffReceiver()

    init {
        context.addActivityEventListener(activityListener)
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // From API 33 a runtime receiver must declare its export flag; system broadcasts such as
        // screen-off still reach a non-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(screenOff, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(screenOff, filter)
        }
    }

    override fun invalidate() {
        reactApplicationContext.removeActivityEventListener(activityListener)
        // unregisterReceiver throws IllegalArgumentException for an unregistered receiver, so
        // teardown survives a failed registration.
        try {
            reactApplicationContext.unregisterReceiver(screenOff)
        } catch (_: IllegalArgumentException) {
            // Never registered.
        }
        super.invalidate()
    }

    private fun keyguard(): KeyguardManager =
        reactApplicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    override fun isAvailable(): Boolean = keyguard().isDeviceSecure

    override fun takeLeftAt(): Double {
        // Read and reset the stored value in one go
        val left = LeftAtStore.leftAt
        LeftAtStore.leftAt = 0L
        // A Long above 2^53 loses precision as a Double.
        return left.toDouble()
    }

    override fun setHiddenInRecents(hidden: Boolean) {
        // setRecentsScreenshotEnabled exists only from API 33, so older devices silently do
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val activity = reactApplicationContext.currentActivity ?: return
        activity.runOnUiThread { activity.setRecentsScreenshotEnabled(!hidden) }
    }

    override fun authenticate(title: String, subtitle: String, promise: Promise) {
        // With no foreground activity or no secure lock there is nothing to authenticate against,
        // so the promise resolves false instead of rejecting.
        val activity: Activity = reactApplicationContext.currentActivity ?: run {
            promise.resolve(false); return
        }
        if (!keyguard().isDeviceSecure) {
            promise.resolve(false); return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.runOnUiThread {
                val prompt = BiometricPrompt.Builder(activity)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                    .build()
                prompt.authenticate(
                    CancellationSignal(),
                    activity.mainExecutor,
                    AuthCallback(promise),
                )
            }
            return
        }

        @Suppress("DEPRECATION")
        val intent = keyguard().createConfirmDeviceCredentialIntent(title, subtitle)
        // The keyguard returns null here when no secure lock is set.
        if (intent == null) {
            promise.resolve(false); return
        }
        // A newer request replaces the stored promise, so the older one would otherwise never
        // settle.
        pendingCredential?.resolve(false) // settle any orphaned request
        pendingCredential = promise
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, CREDENTIAL_REQUEST_CODE)
    }

    companion object {
        const val NAME = "NativeAppLock"

        // Request code spelling "LOCK" in ASCII.
        private const val CREDENTIAL_REQUEST_CODE = 0x4C4F434B
    }
}
