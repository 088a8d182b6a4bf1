/*
 * Sends a toggle request whose map holds the given "what" and "id" values.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

suspend fun toggleAction(api: BbsApi, what: String, id: Int): Response<BOk> =
    api.toggle(mapOf("what" to what, "id" to id))
