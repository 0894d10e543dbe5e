package net.ralmeren.app

import android.os.Looper
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stand-in room server (stubs/server) on a free loopback port; the app is pointed at it. */
class StandIn(env: Map<String, String> = emptyMap()) : AutoCloseable {
    val dir: File = Files.createTempDirectory("standin").toFile()
    val manifest = File(dir, "version.json")
    val uploads = File(dir, "uploads")
    val url: String
    private val proc: Process

    init {
        manifest.writeText(File("stubs/server/public/app/version.json").readText())
        val pb = ProcessBuilder("node", "server.js").directory(File("stubs/server")).redirectErrorStream(true)
        pb.environment().putAll(mapOf("PORT" to "0", "UPDATE_MANIFEST" to manifest.path, "UPLOAD_DIR" to uploads.path) + env)
        proc = pb.start()
        val out = proc.inputStream.bufferedReader()
        val line = out.readLine() ?: error("stand-in server did not start")
        url = Regex("http://\\S+").find(line)?.value ?: error(line)
        thread(isDaemon = true) { out.forEachLine { } }
        System.setProperty("ralmeren.server", url)
    }

    override fun close() { proc.destroy(); proc.waitFor(); dir.deleteRecursively() }
}

/** Another phone of the room, signed in straight through Socket.IO; it records what it is sent. */
class Phone(server: StandIn, user: String, pass: String) : AutoCloseable {
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val socket: Socket = IO.socket(server.url)
    val login: JSONObject

    init {
        listOf("room_state", "host_ready", "meeting_ended", "force_mute", "force_speaker", "force_logout")
            .forEach { ev -> socket.on(ev) { a -> events += ev to a.firstOrNull() } }
        socket.connect()
        login = call("app_login", JSONObject().put("user", user).put("pass", pass).put("deviceId", "test-$user"))
    }

    val id: String get() = login.optString("username").let { name -> userId(name) }
    fun userId(name: String): String = (events.last { it.first == "room_state" }.second as JSONObject)
        .getJSONArray("users").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("username") == name }.getString("id") }

    fun emit(event: String, body: JSONObject = JSONObject()) { socket.emit(event, body) }

    fun call(event: String, body: JSONObject = JSONObject()): JSONObject {
        val reply = ArrayBlockingQueue<JSONObject>(1)
        socket.emit(event, body, Ack { a -> reply.put(a.firstOrNull() as? JSONObject ?: JSONObject()) })
        return reply.poll(5, TimeUnit.SECONDS) ?: error("no answer to $event")
    }

    fun got(event: String) = events.count { it.first == event }

    override fun close() { socket.disconnect(); socket.off() }
}

/** Runs the main looper, as the phone would, until cond holds. */
fun waitUntil(timeoutMs: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(15)
    }
}

/** A test against a fresh stand-in server; the app's one session is closed after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandIn
    open val serverEnv: Map<String, String> = emptyMap()

    @Before fun startServer() {
        // FileProvider keeps the paths of the first test's data dir; each test has its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
        server = StandIn(serverEnv)
    }

    @After fun closeSession() {
        // The server goes first: an answer to a login still in flight must not sign in the next test.
        server.close()
        shadowOf(Looper.getMainLooper()).idle()
        RoomController.leave()
        RoomController::class.java.getDeclaredField("live").apply { isAccessible = true }.set(RoomController, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs the app in as name and waits for the answer. */
    fun signIn(name: String, pass: String): String? {
        var result: String? = "pending"
        RoomController.login(name, pass) { result = it }
        // A good login is followed by the server's room state; a later one must not overwrite the test's.
        waitUntil { result != "pending" && (result != null || RoomController.state.participants.isNotEmpty()) }
        return result
    }
}

/** A phone that has accepted the terms, finished onboarding and granted the microphone. */
fun readyPhone() {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    app.getSharedPreferences("ra_terms", 0).edit().putBoolean("accepted", true).commit()
    app.getSharedPreferences("ra_onboard", 0).edit().putBoolean("done", true).commit()
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
}

/** The class name of the next activity that activity started, without taking it off the list. */
fun nextStarted(activity: android.app.Activity): String? =
    shadowOf(activity).peekNextStartedActivity()?.component?.className

/** The dialog shown last, and the EditTexts in it. */
fun lastDialog(): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()

fun android.app.Dialog.edits(): List<android.widget.EditText> {
    val found = mutableListOf<android.widget.EditText>()
    fun walk(v: android.view.View) {
        if (v is android.widget.EditText) found += v
        if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
    }
    walk(window!!.decorView)
    return found
}

fun android.app.Dialog.press(which: Int) {
    (this as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks item i of the list dialog. */
fun android.app.Dialog.choose(i: Int) {
    val list = (this as androidx.appcompat.app.AlertDialog).listView
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text of each shown item of a RecyclerView, laid out on a phone-sized screen. */
fun rows(list: androidx.recyclerview.widget.RecyclerView): List<android.view.View> {
    val spec = { px: Int -> android.view.View.MeasureSpec.makeMeasureSpec(px, android.view.View.MeasureSpec.EXACTLY) }
    list.measure(spec(1080), spec(1920)); list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it) }
}
