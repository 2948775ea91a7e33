// Stand-in for the device's Health Connect service, for runs under Robolectric: it keeps the
// steps, active-calories and exercise-session records a run puts in, and answers the platform's
// HealthConnectManager.aggregate and readRecords from them. Nothing else of Health Connect is here.
package com.lanrotor.calorieai.stubs

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(value = HealthConnectManager::class, minSdk = 34)
class HealthConnectStandIn {
    companion object {
        /** The records the device holds; a run puts them in. */
        val records = mutableListOf<Record>()

        /** Publishes the service, so that Health Connect reads as available. */
        fun install() {
            records.clear()
            ShadowServiceManager.addBinderService(
                "healthconnect",
                IHealthConnectService::class.java,
                ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
            )
        }

        /** The interval records that start inside the filter's window. */
        private fun within(filter: Any?): List<IntervalRecord> {
            val range = filter as TimeInstantRangeFilter
            return records.filterIsInstance<IntervalRecord>()
                .filter { !it.startTime.isBefore(range.startTime) && it.startTime.isBefore(range.endTime) }
        }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val found = within(request.timeRangeFilter)
        val origins = found.map { it.metadata.dataOrigin.packageName }.distinct()
        val results = request.aggregationTypes.associate { type ->
            val value: Any = when (type) {
                // Any aggregation type other than STEPS_COUNT_TOTAL is answered here with the
                // active-calories total, whereas the platform computes whichever metric is asked
                // for.
                StepsRecord.STEPS_COUNT_TOTAL -> found.filterIsInstance<StepsRecord>().sumOf { it.count }
                else -> Energy.fromCalories(found.filterIsInstance<ActiveCaloriesBurnedRecord>().sumOf { it.energy.inCalories })
            }
            type.aggregationTypeIdentifier to AggregateResult(value).setDataOrigins(origins)
        }
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    @Implementation
    @Suppress("UNCHECKED_CAST")
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter-based requests are handled, and every match comes back in one page with
        // token -1. The platform also accepts ID-based requests and splits results by page size.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val found = within(filters.timeRangeFilter).filter { filters.recordType.isInstance(it) } as List<T>
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }
}
