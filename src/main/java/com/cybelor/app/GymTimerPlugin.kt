/*
 * Bridges an elapsed-time workout timer between the web layer and GymTimerService. start and sync
 * work out an elapsed time in milliseconds and a paused flag and pass them to
 * GymTimerService.sync. On Android 13 and later they first request the notification permission if
 * it is missing, parking the values in the companion's pending fields until onNotifPermission
 * applies them. stop and status call the service directly. A receiver registered in load and
 * removed in handleOnDestroy turns app-internal pause, resume and stop broadcasts into plugin
 * listener events and window JS events.
 */
package com.cybelor.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

@CapacitorPlugin(
    name = "GymTimer",
    permissions = [
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class GymTimerPlugin : Plugin() {

    companion object {
        /**
         * Set just before a permission request and cleared in onNotifPermission; null means
         * nothing is pending, and the callback then falls back to the call's own arguments.
         */
        @Volatile
        private var pendingElapsed: Long? = null

        @Volatile
        private var pendingPaused: Boolean? = null
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            val action = intent?.action ?: return
            // Only the three actions registered in load reach here, and any other action falls
            // through the when unhandled.
            when (action) {
                "com.cybelor.app.GYM_TIMER_PAUSED",
                "com.cybelor.app.GYM_TIMER_RESUMED" -> {
                    // A missing elapsed extra defaults to 0; a missing paused extra is inferred
                    // from the action, so a PAUSED broadcast without it reports paused=true.
                    val elapsed = intent.getLongExtra(
                        "elapsed_ms",
                        0L,
                    )
                    val paused = intent.getBooleanExtra(
                        "paused",
                        action == "com.cybelor.app.GYM_TIMER_PAUSED",
                    )
                    val data = JSObject().apply {
                        put("elapsedMs", elapsed)
                        put("paused", paused)
                    }
                    notifyListeners("gymTimerSync", data)
                    // The same values go out twice: to Capacitor listeners and as a window event
                    // whose JSON detail is built by interpolating a Long and a Boolean.
                    bridge?.triggerWindowJSEvent(
                        "kwGymTimerSync",
                        """{"elapsedMs":$elapsed,"paused":$paused}""",
                    )
                }
                "com.cybelor.app.GYM_TIMER_STOPPED" -> {
                    notifyListeners("gymTimerStopped", JSObject())
                    bridge?.triggerWindowJSEvent("kwGymTimerStopped")
                }
            }
        }
    }

    override fun load() {
        val filter = IntentFilter().apply {
            addAction("com.cybelor.app.GYM_TIMER_STOPPED")
            addAction("com.cybelor.app.GYM_TIMER_PAUSED")
            addAction("com.cybelor.app.GYM_TIMER_RESUMED")
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to this receiver.
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun handleOnDestroy() {
        try {
            // Unregister errors are swallowed, for example when the receiver was never registered.
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        super.handleOnDestroy()
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val startedAt = call.resolveLong("startedAt")
        val elapsedHint = call.resolveLong("elapsedMs")
        // An explicit elapsedMs wins; otherwise the time since startedAt in epoch milliseconds is
        // used, floored at 0 for a future start; otherwise 0. For example, startedAt equal to now
        // minus 90000 gives 90000.
        val elapsed = when {
            elapsedHint != null -> elapsedHint
            startedAt != null && startedAt > 0L ->
                (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
            else -> 0L
        }
        // getBoolean may return null, so comparing with true turns null into false.
        val paused = call.getBoolean("paused", false) == true
        syncWithPermission(call, elapsed, paused)
    }

    @PluginMethod
    fun sync(call: PluginCall) {
        // A missing or negative elapsedMs becomes 0 rather than rejecting.
        val elapsed = call.resolveLong("elapsedMs") ?: 0L
        val paused = call.getBoolean("paused", false) == true
        syncWithPermission(call, elapsed.coerceAtLeast(0L), paused)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        GymTimerService.stop(context)
        // Resolves with zero and not paused without reading the service back.
        call.resolve(statusPayload(0L, false))
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(statusPayload(GymTimerService.elapsedMs(), GymTimerService.paused))
    }

    @PermissionCallback
    fun onNotifPermission(call: PluginCall) {
        // Pending values take priority, because start's derived elapsed time exists only there.
        // The service is synced whether or not permission was granted, and the notifications flag
        // in the payload reports the outcome.
        val elapsed = pendingElapsed ?: call.resolveLong("elapsedMs") ?: 0L
        val paused = pendingPaused ?: (call.getBoolean("paused", false) == true)
        pendingElapsed = null
        pendingPaused = null
        GymTimerService.sync(context, elapsed, paused)
        call.resolve(statusPayload(elapsed, paused))
    }

    private fun syncWithPermission(call: PluginCall, elapsedMs: Long, paused: Boolean) {
        // Below Android 13 no runtime permission exists, so this path syncs at once.
        if (needsNotificationPermission() && !hasNotificationPermission()) {
            pendingElapsed = elapsedMs
            pendingPaused = paused
            // The call is resolved later in onNotifPermission, not here.
            requestPermissionForAlias("notifications", call, "onNotifPermission")
            return
        }
        GymTimerService.sync(context, elapsedMs, paused)
        call.resolve(statusPayload(elapsedMs, paused))
    }

    /**
     * Tries an integer first, then a double truncated toward zero, so 1500.9 becomes 1500; a
     * result below 0, such as from -2.0, gives null.
     */
    private fun PluginCall.resolveLong(key: String): Long? {
        val asLong = getLong(key)
        if (asLong != null && asLong >= 0L) return asLong
        val asDouble = getDouble(key)
        if (asDouble != null) {
            val rounded = asDouble.toLong()
            if (rounded >= 0L) return rounded
        }
        return null
    }

    private fun statusPayload(elapsedMs: Long, paused: Boolean): JSObject =
        JSObject().apply {
            put("elapsedMs", elapsedMs)
            put("paused", paused)
            // Checked on every payload, and always true below Android 13.
            put("notifications", hasNotificationPermission())
        }

    private fun needsNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    private fun hasNotificationPermission(): Boolean {
        if (!needsNotificationPermission()) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }
}
