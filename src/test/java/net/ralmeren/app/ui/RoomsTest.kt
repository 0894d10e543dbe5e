/*
 * Runs the host and user room screens with Phone clients for the other accounts and waits on
 * server round trips with waitUntil. The host room test follows one ordered script. It checks each
 * command's effect through the counts of events each user phone has received and through the
 * grid's tile texts, so later counts include earlier commands. The second test adds an account,
 * allows it a new phone from the header list and signs that phone in. The third checks
 * push-to-talk against the host's mute, and pausing of listening.
 */
package net.ralmeren.app.ui

import android.content.DialogInterface
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.ralmeren.app.AppTest
import net.ralmeren.app.Phone
import net.ralmeren.app.R
import net.ralmeren.app.RoomController
import net.ralmeren.app.choose
import net.ralmeren.app.edits
import net.ralmeren.app.lastDialog
import net.ralmeren.app.press
import net.ralmeren.app.rows
import net.ralmeren.app.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class RoomsTest : AppTest() {
    /**
     * Each grid row becomes title:subtitle, so the whole grid compares as one list in row order.
     */
    private fun tiles(a: HostRoomActivity) = rows(a.findViewById<RecyclerView>(R.id.userGrid)).map {
        it.findViewById<TextView>(R.id.tileTitle).text.toString() + ":" + it.findViewById<TextView>(R.id.tileSub).text
    }
    private fun click(a: HostRoomActivity, id: Int) = a.findViewById<View>(id).performClick()

    @Test fun hostRoomShowsTilesAndCommandsTheUsers() {
        assertEquals(null, signIn("host1", "hostpass"))
        Phone(server, "user1", "pass1").use { u1 ->
            Phone(server, "user2", "pass2").use { u2 ->
                val screen = Robolectric.buildActivity(HostRoomActivity::class.java).setup()
                val room = screen.get()
                val audio = room.getSystemService(AudioManager::class.java)
                // got gives how many events of a name a phone has received; the room must be on
                // audio and user1 must have had host_ready exactly once.
                waitUntil { RoomController.state.audioConnected && u1.got("host_ready") == 1 }
                // While the host room is open the audio mode is in-communication; the end of the
                // test checks it is back to normal after destroy.
                assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
                u1.emit("speaking", JSONObject().put("speaking", true))
                // An audioOut of E shows on user2's tile as Earpiece, and speaking true shows on
                // user1's as Talking.
                u2.emit("set_audio_out", JSONObject().put("audioOut", "E"))
                waitUntil { tiles(room) == listOf("user1:Talking", "user2:Earpiece") }

                click(room, R.id.muteAllBtn)
                waitUntil { u2.got("force_mute") == 1 && tiles(room) == listOf("user1:Muted", "user2:Muted") }
                rows(room.findViewById(R.id.userGrid))[0].performClick()
                lastDialog().choose(0)
                // The count of 2 includes the force_mute that mute-all already sent.
                waitUntil { u1.got("force_mute") == 2 && tiles(room)[0] == "user1:Speaker" }
                rows(room.findViewById(R.id.userGrid))[1].performClick()
                lastDialog().choose(1)
                waitUntil { u2.got("force_speaker") == 1 }
                click(room, R.id.listenAllBtn)
                // user2's count of 2 includes the force_speaker from its own tile choice above.
                waitUntil { u1.got("force_speaker") == 1 && u2.got("force_speaker") == 2 }

                click(room, R.id.logoutAllBtn)
                waitUntil { u1.got("force_logout") == 1 && u2.got("force_logout") == 1 }
                click(room, R.id.endMeetingBtn)
                waitUntil { u1.got("meeting_ended") == 1 }
                // Ending the meeting clears meetingLive in the controller and finishes the host
                // room.
                assertFalse(RoomController.state.meetingLive)
                assertTrue(room.isFinishing)
                // The audio mode is checked only after destroy, since finishing alone does not run
                // the activity's teardown under Robolectric.
                screen.destroy()
                assertEquals(AudioManager.MODE_NORMAL, audio.mode)
            }
        }
    }

    @Test fun hostAddsAUserAndAllowsANewPhone() {
        assertEquals(null, signIn("host1", "hostpass"))
        val room = Robolectric.buildActivity(HostRoomActivity::class.java).setup().get()
        click(room, R.id.addUserBtn)
        // The add-user dialog's three fields take the username, the password and a third value,
        // here Party C, which later shows in the phone list and as flag C.
        lastDialog().edits().let { it[0].setText("user3"); it[1].setText("pass3"); it[2].setText("Party C") }
        lastDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "User added" }

        click(room, R.id.headerActionBtn)
        // The phone list comes back from the server, so the test waits for a showing dialog with
        // three items.
        waitUntil { ShadowToast.shownToastCount() >= 1 && lastDialog().isShowing && lastDialogItems().size == 3 }
        assertTrue(lastDialogItems()[2].startsWith("user3 (Party C) · offline"))
        // Item 2 is user3; the positive button then sends the allowance.
        lastDialog().choose(2)
        lastDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "New phone allowed" }
        // The participant list updates from the server, so the new flag is polled rather than read
        // at once.
        waitUntil { RoomController.state.participants.first { it.username == "user3" }.flag == "C" }
        // A fresh phone for user3 can then sign in, with info ok.
        assertEquals("ok", Phone(server, "user3", "pass3").use { it.login.optString("info") })
    }

    private fun lastDialogItems(): List<String> {
        // Reads the item labels from the AlertDialog's ListView adapter; a dialog without a list
        // gives an empty list.
        val list = (lastDialog() as androidx.appcompat.app.AlertDialog).listView ?: return emptyList()
        return (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() }
    }

    @Test fun userRoomTalksWhileHeldUnlessMutedAndPausesListening() {
        assertEquals(null, signIn("user1", "pass1"))
        Phone(server, "host1", "hostpass").use { host ->
            host.emit("start_meeting")
            waitUntil { RoomController.state.meetingLive }
            val room = Robolectric.buildActivity(UserRoomActivity::class.java).setup().get()
            // The mute-all control is hidden in the user room.
            assertEquals(View.GONE, room.findViewById<View>(R.id.muteAllBtn).visibility)
            waitUntil { RoomController.state.audioConnected }
            val mic = room.findViewById<View>(R.id.micBtn)
            // Sends a bare touch at 0,0 with the given action; down and up stand for holding and
            // releasing the mic button.
            val touch = { action: Int -> mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)) }

            host.emit("set_mute", JSONObject().put("userId", host.userId("user1")).put("mute", true))
            waitUntil { RoomController.state.hostMuted }
            touch(MotionEvent.ACTION_DOWN)
            // While host-muted, pressing the mic does not start push-to-talk.
            assertFalse(RoomController.state.pttActive)
            touch(MotionEvent.ACTION_UP)

            host.emit("set_mute", JSONObject().put("userId", host.userId("user1")).put("mute", false))
            waitUntil { !RoomController.state.hostMuted }
            touch(MotionEvent.ACTION_DOWN)
            // Unmuted, the press takes effect at once: push-to-talk and the microphone are both on
            // before any wait.
            assertTrue(RoomController.state.pttActive && RoomController.state.micLive)
            // events holds name and payload pairs; the host's room_state must contain speaking set
            // to 1.
            waitUntil { host.events.any { it.first == "room_state" && it.second.toString().contains("\"speaking\":1") } }
            touch(MotionEvent.ACTION_UP)
            assertFalse(RoomController.state.pttActive)

            room.findViewById<View>(R.id.headerActionBtn).performClick()
            // The first press pauses at once and drops the audio connection; the second reconnects
            // asynchronously, hence the wait.
            assertTrue(RoomController.state.audioPaused && !RoomController.state.audioConnected)
            room.findViewById<View>(R.id.headerActionBtn).performClick()
            waitUntil { RoomController.state.audioConnected && !RoomController.state.audioPaused }
        }
    }
}
