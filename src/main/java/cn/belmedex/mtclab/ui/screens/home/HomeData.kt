/*
 * Bundles everything the home screen shows into one immutable holder: user and stats snapshots,
 * unread counts, calendar events, the paged activity feed, repositories, navigation and the retry
 * and load-more callbacks. The getters below read the nested lab-report stats and fall back to
 * zero or null, so callers never null-check them.
 */
package cn.belmedex.mtclab.ui.screens.home

import cn.belmedex.mtclab.cal.CalEvent
import cn.belmedex.mtclab.cal.CalViewModel
import cn.belmedex.mtclab.data.model.DashboardStats
import cn.belmedex.mtclab.data.model.LabReportStats
import cn.belmedex.mtclab.data.model.RecentActivity
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.labrec.LrRepository

internal class HomeData(
    val user: User?,
    val avatar: String?,
    val stats: DashboardStats?,
    val noticeUnread: Int,
    val chatUnread: Int,
    val cal: CalViewModel,
    val today: List<CalEvent>,
    val tomorrow: List<CalEvent>,
    val calLoading: Boolean,
    val activities: List<RecentActivity>,
    val hasMore: Boolean,
    val loadingMore: Boolean,
    val loading: Boolean,
    val error: String?,
    val extra: HomeExtra?,
    val lr: LrRepository,
    val entries: List<HomeEntry>,
    val nav: HomeNav,
    val onRetry: () -> Unit,
    val onLoadMore: () -> Unit,
    val unreadConvs: List<Triple<Int, String, String>>,
) {
    val name: String get() = displayName(user)
    val lab: LabReportStats? get() = stats?.labReports
    val notSubmitted: Int get() = lab?.notSubmitted ?: 0
    val submitted: Int get() = lab?.submitted ?: 0
    val membersTotal: Int get() = lab?.membersTotal ?: 0
    /**
     * Order decides the message. Loaded stats without lab stats come first, then a lab error, then
     * an admin with an empty roster. An admin with membersTotal 0 and no error gets the roster
     * message.
     */
    val labIssue: String? get() = when {
        stats != null && lab == null -> "暂时无法获取递交情况，请下拉刷新"
        lab?.error != null -> lab?.error
        lab?.admin == true && membersTotal == 0 -> "暂无递交名单，请稍后刷新"
        else -> null
    }
}
