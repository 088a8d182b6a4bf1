package cn.belmedex.mtclab.wenxian

/** 笔记页（[WxReaderScreen] 类）当前视图：null 为目录，[Add] 为新建，[Detail] 为某篇笔记。 */
sealed class ReaderMode {
    data object Add : ReaderMode()
    data class Detail(val noteId: Int) : ReaderMode()
}

/** 笔记的一个历史版本：当时的笔记内容。 */
data class WxNoteRev(val note: WxNote)

/** 笔记页等待用户确认的操作。 */
sealed class WxConfirm {
    data class Delete(val id: Int, val title: String) : WxConfirm()
    data class RestoreVersion(val noteId: Int, val rev: WxNoteRev) : WxConfirm()
}
