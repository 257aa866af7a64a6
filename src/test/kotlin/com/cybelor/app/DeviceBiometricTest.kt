/*
 * Drives the DeviceBiometric plugin through the bridge, with Robolectric's biometric shadows and
 * the in-memory AndroidKeyStore provider. A saved login must be stored without its plain
 * identifier or password and come back after a successful prompt. A prompt error must reject with
 * its message. A cleared or missing login and a sensor with nothing enrolled must be reported.
 * Each test starts with a sensor that can authenticate.
 */
package com.cybelor.app

import android.hardware.biometrics.BiometricManager
import com.cybelor.app.stubs.AndroidKeyStoreProvider
import java.security.Security
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog

class DeviceBiometricTest : BridgeTest() {
    private val sensor get() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
    /**
     * The identifier has spaces around it, yet the unlocked login gives it trimmed, so saveLogin
     * is expected to trim it; the password keeps its inner space.
     */
    private val login = JSONObject().put("identifier", "  ana@example.com ").put("password", "pass word")

    @Before
    fun installDevice() {
        // Security providers are global to the JVM, so the provider is added for each test and
        // removed after it.
        Security.addProvider(AndroidKeyStoreProvider())
        // A new app process starts with no preferences open.
        DeviceBiometricPlugin::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
        sensor.setCanAuthenticate(true)
    }

    @After
    fun removeKeyStore() {
        Security.removeProvider("AndroidKeyStore")
    }

    private fun error(answer: JSONObject): String {
        assertFalse(answer.toString(), answer.getBoolean("success"))
        return answer.getJSONObject("error").getString("message")
    }

    @Test
    fun savedLoginIsEncryptedAndUnlockedByTheSensor() {
        assertTrue(call("DeviceBiometric", "saveLogin", login).getJSONObject("data").getBoolean("ok"))
        val status = call("DeviceBiometric", "status").getJSONObject("data")
        // Comparing the whole JSON string fixes both the keys and their order.
        assertEquals("{\"available\":true,\"enrolled\":true,\"hasLogin\":true,\"status\":\"ok\"}", status.toString())
        val stored = app.getSharedPreferences("kw_bio_login", 0).all.toString()
        // Searches the raw dump of the preferences file, so a plain copy of either value anywhere
        // fails the test.
        assertFalse(stored, stored.contains("pass word") || stored.contains("ana@example.com"))
        // Fails if the plugin logged that it could not use the Android Keystore.
        assertFalse(ShadowLog.getLogs().any { it.msg.orEmpty().contains("cannot use Android Keystore") })

        val unlock = post("DeviceBiometric", "unlockLogin")
        // The prompt appears after the call is posted, so the test waits for it before answering
        // as the sensor.
        await { ShadowBiometricPrompt.getCurrentPrompt() }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val answer = answer(unlock).getJSONObject("data")
        assertEquals("ana@example.com", answer.getString("identifier"))
        assertEquals("pass word", answer.getString("password"))
    }

    @Test
    fun failedUnlockRejectsAndClearedLoginIsGone() {
        call("DeviceBiometric", "saveLogin", login)
        val unlock = post("DeviceBiometric", "unlockLogin")
        assertNotNull(await { ShadowBiometricPrompt.getCurrentPrompt() })
        // The rejection must carry the message given with this error code.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        assertEquals("Too many attempts", error(answer(unlock)))

        assertTrue(call("DeviceBiometric", "clearLogin").getBoolean("success"))
        assertFalse(call("DeviceBiometric", "status").getJSONObject("data").getBoolean("hasLogin"))
        assertEquals("No saved login", error(call("DeviceBiometric", "unlockLogin")))
    }

    @Test
    fun missingLoginAndNoEnrolledSensorAreReported() {
        // put changes this instance's login; JUnit builds a new instance for each test, so no
        // other test sees the blank identifier.
        assertEquals("Missing login", error(call("DeviceBiometric", "saveLogin", login.put("identifier", "  "))))
        // Makes the biometric check report that nothing is enrolled; status must then name it and
        // say not available.
        sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        val status = call("DeviceBiometric", "status").getJSONObject("data")
        assertEquals("none_enrolled", status.getString("status"))
        assertFalse(status.getBoolean("available"))
    }
}
