/*
 * Exercises HealthConnectPlugin through the real Capacitor bridge. HostActivity registers the
 * plugin, and the test posts a sync message to the WebView's androidBridge interface as page
 * JavaScript would, then reads the reply from the last script the bridge evaluated. Health Connect
 * is the HealthConnectStandIn shadow: install() publishes its service and empties its record list.
 * markGranted writes grants straight into the app's package info. The tests cover a granted sync,
 * a request answered first with a partial grant and then with a full one, and a device with no
 * service.
 */
package com.lanrotor.calorieai

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.os.Bundle
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import com.lanrotor.calorieai.stubs.HealthConnectStandIn
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The Capacitor host of the example: a BridgeActivity that registers HealthConnectPlugin. */
class HostActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate, so the bridge built there includes the plugin.
        registerPlugin(HealthConnectPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}

/** HealthConnect.sync called as the page's JavaScript calls it, against the stand-in device service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HealthConnectStandIn::class])
class HealthConnectPluginTest {
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    private val permissions = arrayOf(
        "android.permission.health.READ_STEPS",
        "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
        "android.permission.health.READ_EXERCISE",
    )

    /**
     * The instant at the given whole hour, daysAgo days before today in the system zone; at(1, 8)
     * is 08:00 yesterday.
     */
    private fun at(daysAgo: Long, hour: Int) = today.minusDays(daysAgo).atTime(hour, 0).atZone(zone).toInstant()

    /**
     * Every record gets the same origin package, which sync reports as the session's sourceName.
     */
    private fun metadata(id: String) =
        Metadata.Builder().setId(id).setDataOrigin(DataOrigin.Builder().setPackageName("com.example.watch").build()).build()

    /** Marks permissions granted in the app's package info, where Health Connect reads them. */
    private fun markGranted(vararg granted: String) {
        val app = RuntimeEnvironment.getApplication()
        // The package info holds parallel arrays, where requestedPermissions[i] has its flags in
        // requestedPermissionsFlags[i], so the grant bit is ORed in at the matching index. A
        // permission missing from requestedPermissions is never marked.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val flags = info.requestedPermissionsFlags!!
        info.requestedPermissions!!.forEachIndexed { i, permission ->
            if (permission in granted) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
        }
    }

    private fun host(): HostActivity {
        // Sets the current WebView package, version 120.0.0, before the activity and its bridge
        // are built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0" })
        return Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /** Posts the call to the bridge and waits for the answer it evaluates in the page. */
    private fun sync(activity: HostActivity, id: String, answer: () -> Unit = {}): JSONObject {
        val webView = activity.bridge.webView
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        // The JSON the page side sends: callbackId ties the reply to this call, and options ask
        // sync for 3 days.
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"HealthConnect","methodName":"sync","options":{"days":3}}""")
        // Up to 500 rounds with a 20 ms sleep each. Every round drains the main looper, lets
        // answer react to a pending permission request, and checks whether the last evaluated
        // script names this callbackId.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()
            val js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            // The reply is the JSON argument of the page's fromNative call, cut between the first
            // "fromNative(" and the last closing parenthesis.
            if ("\"callbackId\":\"$id\"" in js) return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
            Thread.sleep(20)
        }
        throw AssertionError("no answer to call $id")
    }

    @Test
    fun grantedSyncGivesEachDaysSumsAndTheSessions() {
        // The record list lives in the companion object, so install() also clears what an earlier
        // test left there.
        HealthConnectStandIn.install()
        markGranted(*permissions)
        // Traced: two days ago holds s1 + s2 = 1500 steps; yesterday holds s3 = 2000 steps and c1
        // = 120,000 cal; today has no records. s4 (five days ago) and the session old (four days
        // ago) fall outside the 3-day request. The expected result is therefore yesterday, then
        // two days ago, then the run, and nothing for today.
        HealthConnectStandIn.records += listOf(
            StepsRecord.Builder(metadata("s1"), at(2, 8), at(2, 9), 1000).build(),
            StepsRecord.Builder(metadata("s2"), at(2, 17), at(2, 18), 500).build(),
            StepsRecord.Builder(metadata("s3"), at(1, 8), at(1, 9), 2000).build(),
            ActiveCaloriesBurnedRecord.Builder(metadata("c1"), at(1, 8), at(1, 9), Energy.fromCalories(120_000.0)).build(),
            StepsRecord.Builder(metadata("s4"), at(5, 8), at(5, 9), 999).build(),
            ExerciseSessionRecord.Builder(metadata("run"), at(1, 8), at(1, 9), ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING)
                .setTitle("Morning run").build(),
            ExerciseSessionRecord.Builder(metadata("old"), at(4, 8), at(4, 9), ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING).build(),
        )
        val answer = sync(host(), "1")
        val activities = answer.getJSONObject("data").getJSONArray("activities")
        val days = (0 until activities.length()).map { activities.getJSONObject(it) }
        // After the two day entries comes the run, typed as "Exercise" followed by its numeric
        // session type.
        assertEquals(listOf("Daily activity", "Daily activity", "Exercise 56"), days.map { it.getString("type") })
        assertEquals(listOf(2000, 1500), days.take(2).map { it.getInt("steps") })
        // The 120,000 small calories come back as 120.0, so the value is in kcal. A day with steps
        // but no calorie records reports 0.0.
        assertEquals(listOf(120.0, 0.0), days.take(2).map { it.getDouble("calories") })
        assertEquals("health-connect-day-${today.minusDays(1)}", days[0].getString("id"))
        assertEquals(listOf("Morning run", "com.example.watch"), listOf(days[2].getString("title"), days[2].getString("sourceName")))
    }

    @Test
    fun theRequestsAnswerDecidesAndAPartialGrantIsRejected() {
        HealthConnectStandIn.install()
        val activity = host()
        val answered = mutableListOf<Any>()
        // Returns the callback that sync runs each round. It answers each new permission request
        // only once, compared by identity against answered, because the shadow keeps returning the
        // last request. It then marks the granted permissions in package info and delivers the
        // result through Activity's non-public dispatchRequestPermissionsResult, the path a
        // dialog's result takes.
        fun grant(vararg granted: String) = {
            shadowOf(activity).lastRequestedPermission?.takeIf { request -> answered.none { it === request } }?.let { request ->
                answered += request
                // Builds one result per requested permission, in request order, as the results
                // array must match the names array.
                val results = request.requestedPermissions.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                markGranted(*granted)
                // The system's answer to the permission dialog, as Activity receives it.
                val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
                // Passes the request's own request code, so the result reaches the waiting
                // permission call.
                ReflectionHelpers.callInstanceMethod<Unit>(
                    activity, "dispatchRequestPermissionsResult",
                    ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, data),
                )
            }
            Unit
        }
        // Only READ_STEPS is granted, so the plugin must reject the call. The second call grants
        // all three permissions and must then succeed.
        val partial = sync(activity, "1", grant(permissions[0]))
        assertEquals("Health Connect permission was not granted.", partial.getJSONObject("error").getString("message"))
        val full = sync(activity, "2", grant(*permissions))
        // The whole reply is the failure message, so an unexpected error shows its text.
        assertFalse(full.toString(), full.has("error"))
    }

    @Test
    fun withoutHealthConnectTheCallIsRejected() {
        // No install() here, so no healthconnect service is published and the plugin must report
        // Health Connect as unavailable.
        val answer = sync(host(), "1")
        assertEquals("Health Connect is not available on this device.", answer.getJSONObject("error").getString("message"))
    }
}
