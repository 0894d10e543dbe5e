package net.ralmeren.app.update

/**
 * Immutable holder; equality, hashing and copy come from the data class.
 */
data class AppVersionInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val force: Boolean,
    val message: String
)
