package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken subclass capturing List<WxNote>, so the element type survives erasure.
 */
class NotesTypeToken : TypeToken<List<WxNote>>()
