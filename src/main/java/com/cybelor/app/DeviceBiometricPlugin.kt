/*
 * Keeps one saved sign-in identifier and password in encrypted shared preferences and returns it
 * to the web layer only after a biometric prompt succeeds. status reports whether strong or weak
 * biometrics can be used and whether a complete login is stored. saveLogin and clearLogin write or
 * wipe that login, and unlockLogin shows the prompt and resolves with the stored pair from its
 * success callback. All storage goes through prefs(), which caches one opened preferences instance
 * in the companion object. Several failure paths call resetPrefs(), which drops that cache and
 * deletes the file, so the next access starts from new, empty storage.
 */
package com.cybelor.app

import android.content.SharedPreferences

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "DeviceBiometric")
class DeviceBiometricPlugin : Plugin() {

    companion object {
        private const val PREFS_NAME = "kw_bio_login"
        /**
         * Lives in the companion object so one opened preferences instance is reused across plugin
         * instances; null means not yet opened or just reset.
         */
        @Volatile
        private var cachedPrefs: SharedPreferences? = null
    }

    /**
     * Either strong or weak biometrics are accepted, and the same set is used for the availability
     * check and for the prompt, so status and unlockLogin agree.
     */
    private val authenticators =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK

    @PluginMethod
    fun status(call: PluginCall) {
        try {
            val ctx = context
            // Without a context neither the biometric check nor storage can run, so this resolves
            // with unavailable instead of rejecting.
            if (ctx == null) {
                call.resolve(statusPayload(available = false, hasLogin = false, status = "unavailable"))
                return
            }
            val bm = BiometricManager.from(ctx)
            val code = bm.canAuthenticate(authenticators)
            val available = code == BiometricManager.BIOMETRIC_SUCCESS
            val hasLogin = hasSavedLogin()
            // Only the none-enrolled case gets its own label; every other non-success code, such
            // as missing hardware, maps to unavailable.
            val detail = when (code) {
                BiometricManager.BIOMETRIC_SUCCESS -> "ok"
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
                else -> "unavailable"
            }
            call.resolve(statusPayload(available = available, hasLogin = hasLogin, status = detail))
        } catch (_: Exception) {
            call.resolve(statusPayload(available = false, hasLogin = false, status = "error"))
        }
    }

    @PluginMethod
    fun saveLogin(call: PluginCall) {
        // The identifier is trimmed but the password is kept as entered; a missing or empty field
        // rejects before storage is touched.
        val identifier = call.getString("identifier")?.trim().orEmpty()
        val password = call.getString("password").orEmpty()
        if (identifier.isEmpty() || password.isEmpty()) {
            call.reject("Missing login")
            return
        }
        try {
            // Storage that cannot be opened rejects, so ok means the login was written.
            val p = prefs()
            if (p == null) {
                call.reject("Could not save login")
                return
            }
            // Both keys go into one edit, so a reader never sees a new identifier paired with an
            // old password.
            p.edit().putString("identifier", identifier).putString("password", password).apply()
            call.resolve(JSObject().apply { put("ok", true) })
        } catch (e: Exception) {
            // A throw is treated as broken storage: the cache is dropped and the file deleted, so
            // any login saved earlier is gone too.
            resetPrefs()
            call.reject(e.message ?: "Could not save login")
        }
    }

    @PluginMethod
    fun clearLogin(call: PluginCall) {
        try {
            // clearLogin always resolves ok, even when storage could not be opened or the clear
            // threw, in which case the file is deleted instead.
            prefs()?.edit()?.clear()?.apply()
        } catch (_: Exception) {
            resetPrefs()
        }
        call.resolve(JSObject().apply { put("ok", true) })
    }

