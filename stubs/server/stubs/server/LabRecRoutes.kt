/* STAND-IN for the lab server (see StubServer.kt): LabRec calls (API.md). */
package stubs.server

/** The LabRec area's stored data. */
class LabRecData

internal fun StubServer.labrecRoutes() {
}
