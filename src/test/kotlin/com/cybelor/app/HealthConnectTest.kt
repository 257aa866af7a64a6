/*
 * Tests the HealthConnect plugin's syncToday and openHealthConnect, with records handed to
 * ShadowHealthConnectManager and read permissions granted on the shadow application. Records start
 * two hours before the current whole hour, and the default zone is moved so that they fall on
 * today's date, then put back after each test. The expected totals pin the plugin's rules: steps
 * per hour from the larger app, calories from active-calorie records or else a walking estimate,
 * and active minutes from calories or sessions.
 */
package com.cybelor.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import com.cybelor.app.stubs.ShadowHealthConnectManager
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HealthConnectTest : BridgeTest() {
    private val zone = TimeZone.getDefault()
    /**
     * Truncated to the hour so the records line up with hour buckets: 0 to 30 and 5 to 40 minutes
     * fall in the first hour, 70 to 90 in the next.
     */
    private val twoHoursAgo = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(2, ChronoUnit.HOURS)

    private fun meta(origin: String) = Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName(origin).build()).build()
    private fun at(minutes: Long) = twoHoursAgo.plus(minutes, ChronoUnit.MINUTES)

    /** One hour with steps from a watch and an overlapping phone, and the watch's steps an hour later. */
    private val steps = arrayOf(
        StepsRecord.Builder(meta("com.watch"), at(0), at(30), 1200).build(),
        StepsRecord.Builder(meta("com.phone"), at(5), at(40), 1500).build(),
        StepsRecord.Builder(meta("com.watch"), at(70), at(90), 800).build(),
    )

    /**
     * Example: at 15:40 UTC the offset is 12 - 15 = -3, so it is 12:40 locally and the records run
     * from 10:00 to 11:30 the same day. Offsets stay between -11 and +12.
     */
    @Before
    fun pastNoonToday() {
        // In a zone where it is now past noon, records of two hours ago are today's, whenever the test runs.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - Instant.now().atZone(ZoneOffset.UTC).hour)))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Each name becomes a Health Connect read permission, as STEPS gives
     * android.permission.health.READ_STEPS.
     */
    private fun grant(vararg reads: String) =
        shadowOf(app).grantPermissions(*reads.map { "android.permission.health.READ_$it" }.toTypedArray())

    private fun sync(options: JSONObject = JSONObject()) = call("HealthConnect", "syncToday", options).getJSONObject("data")

    @Test
    fun syncTodayTotalsTodaysRecordsByThePluginsRules() {
        // Energy is given in calories, so 150 000 is the 150 kcal expected below.
        ShadowHealthConnectManager.install(
            *steps,
            ActiveCaloriesBurnedRecord.Builder(meta("com.watch"), at(0), at(30), Energy.fromCalories(150_000.0)).build(),
            DistanceRecord.Builder(meta("com.watch"), at(0), at(30), Length.fromMeters(2_000.0)).build(),
            ExerciseSessionRecord.Builder(meta("com.watch"), at(0), at(45), ExerciseSessionType.EXERCISE_SESSION_TYPE_WALKING).build(),
        )
        grant("STEPS", "ACTIVE_CALORIES_BURNED", "TOTAL_CALORIES_BURNED", "DISTANCE", "EXERCISE")
        // Steps: the larger app per hour (1500 + 800) beats the service's total (1200 + 800);
        // minutes: 150 kcal / 3.27 beats the 45 minute session.
        assertEquals(
            "{\"steps\":2300,\"calories\":150,\"activeMinutes\":46,\"available\":true,\"granted\":true,\"status\":\"ok\"}",
            sync().toString(),
        )
    }

    @Test
    fun walkingEstimateStandsInForCaloriesThatCannotBeRead() {
        // Step records and no calorie permission, so calories must come from the walking estimate.
        ShadowHealthConnectManager.install(*steps)
        grant("STEPS", "DISTANCE")
        // 2300 steps are 1.59 km; 0.354 kcal per kg and km, at 80 kg or else 70 kg.
        val weighed = sync(JSONObject().put("weightKg", 80))
        // 80 kg × 1.59 km × 0.354 is 45.03, expected as 45.
        assertEquals(45, weighed.getInt("calories"))
        assertEquals(23, weighed.getInt("activeMinutes"))
        // With no weight the 70 kg default gives 70 × 1.59 × 0.354 = 39.4, expected as 39.
        assertEquals(39, sync().getInt("calories"))
    }

    @Test
    fun permissionScreenDecidesTheAnswer() {
        ShadowHealthConnectManager.install(*steps)
        // Granted before, so that no activity recognition request cancels the one for Health Connect.
        shadowOf(app).grantPermissions("android.permission.ACTIVITY_RECOGNITION")
        // Denied first, then granted, each round with a fresh call and its own permission screen;
        // denial must give status denied and 0 steps, not a rejection.
        for (granted in listOf(false, true)) {
            val id = post("HealthConnect", "syncToday")
            answerPermissionRequest("android.permission.health.READ_STEPS", granted)
            val answer = answer(id).getJSONObject("data")
            assertEquals(if (granted) "ok" else "denied", answer.getString("status"))
            assertEquals(if (granted) 2300 else 0, answer.getInt("steps"))
        }
    }

    @Test
    fun openHealthConnectStartsTheFirstSettingsScreenThatResolves() {
        // With no activity resolving any settings intent, the call still succeeds and starts
        // nothing.
        assertTrue(call("HealthConnect", "openHealthConnect").getBoolean("success"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The filter carries CATEGORY_DEFAULT, which an activity needs to be found for an implicit
        // startActivity.
        val settings = ComponentName("com.android.settings", "com.android.settings.HealthSettings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            settings,
            IntentFilter("androidx.health.connect.action.HEALTH_CONNECT_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        assertTrue(call("HealthConnect", "openHealthConnect").getBoolean("success"))
        // Once one screen resolves, its action is the one started.
        assertEquals("androidx.health.connect.action.HEALTH_CONNECT_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }
}
