/* STAND-IN for the lab server (see StubServer.kt): Wenxian calls (API.md). */
package stubs.server

/** The Wenxian area's stored data. */
class WenxianData

internal fun StubServer.wenxianRoutes() {
}
