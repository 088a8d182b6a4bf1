/*
 * Wraps a favourite list with success, error text and a flag named more.
 */
package cn.belmedex.mtclab.chat

data class FavListResp(val ok: Boolean = false,
                       val error: String? = null,
                       val favs: List<ChatFav> = emptyList(),
                       val more: Boolean = false)
