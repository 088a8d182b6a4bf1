/*
 * Draws the list entry at an index as a full-width elevated card with rounded corners that shows
 * JournalCardContent, and passes that journal to onJournal when the card is tapped.
 */
package cn.belmedex.mtclab.sciaihub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A journal row as a generic list item.
internal class JournalListItem(
    private val items: List<Any?>,
    private val onJournal: (SahJournal) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless the entry at this index is a SahJournal.
        val journal = items[index] as SahJournal
        ElevatedCard(
            modifier = Modifier.fillMaxWidth().clickable { onJournal(journal) },
            shape = RoundedCornerShape(12.dp),
        ) { JournalCardContent(journal) }
    }
}
