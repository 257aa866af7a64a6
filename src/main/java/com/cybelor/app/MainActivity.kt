package com.cybelor.app

import android.os.Bundle

import com.getcapacitor.BridgeActivity

/**
 * StartTest checks that each of these four plugins answers a call.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(GymTimerPlugin::class.java)
        registerPlugin(VideoCachePlugin::class.java)
        registerPlugin(HealthConnectPlugin::class.java)
        registerPlugin(DeviceBiometricPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
