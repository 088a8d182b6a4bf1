/*
 * Gson TypeToken subclass capturing Any, which Gson treats as Object.
 */
package cn.belmedex.mtclab.wenxian

import com.google.gson.reflect.TypeToken

class PickTypeToken : TypeToken<Any>()
