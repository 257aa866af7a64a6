/*
 * Checks that MainActivity registers all four plugins, by calling one method on each and expecting
 * a successful answer that names that method.
 */
package com.cybelor.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : BridgeTest() {

    @Test
    fun theFourPluginsAreRegisteredAndAnswer() {
        for ((plugin, method, options) in listOf(
            Triple("GymTimer", "status", JSONObject()),
            Triple("VideoCache", "lookup", JSONObject().put("url", "")),
            Triple("HealthConnect", "openHealthConnect", JSONObject()),
            Triple("DeviceBiometric", "status", JSONObject()),
        )) {
            // Even the lookup of an empty url must succeed.
            val answer = call(plugin, method, options)
            assertTrue("$plugin.$method: $answer", answer.getBoolean("success"))
            assertEquals(method, answer.getString("methodName"))
        }
    }
}
