/*
 * Wraps one event and calls onOpen with it when invoked.
 */
package cn.belmedex.mtclab.cal

internal class AgendaOpenAction(
    private val onOpen: (CalEvent) -> Unit,
    private val event: CalEvent,
) : () -> Unit {
    override fun invoke() = onOpen(event)
}
