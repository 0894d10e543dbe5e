/*
 * Drives the user and host lobby screens under Robolectric against the server from AppTest, with
 * Phone objects acting as other signed-in accounts. The user test runs in a fixed order. The join
 * light stays red and start opens nothing until a host phone starts the meeting; then start opens
 * the user room. The password dialog rejects a wrong current password and accepts the right one,
 * and logout clears the controller and the stored session. The host test checks the host lobby's
 * two buttons, then that a user account opening the host lobby is sent to login.
 */
package net.ralmeren.app.ui

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import net.ralmeren.app.AppTest
import net.ralmeren.app.Phone
import net.ralmeren.app.R
import net.ralmeren.app.RoomController
import net.ralmeren.app.edits
import net.ralmeren.app.lastDialog
import net.ralmeren.app.nextStarted
import net.ralmeren.app.press
import net.ralmeren.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LobbyTest : AppTest() {
    /**
     * Compares lights by the drawable resource id Robolectric records for the ImageView, not by
     * pixels.
     */
    private fun light(a: UserLobbyActivity) =
        shadowOf(a.findViewById<ImageView>(R.id.joinLight).drawable).createdFromResId

    @Test fun userLobbyJoinsOnlyALiveMeetingChangesPasswordAndLogsOut() {
        assertEquals(null, signIn("user1", "pass1"))
        // setup() carries the activity through create, start and resume, so it has read the
        // signed-in state before the first assert.
        val lobby = Robolectric.buildActivity(UserLobbyActivity::class.java).setup().get()
        assertEquals("user1", lobby.findViewById<TextView>(R.id.welcomeName).text.toString())
        assertTrue(lobby.findViewById<TextView>(R.id.expiryText).text.contains("Dec 31, 2099"))
        assertEquals(R.drawable.red_light, light(lobby))
        lobby.findViewById<View>(R.id.startMeetingBtn).performClick()
        // While the light is red, the start button must start no activity.
        assertNull(nextStarted(lobby))

        Phone(server, "host1", "hostpass").use { host ->
            host.emit("start_meeting")
            // The meeting starts asynchronously through the server, so the test polls until the
            // light turns green.
            waitUntil { light(lobby) == R.drawable.green_light }
        }
        lobby.findViewById<View>(R.id.startMeetingBtn).performClick()
        assertEquals(UserRoomActivity::class.java.name, shadowOf(lobby).nextStartedActivity.component!!.className)

        lobby.findViewById<View>(R.id.resetPasswordBtn).performClick()
        // The first field takes the current password and the second the new one; bad is rejected
        // before new1 is tried.
        lastDialog().edits().let { it[0].setText("bad"); it[1].setText("new1") }
        lastDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Current password is wrong." }
        lobby.findViewById<View>(R.id.resetPasswordBtn).performClick()
        lastDialog().edits().let { it[0].setText("pass1"); it[1].setText("new1") }
        lastDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Password updated" }

        lobby.findViewById<View>(R.id.logoutBtn).performClick()
        lastDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, nextStarted(lobby))
        assertFalse(RoomController.loggedIn)
        // Logout must remove the user key from the ra_session preferences as well as reset the
        // controller.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("ra_session", 0).getString("user", null))
        // The new password is the one the server now takes.
        assertEquals(null, signIn("user1", "new1"))
    }

    @Test fun hostLobbyOpensTheHostRoomAndSendsOthersToLogin() {
        assertEquals(null, signIn("host1", "hostpass"))
        val lobby = Robolectric.buildActivity(HostLobbyActivity::class.java).setup().get()
        assertEquals("Start Meeting", lobby.findViewById<TextView>(R.id.startMeetingLabel).text.toString())
        lobby.findViewById<View>(R.id.startMeetingBtn).performClick()
        assertEquals(HostRoomActivity::class.java.name, shadowOf(lobby).nextStartedActivity.component!!.className)
        lobby.findViewById<View>(R.id.recordingsBtn).performClick()
        assertEquals(RecordingsActivity::class.java.name, nextStarted(lobby))

        // A user's phone is not let into the host lobby.
        RoomController.leave()
        assertEquals(null, signIn("user1", "pass1"))
        val other = Robolectric.buildActivity(HostLobbyActivity::class.java).setup().get()
        // The redirect and the finish both happen during setup, so a user never stays on the host
        // lobby.
        assertEquals(LoginActivity::class.java.name, nextStarted(other))
        assertTrue(other.isFinishing)
    }
}
