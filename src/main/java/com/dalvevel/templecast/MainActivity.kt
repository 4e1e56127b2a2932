package com.dalvevel.templecast

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvevel.templecast.service.CastService
import com.dalvevel.templecast.service.ProjectionService
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.CastViewModel
import com.dalvevel.templecast.state.SavedPcStore
import com.dalvevel.templecast.ui.theme.TempleCastTheme
import android.widget.Toast
import kotlinx.coroutines.launch
import android.Manifest
import android.content.Context
import android.media.projection.MediaProjectionManager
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalvevel.templecast.state.Broadcaster
import com.dalvevel.templecast.ui.GalleryScreen
import com.dalvevel.templecast.ui.HomeScreen
import com.dalvevel.templecast.ui.MediaViewer
import com.dalvevel.templecast.ui.MessagesScreen
import com.dalvevel.templecast.ui.SettingsScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Keep the screen on and allow the activity to show over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {  // 27
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        CastService.start(this)
        // Whenever the app comes to the foreground, cold-restart the cast loop if it is idle.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Posted on the main thread 1.5 s after every resume. Earlier posts are never
                // cancelled, so quick resumes can queue several calls.
                window.decorView.postDelayed({ CastRuntime.coldRestartIfIdle("app opened") }, 1500)
            }
        })
        // One-time prompt to exempt the app from battery optimization; the flag ensures
        //  we only ask once even if the user declines.
        runCatching {
            val prefs = getSharedPreferences("templecast", MODE_PRIVATE)
            val pm = getSystemService(PowerManager::class.java)
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName) &&
                !prefs.getBoolean("askedBatteryOpt", false)
            ) {
                // The flag is written before startActivity, so a launch that throws still counts
                // as asked.
                prefs.edit().putBoolean("askedBatteryOpt", true).apply()
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
        }
        handleNavIntent(intent)
        setContent {
            val vm: CastViewModel = viewModel()
            val s by vm.settings.collectAsState()
            // Dark unless the theme setting is LIGHT.
            val dark = s.theme != "LIGHT"
            // Keyed on dark, so the bar styles are reapplied only when the theme setting flips.
            LaunchedEffect(dark) {
                enableEdgeToEdge(
                    statusBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                    navigationBarStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                )
            }
            TempleCastTheme(darkTheme = dark) {
                RequestNotificationPermission()
                TempleCastRoot(vm)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent rather than the one that first created the
        // activity.
        setIntent(intent)
        handleNavIntent(intent)
    }

    /** Two ways to navigate on open/tap:
     *  1. A pair link in the intent data → the PC is saved and a connection started.
     *  2. The "open" extra set to "messages" → signals CastRuntime.openMessages. */
    private fun handleNavIntent(intent: Intent?) {
        // Checked before the data, so one intent can both open messages and carry a pair link.
        if (intent?.getStringExtra("open") == "messages") CastRuntime.openMessages.tryEmit(Unit)
        val raw = intent?.data?.toString() ?: return
        val pc = SavedPcStore.parsePairLink(raw) ?: return
        CastService.start(this)  // ensure the cast service is running
        // The save runs in lifecycleScope and is cancelled if the activity is destroyed first. The
        // toast appears only after the save finishes.
        lifecycleScope.launch {
            CastRuntime.savedPcs.save(pc)
            Toast.makeText(this@MainActivity, "Connecting to ${pc.host}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Draws a 2dp, almost transparent square whose colour flips every 250 ms, so the window keeps
 * producing new frames.
 */
@Composable
private fun KeepFramesAlive() {
  val tick = remember { mutableStateOf(false) }
  LaunchedEffect(Unit) {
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
        ProjectionService.start(
          ctx,
          res.resultCode,
          data,
        )
      } else Broadcaster.onConsentDenied()
    }
  // Each reproject request asks the user again for screen-capture consent.
  LaunchedEffect(Unit) {
    model.reproject.collect {
      val projectionManager = ctx.getSystemService(MediaProjectionManager::class.java) ?: return@collect
      reprojectLauncher.launch(projectionManager.createScreenCaptureIntent())
    }
  }
  // Switch to Messages whenever a request to open them arrives.
  LaunchedEffect(Unit) {
    CastRuntime.openMessages.collect { current = Destination.MESSAGES }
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
