/*
 * Delegates to repository.sendFile in the same way as sendFileStep3 and returns its result.
 */
package cn.belmedex.mtclab.chat

import android.net.Uri

suspend fun sendFileStep4(repository: ChatRepository, conv: Int, uri: Uri, asImage: Boolean): String? =
    repository.sendFile(conv, uri, asImage)
