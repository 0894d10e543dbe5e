/*
 * Keeps one process-wide session made of a Socket.IO connection to the server, a lazily built
 * LiveAudio object for meeting audio, uploads of push-to-talk recordings, and a RoomState snapshot
 * that screens subscribe to. Screen actions change state, emit socket events and call publish,
 * which posts a snapshot to every listener on the main thread. Server events and most ack replies
 * are posted to the main handler before they touch state. attach must run before anything that
 * uses app. login builds the socket, the connect handler or login sends app_login, and onLogin
 * fills state and marks the session logged in; park and shutdown tear all of this down.
 */
package net.ralmeren.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the single account session: the socket, live audio, recording and the
 * state shown by the screens.
 */
object RoomController {
  /**
   * SupervisorJob keeps one failing launch from cancelling the others, and Main.immediate runs a
   * launched block at once when the caller is already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val main = Handler(Looper.getMainLooper())
  /**
   * A copy-on-write list lets a listener unsubscribe while publish is iterating.
   */
  private val listeners = CopyOnWriteArrayList<(RoomState) -> Unit>()
  private val http = OkHttpClient()

  /**
   * Set by attach; any call that reaches app before attach throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var app: RalmeRenApp
  private var socket: Socket? = null
  private var live: LiveAudio? = null
  private var user = ""
  private var pass = ""
  /**
   * uploadToken, liveUrl and liveToken come from a successful login reply and stay blank until
   * then; connectLive and upload refuse blank values.
   */
  private var uploadToken = ""
  private var liveUrl = ""
  private var liveToken = ""
  var loggedIn = false
    private set
  private var meetingUiActive = false
  /**
   * Callback of the login in flight; onLogin calls it once and clears it, and the connect handler
   * treats non-null as a login still waiting.
   */
  private var pending: ((String?) -> Unit)? = null
  /**
   * Delayed recording stop after a push-to-talk release, kept so cancelRecStop can remove it.
   */
  private var recStop: Runnable? = null

  var state: RoomState = RoomState()
    private set

  fun attach(application: RalmeRenApp) { app = application }

  /**
   * The new listener gets the current state synchronously, and the returned function removes it.
   */
  fun subscribe(listener: (RoomState) -> Unit): () -> Unit {
    listeners += listener
    listener(state)
    return { listeners -= listener }
  }

  /**
   * If the socket is already connected the login goes out now; otherwise the connect handler sends
   * it. A second login before the reply replaces the first callback, which is then never called.
   */
  fun login(name: String, password: String, done: (String?) -> Unit) {
    user = name.trim()
    pass = password
    pending = done
    state = RoomState()
    ensureSocket()
    if (socket?.connected() == true) sendLogin() else socket?.connect()
  }

  /** Signs out and forgets the saved login. */
  fun leave() {
    // The logout event is emitted before shutdown, which disconnects and clears the socket.
    socket?.emit("app_logout")
    forget()
    shutdown(ended = true)
  }

  /** Signs in again with the saved login, if there is one. */
  fun resume(done: (String?) -> Unit) {
    // done(null) means signed in; "sign-in" tells the caller that no saved login exists.
    if (loggedIn) { done(null); return }
    val saved = remembered()
    if (saved == null) { done("sign-in"); return }
    login(saved.first, saved.second, done)
  }

  /**
   * Take the phone off the active device without deleting the saved login.
   */
  fun park() {
    if (!loggedIn) return
    finishCapture()
    scope.launch { live?.disconnect() }
    try { app.stopService(Intent(app, KeepAliveService::class.java)) } catch (_: Exception) {}
    socket?.disconnect()
    // off removes every handler and the null lets ensureSocket build a new socket with new
    // handlers; user, pass and the saved login are kept for resume.
    socket?.off()
    socket = null
    loggedIn = false; meetingUiActive = false
    live = null
    state = RoomState()
    publish()
  }

  /** Tells the server whether the meeting screen is open; closing it leaves live audio. */
  fun setMeetingUi(on: Boolean) {
    if (!loggedIn) return
    // onLogin and host_ready read this flag to decide whether to join audio on their own.
    meetingUiActive = on
    socket?.emit("meeting_ui", JSONObject().put("on", on))
    if (!on) {
      cancelRecStop(); finishCapture()
      scope.launch { live?.disconnect() }
      socket?.emit("live_left")
      state = state.copy(
        joining = false, audioConnected = false, micLive = false,
        pttActive = false
      )
      publish()
    }
  }

