/*
 * Queues diagnostic events in private shared preferences and later posts them one at a time to a
 * telemetry endpoint. Construction checks the channel, scans past process exits for crashes and
 * ANRs, and installs an uncaught-exception handler that records an event before passing the crash
 * on. Every event goes through save, which does nothing without stored consent and caps the queue.
 * flush sends a snapshot on a background thread, then removes only the events the server accepted,
 * under the same lock that save uses.
 */
package com.albenix.chat

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AlbenixCrashReporter(
    application: Application,
    private val channel: String,
    private val version: String,
    private val endpoint: String) {
    private val ctx = application.applicationContext
    /**
     * This one store holds the pending queue, the consent flag and the last_exit_at watermark.
     */
    private val prefs = ctx.getSharedPreferences("albenix_technical_errors_v1", Context.MODE_PRIVATE)
    /**
     * A single worker runs flush jobs one after another, off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile because consent is read on the flush worker and on crashing threads, not only where
     * setConsent runs.
     */
    @Volatile
    private var consent = prefs.getBoolean("diagnostics_consent", false)

    init {
        require(channel == "android_direct" || channel == "android_play")
        // This runs before the handler below is installed, so past exits are queued first.
        collectHistoricalExits()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { save("native_exception", "NativeException", true) }
            // Without an earlier handler, the process is killed directly so it doesn't hang after
            // the crash.
            if (defaultHandler != null) defaultHandler.uncaughtException(thread, error) else android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    fun setConsent(allowed: Boolean) {
        consent = allowed
        prefs.edit().putBoolean("diagnostics_consent", allowed).apply()
        // Revoking consent also empties the queue, under the same lock that save and flush use for
        // their rewrites.
        if (!allowed) synchronized(this) { prefs.edit().remove("pending").apply() }
    }

    /**
     * Non-allowed characters become underscores, then the text is truncated and checked against
     * the pattern. For example, "Web View!" becomes "Web_View_", while "a+b" passes the first step
     * but fails a pattern without '+' and yields "unknown".
     */
    private fun clean(value: String, max: Int, pattern: Regex) = value.replace(Regex("[^A-Za-z0-9_.+-]"), "_").take(max).takeIf { it.isNotBlank() && pattern.matches(it) } ?: "unknown"
    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Synchronized on this, so it can't interleave with the queue rewrites in setConsent and
     * flush.
     */
    @Synchronized
    private fun save(kind: String, type: String, fatal: Boolean) {
        if (!consent) return
        val cleanType = clean(type, 80, Regex("^[A-Za-z0-9_.-]+$"))
        val event = JSONObject()
        event.put("action", "report")
        event.put("client_event_id", UUID.randomUUID().toString())
        event.put("platform", channel)
        event.put("event_kind", kind)
        event.put("error_code", cleanType)
        event.put("component_key", "android_host")
        event.put("screen_key", "unknown")
        event.put("app_version", clean(version, 40, Regex("^[A-Za-z0-9_.+-]+$")))
        // Component and screen are constants here, so events with the same channel, kind and type
        // share one fingerprint.
        event.put("fingerprint", hash("$channel|$kind|$cleanType|android_host|unknown"))
        event.put("http_status", JSONObject.NULL)
        event.put("fatal", fatal)
        // Keep only the seven most recent pending events plus the new one.
        val current = JSONArray(prefs.getString("pending", "[]"))
        val next = JSONArray()
        // With 10 queued events, first is 3. Indices 3 to 9 (seven events) are copied, and the new
        // event makes eight.
        val first = maxOf(0, current.length() - 7)
        for (i in first until current.length()) next.put(current.getJSONObject(i))
        next.put(event)
        // commit writes synchronously, which the crash handler relies on.
        prefs.edit().putString("pending", next.toString()).commit()
    }

    fun reportWebViewFailure(kind: String = "webview_error") {
        // Any other kind is silently ignored.
        if (kind == "webview_error" || kind == "launch_failure") save(kind, "WebViewFailure", false)
    }

    @Suppress("NewApi")
    private fun collectHistoricalExits() {
        // Process exit reasons are only available from Android 11 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val seen = prefs.getLong("last_exit_at", 0)
            val exits = manager.getHistoricalProcessExitReasons(ctx.packageName, 0, 12)
            var newest = seen
            for (exit in exits.asReversed()) {
                // Exits at or before the stored watermark were handled on an earlier launch, so
                // each exit is considered once.
                if (exit.timestamp <= seen) continue
                newest = maxOf(newest, exit.timestamp)
                // Only ANRs and Java or native crashes become events. Other exit reasons only move
                // the watermark forward.
                val kind = when (exit.reason) { ApplicationExitInfo.REASON_ANR -> "native_anr"; ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"; else -> null }
                if (kind != null) save(kind, "ProcessExit", true)
            }
            if (newest > seen) prefs.edit().putLong("last_exit_at", newest).apply()
        }
    }

    fun flush(token: String?, apikey: String) {
        // Without consent or a usable token nothing is sent, and the queue is kept for a later
        // call.
        if (!consent || token.isNullOrBlank()) return
        executor.execute {
            // The snapshot is read under the lock. If the stored queue can't be parsed, the run
            // ends without sending anything.
            val pending = runCatching { synchronized(this) { JSONArray(prefs.getString("pending", "[]")) } }.getOrNull() ?: return@execute
            val acknowledged = mutableSetOf<String>()
            for (i in 0 until pending.length()) {
                // Consent is checked again for each event, so revoking it stops a run partway
                // through.
                if (!consent) break
                val event = runCatching { pending.getJSONObject(i) }.getOrNull() ?: return@execute
                val sent = runCatching {
                    try {
                        val connection = (URL(endpoint).openConnection() as HttpURLConnection)
                        try {
                            connection.requestMethod = "POST"
                            connection.connectTimeout = 5000
                            connection.readTimeout = 5000
                            connection.doOutput = true
                            connection.setRequestProperty("Authorization", "Bearer $token")
                            connection.setRequestProperty("apikey", apikey)
                            connection.setRequestProperty("x-albenix-client-telemetry", "v1")
                            connection.setRequestProperty("Content-Type", "application/json")
                            connection.outputStream.use { it.write(event.toString().toByteArray()) }
                            // Only a 202 response counts as delivered. Any other status, or an
                            // exception, leaves the event queued.
                            connection.responseCode == 202
                        } finally {
                            connection.disconnect()
                        }
                    } catch (e: Exception) {
                        false
                    }
                }.getOrNull() ?: return@execute
                // Deliveries are tracked by client_event_id, so the later pruning can match events
                // even if the queue changed.
                if (sent) acknowledged.add(runCatching { event.getString("client_event_id") }.getOrNull() ?: return@execute)
            }
            // Drop the delivered events, keeping any saved since the snapshot was taken.
            runCatching {
                // The rewrite starts from the current stored queue, so events cleared by
                // setConsent(false) in the meantime stay cleared.
                synchronized(this) {
                    val current = JSONArray(prefs.getString("pending", "[]"))
                    val remaining = JSONArray()
                    for (i in 0 until current.length()) {
                        val event = current.getJSONObject(i)
                        if (!acknowledged.contains(event.getString("client_event_id"))) remaining.put(event)
                    }
                    prefs.edit().putString("pending", remaining.toString()).apply()
                }
            }
        }
    }
}
