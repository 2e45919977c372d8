/*
 * Robolectric tests for AlbenixCrashReporter. They read their results from the "pending" JSON
 * array in the "albenix_technical_errors_v1" shared preferences, not from the reporter's own
 * fields. Those preferences outlive any one reporter, so relaunch() builds a new reporter on the
 * same application to act as a later app start that reads the stored consent, the queue and past
 * exit records. Delivery is asynchronous, so a test calls awaitWorker before it checks the queue
 * or the TelemetryStub counters.
 */
package com.albenix.chat

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.albenix.chat.stubs.TelemetryStub
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** Runs the reporter's single worker dry, so that a flush handed to it has finished. */
fun awaitWorker(reporter: AlbenixCrashReporter) {
    // Reads the private field "executor" by reflection, so renaming that field makes every caller
    // fail with NoSuchFieldException. get() blocks until the empty task has run.
    val field = AlbenixCrashReporter::class.java.getDeclaredField("executor").apply { isAccessible = true }
    (field.get(reporter) as ExecutorService).submit {}.get()
}

/**
 * A missing key reads as "[]", so a queue that was never written has length 0.
 */
fun queue(context: Context) = JSONArray(context.getSharedPreferences("albenix_technical_errors_v1", Context.MODE_PRIVATE).getString("pending", "[]"))

@RunWith(RobolectricTestRunner::class)
class AlbenixCrashReporterTest {
    private val app = RuntimeEnvironment.getApplication() as AlbenixApplication

    // Each call makes a further reporter on the same application and preferences. The default
    // endpoint is only reached if flush is called.
    private fun relaunch(version: String = "2.0.0", endpoint: String = "unused") = AlbenixCrashReporter(app, "android_direct", version, endpoint)
    private fun events() = queue(app).let { q -> (0 until q.length()).map { q.getJSONObject(it) } }
    private fun kinds() = events().map { it.getString("event_kind") }

    @Test
    fun startInstallsTheCrashHandlerAndRefusesOtherChannels() {
        // The check uses startsWith, so a nested or lambda class named after the reporter also
        // passes.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(AlbenixCrashReporter::class.java.name))
        assertThrows(IllegalArgumentException::class.java) { AlbenixCrashReporter(app, "web", "2.0.0", "unused") }
    }

    @Test
    fun consentIsRememberedAndRevokingItClearsTheQueue() {
        // No consent has been given yet, so this event is dropped.
        app.reporter.reportWebViewFailure()
        assertEquals(0, queue(app).length())
        app.reporter.setConsent(true)
        // A new instance queues events, which shows that consent was read back from storage.
        val relaunched = relaunch()
        relaunched.reportWebViewFailure()
        assertEquals(1, queue(app).length())
        relaunched.setConsent(false)
        assertEquals(0, queue(app).length())
        relaunched.reportWebViewFailure()
        assertEquals(0, queue(app).length())
    }

    @Test
    fun uncaughtExceptionIsQueuedThenHandedOn() {
        app.reporter.setConsent(true)
        var handed: Throwable? = null
        // The recording handler is installed before relaunch() so that the new reporter finds it
        // as the previous handler. Installing it afterwards would replace the reporter's handler.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handed = error }
        relaunch()
        val error = IllegalStateException("boom")
        // The handler is called directly rather than by throwing, so the test thread survives.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
        assertSame(error, handed)
        assertEquals(listOf("native_exception"), kinds())
        assertTrue(events()[0].getBoolean("fatal"))
    }

    @Test
    fun onlyKnownWebViewFailuresAreQueued() {
        app.reporter.setConsent(true)
        // "other" and the empty string are dropped. The default argument at the next line is
        // queued as "webview_error".
        listOf("launch_failure", "other", "").forEach { app.reporter.reportWebViewFailure(it) }
        app.reporter.reportWebViewFailure()
        assertEquals(listOf("launch_failure", "webview_error"), kinds())
        assertTrue(events().none { it.getBoolean("fatal") })
    }

    @Test
    fun pastAnrAndCrashExitsAreQueuedOnceOldestFirst() {
        app.reporter.setConsent(true)
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, at: Long) = manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(at).build())
        exit(ApplicationExitInfo.REASON_ANR, 1000)
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, 2000)
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 3000)
        // Two starts over the same three exit records queue the ANR and the native crash once
        // each. The low-memory exit is ignored.
        relaunch()
        relaunch()
        assertEquals(listOf("native_anr", "native_crash"), kinds())
        // Only the new exit at 4000 is added on the next start. REASON_CRASH maps to the same kind
        // as REASON_CRASH_NATIVE.
        exit(ApplicationExitInfo.REASON_CRASH, 4000)
        relaunch()
        assertEquals(listOf("native_anr", "native_crash", "native_crash"), kinds())
    }

    @Test
    fun queueKeepsTheNewestEightWithSharedFingerprintsAndCleanVersion() {
        app.reporter.setConsent(true)
        app.reporter.reportWebViewFailure("launch_failure")
        // One launch_failure plus nine webview_error events makes 10. The queue keeps the newest
        // 8, so the launch_failure and the first webview_error drop out.
        val reporter = relaunch("2.0 beta/1")
        repeat(9) { reporter.reportWebViewFailure() }
        val events = events()
        assertEquals(List(8) { "webview_error" }, kinds())
        assertEquals(1, events.map { it.getString("fingerprint") }.distinct().size)
        assertEquals(8, events.map { it.getString("client_event_id") }.distinct().size)
        // The space and the slash in "2.0 beta/1" both become underscores.
        assertEquals("2.0_beta_1", events[0].getString("app_version"))
        relaunch("").reportWebViewFailure()
        assertEquals("unknown", events().last().getString("app_version"))
    }

    @Test
    fun flushDeliversToTheEndpointAndKeepsWhatIsRefused() {
        val telemetry = TelemetryStub("key")
        val reporter = relaunch(endpoint = telemetry.url)
        reporter.reportWebViewFailure()
        // No consent is given at this point, so nothing is queued and the stub sees no request.
        reporter.flush("token", "key")
        reporter.setConsent(true)
        reporter.reportWebViewFailure()
        reporter.reportWebViewFailure("launch_failure")
        // A blank token sends nothing. The count of 0 at the next check covers both this flush and
        // the one at 116.
        reporter.flush(" ", "key")
        awaitWorker(reporter)
        assertEquals(0, telemetry.requests.get())
        // The stub answers 401 to the wrong apikey, so both events stay queued.
        reporter.flush("token", "wrong")
        awaitWorker(reporter)
        assertEquals(2, queue(app).length())
        assertTrue(telemetry.events.isEmpty())
        // The ids are taken before the successful flush so they can be matched against the keys
        // the stub stored.
        val ids = events().map { it.getString("client_event_id") }.toSet()
        reporter.flush("token", "key")
        awaitWorker(reporter)
        assertEquals(ids, telemetry.events.keys)
        assertEquals(0, queue(app).length())
        telemetry.stop()
    }
}
