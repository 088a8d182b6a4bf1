/*
 * Forwards rid and the html text unchanged to replyEdit, returning its Response.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.editReplyRequest(
    rid: Int,
    html: String
): Response<BOk> {
    return replyEdit(rid, html)
}
