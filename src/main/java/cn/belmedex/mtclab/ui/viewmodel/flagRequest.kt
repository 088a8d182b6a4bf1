/*
 * Sends the view model's postId with the what string to flag and returns its Response.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.flagRequest(
    model: BbsDetailViewModel,
    what: String
): Response<BOk> {
    return flag(model.postId, what)
}