  fun connectLive() {
    // A paused listener joins only after togglePause resumes.
    if (state.audioPaused) return
    if (liveUrl.isBlank() || liveToken.isBlank()) { toast("Audio is not configured."); return }
    // joining is set before the coroutine and cleared on both the success and the failure path.
    state = state.copy(joining = true, reconnecting = false); publish()
    scope.launch {
      try {
        audio().connect(liveUrl, liveToken)
        audio().setSpeaker(state.speakerOn)
        socket?.emit("live_joined")
        state = state.copy(
          connected = true, joining = false, audioConnected = true,
          reconnecting = false, meetingLive = true
        )
      } catch (ex: Exception) {
        // On failure the server is not told live_joined and the meeting flags stay as they were.
        ErrorReporter.report(app, "audio", ex.message, ex)
        toast(ex.message ?: "Could not join audio."); state = state.copy(joining = false)
      }
      publish()
    }
  }

  /**
   * Marks the meeting live locally before the server answers; later room_state events overwrite
   * meetingLive.
   */
  fun startMeeting() { socket?.emit("start_meeting"); state = state.copy(joining = true, meetingLive = true); publish(); connectLive() }
  fun endMeeting() { finishCapture(); socket?.emit("end_meeting"); scope.launch { audio().disconnect() }; state = state.copy(connected=false, joining=false, audioConnected=false, meetingLive=false, micLive=false, pttActive=false); publish() }
  fun listenAll() { socket?.emit("listen_all"); toast("Speaker on for all users") }
  fun listenUser(id: String) { socket?.emit("listen_user", JSONObject().put("userId", id)); toast("Speaker on") }
  fun muteAll() { socket?.emit("mute_all"); toast("All muted") }
  fun unmuteAll() { socket?.emit("unmute_all"); toast("All unmuted") }
  fun logoutAll() { socket?.emit("logout_all"); toast("Users logged out") }

  fun toggleMic() {
    // There is no mic to open without a live meeting.
    if (!state.meetingLive) return
    // Example: micLive false becomes true, so the mic opens, the server hears speaking true, any
    // pending delayed stop is cancelled and a capture begins; toggling back finishes and uploads
    // the capture at once.
    val next = !state.micLive
    state = state.copy(micLive = next)
    scope.launch { audio().setMic(next) }
    socket?.emit("speaking", JSONObject().put("speaking", next))
    if (next) { cancelRecStop(); beginCapture() } else { cancelRecStop(); finishCapture() }
    publish()
  }

  fun togglePause() {
    // The host cannot pause.
    if (state.isHost) return
    // Before the host has opened a meeting there is no meeting to pause.
    if (!state.audioPaused && !state.meetingLive) {
      toast("Waiting for host")
      return
    }
    if (!state.audioPaused) {
      // Pausing leaves live audio entirely.
      if (state.pttActive) userPtt(false)
      cancelRecStop(); finishCapture()
      scope.launch { audio().disconnect() }
      state = state.copy(
        audioConnected = false, micLive = false, pttActive = false,
        audioPaused = true
      )
      publish()
    } else {
      state = state.copy(audioPaused = false); publish()
      // If the meeting is not live, host_ready rejoins later as long as the meeting screen is
      // open.
      if (state.meetingLive) connectLive()
    }
  }

  fun userPtt(down: Boolean) {
    // Ignored with no live meeting, while the host has muted this user, before a login reply has
    // set connected, or while paused.
    if (!state.meetingLive || state.hostMuted || !state.connected || state.audioPaused) return
    state = state.copy(micLive = down, pttActive = down)
    scope.launch { audio().setMic(down) }
    socket?.emit("speaking", JSONObject().put("speaking", down))
    // After release, recording continues for 5 s before finishCapture uploads it; a new press
    // within that time cancels the stop and calls beginCapture again.
    if (down) { cancelRecStop(); beginCapture() } else scheduleUserRecStop()
    publish()
  }

  /**
   * The server is told "S" when the speaker is on and "E" otherwise; refreshAudio sends the same
   * values.
   */
  fun toggleSpeaker() { val next = !state.speakerOn; audio().setSpeaker(next); state = state.copy(speakerOn=next); socket?.emit("set_audio_out", JSONObject().put("audioOut", if (next) "S" else "E")); publish() }
  fun refreshAudio() { audio().setSpeaker(state.speakerOn); socket?.emit("set_audio_out", JSONObject().put("audioOut", if (state.speakerOn) "S" else "E")); publish() }

