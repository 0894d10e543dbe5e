package net.ralmeren.app

/**
 * Where the room server is. The address is a setting: the system property "ralmeren.server" or
 * the environment variable RALMEREN_SERVER, read at each use.
 */
object Config {
    val SERVER_URL: String
        get() = (System.getProperty("ralmeren.server") ?: System.getenv("RALMEREN_SERVER")
            ?: "http://localhost:3000").trimEnd('/')

    /** The update manifest (AppVersionInfo's fields as JSON) on the same server. */
    val UPDATE_MANIFEST_URL: String
        get() = "$SERVER_URL/app/version.json"
}
