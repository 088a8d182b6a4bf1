/*
 * Shows each collected string as a short toast in the given context, one toast per emitted value.
 */
package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ChatListToastCollector(private val ctx: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) { Toast.makeText(ctx, value, Toast.LENGTH_SHORT).show() }
}
