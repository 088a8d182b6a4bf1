/*
 * Passes rid straight to accept and returns the Retrofit Response it gives.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.acceptPost(rid: Int): Response<BOk> {
    return accept(rid)
}
