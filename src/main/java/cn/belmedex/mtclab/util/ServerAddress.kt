package cn.belmedex.mtclab.util

/**
 * The lab server's address, read in this one place. The JVM system property `mtclab.server`
 * (set by the tests and the start command to the stand-in server on this machine) overrides it.
 */
object ServerAddress {
    /** Web root, ending in "/" (the app's "…/workstation/"). */
    val web: String get() = System.getProperty("mtclab.server") ?: "http://203.0.113.10/workstation/"

    /** REST root: `web` + "api/v1/". */
    val api: String get() = web + "api/v1/"
}
