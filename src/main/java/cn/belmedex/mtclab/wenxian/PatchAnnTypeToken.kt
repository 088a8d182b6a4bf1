package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken subclass that fixes WxAnn as its captured type.
 */
class PatchAnnTypeToken : TypeToken<WxAnn>()
