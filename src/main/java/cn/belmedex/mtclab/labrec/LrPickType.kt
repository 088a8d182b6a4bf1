package cn.belmedex.mtclab.labrec

import com.google.gson.reflect.TypeToken

// gson 反序列化用的 TypeToken
class LrPickType : TypeToken<Any>()
