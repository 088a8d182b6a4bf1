/*
 * Captures the generic type List<LrExp> so Gson can deserialize lists.
 */
package cn.belmedex.mtclab.labrec

import com.google.gson.reflect.TypeToken

class LrExpListType : TypeToken<List<LrExp>>()
