/*
 * Sends an image by delegating directly to repository.sendImage with the original flag.
 */
package cn.belmedex.mtclab.chat

import android.net.Uri

suspend fun sendImageStep1(repository: ChatRepository, conv: Int, uri: Uri, original: Boolean): String? =
    repository.sendImage(conv, uri, original)
