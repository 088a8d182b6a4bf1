/*
 * Fetches page 1 of the model's post, using the sort order in the model's current _s value.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BDetailResp
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.loadRequest(m: BbsDetailViewModel): Response<BDetailResp> {
    return detail(
        m.postId,
        1,
        m._s.value.order
    )
}
