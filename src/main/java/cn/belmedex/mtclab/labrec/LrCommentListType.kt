/*
 * Captures the generic type List<LrComment> so Gson can deserialize comment arrays.
 */
package cn.belmedex.mtclab.labrec

import com.google.gson.reflect.TypeToken

class LrCommentListType : TypeToken<List<LrComment>>()
