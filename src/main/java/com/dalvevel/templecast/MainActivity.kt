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
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.CastViewModel
import com.dalvevel.templecast.state.SavedPcStore
import com.dalvevel.templecast.ui.theme.TempleCastTheme
import android.widget.Toast
import kotlinx.coroutines.launch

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
