package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken subclass that fixes WxPaper as its captured type.
 */
class PaperTypeToken : TypeToken<WxPaper>()
