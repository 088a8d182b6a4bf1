/* STAND-IN for the lab server (see StubServer.kt): SciAiHub calls (API.md). */
package stubs.server

/** The SciAiHub area's stored data. */
class SciAiHubData

internal fun StubServer.sciAiHubRoutes() {
}
