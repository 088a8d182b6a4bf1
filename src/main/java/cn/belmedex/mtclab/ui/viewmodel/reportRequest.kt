/*
 * Passes the caller-built body map unchanged to report and returns its Response.
 */
package cn.belmedex.mtclab.ui.viewmodel

import cn.belmedex.mtclab.bbs.BOk
import cn.belmedex.mtclab.bbs.BbsApi
import retrofit2.Response

internal suspend fun BbsApi.reportRequest(
    body: Map<String, Any>
): Response<BOk> {
    return report(body)
}
