package net.ralmeren.app.update

import android.app.Activity
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallErrorCode
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import net.ralmeren.app.ErrorReporter
import net.ralmeren.app.R

/**
 * As a singleton, this keeps the manager and flexible listener between calls until clear() drops
 * them.
 */
object PlayInAppUpdater {
    // Play Console 인앱 업데이트 우선순위: 0~5 중 4 이상 = 필수(IMMEDIATE).
    private const val HIGH_PRIORITY = 4
    private const val DAYS_BEFORE_IMMEDIATE = 7
    private var manager: AppUpdateManager? = null
    private var flexibleListener: InstallStateUpdatedListener? = null

    fun check(activity: Activity, launcher: ActivityResultLauncher<IntentSenderRequest>) {
        val appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        manager = appUpdateManager
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
                when (info.updateAvailability()) {
                    UpdateAvailability.UPDATE_AVAILABLE -> startAvailable(appUpdateManager, info, launcher, activity)
                    // An IMMEDIATE update that is already running is resumed instead of being left
                    // unfinished.
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            startFlow(appUpdateManager, info, launcher, AppUpdateType.IMMEDIATE, activity)
                        }
                    }
                }
            }
            .addOnFailureListener { error ->
                if (isBenignPlayUpdateError(error)) return@addOnFailureListener
                ErrorReporter.reportOnce(activity, "play_update_check_failed", error.message, error, 60_000L)
            }
    }

    fun resume(activity: Activity, launcher: ActivityResultLauncher<IntentSenderRequest>) {
        val appUpdateManager = manager ?: AppUpdateManagerFactory.create(activity.applicationContext).also { manager = it }
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                startFlow(appUpdateManager, info, launcher, AppUpdateType.IMMEDIATE, activity)
            } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                promptRestart(activity, appUpdateManager)
            }
        }
    }

    /**
     * This releases the listener and manager references; the next resume creates a fresh manager.
     */
    fun clear() {
        val appUpdateManager = manager
        val listener = flexibleListener
        if (appUpdateManager != null && listener != null) {
            try {
                appUpdateManager.unregisterListener(listener)
            } catch (e: Exception) {
                // 리스너 해제 중 예외는 무시한다.
            }
        }
        flexibleListener = null
        manager = null
    }

    private fun startAvailable(
        appUpdateManager: AppUpdateManager,
        info: AppUpdateInfo,
        launcher: ActivityResultLauncher<IntentSenderRequest>,
        activity: Activity
    ) {
        // A null staleness becomes -1, which never reaches DAYS_BEFORE_IMMEDIATE.
        val stalenessDays = info.clientVersionStalenessDays() ?: -1
        // Priority 4, or 7 or more stale days, asks for IMMEDIATE; priority 2 at 3 days takes the
        // FLEXIBLE branch.
        val shouldImmediate = info.updatePriority() >= HIGH_PRIORITY ||
                stalenessDays >= DAYS_BEFORE_IMMEDIATE
        // Order: IMMEDIATE when warranted, else FLEXIBLE, else IMMEDIATE if only that is allowed;
        // nothing starts when neither type is allowed.
        if (shouldImmediate && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            startFlow(appUpdateManager, info, launcher, AppUpdateType.IMMEDIATE, activity)
        } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startFlow(appUpdateManager, info, launcher, AppUpdateType.FLEXIBLE, activity)
        } else if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            startFlow(appUpdateManager, info, launcher, AppUpdateType.IMMEDIATE, activity)
        }
    }

    private fun startFlow(
        appUpdateManager: AppUpdateManager,
        info: AppUpdateInfo,
        launcher: ActivityResultLauncher<IntentSenderRequest>,
        type: Int,
        activity: Activity
    ) {
        // The listener is registered before the flow starts so a DOWNLOADED state is not missed;
        // it is removed again if starting throws.
        if (type == AppUpdateType.FLEXIBLE) registerFlexibleListener(appUpdateManager, activity)
        try {
            appUpdateManager.startUpdateFlowForResult(
                info,
                launcher,
                AppUpdateOptions.newBuilder(type).build()
            )
        } catch (e: Exception) {
            if (type == AppUpdateType.FLEXIBLE) unregisterFlexibleListener(appUpdateManager)
            ErrorReporter.report(activity, "play_update_start_failed", "type=$type", e)
        }
    }

    private fun isBenignPlayUpdateError(error: Exception): Boolean {
        if (error is InstallException) {
            when (error.errorCode) {
                InstallErrorCode.ERROR_APP_NOT_OWNED,
                InstallErrorCode.ERROR_INSTALL_NOT_ALLOWED,
                InstallErrorCode.ERROR_INSTALL_UNAVAILABLE -> return true
            }
        }
        // Matching on the message also catches these cases when the error is not an
        // InstallException.
        val message = error.message.orEmpty()
        return message.contains("Failed to bind", ignoreCase = true) ||
                message.contains("ERROR_APP_NOT_OWNED") ||
                message.contains("ERROR_INSTALL_NOT_ALLOWED")
    }

    private fun registerFlexibleListener(appUpdateManager: AppUpdateManager, activity: Activity) {
        // This drops any earlier listener, so at most one is registered at a time.
        unregisterFlexibleListener(appUpdateManager)
        val listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // Posting to the UI thread keeps the Snackbar on the main thread whichever thread
                // delivers the state.
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        promptRestart(activity, appUpdateManager)
                    }
                }
            }
        }
        flexibleListener = listener
        appUpdateManager.registerListener(listener)
    }

    private fun unregisterFlexibleListener(appUpdateManager: AppUpdateManager) {
        val listener = flexibleListener ?: return
        try {
            appUpdateManager.unregisterListener(listener)
        } catch (e: Exception) {
            // 리스너 해제 실패는 무시한다.
        }
        flexibleListener = null
    }

    private fun promptRestart(activity: Activity, appUpdateManager: AppUpdateManager) {
        // Without a content view, no restart prompt is shown.
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        // An indefinite Snackbar stays until the user taps restart, which calls completeUpdate.
        Snackbar.make(root, R.string.update_ready_restart, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.update_restart) { appUpdateManager.completeUpdate() }
            .show()
    }
}
