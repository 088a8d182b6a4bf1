/* STAND-IN for the lab server (see StubServer.kt): Content calls (API.md). */
package stubs.server

/** The Content area's stored data. */
class ContentData

internal fun StubServer.contentRoutes() {
}
