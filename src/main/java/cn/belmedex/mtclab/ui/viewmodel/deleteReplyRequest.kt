/*
 * Forwards rid and note unchanged to replyDelete and returns its Retrofit Response.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.deleteReplyRequest(
    rid: Int,
    note: String
): Response<BOk> {
    return replyDelete(rid, note)
}
