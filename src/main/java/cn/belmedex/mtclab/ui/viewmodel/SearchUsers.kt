/*
 * Passes query q unchanged to the API's user search and returns its response.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BUsersResp
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

suspend fun searchUsers(api: BbsApi, q: String): Response<BUsersResp> = api.users(q)
