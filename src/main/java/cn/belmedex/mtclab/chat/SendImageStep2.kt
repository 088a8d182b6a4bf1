/*
 * Delegates to repository.sendImage in the same way as sendImageStep1 and returns its string
 * result.
 */
package cn.belmedex.mtclab.chat

import android.net.Uri

suspend fun sendImageStep2(repository: ChatRepository, conv: Int, uri: Uri, original: Boolean): String? =
    repository.sendImage(conv, uri, original)
