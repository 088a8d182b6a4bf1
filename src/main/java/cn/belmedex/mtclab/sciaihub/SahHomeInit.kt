package cn.belmedex.mtclab.sciaihub

// Runs the home list's initial load.
internal class SahHomeInit(private val vm: SahListViewModel) {
    /**
     * This is a suspending function, so it must be called from a coroutine.
     */
    suspend fun run() {
        vm.init(null, false)
    }
}
