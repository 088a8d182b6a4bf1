/*
 * Requests one page of the view model's post detail, always passing "time" as the third argument.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BDetailResp
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

suspend fun fetchDetail(viewModel: BbsDetailViewModel, api: BbsApi, page: Int):
        Response<BDetailResp> = api.detail(viewModel.postId, page, "time")
