/*
 * Tests GymTimerPlugin and GymTimerService together through the bridge. start and sync ask for the
 * notification permission and answer with the elapsed time, and the service they start is run by
 * hand. ShadowSystemClock moves the SystemClock.elapsedRealtime the service counts from, so
 * elapsed times are checked without waiting. Notification buttons are tapped by handing their
 * saved intents to onStartCommand. Listeners and window events must see each pause, resume and
 * stop.
 */
package com.cybelor.app

import android.Manifest
import android.app.NotificationManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class GymTimerTest : BridgeTest() {

    /**
     * The host's part: Robolectric does not run a started service by itself. Later commands are
     * called directly, since its controller would run the main looper past the bridge's answers.
     */
    private fun runService(): GymTimerService =
        Robolectric.buildService(GymTimerService::class.java, await { shadowOf(app).nextStartedService })
            .create().startCommand(0, 1).get()

    /**
     * single fails unless exactly one notification is posted, so each startForeground must replace
     * the one before.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    private fun tapAction(service: GymTimerService, title: String) {
        val action = notification().actions.single { it.title == title }
        // savedIntent is the Intent the PendingIntent was made from, with its action; startId 2
        // follows the 1 that runService uses.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
    }

    @Test
    fun startAsksForNotificationsThenRunsTheServiceWithItsElapsedTime() {
        // startedAt a minute back should become about 60 000 ms elapsed; the bound of 70 000
        // leaves time for the test itself.
        val id = post("GymTimer", "start", JSONObject().put("startedAt", System.currentTimeMillis() - 60_000))
        answerPermissionRequest(Manifest.permission.POST_NOTIFICATIONS, granted = true)
        val answer = answer(id).getJSONObject("data")
        assertTrue(answer.getBoolean("notifications"))
        assertFalse(answer.getBoolean("paused"))
        assertTrue(answer.toString(), answer.getLong("elapsedMs") in 60_000..70_000)

        // Until runService drives it, the service has only been asked for and runs nothing.
        runService()
        val notification = notification()
        assertEquals(R.drawable.ic_stat_timer, notification.smallIcon.resId)
        assertEquals(listOf("Pause", "Stop"), notification.actions.map { it.title })
        // A running timer must gain at least these 5000 ms in status.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val status = call("GymTimer", "status").getJSONObject("data")
        assertTrue(status.toString(), status.getLong("elapsedMs") >= answer.getLong("elapsedMs") + 5_000)
    }

    @Test
    fun syncWithNotificationsDeniedStillRunsTheTimer() {
        val id = post("GymTimer", "sync", JSONObject().put("elapsedMs", 5_000).put("paused", true))
        answerPermissionRequest(Manifest.permission.POST_NOTIFICATIONS, granted = false)
        val answer = answer(id).getJSONObject("data")
        // A denied permission is reported in the data, not as a rejection.
        assertFalse(answer.getBoolean("notifications"))
        assertEquals(5_000L, answer.getLong("elapsedMs"))
        runService()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val status = call("GymTimer", "status").getJSONObject("data")
        // Paused, so elapsedMs returns baseElapsed unchanged: still 5000 after the 5 s advance.
        assertEquals(5_000L, status.getLong("elapsedMs"))
        assertTrue(status.getBoolean("paused"))
    }

    @Test
    fun notificationActionsReachTheListenersAndWindow() {
        // Granted up front, so start asks for nothing and call can wait for its answer directly.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Both listeners are posted before anything happens; each later event comes back under its
        // listener's callback id.
        val sync = post("GymTimer", "addListener", JSONObject().put("eventName", "gymTimerSync"))
        val stopped = post("GymTimer", "addListener", JSONObject().put("eventName", "gymTimerStopped"))
        call("GymTimer", "start", JSONObject().put("elapsedMs", 1_000))
        val service = runService()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))

        tapAction(service, "Pause")
        val paused = answer(sync).getJSONObject("data")
        assertTrue(paused.getBoolean("paused"))
        // The 1000 ms given to start plus the 2 s advance make at least 3000 at the pause.
        assertTrue(paused.toString(), paused.getLong("elapsedMs") >= 3_000)
        js { it.startsWith("window.Capacitor.triggerEvent(\"kwGymTimerSync\", \"window\", {\"elapsedMs\":${paused.getLong("elapsedMs")},\"paused\":true})") }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // While paused, status stays at the frozen value after another 2 s.
        assertEquals(paused.getLong("elapsedMs"), call("GymTimer", "status").getJSONObject("data").getLong("elapsedMs"))

        tapAction(service, "Resume")
        val resumed = answer(sync).getJSONObject("data")
        assertFalse(resumed.getBoolean("paused"))
        // Resume keeps the frozen value and counts on from it.
        assertEquals(paused.getLong("elapsedMs"), resumed.getLong("elapsedMs"))

        tapAction(service, "Stop")
        assertTrue(shadowOf(service).isStoppedBySelf)
        // isStoppedBySelf only records stopSelf, so onDestroy is called by hand to send the
        // stopped broadcast.
        service.onDestroy()
        assertTrue(answer(stopped).getBoolean("success"))
        js { it == "window.Capacitor.triggerEvent(\"kwGymTimerStopped\", \"window\")" }
    }

    @Test
    fun stopEndsTheServiceAndStatusFallsToZero() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val stopped = post("GymTimer", "addListener", JSONObject().put("eventName", "gymTimerStopped"))
        // Starts paused at 9000 ms; stop must still answer 0.
        call("GymTimer", "start", JSONObject().put("elapsedMs", 9_000).put("paused", true))
        val service = runService()

        val answer = call("GymTimer", "stop").getJSONObject("data")
        assertEquals(0L, answer.getLong("elapsedMs"))
        // The plugin's stop goes through stopService, which the shadow only records, hence the
        // onDestroy call below.
        assertEquals(GymTimerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
        assertTrue(answer(stopped).getBoolean("success"))
        val status = call("GymTimer", "status").getJSONObject("data")
        // After onDestroy the fields are reset, so status gives 0 and not paused, though the timer
        // was paused at 9000.
        assertEquals(0L, status.getLong("elapsedMs"))
        assertFalse(status.getBoolean("paused"))
    }
}
