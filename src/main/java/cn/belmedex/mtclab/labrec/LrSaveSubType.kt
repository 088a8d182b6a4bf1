/*
 * Exposes LrSub as a Gson TypeToken for reflective JSON deserialization.
 */
package cn.belmedex.mtclab.labrec

import com.google.gson.reflect.TypeToken

class LrSaveSubType : TypeToken<LrSub>()
