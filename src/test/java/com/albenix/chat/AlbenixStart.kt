/*
 * Runs the real application with its reporter aimed at a local TelemetryStub, queues and flushes
 * one WebView failure, and prints what the server accepted and what stayed queued. It makes no
 * assertions.
 */
package com.albenix.chat

import com.albenix.chat.stubs.TelemetryStub
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start: the real app in its host, reporting to the telemetry stand-in. Not in the default test run. */
@RunWith(RobolectricTestRunner::class)
class AlbenixStart {
    companion object {
        private val telemetry = TelemetryStub("local-apikey")

        @BeforeClass
        @JvmStatic
        fun pointTheEndpointAtTheStandIn() {
            // The property is set before Robolectric creates the application for the test method.
            System.setProperty("albenix.telemetry.endpoint", telemetry.url)
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as AlbenixApplication
        app.reporter.setConsent(true)
        app.reporter.reportWebViewFailure()
        // The apikey matches the one the stub was built with, so the event should be accepted and
        // leave the queue.
        app.reporter.flush("user-token", "local-apikey")
        awaitWorker(app.reporter)
        println("stand-in at ${telemetry.url} received: ${telemetry.events.values}")
        println("still queued: ${queue(app)}")
        telemetry.stop()
    }
}
