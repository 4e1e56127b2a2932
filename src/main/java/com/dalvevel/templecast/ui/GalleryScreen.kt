package com.dalvevel.templecast.ui

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import coil.compose.AsyncImage
import com.dalvevel.templecast.state.CastViewModel
import com.dalvevel.templecast.state.ViewingMedia
import java.io.File

/** The library by category: import into the chosen one, open an item on the wall, remove it. */
@Composable
fun GalleryScreen(model: CastViewModel) {
  val lib = model.library
  val items by lib.items.collectAsState()
  val categories = remember(items) { lib.categories }
  var category by rememberSaveable { mutableStateOf(categories.first()) }
  val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    if (uri != null) model.importMedia(uri, category)
  }
  val shown = remember(items, category) { lib.byCategory(category) }

  Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Button(onClick = { pick.launch(arrayOf("image/*", "video/*")) }) {
      Icon(Icons.Filled.Add, contentDescription = null)
      Text("Import")
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      items(categories) { c -> FilterChip(c == category, { category = c }, label = { Text(c) }) }
    }
    if (shown.isEmpty()) Text("Nothing in $category yet. Import a photo or video.")
    LazyVerticalGrid(
      GridCells.Adaptive(150.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      items(shown, key = { it.id }) { item ->
        ElevatedCard(onClick = { model.openMedia(item) }) {
          // coil-video draws a frame of a video that has no thumbnail yet.
          AsyncImage(
            model = File(item.thumbnailPath.ifEmpty { File(lib.mediaDir, item.fileName).path }),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f),
            contentScale = ContentScale.Crop,
          )
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
              item.displayName, Modifier.weight(1f).padding(start = 12.dp),
              maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = { model.removeMedia(item) }) { Icon(Icons.Filled.Delete, "Remove") }
          }
        }
      }
    }
  }
}

/**
 * The open photo or video over everything, with pause and resume, Back 10s and close. Back and
 * minimizing the app close it too.
 */
@Composable
fun MediaViewer(model: CastViewModel, media: ViewingMedia, onClose: () -> Unit) {
  BackHandler(onBack = onClose)
  LifecycleEventEffect(Lifecycle.Event.ON_STOP, onEvent = onClose)
  var paused by remember(media) { mutableStateOf(false) }
  Box(
    Modifier.fillMaxSize().background(Color.Black)
      // Taps stop here instead of reaching the screens below.
      .clickable(remember { MutableInteractionSource() }, indication = null) {}
      .systemBarsPadding(),
  ) {
    if (media.isVideo) {
      val exo = model.preview.exo
      AndroidView(
        { TextureView(it).also(exo::setVideoTextureView) }, Modifier.fillMaxSize().align(Alignment.Center),
        onRelease = exo::clearVideoTextureView,
      )
    } else {
      AsyncImage(media.uri, contentDescription = media.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
    Row(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(
        media.name, Modifier.weight(1f).padding(start = 8.dp), color = Color.White,
        style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
      IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
    }
    if (media.isVideo) {
      Row(Modifier.align(Alignment.BottomCenter).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        IconButton(onClick = { model.seekBy(-10_000) }, content = ScreenContents.back10Icon)
        IconButton(onClick = { if (paused) model.resume() else model.pause(); paused = !paused }) {
          Icon(if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause, if (paused) "Resume" else "Pause", tint = Color.White)
        }
      }
    }
  }
}
