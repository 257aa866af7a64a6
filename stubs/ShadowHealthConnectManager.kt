// Stand-in for the platform Health Connect service, which Robolectric's SDK 35 registers but never
// publishes: install() publishes its binder and holds the records on the device, and readRecords and
// aggregate answer from them as the service does, refusing a type whose read permission is not granted.
package com.cybelor.app.stubs

import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.IInterface
import android.os.OutcomeReceiver
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

@Implements(value = HealthConnectManager::class, isInAndroidSdk = false)
class ShadowHealthConnectManager {
    companion object {
        private val records = CopyOnWriteArrayList<IntervalRecord>()

        private val readPermissions = mapOf<Class<*>, String>(
            StepsRecord::class.java to "READ_STEPS",
            ActiveCaloriesBurnedRecord::class.java to "READ_ACTIVE_CALORIES_BURNED",
            DistanceRecord::class.java to "READ_DISTANCE",
            ExerciseSessionRecord::class.java to "READ_EXERCISE",
        )

        /** Each total: the record type it sums, and the sum. */
        private val totals = mapOf<Any, Pair<Class<out IntervalRecord>, (List<IntervalRecord>) -> Any>>(
            StepsRecord.STEPS_COUNT_TOTAL to (StepsRecord::class.java to { rs -> rs.sumOf { (it as StepsRecord).count } }),
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to (ActiveCaloriesBurnedRecord::class.java to { rs ->
                Energy.fromCalories(rs.sumOf { (it as ActiveCaloriesBurnedRecord).energy.inCalories })
            }),
            DistanceRecord.DISTANCE_TOTAL to (DistanceRecord::class.java to { rs ->
                Length.fromMeters(rs.sumOf { (it as DistanceRecord).distance.inMeters })
            }),
            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL to (ExerciseSessionRecord::class.java to { rs ->
                rs.sumOf { Duration.between(it.startTime, it.endTime).toMillis() }
            }),
        )

        /** Publishes the service before its first lookup, holding [stored] in the order apps wrote them. */
        fun install(vararg stored: IntervalRecord) {
            records.clear()
            records.addAll(stored)
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IInterface { null })
        }

        private fun origin(record: Record) = record.metadata.dataOrigin.packageName
    }

    private fun <T> answer(executor: Executor, callback: OutcomeReceiver<T, HealthConnectException>, result: () -> T) {
        executor.execute {
            try {
                callback.onResult(result())
            } catch (e: HealthConnectException) {
                callback.onError(e)
            }
        }
    }

    /** The type's records that start in the range, once its read permission is granted. */
    private fun stored(type: Class<*>, range: TimeRangeFilter?): List<IntervalRecord> {
        // Only these four types are known here; any other type throws NoSuchElementException,
        // though the platform reads many more.
        val permission = "android.permission.health." + readPermissions.getValue(type)
        if (RuntimeEnvironment.getApplication().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw HealthConnectException(HealthConnectException.ERROR_SECURITY, "$permission not granted")
        }
        // Only an instant range works here; a LocalTimeRangeFilter, which the platform accepts,
        // fails this cast.
        val filter = range as TimeInstantRangeFilter
        return records.filter { type.isInstance(it) && it.startTime >= filter.startTime && it.startTime < filter.endTime }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) = answer(executor, callback) {
        // Only filter requests work here; a ReadRecordsRequestUsingIds, which the platform reads
        // by id, fails this cast.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val all = stored(request.recordType, filters.timeRangeFilter).map(request.recordType::cast)
        val from = filters.pageToken.coerceAtLeast(0L).toInt()
        val page = all.drop(from).take(filters.pageSize)
        // -1 tells the client there is no further page.
        ReadRecordsResponse(page, if (from + page.size < all.size) (from + page.size).toLong() else -1L)
    }

    /**
     * Totals over the records left once overlaps are settled: where records of several apps overlap,
     * the app that wrote first has priority and the others' records are left out.
     */
    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) = answer(executor, callback) {
        val priority = records.map(::origin).distinct()
        val results = request.aggregationTypes.associate { type ->
            val (recordType, sum) = totals[type]
                ?: throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "$type")
            val kept = mutableListOf<IntervalRecord>()
            for (r in stored(recordType, request.timeRangeFilter).sortedBy { priority.indexOf(origin(it)) }) {
                if (kept.none { origin(it) != origin(r) && it.startTime < r.endTime && r.startTime < it.endTime }) kept += r
            }
            type.aggregationTypeIdentifier to AggregateResult(sum(kept)).setDataOrigins(kept.map(::origin).distinct())
        }
        AggregateRecordsResponse<T>(results)
    }
}
