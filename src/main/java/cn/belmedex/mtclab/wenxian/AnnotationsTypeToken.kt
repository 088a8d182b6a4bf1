/*
 * Gson TypeToken subclass capturing List<WxAnn>, so the element type survives erasure.
 */
package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

class AnnotationsTypeToken : TypeToken<List<WxAnn>>()
