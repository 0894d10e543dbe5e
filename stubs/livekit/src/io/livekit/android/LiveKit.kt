// Stand-in for the LiveKit Android client SDK (io.livekit:livekit-android), whose WebRTC engine is
// native Android code that cannot load under Robolectric. Only the members that
// net.ralmeren.app.LiveAudio calls exist here, under the SDK's own names, so the real SDK can
// replace this folder on a phone. See stubs/livekit/README.md.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
