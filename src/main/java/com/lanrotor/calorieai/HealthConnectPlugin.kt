/*
 * Reads recent Health Connect data and returns it to the JavaScript side of a Capacitor app as a
 * list of activity objects: one summary per day with steps or active calories, plus one entry per
 * exercise session. A sync request first checks that Health Connect is available, then checks that
 * all read permissions are granted. If they are, it reads the data straight away. If not, the
 * request is stored in pendingSyncCall and the permission dialog is opened; the result callback
 * registered in load picks the stored request up and reads the data. The coroutine scope runs work
 * on the main thread and is cancelled when the plugin is destroyed.
 */
package com.lanrotor.calorieai

import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later syncs can still
     * launch coroutines in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the request waiting for the permission dialog; it is shared between
     * ensurePermissionsThenSync, which sets it, and the result callback in load, which takes it.
     */
    private var pendingSyncCall: PluginCall? = null
    private var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
    /**
     * Every check uses containsAll against this set, so granting only some of the three
     * permissions counts as a refusal.
     */
    private val permissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    )

    override fun load() {
        // The launcher is registered once, when the plugin loads, and reused by every later sync.
        permissionLauncher = activity.registerForActivityResult(
            PermissionController.createRequestPermissionResultContract(),
        ) { granted: Set<String> ->
            val call = pendingSyncCall ?: return@registerForActivityResult
            // The stored request is cleared before reading, so a sync started afterwards is stored
            // fresh rather than rejected as replaced.
            pendingSyncCall = null
            if (granted.containsAll(permissions)) {
                readAndResolve(call)
            } else {
                call.reject("Health Connect permission was not granted.")
            }
        }
    }

    @PluginMethod
    fun sync(call: PluginCall) {
        // Only SDK_AVAILABLE goes on to read data; the update-required status gets its own message
        // and any other status is rejected as unavailable.
        when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> call.reject("Install or update Health Connect, then try again.")
            HealthConnectClient.SDK_AVAILABLE -> ensurePermissionsThenSync(call)
            else -> call.reject("Health Connect is not available on this device.")
        }
    }

    private fun ensurePermissionsThenSync(call: PluginCall) {
        scope.launch {
            try {
                val client = HealthConnectClient.getOrCreate(context)
                val granted = client.permissionController.getGrantedPermissions()
                if (granted.containsAll(permissions)) {
                    readActivities(call)
                    return@launch
                }
                // Only one waiting call is kept; a newer request replaces the stored one, which is
                // rejected so that its promise still settles.
                pendingSyncCall?.reject("A newer Health Connect sync replaced this one.")
                pendingSyncCall = call
                val launcher = permissionLauncher
                if (launcher != null) {
                    launcher.launch(permissions)
                } else {
                    // This branch is reached when load has not registered a launcher.
                    call.reject("Health Connect permissions are not ready.")
                }
            } catch (error: Throwable) {
                // Errors from creating the client, from the permission query or from
                // readActivities all end here; an exception without a message falls back to the
                // generic text.
                call.reject(error.message ?: "Health Connect sync failed.")
            }
        }
    }

    /**
     * The permission callback is not a coroutine, so this starts one to call the suspending
     * reader.
     */
    private fun readAndResolve(call: PluginCall) {
        scope.launch {
            try {
                readActivities(call)
            } catch (error: Throwable) {
                call.reject(error.message ?: "Health Connect sync failed.")
            }
        }
    }

    private suspend fun readActivities(call: PluginCall) {
        // Defaults to 14 and is clamped to 1–90; for example 0 becomes 1 and 200 becomes 90.
        val days = (call.getInt("days") ?: 14).coerceIn(1, 90)
        val client = HealthConnectClient.getOrCreate(context)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // One timestamp is shared by every entry in the same sync.
        val syncedAt = Instant.now().toString()
        val activities = JSArray()

        // One aggregated entry per day that has any steps or active calories
        for (dayOffset in 0 until days) {
            // Days are walked newest first; with days = 3 and today 10 June, this gives 10, 9 and
            // 8 June.
            val date = today.minusDays(dayOffset.toLong())
            val start = date.atStartOfDay(zone).toInstant()
            // The end is the next local midnight rather than start plus 24 hours, so days with a
            // daylight-saving change keep their local boundaries.
            val end = date.plusDays(1).atStartOfDay(zone).toInstant()
            val aggregate = client.aggregate(
                AggregateRequest(
                    metrics = setOf(
                        StepsRecord.COUNT_TOTAL,
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    ),
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                ),
            )
            // Missing metrics count as zero, and a day where both are zero adds no entry.
            val steps = aggregate[StepsRecord.COUNT_TOTAL] ?: 0L
            val calories = aggregate[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
            if (steps > 0 || calories > 0.0) {
                activities.put(
                    activityJson(
                        id = "health-connect-day-$date",
                        sourceName = "Health Connect",
                        type = "Daily activity",
                        title = "Daily activity",
                        startAt = start.toString(),
                        endAt = end.toString(),
                        calories = calories,
                        steps = steps,
                        syncedAt = syncedAt,
                    ),
                )
            }
        }

        // The session window covers the same days as the loop; with days = 3 it runs from midnight
        // two days ago to midnight tomorrow.
        val sessionStart = today.minusDays((days - 1).toLong()).atStartOfDay(zone).toInstant()
        val sessionEnd = today.plusDays(1).atStartOfDay(zone).toInstant()
        val sessions = client.readRecords(
            ReadRecordsRequest(
                recordType = ExerciseSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(sessionStart, sessionEnd),
                pageSize = 200,
            ),
        )
        sessions.records.forEach { session ->
            val label = "Exercise ${session.exerciseType}"
            activities.put(
                activityJson(
                    id = "health-connect-session-${session.metadata.id}",
                    sourceName = sourceName(session.metadata.dataOrigin),
                    type = label,
                    title = session.title ?: "Exercise session",
                    startAt = session.startTime.toString(),
                    endAt = session.endTime.toString(),
                    syncedAt = syncedAt,
                ),
            )
        }

        // In the result, all daily summaries come first, newest first, followed by sessions in the
        // order they were read.
        call.resolve(JSObject().put("activities", activities))
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        scope.cancel()
    }

    /**
     * Sessions rely on the defaults, so they report zero calories and steps; distanceMeters is
     * zero for every entry.
     */
    private fun activityJson(
        id: String,
        sourceName: String,
        type: String,
        title: String,
        startAt: String,
        endAt: String,
        calories: Double = 0.0,
        steps: Long = 0L,
        syncedAt: String,
    ): JSObject = JSObject()
        .put("id", id)
        .put("source", "health_connect")
        .put("sourceName", sourceName)
        .put("type", type)
        .put("title", title)
        .put("startAt", startAt)
        .put("endAt", endAt)
        .put("calories", calories)
        .put("steps", steps)
        .put("distanceMeters", 0)
        .put("syncedAt", syncedAt)

    /**
     * Uses the package name of the app that wrote the record, or the generic name when that is
     * blank.
     */
    private fun sourceName(origin: DataOrigin): String = origin.packageName.ifBlank { "Health Connect" }
}