  /** Return the phone to its normal audio mode unless a live room still uses it. */
  fun restoreCallAudio() {
    val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // A live room keeps its current output choice.
    if (loggedIn && state.meetingLive && !state.audioPaused) {
      // Returns only when a LiveAudio exists; without one the phone still falls through to normal
      // mode.
      live?.let { liveAudio ->
        liveAudio.setSpeaker(state.speakerOn)
        return
      }
    }

    manager.mode = AudioManager.MODE_NORMAL
    // From Android 12 the communication device is cleared; older versions switch the speakerphone
    // off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try { manager.clearCommunicationDevice() } catch (_: Exception) {}
    } else {
      @Suppress("DEPRECATION")
      manager.isSpeakerphoneOn = false
    }
  }

  fun setUserMute(id: String, mute: Boolean) { socket?.emit("set_mute", JSONObject().put("userId", id).put("mute", mute)) }
  /**
   * Example: three participants all muted sends unmute_all; an empty list or any unmuted
   * participant sends mute_all.
   */
  fun toggleMuteAll() { val people=state.participants; socket?.emit(if (people.isNotEmpty() && people.all{it.muted}) "unmute_all" else "mute_all") }
  fun allowNewPhone(userId: String, done: (String?) -> Unit) = hostUser("flag", userId, JSONObject().put("flag","C"), done)
  fun hostUser(act: String, userId: String, extra: JSONObject = JSONObject(), done: (String?) -> Unit) {
    extra.put("act", act).put("userId", userId)
    // A reply info of "ok" maps to null for success and any other info text is passed on as the
    // error; a reply that is not a JSON object gives the default message.
    socket?.emit("host_user", extra, Ack { args -> val r=(args.firstOrNull() as? JSONObject)?.optString("info"); main.post { done(if (r=="ok") null else r ?: "Could not update user.") } })
  }
  fun listRoomUsers(done: (List<Participant>) -> Unit) {
    // Without a socket the callback gets an empty list at once.
    val current = socket ?: run { done(emptyList()); return }
    current.emit("room_users", JSONObject(), Ack { args ->
      val json = args.firstOrNull() as? JSONObject
      val arr = json?.optJSONArray("users") ?: JSONArray()
      // These rows fill speaking false, audioOut "" and live false, and they add the password,
      // online and device fields that applyRoom does not pass.
      val rows = List(arr.length()) { i -> arr.getJSONObject(i).let { Participant(it.optString("id"), it.optString("username"), it.optString("party"), it.optBoolean("muted"), false, "", false, it.optString("flag"), it.optString("password"), it.optBoolean("online"), it.optString("device")) } }
      main.post { done(rows) }
    })
  }
  fun createUser(username: String, password: String, party: String, done: (String?) -> Unit) {
    socket?.emit("create_user", JSONObject().put("username", username).put("password", password).put("party", party), Ack { args ->
      val r=(args.firstOrNull() as? JSONObject)?.optString("info"); main.post { done(if (r=="ok") null else r ?: "Could not add user.") }
    })
  }
  fun changePassword(old: String, next: String, done: (String?) -> Unit) {
    socket?.emit("change_password", JSONObject().put("old", old).put("next", next), Ack { args ->
      val r=(args.firstOrNull() as? JSONObject)?.optString("info")
      // The in-memory and saved passwords follow, so a reconnect login and the next start use the new one.
      if (r=="ok") { pass=next; remember(user, next) }
      main.post { done(if (r=="ok") null else r ?: "Could not change password.") }
    })
  }

  fun toast(message: String) {
    state = state.copy(toast = message); publish()
    // The toast is cleared only if the same text is still showing after 2.2 s, so a newer toast is
    // not cut short.
    main.postDelayed({ if (state.toast == message) { state = state.copy(toast=null); publish() } }, 2200)
  }

  /**
   * Created once and cached in live. Example of the link callback: "reconnecting" while
   * l.connected is true gives audioConnected true and reconnecting true and leaves joining
   * unchanged; "disconnected" gives audioConnected false.
   */
  fun audio(): LiveAudio = live ?: LiveAudio(app).also { l ->
    l.setOnLink { status -> main.post {
      val connected = status == "connected" || l.connected
      state = state.copy(
        joining = if (connected && status != "reconnecting") false else state.joining,
        audioConnected = connected && status != "disconnected",
        reconnecting = status == "reconnecting"
      )
      publish()
    } }
    live = l
  }

  /**
   * Built once per session; park and shutdown clear socket so the next login builds a fresh one.
   */
  private fun ensureSocket() {
    if (socket != null) return
    val opts = IO.Options().apply {
      // Retries without limit, with the delay growing from 1 s up to 8 s, and a 20 s connect
      // timeout.
      reconnection = true; reconnectionAttempts = Int.MAX_VALUE
      reconnectionDelay = 1000; reconnectionDelayMax = 8000; timeout = 20000
    }
    val s = IO.socket(Config.SERVER_URL, opts)
    // Each reconnect sends app_login again, with restore true once logged in.
    s.on(Socket.EVENT_CONNECT) { main.post { if (loggedIn || pending != null) sendLogin() } }
    s.on(Socket.EVENT_DISCONNECT) { main.post { if (loggedIn) { state = state.copy(connected=false, reconnecting=true); publish() } } }
    s.on("room_state") { a -> val j = a.firstOrNull() as? JSONObject ?: return@on; main.post { applyRoom(j) } }
    // A listener with the meeting screen open who is not paused joins audio on their own when the
    // host becomes ready.
    s.on("host_ready") { main.post { state = state.copy(reconnecting = false, meetingLive = true, hostOnline = true); if (!state.isHost && meetingUiActive && !state.audioPaused) connectLive(); publish() } }
    s.on("meeting_ended") { main.post { finishCapture(); scope.launch { live?.disconnect() }; state = state.copy(joining=false, audioConnected=false, meetingLive=false, hostOnline=false, micLive=false, pttActive=false, audioPaused=false); publish() } }
    // Hosts ignore force_mute, and an unmute only clears hostMuted without reopening the mic.
    s.on("force_mute") { a -> val mute=(a.firstOrNull() as? JSONObject)?.optBoolean("mute") == true; main.post { if (!state.isHost) { if (mute) scope.launch { live?.setMic(false) }; state = state.copy(hostMuted = mute, micLive = if (mute) false else state.micLive, pttActive = if (!mute) state.pttActive else false); publish() } } }
    s.on("force_speaker") { main.post { audio().setSpeaker(true); state = state.copy(speakerOn=true); publish() } }
    // Ends the session like leave does, including forgetting the saved login.
    s.on("force_logout") { main.post { ErrorReporter.reportOnce(app, "force_logout", "user=$user", null, 10_000); shutdown(ended = true) } }
    socket = s
  }

  private fun sendLogin() {
    // Identify the phone to the server by its Android ID.
    @Suppress("HardwareIds")
    val id = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "android"
    val body = JSONObject().put("user", user).put("pass", pass).put("deviceId", id)
      .put("appVer", "1.19").put("restore", loggedIn)
    socket?.emit("app_login", body, Ack { args ->
      val r=args.firstOrNull() as? JSONObject
      main.post { onLogin(r) }
    })
  }

  private fun onLogin(r: JSONObject?) {
    // A missing reply gives "", which is handled as a failure with the default message.
    val info = r?.optString("info") ?: ""
    if (info == "ok" && r != null) {
      val lk=r.optJSONObject("livekit"); liveUrl=lk?.optString("url") ?: ""; liveToken=lk?.optString("token") ?: ""; uploadToken=r.optString("uploadToken")
      val host=r.optBoolean("host")
      // A paused listener stays paused when the session is restored.
      val restoredPaused = loggedIn && state.audioPaused && !host
      // A restored session keeps its speaker choice; a new one starts on speaker.
      val restoredSpeaker = if (loggedIn) state.speakerOn else true
      // The whole state is replaced, so participants, toast and any field not listed return to
      // their defaults until the next room_state.
      state = RoomState(
        connected=true, isHost=host,
        username=r.optString("username"), party=r.optString("party"), agentName=r.optString("agentName"),
        room=r.optString("room"), helpline=r.optString("helpline"), message=r.optString("message"),
        expiry=r.optString("expiry"), daysLeft=if (r.isNull("daysLeft")) null else r.optInt("daysLeft"),
        allowRecording=r.optBoolean("allowRecording", true), partyOnly=r.optBoolean("partyOnly", true),
        hostMuted=r.optBoolean("muted"), meetingLive=r.optBoolean("meetingLive"), hostOnline=r.optBoolean("hostOnline"),
        speakerOn=restoredSpeaker,
        audioPaused=restoredPaused
      )
      loggedIn=true
      remember(user, pass)
      ErrorReporter.setIdentity(state.username, state.agentName)
      // Started after every successful login, restores included; park and shutdown stop it.
      ContextCompat.startForegroundService(app, Intent(app, KeepAliveService::class.java))
      pending?.invoke(null); pending=null
      // After a restore login the meeting screen flag is sent again before audio is rejoined.
      if (meetingUiActive) socket?.emit("meeting_ui", JSONObject().put("on", true))
      if (meetingUiActive && state.meetingLive && !restoredPaused) connectLive()
      publish()
    } else {
      val msg=info.ifBlank { "Could not sign in." }
      ErrorReporter.report(app, "login_failed", "user=$user: $msg")
      // A failed restore ends the session and forgets the saved login, while a failed first login
      // is only reported to the caller.
      if (loggedIn) { toast(msg); shutdown(ended=true); return }
      pending?.invoke(msg); pending=null
    }
  }

  private fun applyRoom(j: JSONObject) {
    val arr=j.optJSONArray("users") ?: JSONArray()
    // The server sends muted, speaking and live as integers where 1 means true; audioOut defaults
    // to "S".
    val people=List(arr.length()){ i -> val u=arr.getJSONObject(i); Participant(u.optString("id"), u.optString("username"), u.optString("party"), u.optInt("muted")==1, u.optInt("speaking")==1, u.optString("audioOut","S"), u.optInt("live")==1, u.optString("flag")) }
    val meetingLive=j.optBoolean("meetingLive"); val hostOnline=j.optBoolean("hostOnline")
    // partyOnly keeps its current value when the update leaves it out.
    state = state.copy(connected=true, reconnecting=false, partyOnly=if (j.has("partyOnly")) j.optBoolean("partyOnly") else state.partyOnly, meetingLive=meetingLive, hostOnline=hostOnline, participants=people)
    publish()
  }
  private fun cancelRecStop(){ recStop?.let(main::removeCallbacks); recStop=null }
  /**
   * The runnable clears its own reference before finishing, so a later cancelRecStop finds nothing
   * left to remove.
   */
  private fun scheduleUserRecStop(){ cancelRecStop(); recStop=Runnable{ recStop=null; finishCapture() }; main.postDelayed(recStop!!, 5000) }
  /**
   * Each file the recorder hands to the callback is uploaded.
   */
  private fun beginCapture(){ if (state.allowRecording) PttRecorder.start(app){ upload(it) } }
  fun flushCapture(){ if (state.allowRecording) upload(PttRecorder.checkpoint()) }
  /**
   * Whatever stop returns is passed to upload, which ignores null.
   */
  private fun finishCapture(){ cancelRecStop(); upload(PttRecorder.stop()) }
  /**
   * Nothing is sent without a file, with recording disallowed, or without an upload token. The
   * request runs on the IO dispatcher; a refused upload fails like a lost connection, and the
   * failure toast goes back to the main thread.
   */
  private fun upload(file: File?){ if (file==null || !state.allowRecording || uploadToken.isBlank()) return; scope.launch(Dispatchers.IO) { try{ val req=Request.Builder().url("${Config.SERVER_URL}/api/app/recording").header("Authorization","Bearer $uploadToken").post(file.asRequestBody("audio/wav".toMediaType())).build(); http.newCall(req).execute().use { check(it.isSuccessful) { "HTTP ${it.code}" } } }catch(e:Exception){ ErrorReporter.reportOnce(app, "recording_upload_failed", e.message, e, 30_000); withContext(Dispatchers.Main){ toast("Could not upload recording.") } } } }

  /**
   * ended true forgets the saved login and sets sessionEnded in the fresh state; every caller here
   * passes true.
   */
  private fun shutdown(ended: Boolean) {
    finishCapture(); scope.launch { live?.disconnect() }
    app.stopService(Intent(app, KeepAliveService::class.java))
    socket?.disconnect(); socket?.off(); socket=null; loggedIn=false; meetingUiActive=false
    user=""; pass=""; if (ended) forget()
    ErrorReporter.clearIdentity()
    state = RoomState(sessionEnded = ended); publish()
  }

  private fun prefs()=app.getSharedPreferences("ra_session", Context.MODE_PRIVATE)
  private fun remember(name: String, password: String){ prefs().edit().putString("user",name).putString("pass",password).apply() }
  private fun forget(){ prefs().edit().clear().apply() }
  private fun remembered(): Pair<String,String>? {
    val u=prefs().getString("user","").orEmpty(); val p=prefs().getString("pass","").orEmpty()
    // A blank user or a blank password counts as no saved login.
    return if (u.isBlank() || p.isBlank()) null else u to p
  }

  /**
   * The state is read before posting, so listeners get the value from the moment of publish even
   * if state changes before the post runs.
   */
  fun publish(){ val s=state; main.post{ listeners.forEach { it(s) } } }
}
