package cn.belmedex.mtclab.cal

/** 人员列表 item 的默认 `contentType` lambda，恒返回 null。 */
object ItemKeyDefault : (Any?) -> Any? { override fun invoke(i: Any?) = null }
