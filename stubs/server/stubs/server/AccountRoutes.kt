/* STAND-IN for the lab server (see StubServer.kt): Account calls (API.md). */
package stubs.server

/** The Account area's stored data. */
class AccountData

internal fun StubServer.accountRoutes() {
}
