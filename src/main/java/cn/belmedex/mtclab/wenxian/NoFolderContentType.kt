package cn.belmedex.mtclab.wenxian

/** items 默认的 contentType：始终为 null。 */
object NoFolderContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so none are told apart.
     */
    override fun invoke(it: Any?): Any? = null
}
