package cn.belmedex.mtclab.ui.screens.home

/** /api/v1/dashboard/home/ 返回的扩展数据。 */
data class HomeExtra(
    val reading: HxReading? = null,
    val lab_photo: HxLabPhoto? = null,
    val blogs: List<HxBlog>? = null,
    val bbs_hot: HxBbs? = null,
)
