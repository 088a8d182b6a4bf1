/*
 * Requests the next detail page for the model's post, taking page and order from the given state.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BDetailResp
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.loadMoreRequest(
    model: BbsDetailViewModel,
    state: BbsDetailState
): Response<BDetailResp> {
    // The page asked for is one past state.page, so a state at page 2 fetches page 3.
    return detail(
        model.postId,
        state.page + 1,
        state.order
    )
}
