package cn.belmedex.mtclab.ui.screens.chat

import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * 全屏视频 / 音频播放（Media3 ExoPlayer）。
 *
 * [token] 非空时每个请求带 `Authorization: Token …`（聊天文件需要登录）；论坛媒体传 null。
 * 点画面暂停/继续；左上关闭，右下 [onDownload]（下载或交给外部应用）。
 */
@Composable
fun VideoPlayerDialog(
    uri: Uri,
    token: String?,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    val playing = remember { mutableStateOf(false) }
    // 0 until the first frame size is known; the surface then keeps the video's shape.
    val aspect = remember { mutableFloatStateOf(0f) }
    val exo = remember(uri, token) {
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        if (!token.isNullOrEmpty()) http.setDefaultRequestProperties(mapOf("Authorization" to "Token $token"))
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(uri))
                playWhenReady = true
                prepare()
            }
    }
    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) {
                // Adds the error code name so the message shows which failure happened.
                error.value = "视频无法播放（${e.errorCodeName}）"
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    aspect.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                }
            }
        }
        exo.addListener(listener)
        onDispose {
            // Detaches the listener first, then frees the player, which cannot be used afterwards.
            exo.removeListener(listener)
            exo.release()
        }
    }
    val toggle = { if (exo.isPlaying) exo.pause() else { if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0); exo.play() } }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { toggle() }) {
            val surfaceMod = if (aspect.floatValue > 0f) {
                Modifier.fillMaxWidth().aspectRatio(aspect.floatValue, matchHeightConstraintsFirst = aspect.floatValue < 1f)
            } else {
                Modifier.fillMaxSize()
            }
            AndroidView(
                factory = { ctx -> SurfaceView(ctx).also { exo.setVideoSurfaceView(it) } },
                modifier = surfaceMod.align(Alignment.Center),
                onRelease = { exo.clearVideoSurfaceView(it) },
            )
            error.value?.let {
                Text(it, color = Color.White, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center).padding(24.dp))
            }
            if (!playing.value && error.value == null) {
                Box(
                    Modifier.align(Alignment.Center).size(64.dp).clip(CircleShape).background(Color(0x66000000)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.PlayArrow, "播放", Modifier.size(40.dp), tint = Color.White) }
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp).clip(CircleShape).background(Color(0x55000000)),
            ) { Icon(Icons.Filled.Close, "关闭", tint = Color.White) }
            IconButton(
                onClick = { toggle() },
                modifier = Modifier.align(Alignment.BottomStart).padding(24.dp).clip(CircleShape).background(Color(0x55000000)),
            ) {
                Icon(if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing.value) "暂停" else "播放", tint = Color.White)
            }
            IconButton(
                onClick = onDownload,
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp).clip(CircleShape).background(Color(0x55000000)),
            ) { Icon(Icons.Outlined.Download, "下载", tint = Color.White) }
        }
    }
}
