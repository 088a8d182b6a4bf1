/*
 * Sends an HTML string as a reply to the view model's current post.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

suspend fun replyHtml(viewModel: BbsDetailViewModel, api: BbsApi, html: String):
        Response<BOk> =
    api.reply(viewModel.postId, html)
