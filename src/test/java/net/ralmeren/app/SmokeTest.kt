package net.ralmeren.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SmokeTest : AppTest() {
    @Test fun hostSignsIn() {
        assertEquals(null, signIn("host1", "hostpass"))
        assertTrue(RoomController.state.isHost)
    }
}
