package cn.belmedex.mtclab.ui.screens.bbs

/** Shared handler for BBS link clicks; null until a host sets it. */
object BbsLinkRouter {
    /**
     * Volatile so a handler set on one thread is seen by clicks on another.
     */
    @Volatile var handler: ((String) -> Unit)? = null

    /** Installs [h] as the handler; null clears it. */
    @JvmName("installHandler")
    fun setHandler(h: ((String) -> Unit)?) { handler = h }
}
