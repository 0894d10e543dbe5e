/*
 * Looks for a newer build and shows an update dialog that can download and install it. It runs an
 * optional Play in-app update check, then fetches a remote version manifest on a worker thread. A
 * dialog opens on the UI thread only when the remote versionCode is higher than the installed one
 * and an APK URL is given. The Update button downloads the APK on another worker thread, posts
 * progress back to the UI, and then launches the installer. On failure, fail puts the dialog into
 * a retry state.
 */
package net.ralmeren.app.update

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import kotlin.concurrent.thread
import net.ralmeren.app.Config
import net.ralmeren.app.ErrorReporter
import net.ralmeren.app.R

/**
 * Checks the remote update manifest in the background and, when a newer
 * version with an APK is available, shows the download/install dialog.
 */
object UpdateHost {
    /**
     * The Play check runs only when a launcher is passed. The manifest fetch always runs, and a
     * null result ends the thread with no UI.
     */
    fun checkAuto(activity: Activity, launcher: ActivityResultLauncher<IntentSenderRequest>? = null) {
        if (launcher != null) PlayInAppUpdater.check(activity, launcher)
        thread {
            val info = UpdateChecker.fetchRemoteVersion(Config.UPDATE_MANIFEST_URL)
                ?: return@thread
            // For example, remote 42 against local 41 with a blank apkUrl shows nothing, because
            // both conditions must hold.
            if (info.versionCode > UpdateChecker.localVersionCode(activity) && info.apkUrl.isNotBlank()) {
                activity.runOnUiThread {
                    // The network call may outlast the activity, so the dialog is shown only if
                    // the activity is still alive when the runnable executes.
                    if (!activity.isFinishing && !activity.isDestroyed) showUpdateDialog(activity, info)
                }
            }
        }
    }

    fun detach() = PlayInAppUpdater.clear()

    /**
     * Hands the same launcher to PlayInAppUpdater so a pending Play update can continue after the
     * activity returns.
     */
    fun resume(activity: Activity, launcher: ActivityResultLauncher<IntentSenderRequest>) =
        PlayInAppUpdater.resume(activity, launcher)

    // Update dialog: version change, release message, download progress and
    // status; both buttons are disabled while the download runs.
    private fun showUpdateDialog(activity: Activity, info: AppVersionInfo) {
        val dialog = Dialog(activity, R.style.Theme_RalmeRen_Dialog)
        dialog.setContentView(R.layout.dialog_update)
        dialog.setCanceledOnTouchOutside(false)
        // For a forced update, Back cannot close the dialog, and outside touches never close it in
        // any case.
        dialog.setCancelable(!info.force)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Converts 24dp to pixels. For example, a density of 2.75 gives 66px of side padding.
        val pad = (24 * activity.resources.displayMetrics.density).toInt()
        dialog.window?.decorView?.setPadding(pad, 0, pad, 0)

        val version = dialog.findViewById<TextView>(R.id.updateVersion)
        val message = dialog.findViewById<TextView>(R.id.updateMessage)
        val progress = dialog.findViewById<ProgressBar>(R.id.updateProgress)
        val status = dialog.findViewById<TextView>(R.id.updateStatus)
        val laterBtn = dialog.findViewById<TextView>(R.id.updateLaterBtn)
        val laterGap = dialog.findViewById<View>(R.id.updateBtnGap)
        val updateBtn = dialog.findViewById<TextView>(R.id.updateNowBtn)
        // Saved before any change so that a retry can restore the original colour list after fail
        // sets the danger colour.
        val statusColors = status.textColors

        version.text = "v${UpdateChecker.localVersionName(activity)}  →  v${info.versionName}"
        if (info.message.isBlank()) message.visibility = View.GONE else message.text = info.message
        // Hiding the gap as well as the button stops a forced dialog from showing empty space
        // beside Update.
        if (info.force) {
            laterBtn.visibility = View.GONE
            laterGap.visibility = View.GONE
        } else laterBtn.setOnClickListener { dialog.dismiss() }
        updateBtn.setOnClickListener {
            // Disabling both buttons stops a second download from starting and stops the user
            // closing the dialog mid-download.
            updateBtn.isEnabled = false
            updateBtn.alpha = 0.6f
            laterBtn.isEnabled = false
            progress.visibility = View.VISIBLE
            progress.progress = 0
            status.visibility = View.VISIBLE
            // A retry after fail() brings back the normal colour.
            status.setTextColor(statusColors)
            status.text = activity.getString(R.string.update_downloading, 0)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            thread {
                try {
                    // The callback runs on the worker thread. Each value is truncated to a whole
                    // percent, so 57.9 shows as 57, and then posted to the UI.
                    val file = UpdateChecker.downloadApk(activity, info.apkUrl) { p ->
                        val pct = p.toInt()
                        activity.runOnUiThread {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                progress.progress = pct
                                status.text = activity.getString(R.string.update_downloading, pct)
                            }
                        }
                    }
                    activity.runOnUiThread {
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        progress.progress = 100
                        status.text = activity.getString(R.string.update_installing)
                        // Install errors are thrown inside the posted runnable, so the outer catch
                        // never sees them; they need their own handler.
                        try {
                            UpdateChecker.installApk(activity, file)
                            ErrorReporter.report(activity, "update_install_launched", "v${info.versionName} size=${file.length()}")
                            // A forced update keeps the dialog open.
                            if (!info.force) dialog.dismiss()
                        } catch (e: Exception) {
                            ErrorReporter.report(activity, "update_install_failed", "v${info.versionName}", e)
                            fail(activity, progress, status, updateBtn, laterBtn, e.message ?: "Install failed")
                        }
                    }
                } catch (e: Exception) {
                    // The failure is reported from the worker thread before the UI is touched, so
                    // it is logged even if the activity is gone.
                    ErrorReporter.report(activity, "update_download_failed", info.versionName, e)
                    activity.runOnUiThread {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            fail(activity, progress, status, updateBtn, laterBtn, e.message ?: "Download failed")
                        }
                    }
                } finally {
                    // Runs after success or failure. It is posted after the success runnable, so
                    // the screen flag is cleared only after that runnable has run.
                    activity.runOnUiThread {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Hides progress and re-enables both buttons. The retry label set here stays on the button for
     * every later attempt.
     */
    private fun fail(
        activity: Activity,
        progress: ProgressBar,
        status: TextView,
        updateBtn: TextView,
        laterBtn: TextView,
        text: String,
    ) {
        progress.visibility = View.GONE
        status.text = text
        status.setTextColor(activity.getColor(R.color.danger))
        updateBtn.isEnabled = true
        updateBtn.alpha = 1f
        updateBtn.text = activity.getString(R.string.update_retry)
        laterBtn.isEnabled = true
    }
}
