/*
 * Exposes LrExp as a Gson TypeToken for reflective JSON deserialization.
 */
package cn.belmedex.mtclab.labrec

import com.google.gson.reflect.TypeToken

class LrSaveExpType : TypeToken<LrExp>()
