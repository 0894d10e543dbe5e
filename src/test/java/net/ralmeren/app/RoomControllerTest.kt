package net.ralmeren.app

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class RoomControllerTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun saved() = app.getSharedPreferences("ra_session", 0).getString("user", null)

    @Test fun signInFillsStateSavesLoginAndResumes() {
        assertEquals("Wrong username or password.", signIn("host1", "nope"))
        assertFalse(RoomController.loggedIn)

        assertEquals(null, signIn("host1", "hostpass"))
        val s = RoomController.state
        assertTrue(s.isHost && s.connected)
        assertEquals(listOf("host1", "Agent Kim", "alpha", "2099-12-31"), listOf(s.username, s.agentName, s.room, s.expiry))
        assertTrue(s.daysLeft!! > 0)
        assertEquals("host1", saved())
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Parked: off the server, the saved login stays and signs in again.
        RoomController.park()
        assertFalse(RoomController.loggedIn)
        var resumed: String? = "pending"
        RoomController.resume { resumed = it }
        waitUntil { resumed != "pending" }
        assertEquals(null, resumed)
        assertTrue(RoomController.state.isHost)

        RoomController.leave()
        assertEquals(null, saved())
        RoomController.resume { resumed = it }
        assertEquals("sign-in", resumed)
    }

    @Test fun serverCommandsChangeTheState() {
        assertEquals(null, signIn("user1", "pass1"))
        Phone(server, "host1", "hostpass").use { host ->
            waitUntil { RoomController.state.hostOnline }
            assertEquals(listOf("user1", "user2"), RoomController.state.participants.map { it.username })

            host.emit("start_meeting")
            waitUntil { RoomController.state.meetingLive }
            // The meeting screen is closed, so the user does not join audio by itself.
            assertFalse(RoomController.state.joining)

            host.emit("set_mute", JSONObject().put("userId", host.userId("user1")).put("mute", true))
            waitUntil { RoomController.state.hostMuted }
            waitUntil { RoomController.state.participants.first { it.username == "user1" }.muted }

            host.emit("end_meeting")
            waitUntil { !RoomController.state.meetingLive }

            host.emit("logout_all")
            waitUntil { RoomController.state.sessionEnded }
            assertFalse(RoomController.loggedIn)
            assertEquals(null, saved())
        }
    }

    @Test fun keepAliveServiceRunsInTheForegroundAndParksWhenRemoved() {
        assertEquals(null, signIn("user1", "pass1"))
        val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        service.onTaskRemoved(Intent())
        assertFalse(RoomController.loggedIn)
        assertEquals("user1", saved())
    }

    @Test fun errorLogKeepsOneReportPerWindowAndRecordsCrashes() {
        val log = File(app.filesDir, "error_log.txt")
        ErrorReporter.setIdentity("user1", "Agent Kim")
        ErrorReporter.reportOnce(app, "upload", "first", IllegalStateException("boom"), 60_000)
        ErrorReporter.reportOnce(app, "upload", "second", null, 60_000)
        ErrorReporter.clearIdentity()
        ErrorReporter.report(app, "other", "third")
        val text = log.readText()
        assertTrue(text.contains("[upload] user=user1 agent=Agent Kim first"))
        assertTrue(text.contains("IllegalStateException: boom"))
        assertFalse(text.contains("second"))
        assertTrue(text.contains("[other] third"))

        var handedOn: Throwable? = null
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            ErrorReporter.install(app)
            val crash = RuntimeException("crashed")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(crash, handedOn)
            assertTrue(log.readText().contains("[crash]"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
