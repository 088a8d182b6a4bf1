/*
 * Renders one lazy-list row by looking up the essay at the given index and drawing it with
 * EssayCard.
 */
package cn.belmedex.mtclab.ui.screens.team

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.belmedex.mtclab.data.model.Essay

class EssayItem(private val items: List<Essay>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val essay = items[index]
        EssayCard(essay)
    }
}
