package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/** Full-screen image viewer with zoom/pan gestures, a close button and an open-externally button. */
@Composable
fun ZoomImageDialog(url: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Identity transform (scale 1, no offset); double-tap restores these same values.
    var zoom by remember { mutableStateOf(1f) }
    var offX by remember { mutableStateOf(0f) }
    var offY by remember { mutableStateOf(0f) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Rebuilt only when onClose changes, so a single tap always calls the current callback.
        val zoomGesture = remember(onClose) {
            PointerInputEventHandler {
                // Because onDoubleTap is set, a single tap closes the dialog only after the
                // double-tap timeout passes without a second tap.
                detectTapGestures(
                    onDoubleTap = { zoom = 1f; offX = 0f; offY = 0f },
                    onTap = { onClose() }
                )
            }
        }
        val dragGesture = remember {
            PointerInputEventHandler {
                detectTransformGestures { _, pan, gestureZoom, _ ->
                    zoom *= gestureZoom
                    // Pan is added in raw pixels, not divided by the current zoom.
                    offX += pan.x
                    offY += pan.y
                }
            }
        }
        // Two separate pointerInput modifiers let tap and transform detection run side by side on
        // the same Box.
        Box(Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit, zoomGesture)
            .pointerInput(Unit, dragGesture)) {
            AsyncImage(model = url, contentDescription = "图片",
                modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = zoom, scaleY = zoom, translationX = offX, translationY = offY),
                contentScale = ContentScale.Fit)
            IconButton(onClick = onClose, Modifier.align(Alignment.TopStart).padding(12.dp).clip(CircleShape).background(Color(0x55000000))) {
                Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
            }
            IconButton(onClick = { openExternal(ctx, url) },
                Modifier.align(Alignment.BottomEnd).padding(24.dp).size(44.dp).clip(CircleShape).background(Color(0x66FFFFFF))) {
                Icon(Icons.Filled.Download, contentDescription = null)
            }
        }
    }
}
