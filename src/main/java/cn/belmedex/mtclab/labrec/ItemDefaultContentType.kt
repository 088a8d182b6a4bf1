package cn.belmedex.mtclab.labrec

/**
 * Default `contentType` of list items: every item has a null content type.
 */
object ItemDefaultContentType : (Any?) -> Nothing? {

    /**
     * Returns null for every argument, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
