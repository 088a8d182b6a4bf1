package cn.belmedex.mtclab.wenxian

// 点击笔记时以其 id 回调 onOpen
private class NoteOpenAction(
  private val onOpen: (Int) -> Unit,
  private val note: WxNote,
) : () -> Unit {
  /**
   * Only the note's id reaches onOpen, read each time this runs.
   */
  override fun invoke() = onOpen(note.id)
}
