package com.dalvevel.templecast

import android.Manifest
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.dalvevel.templecast.state.Broadcaster
import com.dalvevel.templecast.state.CastViewModel
import com.dalvevel.templecast.ui.GalleryScreen
import com.dalvevel.templecast.ui.HomeScreen
import com.dalvevel.templecast.ui.MediaViewer
import com.dalvevel.templecast.ui.MessagesScreen
import com.dalvevel.templecast.ui.SettingsScreen

/**
 * Draws a 2dp, almost transparent square whose colour flips every 250 ms, so the window keeps
 * producing new frames.
 */
@Composable
private fun KeepFramesAlive() {
  val tick = remember { androidx.compose.runtime.mutableStateOf(false) }
  androidx.compose.runtime.LaunchedEffect(Unit) {
    while (true) {
      kotlinx.coroutines.delay(250L)
      tick.value = !tick.value
    }
  }
  androidx.compose.foundation.Canvas(modifier = Modifier.size(2.dp)) {
    // Nearly transparent so the square stays invisible while still changing every tick.
    val color = if (tick.value) androidx.compose.ui.graphics.Color(0f, 0f, 0f, 0.01f)
      else androidx.compose.ui.graphics.Color(1f, 1f, 1f, 0.01f)
    // The colour is read inside the draw block, so each tick only redraws this Canvas, about four
    // times a second.
    drawRect(color)
  }
}

/**
 * On Android 13 and later, asks once for the notification permission. A preference flag keeps it
 * from asking again on later launches.
 */
@Composable
private fun RequestNotificationPermission() {
  val ctx = LocalContext.current
  val launcher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

  LaunchedEffect(Unit) {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
    // request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@LaunchedEffect
    val prefs = ctx.getSharedPreferences("templecast", Context.MODE_PRIVATE)
    if (prefs.getBoolean("askedBasePerms", false)) return@LaunchedEffect
    // The flag is saved before the dialog opens, so a dismissed or denied request is never asked
    // again on later launches.
    prefs.edit().putBoolean("askedBasePerms", true).apply()
    launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
  }
}

/**
 * Root UI: an adaptive navigation suite around the selected destination, with the media viewer
 * drawn over it while something is open.
 */
@Composable
fun TempleCastRoot(model: CastViewModel = viewModel()) {
  var current by remember { mutableStateOf(Destination.HOME) }
  val started by model.started.collectAsState()
  val output by model.output.collectAsState()
  // The open media, if any; shown over the whole screen.
  val viewing by model.viewingMedia.collectAsState()

  val ctx = LocalContext.current
  val reprojectLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
      val data = res.data
      // Consent counts only with RESULT_OK and non-null data. Any other result is reported as
      // denied rather than starting the service.
      if (res.resultCode == android.app.Activity.RESULT_OK && data != null) {
        com.dalvevel.templecast.service.ProjectionService.start(
          ctx,
          res.resultCode,
          data,
        )
      } else Broadcaster.onConsentDenied()
    }
  // Each reproject request asks the user again for screen-capture consent.
  LaunchedEffect(Unit) {
    model.reproject.collect {
      val projectionManager = ctx.getSystemService(MediaProjectionManager::class.java)
      reprojectLauncher.launch(projectionManager.createScreenCaptureIntent())
    }
  }
  // Switch to Messages whenever a request to open them arrives.
  LaunchedEffect(Unit) {
    com.dalvevel.templecast.state.CastRuntime.openMessages.collect { current = Destination.MESSAGES }
  }

  // This is recomputed as the window size changes, so the bar can become a rail or drawer.
  val layoutType = NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(currentWindowAdaptiveInfo())

  // imePadding on the outer Box shrinks both the navigation and the viewer while the keyboard is
  // shown.
  Box(modifier = Modifier.fillMaxSize().imePadding()) {
  NavigationSuiteScaffold(
    navigationSuiteItems = {
      for (item in Destination.entries) {
        item(
          selected = item == current,
          onClick = { current = item },
          icon = { DestinationIcon(item) },
          label = { DestinationLabel(item) },
        )
      }
    },
    layoutType = layoutType,
  ) {
    Column(
      modifier =
        Modifier.fillMaxSize()
          .statusBarsPadding()
          // A bottom bar already handles the navigation bar inset; other layouts pad for it here.
          .then(if (layoutType != NavigationSuiteType.NavigationBar) Modifier.navigationBarsPadding() else Modifier),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // weight(1f) gives the destination all height left after the insets.
      Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
        when (current) {
          Destination.HOME -> HomeScreen(model)
          Destination.GALLERY -> GalleryScreen(model)
          Destination.MESSAGES -> MessagesScreen(model)
          Destination.SETTINGS -> SettingsScreen(model)
        }
      }
    }
  }
  // The delegated state is copied into a local so the null check can smart-cast it for
  // MediaViewer.
  val media = viewing
  if (media != null) {
    MediaViewer(model, media, { model.closeViewer() })
  }
  // This is the last child of the Box, so the square is drawn over the navigation and the media
  // viewer.
  Box(modifier = Modifier.align(Alignment.TopEnd)) {
    KeepFramesAlive()
  }
  }
}

/**
 * The declaration order sets the order of the navigation items.
 */
enum class Destination { HOME, GALLERY, MESSAGES, SETTINGS }
