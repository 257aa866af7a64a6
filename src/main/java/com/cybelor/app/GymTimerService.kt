/*
 * Runs the workout timer as a foreground service whose state sits in the companion's volatile
 * fields, so elapsedMs can be read from any thread. Each start command records an elapsed time and
 * a paused flag through update, then reposts the notification. A running timer shows a chronometer
 * and a paused one shows a fixed text, with Pause or Resume and Stop buttons whose pending intents
 * come back to onStartCommand. Pause and Resume broadcast the new state to this package. onDestroy
 * resets the fields and broadcasts the stop.
 */
package com.cybelor.app

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.text.format.DateUtils

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the workout timer in an ongoing notification with Pause or Resume and Stop, and tells
 * GymTimerPlugin of each change by a broadcast to this app only.
 */
class GymTimerService : Service() {

    companion object {
        private const val CHANNEL_ID = "gym_timer"
        private const val NOTIFICATION_ID = 7201
        private const val ACTION_SYNC = "com.cybelor.app.GYM_TIMER_SYNC"
        private const val ACTION_PAUSE = "com.cybelor.app.GYM_TIMER_PAUSE"
        private const val ACTION_RESUME = "com.cybelor.app.GYM_TIMER_RESUME"
        private const val ACTION_STOP = "com.cybelor.app.GYM_TIMER_STOP"

        /**
         * False until the first update and again after onDestroy; elapsedMs then gives 0 whatever
         * the other fields hold.
         */
        @Volatile
        private var running = false

        /** Elapsed time at the last change, and the clock reading it counts on from. */
        @Volatile
        private var baseElapsed = 0L

        /**
         * SystemClock.elapsedRealtime at the last update, a monotonic clock, so changing the wall
         * clock does not shift a running timer.
         */
        @Volatile
        private var since = 0L

        @Volatile
        var paused = false
            private set

        /**
         * Goes through startForegroundService, so onStartCommand has to call startForeground soon
         * after, which it does for every action but Stop. A service already running just gets
         * another command with the new values.
         */
        fun sync(context: Context, elapsedMs: Long, paused: Boolean) {
            val intent = Intent(context, GymTimerService::class.java)
                .setAction(ACTION_SYNC)
                .putExtra("elapsed_ms", elapsedMs)
                .putExtra("paused", paused)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Stops the service without a command, so only onDestroy runs, doing the reset and the
            // stopped broadcast.
            context.stopService(Intent(context, GymTimerService::class.java))
        }

        /** The elapsed time now: frozen while paused, 0 while the service does not run. */
        fun elapsedMs(): Long = when {
            // Example: after a sync at 5000 ms running and 2000 ms more on the clock, this gives
            // 5000 + 2000 = 7000; once paused it stays at the value frozen in baseElapsed.
            !running -> 0L
            paused -> baseElapsed
            else -> baseElapsed + SystemClock.elapsedRealtime() - since
        }
    }

    override fun onCreate() {
        super.onCreate()
        // IMPORTANCE_LOW keeps the ticking notification silent; calling this again with an
        // existing id keeps that channel, so running it on every create is harmless.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Workout timer")
                .build(),
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or any action other than Stop, Pause and Resume (ACTION_SYNC included),
        // is taken as a sync; missing extras give 0 ms running.
        when (val action = intent?.action) {
            ACTION_STOP -> {
                // No startForeground here: onDestroy follows the stop and sends the stopped
                // broadcast.
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_PAUSE, ACTION_RESUME -> {
                val pause = action == ACTION_PAUSE
                // The current elapsed time carries over: pausing at 7000 ms stores 7000, and
                // resuming keeps 7000 and sets since to now.
                update(elapsedMs(), pause)
                val event = if (pause) "com.cybelor.app.GYM_TIMER_PAUSED" else "com.cybelor.app.GYM_TIMER_RESUMED"
                // setPackage keeps the broadcast inside this app, and baseElapsed is read after
                // update, so it holds the value just frozen or resumed from.
                sendBroadcast(
                    Intent(event)
                        .setPackage(packageName)
                        .putExtra("elapsed_ms", baseElapsed)
                        .putExtra("paused", pause),
                )
            }
            else -> update(intent?.getLongExtra("elapsed_ms", 0L) ?: 0L, intent?.getBooleanExtra("paused", false) == true)
        }
        // Every command but Stop reposts under the same id, which replaces the notification with
        // the new state's view and buttons.
        startForeground(NOTIFICATION_ID, notification())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        paused = false
        baseElapsed = 0L
        // Sent after the reset, so a receiver that asks elapsedMs then gets 0.
        sendBroadcast(Intent("com.cybelor.app.GYM_TIMER_STOPPED").setPackage(packageName))
        super.onDestroy()
    }

    private fun update(elapsedMs: Long, pause: Boolean) {
        baseElapsed = elapsedMs
        since = SystemClock.elapsedRealtime()
        paused = pause
        running = true
    }

    private fun notification(): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle("Workout timer")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (paused) {
            // A chronometer cannot stand still, so a paused timer shows its time as text.
            builder.setContentText("Paused at " + DateUtils.formatElapsedTime(baseElapsed / 1000L))
                .setShowWhen(false)
                .addAction(0, "Resume", pending(ACTION_RESUME))
        } else {
            // setWhen takes a wall-clock time, so the start is dated back by the elapsed time:
            // with 90 000 ms elapsed the chronometer counts up from 1:30.
            builder.setWhen(System.currentTimeMillis() - baseElapsed)
                .setUsesChronometer(true)
                .setShowWhen(true)
                .addAction(0, "Pause", pending(ACTION_PAUSE))
        }
        return builder.addAction(0, "Stop", pending(ACTION_STOP)).build()
    }

    /**
     * The three intents differ by action, so Pause, Resume and Stop each keep their own
     * PendingIntent; Android 12 requires an app that targets it to give FLAG_IMMUTABLE or
     * FLAG_MUTABLE.
     */
    private fun pending(action: String): PendingIntent =
        PendingIntent.getService(
            this,
            action.hashCode(),
            Intent(this, GymTimerService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
