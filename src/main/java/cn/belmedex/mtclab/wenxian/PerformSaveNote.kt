/*
 * Patches a note through the repository and, on Ok, mirrors the change into the view model's note
 * list. On Err it only shows a toast, and a null list stays null.
 */
package cn.belmedex.mtclab.wenxian

import java.time.Instant
import kotlinx.coroutines.flow.update

// 保存笔记，成功后更新列表中对应条目的标题、正文、时间与长度
internal suspend fun performSaveNote(
    title: String?,
    body: String?,
    vm: WxReaderViewModel,
    note: WxNote
) {
    // Only non-null arguments are sent, so a null argument leaves that field as it was, and
    // passing both as null sends an empty map.
    val fields = mutableMapOf<String, String>()
    if (title != null) fields["title"] = title
    if (body != null) fields["body"] = body
    val res = vm.repo.patchNote(vm.pid, note.id, fields)
    when (res) {
        is WxResult.Ok -> vm._s.update { s ->
            s.copy(notes = s.notes?.map {
                // Only the matching note changes, and only after Ok; chars is the body's
                // character count, so "hello" gives 5.
                if (it.id == note.id) it.copy(
                    title = title ?: it.title,
                    body = body ?: it.body,
                    updated = Instant.now().toString(),
                    chars = (body ?: it.body)?.length
                ) else it
            })
        }
        is WxResult.Err -> vm.toast.value = "保存失败：${res.msg}"
    }
}
