/*
 * Gson TypeToken subclass capturing List<WxPaper>, so the element type survives erasure.
 */
package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

class SharedPapersTypeToken : TypeToken<List<WxPaper>>()
