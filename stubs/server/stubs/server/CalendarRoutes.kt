/* STAND-IN for the lab server (see StubServer.kt): Calendar calls (API.md). */
package stubs.server

/** The Calendar area's stored data. */
class CalendarData

internal fun StubServer.calendarRoutes() {
}
