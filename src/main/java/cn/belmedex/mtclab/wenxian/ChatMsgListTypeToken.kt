/*
 * Gson TypeToken subclass capturing List<WxMsg>, so the element type survives erasure.
 */
package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

class ChatMsgListTypeToken : TypeToken<List<WxMsg>>()
