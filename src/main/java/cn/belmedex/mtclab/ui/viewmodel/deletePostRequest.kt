/*
 * Sends the view model's postId and the given note to delete, returning its Response.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.deletePostRequest(
    model: BbsDetailViewModel,
    note: String
): Response<BOk> {
    return delete(model.postId, note)
}
