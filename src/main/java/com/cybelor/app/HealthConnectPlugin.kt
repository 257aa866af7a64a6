/*
 * Reads today's step, calorie and activity totals from Health Connect and returns them to the web
 * layer as a JSObject. syncToday checks availability and read access, then either reads at once or
 * opens the permission screen, whose result comes back through onPermissionResult. readToday
 * combines aggregate queries with paged record sums and on-foot estimates, and payload shapes
 * every response, including the unavailable and denied cases. Work starts on the main thread, and
 * the Health Connect reads switch to Dispatchers.IO.
 */
package com.cybelor.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope for later calls;
   * Main.immediate means resolve and reject run on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  private val stepsPermission = HealthPermission.getReadPermission(StepsRecord::class)
  private val activeCalPermission = HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
  private val totalCalPermission = HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
  private val distancePermission = HealthPermission.getReadPermission(DistanceRecord::class)
  private val exercisePermission = HealthPermission.getReadPermission(ExerciseSessionRecord::class)

  /**
   * All five permissions are requested together, although the access checks look only at steps,
   * active calories and distance.
   */
  private val healthPermissions = setOf(
    stepsPermission,
    activeCalPermission,
    totalCalPermission,
    distancePermission,
    exercisePermission
  )

  @PluginMethod
  fun syncToday(call: PluginCall) {
    val ctx = context ?: return call.reject("No context")
    // The activity-recognition request is not awaited, so syncToday goes on at once whatever the
    // user chooses.
    maybeRequestActivityRecognition()
    if (!canUseHealthConnect(ctx)) {
      // When Health Connect is unavailable the call resolves with zeros and status unavailable
      // instead of rejecting.
      call.resolve(payload(0, 0.0, 0, available = false, granted = false, status = "unavailable"))
      return
    }

    // A missing weight becomes 0.0, and walkingActivityKcal then uses 70 kg.
    val weightKg = call.getDouble("weightKg") ?: 0.0

    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(ctx)
        val hasStepsAccess = hasStepsAccess(ctx, client)
        // The prompt is shown when steps are missing, or when movement access is missing and this
        // is the first such check. Because of short-circuiting, the one-time preference flag is
        // used up only when movement access is missing.
        val shouldPrompt = !hasStepsAccess || (!hasMovementAccess(ctx, client) && shouldAskCaloriesAgain(ctx))
        if (shouldPrompt) {
          val contract = PermissionController.createRequestPermissionResultContract()
          val intent = contract.createIntent(ctx, healthPermissions)
          // The call is not resolved here; Capacitor passes it to onPermissionResult when the
          // screen closes.
          startActivityForResult(call, intent, "onPermissionResult")
          return@launch
        }
        call.resolve(readToday(client, weightKg))
      } catch (e: Exception) {
        call.reject(e.message ?: "Health Connect failed")
      }
    }
  }

  @ActivityCallback
  fun onPermissionResult(call: PluginCall, result: ActivityResult) {
    val ctx = context ?: return call.reject("No context")
    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(ctx)
        val hasSteps = hasStepsAccess(ctx, client)
        if (!hasSteps) {
          return@launch call.resolve(payload(0, 0.0, 0, available = true, granted = false, status = "denied"))
        }
        // The weight comes from the options of the original syncToday call.
        val weightKg = call.getDouble("weightKg") ?: 0.0
        call.resolve(readToday(client, weightKg))
      } catch (e: Exception) {
        call.reject(e.message ?: "Health Connect failed")
      }
    }
  }

  @PluginMethod
  fun openHealthConnect(call: PluginCall) {
    val ctx = context ?: return call.reject("No context")
    try {
      openHealthSettings(ctx)
      call.resolve()
    } catch (e: Exception) {
      call.reject(e.message ?: "Could not open Health Connect")
    }
  }

  /**
   * On API 34 and above, availability is assumed without querying the SDK status.
   */
  private fun canUseHealthConnect(ctx: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    return providerStatus(ctx) == HealthConnectClient.SDK_AVAILABLE
  }

  /**
   * Tries getSdkStatus and then sdkStatus by reflection, and if neither can be called, falls back
   * to the API level.
   */
  private fun providerStatus(ctx: Context): Int {
    return try {
      val fn = HealthConnectClient::class.java.getMethod("getSdkStatus", Context::class.java)
      fn.invoke(null, ctx) as Int
    } catch (_: Exception) {
      try {
        val fn = HealthConnectClient::class.java.getMethod("sdkStatus", Context::class.java)
        fn.invoke(null, ctx) as Int
      } catch (_: Exception) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE
      }
    }
  }

  private fun hasRuntimePermission(ctx: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

  private suspend fun grantedHealthPermissions(client: HealthConnectClient): Set<String> =
    withContext(Dispatchers.IO) { client.permissionController.getGrantedPermissions() }

  private suspend fun hasStepsAccess(ctx: Context, client: HealthConnectClient): Boolean {
    // The platform permission is checked first, and the granted set from Health Connect only when
    // that check fails.
    if (hasRuntimePermission(ctx, "android.permission.health.READ_STEPS")) return true
    val granted = grantedHealthPermissions(client)
    // Besides the exact permission string, any granted string that contains READ_STEPS in any case
    // is accepted.
    return granted.contains(stepsPermission) || granted.any { it.contains("READ_STEPS", ignoreCase = true) }
  }

  private suspend fun hasActiveCalAccess(ctx: Context, client: HealthConnectClient): Boolean {
    if (hasRuntimePermission(ctx, "android.permission.health.READ_ACTIVE_CALORIES_BURNED")) return true
    val granted = grantedHealthPermissions(client)
    return granted.contains(activeCalPermission) ||
      granted.any { it.contains("READ_ACTIVE_CALORIES", ignoreCase = true) }
  }

  /**
   * Access to either active calories or distance counts as movement access.
   */
  private suspend fun hasMovementAccess(ctx: Context, client: HealthConnectClient): Boolean {
    if (hasActiveCalAccess(ctx, client)) return true
    if (hasRuntimePermission(ctx, "android.permission.health.READ_DISTANCE")) return true
    val granted = grantedHealthPermissions(client)
    return granted.contains(distancePermission) || granted.any { it.contains("READ_DISTANCE", ignoreCase = true) }
  }

  /**
   * Returns true only on the first call; every later call returns false because the flag stays set
   * in preferences.
   */
  private fun shouldAskCaloriesAgain(ctx: Context): Boolean {
    val prefs = ctx.getSharedPreferences("kw_health", Context.MODE_PRIVATE)
    if (prefs.getBoolean("asked_health_v4", false)) return false
    prefs.edit().putBoolean("asked_health_v4", true).apply()
    return true
  }

  private fun openHealthSettings(ctx: Context) {
    val settingsIntents = listOf(
      Intent("android.health.connect.action.HEALTH_CONNECT_SETTINGS"),
      Intent("androidx.health.connect.action.HEALTH_CONNECT_SETTINGS"),
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${ctx.packageName}")
      }
    )
    // Intents are tried in list order and the first one that resolves is started. If none
    // resolves, nothing opens and openHealthConnect still resolves.
    for (intent in settingsIntents) {
      // NEW_TASK is needed because the intent starts from a Context that may not be an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (intent.resolveActivity(ctx.packageManager) != null) {
        ctx.startActivity(intent)
        return
      }
    }
  }

  private suspend fun readToday(client: HealthConnectClient, weightKg: Double): JSObject {
    return withContext(Dispatchers.IO) {
      val zone = ZoneId.systemDefault()
      // The range runs from local midnight in the device zone.
      val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()
      // The end is one minute past now, so records that end up to a minute ahead still fall in
      // range.
      val end = Instant.now().plusSeconds(60)
      val range = TimeRangeFilter.between(start, end)

      // Every source below that fails counts as zero instead of failing the whole read.
      val aggSteps = try {
        val agg = client.aggregate(
          AggregateRequest(
            metrics = setOf(StepsRecord.COUNT_TOTAL),
            timeRangeFilter = range
          )
        )
        agg[StepsRecord.COUNT_TOTAL] ?: 0L
      } catch (_: Exception) {
        0L
      }

      val recSteps = try {
        sumStepRecordsDeduped(client, range)
      } catch (_: Exception) {
        0L
      }
      // The larger of the aggregate and the deduplicated record sum is used, so neither source can
      // lower the count.
      val steps = maxOf(aggSteps, recSteps)

      val aggKcal = try {
        val agg = client.aggregate(
          AggregateRequest(
            metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
            timeRangeFilter = range
          )
        )
        toKcal(agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL])
      } catch (_: Exception) {
        0.0
      }
      val summedKcal = try {
        sumActiveCalories(client, range)
      } catch (_: Exception) {
        0.0
      }
      val hcKcal = maxOf(aggKcal, summedKcal)
      val distanceKm = readDistanceKm(client, range, steps)
      val walkKcal = walkingActivityKcal(distanceKm, weightKg)
      // Health Connect calories win if they reach 1 kcal; otherwise the walking estimate is used.
      val kcal = if (hcKcal >= 1.0) hcKcal else walkKcal
      val sessionMin = readActiveMinutes(client, range)
      // For example, 327 kcal gives round(327 / 3.27) = 100 minutes.
      val kcalMin = if (kcal >= 1.0) Math.round(kcal / 3.27) else 0L
      // Integer division gives one minute per 100 steps, so 2,450 steps gives 24 minutes.
      val walkMin = if (steps < 100) 0L else steps / 100
      // The largest of the session, calorie and step minute figures is reported.
      val activeMinutes = maxOf(sessionMin, kcalMin, walkMin)
      Log.i(
        "KwHealth",
        "today steps agg=$aggSteps rec=$recSteps use=$steps kcalHc=$hcKcal kcalWalk=$walkKcal use=$kcal " +
          "minSession=$sessionMin minKcal=$kcalMin minWalk=$walkMin use=$activeMinutes distKm=$distanceKm zone=$zone"
      )
      payload(steps, kcal, activeMinutes, available = true, granted = true, status = "ok")
    }
  }

  /** Max steps per origin+hour, then the largest origin per hour, summed over all hours. */
  private suspend fun sumStepRecordsDeduped(client: HealthConnectClient, range: TimeRangeFilter): Long {
    // A data class gives the key value equality and hashing for the HashMap.
    data class BucketKey(val origin: String, val hour: Long)

    val buckets = HashMap<BucketKey, Long>()
    var pageToken: String? = null
    do {
      val page = client.readRecords(
        ReadRecordsRequest(
          recordType = StepsRecord::class,
          timeRangeFilter = range,
          pageSize = 1_000,
          pageToken = pageToken
        )
      )
      for (rec in page.records) {
        val origin = rec.metadata.dataOrigin.packageName.ifBlank { "unknown" }
        // The hour is counted from the epoch in UTC and taken from the start time only, so a
        // record that spans two hours is counted in its start hour.
        val hour = rec.startTime.epochSecond / 3600L
        val key = BucketKey(origin, hour)
        val prev = buckets[key] ?: 0L
        // Keeps the largest record per origin and hour instead of summing. Records of 300 and 500
        // from the same app in one hour give 500.
        if (rec.count > prev) buckets[key] = rec.count
        Log.i("KwHealth", "stepRec origin=$origin count=${rec.count} start=${rec.startTime}")
      }
      pageToken = page.pageToken
    } while (!pageToken.isNullOrEmpty())

    // For each hour only the biggest origin counts. If a phone has 500 and a watch 800 in one
    // hour, that hour adds 800.
    val perHour = HashMap<Long, Long>()
    for ((key, count) in buckets) {
      val hour = key.hour
      val prev = perHour[hour] ?: 0L
      if (count > prev) perHour[hour] = count
    }
    return perHour.values.sum()
  }

  private suspend fun sumActiveCalories(client: HealthConnectClient, range: TimeRangeFilter): Double {
    var total = 0.0
    var pageToken: String? = null
    do {
      val page = client.readRecords(
        ReadRecordsRequest(
          recordType = ActiveCaloriesBurnedRecord::class,
          timeRangeFilter = range,
          pageSize = 1_000,
          pageToken = pageToken
        )
      )
      // Each record goes through toKcal, so energies below 0.05 add nothing.
      total += page.records.sumOf { toKcal(it.energy) }
      pageToken = page.pageToken
    } while (!pageToken.isNullOrEmpty())
    return total
  }

  private suspend fun readDistanceKm(client: HealthConnectClient, range: TimeRangeFilter, steps: Long): Double {
    var km = try {
      val agg = client.aggregate(
        AggregateRequest(
          metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
          timeRangeFilter = range
        )
      )
      agg[DistanceRecord.DISTANCE_TOTAL]?.inKilometers ?: 0.0
    } catch (_: Exception) {
      0.0
    }
    // The records are summed only when the aggregate is zero or failed; a failure during paging
    // keeps the pages already added.
    if (km <= 0.0) {
      try {
        var pageToken: String? = null
        do {
          val page = client.readRecords(
            ReadRecordsRequest(
              recordType = DistanceRecord::class,
              timeRangeFilter = range,
              pageSize = 1_000,
              pageToken = pageToken
            )
          )
          km += page.records.sumOf { it.distance.inKilometers }
          pageToken = page.pageToken
        } while (!pageToken.isNullOrEmpty())
      } catch (_: Exception) {
        // ignore
      }
    }
    // At 0.692 m per step, 10,000 steps give 6.92 km.
    if (km <= 0.0 && steps > 0) {
      // Steps exist without distance — estimate on-foot distance.
      km = steps * 0.692 / 1000.0
    }
    return km
  }

  private suspend fun readActiveMinutes(client: HealthConnectClient, range: TimeRangeFilter): Long {
    try {
      val agg = client.aggregate(
        AggregateRequest(
          metrics = setOf(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL),
          timeRangeFilter = range
        )
      )
      val min = agg[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]?.toMinutes() ?: 0L
      // A zero aggregate falls through to summing the records as well.
      if (min > 0) return min
    } catch (_: Exception) {
      // Fall back to summing the exercise session records.
    }

    var minutes = 0L
    var pageToken: String? = null
    do {
      val page = try {
        client.readRecords(
          ReadRecordsRequest(
            recordType = ExerciseSessionRecord::class,
            timeRangeFilter = range,
            pageSize = 200,
            pageToken = pageToken
          )
        )
      } catch (_: Exception) {
        // A failed page returns 0 for the whole day and drops any minutes already summed.
        return 0L
      }
      // Negative durations are clamped to zero. Overlapping sessions are each counted in full.
      minutes += page.records.sumOf { rec ->
        Duration.between(rec.startTime, rec.endTime).toMinutes().coerceAtLeast(0)
      }
      pageToken = page.pageToken
    } while (!pageToken.isNullOrEmpty())
    return minutes
  }

  /** Rough on-foot activity calories from distance. */
  private fun walkingActivityKcal(distanceKm: Double, weightKg: Double): Double {
    if (distanceKm <= 0.0) return 0.0
    // A weight of 20 kg or less is treated as missing, and 70 kg is used instead.
    val kg = if (weightKg > 20.0) weightKg else 70.0
    // For example, 0.354 × 70 kg × 6.92 km = 171.48, floored to 171 kcal.
    return kotlin.math.floor(0.354 * kg * distanceKm)
  }

  private fun toKcal(energy: Energy?): Double {
    if (energy == null) return 0.0
    val inKcal = energy.inKilocalories
    // Below 0.05 kcal the kilojoule value is tried and divided by 4.184; if both are under 0.05,
    // the result is 0.
    if (inKcal >= 0.05) return inKcal
    val inKj = try { energy.inKilojoules } catch (_: Exception) { 0.0 }
    if (inKj >= 0.05) return inKj / 4.184
    return 0.0
  }

  private fun payload(
    steps: Long,
    calories: Double,
    activeMinutes: Long,
    available: Boolean,
    granted: Boolean,
    status: String
  ): JSObject {
    return JSObject().apply {
      put("steps", steps)
      // Calories are rounded to the nearest whole number, and active minutes are narrowed to Int.
      put("calories", Math.round(calories).toInt())
      put("activeMinutes", activeMinutes.toInt())
      put("available", available)
      put("granted", granted)
      put("status", status)
    }
  }

  private fun maybeRequestActivityRecognition() {
    // The activity-recognition permission exists only from Android Q, and without an attached
    // activity no request is made.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val act = activity ?: return
    val granted = ContextCompat.checkSelfPermission(
      act,
      "android.permission.ACTIVITY_RECOGNITION"
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      act.requestPermissions(arrayOf("android.permission.ACTIVITY_RECOGNITION"), 7101)
    }
  }
}
