/* STAND-IN for the lab server (see StubServer.kt): Forum calls (API.md). */
package stubs.server

/** The Forum area's stored data. */
class ForumData

internal fun StubServer.forumRoutes() {
}
