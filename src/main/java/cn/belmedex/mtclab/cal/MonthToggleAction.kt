/*
 * Each call sets completed on the event to the opposite value.
 */
package cn.belmedex.mtclab.cal

internal class MonthToggleAction(
    private val model: CalViewModel,
    private val event: CalEvent,
) : () -> Unit {
    override fun invoke() { model.setCompleted(event, !event.completed) }
}
