/*
 * Captures the generic type List<LrFile> so Gson can deserialize lists.
 */
package cn.belmedex.mtclab.labrec

import com.google.gson.reflect.TypeToken

class LrFileListType : TypeToken<List<LrFile>>()
