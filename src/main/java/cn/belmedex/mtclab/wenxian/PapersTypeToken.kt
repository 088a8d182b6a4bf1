package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken subclass capturing List<WxPaper>, so the element type survives erasure.
 */
class PapersTypeToken : TypeToken<List<WxPaper>>()
