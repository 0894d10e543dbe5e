package net.ralmeren.app

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Appends errors to a log file in the app's files dir (and logcat), with who was signed in.
 */
object ErrorReporter {
    private const val TAG = "RalmeRen"
    private const val FILE = "error_log.txt"
    private val lastByTag = ConcurrentHashMap<String, Long>()
    @Volatile private var identity = ""

    /** Records an uncaught crash, then hands it to the handler that was there before. */
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try { report(app, "crash", "thread=${thread.name}", error) } catch (_: Throwable) {}
            previous?.uncaughtException(thread, error)
        }
    }

    fun report(context: Context, tag: String, message: String?, error: Throwable? = null) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val entry = buildString {
            append(stamp).append(" [").append(tag).append("] ")
            if (identity.isNotBlank()) append(identity).append(' ')
            append(message.orEmpty()).append('\n')
            if (error != null) append(Log.getStackTraceString(error)).append('\n')
        }
        Log.w(TAG, entry, error)
        synchronized(this) { File(context.filesDir, FILE).appendText(entry) }
    }

    /** Records the tag at most once per window; repeats inside it are dropped. */
    fun reportOnce(context: Context, tag: String, message: String?, error: Throwable?, windowMs: Long) {
        val now = System.currentTimeMillis()
        val last = lastByTag[tag]
        if (last != null && now - last < windowMs) return
        lastByTag[tag] = now
        report(context, tag, message, error)
    }

    fun setIdentity(username: String, agentName: String) { identity = "user=$username agent=$agentName" }

    fun clearIdentity() { identity = "" }
}
