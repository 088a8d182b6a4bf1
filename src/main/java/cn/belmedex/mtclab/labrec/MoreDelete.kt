/*
 * A callable that asks the view model to delete sub s by its id.
 */
package cn.belmedex.mtclab.labrec

class MoreDelete(
    private val vm: LrExpViewModel,
    private val s: LrSub,
) : () -> Unit {
    override fun invoke() {
        vm.deleteSub(s.id)
    }
}
