/*
 * Wraps one favourite with success, error text and a dup flag.
 */
package cn.belmedex.mtclab.chat

data class FavResp(val ok: Boolean = false,
                   val error: String? = null,
                   val fav: ChatFav? = null,
                   val dup: Boolean = false)
