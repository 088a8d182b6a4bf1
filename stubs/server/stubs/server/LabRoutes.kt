/* STAND-IN for the lab server (see StubServer.kt): Lab calls (API.md). */
package stubs.server

/** The Lab area's stored data. */
class LabData

internal fun StubServer.labRoutes() {
}
