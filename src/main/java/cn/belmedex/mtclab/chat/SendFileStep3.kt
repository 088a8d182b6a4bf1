/*
 * Sends a file to a conversation by delegating directly to repository.sendFile.
 */
package cn.belmedex.mtclab.chat

import android.net.Uri

suspend fun sendFileStep3(repository: ChatRepository, conv: Int, uri: Uri, asImage: Boolean): String? =
    repository.sendFile(conv, uri, asImage)
