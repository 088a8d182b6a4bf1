/*
 * Turns each change of the repository's state or messages into a tick, and the collector suspends
 * in autoSaveGate for every tick it receives.
 */
package cn.belmedex.mtclab.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/** _state 或 _messages 任一变动都发出一次 Unit，交给 AutoSaveCollector 处理。 */
internal fun ChatRepository.autoSaveTicks(): Flow<Unit> = combine(_state, _messages) { _, _ -> }

internal class AutoSaveCollector(private val repo: ChatRepository) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        repo.autoSaveGate()
    }
}