    @PluginMethod
    fun unlockLogin(call: PluginCall) {
        val ctxActivity = activity as? FragmentActivity
        if (ctxActivity == null || ctxActivity.isFinishing || ctxActivity.isDestroyed) {
            call.reject("No activity")
            return
        }
        // Checked before prompting so the user is not asked to authenticate when there is nothing
        // to unlock.
        if (!hasSavedLogin()) {
            call.reject("No saved login")
            return
        }

        // build() can throw for an invalid combination of settings; the call then rejects with its
        // message instead of reaching the prompt.
        val promptInfo = try {
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Sign in to Kairos Wellness")
                .setSubtitle("Use your fingerprint or face")
                .setNegativeButtonText("Use password")
                .setAllowedAuthenticators(authenticators)
                .setConfirmationRequired(false)
                .build()
        } catch (e: Exception) {
            call.reject(e.message ?: "Biometric prompt failed")
            return
        }

        // The prompt is created and shown on the UI thread, and the activity state is checked
        // again because it may have finished before this block runs.
        ctxActivity.runOnUiThread {
            try {
                if (ctxActivity.isFinishing || ctxActivity.isDestroyed) {
                    call.reject("No activity")
                    return@runOnUiThread
                }
                val executor = ContextCompat.getMainExecutor(ctxActivity)
                val prompt = BiometricPrompt(
                    ctxActivity,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // The stored pair is read only after success; a null store or missing key
                        // resolves as an empty string rather than failing.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            try {
                                val p = prefs()
                                call.resolve(
                                    JSObject().apply {
                                        put("identifier", p?.getString("identifier", "") ?: "")
                                        put("password", p?.getString("password", "") ?: "")
                                    },
                                )
                            } catch (e: Exception) {
                                call.reject(e.message ?: "Could not read login")
                            }
                        }

                        // Cancelling, lockout and the negative button all end here; the caller
                        // receives only the error text, not errorCode.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            call.reject(errString.toString())
                        }

                        override fun onAuthenticationFailed() {
                            // Keep prompt open for retry (wrong finger / try again).
                        }
                    },
                )
                prompt.authenticate(promptInfo)
            } catch (e: Exception) {
                call.reject(e.message ?: "Biometric prompt failed")
            }
        }
    }

    /**
     * enrolled mirrors available, so it is true only when canAuthenticate succeeded; for example,
     * none_enrolled yields available=false and enrolled=false.
     */
    private fun statusPayload(available: Boolean, hasLogin: Boolean, status: String): JSObject =
        JSObject().apply {
            put("available", available)
            put("enrolled", available)
            put("hasLogin", hasLogin)
            put("status", status)
        }

    /**
     * A login counts as saved only when both values are non-blank; storage that cannot be opened
     * gives false, and a read that throws also wipes the file.
     */
    private fun hasSavedLogin(): Boolean = try {
        val p = prefs()
        p != null &&
            p.getString("identifier", "").orEmpty().isNotBlank() &&
            p.getString("password", "").orEmpty().isNotBlank()
    } catch (_: Exception) {
        resetPrefs()
        false
    }

    /**
     * Synchronized so concurrent first calls open the file once. resetPrefs is synchronized on the
     * same instance, and the lock is re-entrant, so calling it from here does not block. Opening
     * is tried twice: after the first failure the file is deleted and creation is retried on an
     * empty file, and a second failure returns null.
     */
    @Synchronized
    private fun prefs(): SharedPreferences? {
        cachedPrefs?.let { return it }
        val ctx = context ?: return null
        return try {
            // getOrCreate reuses the keystore master key under its fixed alias or creates it, and
            // the retry below uses it the same way.
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                PREFS_NAME,
                masterKey,
                ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            ).also { cachedPrefs = it }
        } catch (_: Exception) {
            // Deleting the file discards everything stored, so the retry opens a new, empty file.
            resetPrefs()
            try {
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKey,
                    ctx,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                ).also { cachedPrefs = it }
            } catch (_: Exception) {
                null
            }
        }
    }

    @Synchronized
    private fun resetPrefs() {
        // The cache is cleared first so the next prefs() call reopens; deletion errors are
        // ignored.
        cachedPrefs = null
        try {
            context?.deleteSharedPreferences(PREFS_NAME)
        } catch (_: Exception) {
        }
    }
}
