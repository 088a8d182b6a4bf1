/*
 * Shows the user's attendance: an optional card for the current week measured against NEED_HOURS,
 * followed by one row for each recorded week. AttendanceScreen reads a single state from
 * AttendanceViewModel and calls back into it only through loadData, from the refresh and retry
 * buttons. The list is built from the current week, the error, the empty note and the records, in
 * that order. A spinner is laid over the list only for a load that has no records yet.
 * CurrentWeekCard and RecordRow keep no state and turn nullable record fields into text through
 * fallbacks.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.api.AttendanceRecord
import cn.belmedex.mtclab.ui.components.LoadingSpinner
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.SkinCard
import cn.belmedex.mtclab.ui.theme.skin.SkinLinearProgress
import cn.belmedex.mtclab.ui.theme.skin.SkinTag

/** Weekly target the profile tile also measures against. */
internal const val NEED_HOURS = 40.0

/**
 * Attendance history ("考勤记录"): this week's hours against the 40 h target, then every recorded
 * week from [AttendanceViewModel.loadData].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceScreen(
    onBack: () -> Unit,
    viewModel: AttendanceViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsState()
    val tk = LocalSkinTokens.current

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("考勤记录", fontFamily = tk.headingFont) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    IconButton(onClick = { viewModel.loadData() }, enabled = !ui.isLoading) {
                        Icon(Icons.Outlined.Refresh, "刷新")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("attendance_list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ui.currentWeek?.let { week ->
                    item(key = "current") { CurrentWeekCard(week) }
                }
                // The error row is shown together with whatever records the state still holds,
                // between the current-week card and the records.
                ui.error?.let { err ->
                    item(key = "error") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(err, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                            TextButton(onClick = { viewModel.loadData() }) { Text("重试") }
                        }
                    }
                }
                // The empty note needs all three conditions, so it never shows during a load or
                // next to an error row.
                if (!ui.isLoading && ui.error == null && ui.records.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            "暂无考勤记录",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                        )
                    }
                }
                // A record with a null id is keyed by its hash code instead.
                items(ui.records, key = { it.id ?: it.hashCode() }) { r -> RecordRow(r) }
            }
            // The spinner covers the list only when there is nothing to show yet. A reload with
            // records present keeps the list and shows no spinner.
            if (ui.isLoading && ui.records.isEmpty()) {
                LoadingSpinner(Modifier.align(Alignment.Center))
            }
        }
    }
}

/** This week's hours against [NEED_HOURS], with a bar and the 达标 tag once reached. */
@Composable
private fun CurrentWeekCard(week: AttendanceRecord) {
    val tk = LocalSkinTokens.current
    // Hours fall back from totalHours to attendanceHours and then to 0.0. For example, totalHours
    // null and attendanceHours 12.5 give "12.5 / 40 h" and a bar at 0.3125.
    val hours = week.totalHours ?: week.attendanceHours ?: 0.0
    val ok = hours >= NEED_HOURS
    SkinCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("本周考勤", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                Text("%.1f / %.0f h".format(hours, NEED_HOURS), fontWeight = FontWeight.Bold,
                    color = if (ok) tk.good else MaterialTheme.colorScheme.onSurface)
            }
            // The period line is left out when periodDisplay is null.
            week.periodDisplay?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(10.dp))
            // The value is clamped to 0..1, so a week above the target, such as 45 h giving 1.125,
            // draws a full bar.
            SkinLinearProgress(progress = (hours / NEED_HOURS).toFloat().coerceIn(0f, 1f), modifier = Modifier.fillMaxWidth())
            if (ok) {
                SkinTag("本周考勤已达标", tk.good, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

/** One recorded week: its period, hours and the server's status label. */
@Composable
private fun RecordRow(r: AttendanceRecord) {
    val tk = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    SkinCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Without periodDisplay, the dates are joined with " ~ " and nulls are dropped.
                // Only startDate set shows that date alone, and both null give an empty line.
                Text(
                    r.periodDisplay ?: listOfNotNull(r.startDate, r.endDate).joinToString(" ~ "),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    "%.1f h".format(r.totalHours ?: r.attendanceHours ?: 0.0),
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(8.dp))
            // statusDisplay wins. Otherwise isQualified maps to a fixed label, and a null
            // isQualified leaves no label and no tag.
            val label = r.statusDisplay ?: when (r.isQualified) {
                true -> "已达标"
                false -> "未达标"
                null -> null
            }
            // The color follows isQualified alone, so a server label on a record whose isQualified
            // is false or null gets the warn color.
            label?.let { SkinTag(it, if (r.isQualified == true) tk.good else tk.warn) }
        }
    }
}
