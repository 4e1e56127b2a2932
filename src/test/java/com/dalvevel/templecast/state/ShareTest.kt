package com.dalvevel.templecast.state

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dalvevel.templecast.MainActivity
import com.dalvevel.templecast.TestHub
import com.dalvevel.templecast.net.StartShare
import com.dalvevel.templecast.net.StopShare
import com.dalvevel.templecast.net.Welcome
import com.dalvevel.templecast.nextOf
import com.dalvevel.templecast.say
import com.dalvevel.templecast.server.ServerManager
import com.dalvevel.templecast.service.ProjectionService
import com.dalvevel.templecast.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The screen share from the user's consent (or a PC's request) up to the WebRTC streamer. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var opened: ActivityController<MainActivity>? = null

    /** An activity left open would keep collecting the process-wide consent requests. */
    @After
    fun closeApp() {
        opened?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the app; with autoShareOnLaunch on it asks for consent at once. Returns that request. */
    private fun openAppAndTakeConsentRequest(): Pair<Activity, Intent> {
        Broadcaster.stop()  // Broadcaster lives as long as the process: drop a wish an earlier test left
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened = it }.get()
        waitFor("the wish to share") { Broadcaster.shareIntent.takeIf { it } }
        // The battery-optimisation prompt is a plain start (request code -1); the consent asks for a result.
        val request = waitFor("the consent request") {
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 }
        }
        return activity to request.intent
    }

    @Test
    fun consentGivenReachesProjectionServiceAndTheStreamer() {
        CastRuntime.attachServer(ServerManager(app))
        CastRuntime.lastPairedPcHost = "127.0.0.1"
        val (activity, request) = openAppAndTakeConsentRequest()
        val consent = Intent("consent")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent)
        shadowOf(Looper.getMainLooper()).idle()
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == ProjectionService::class.java.name }
        Robolectric.buildService(ProjectionService::class.java, started).create().startCommand(0, 1)
        assertSame(consent, CastRuntime.projectionResult.value?.second)
        assertEquals(Activity.RESULT_OK, CastRuntime.projectionResult.value?.first)
        // libwebrtc's native code can't load on the JVM: the streamer's first native call stops it.
        assertTrue(Broadcaster.streamStatus.value, Broadcaster.streamStatus.value.startsWith("error:"))
        CastRuntime.detachServer()
    }

    @Test
    fun consentDeniedStartsNothingAndClearsTheWish() {
        val (activity, request) = openAppAndTakeConsentRequest()
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == ProjectionService::class.java.name })
        assertFalse(Broadcaster.shareIntent)
        assertEquals("consent denied", Broadcaster.streamStatus.value)
    }

    @Test
    fun pcStartAndStopShareReachTheShareControls() {
        val hub = TestHub()
        try {
            val pc = hub.join("pc1", "pc", "Wall")
            pc.nextOf<Welcome>()
            Broadcaster.stop()  // start from no wish; each request's effect is awaited, as the two travel on separate collectors
            for (wish in listOf(true, false)) {
                pc.say(if (wish) StartShare else StopShare)
                waitFor("the wish to share to be $wish") { Broadcaster.shareIntent.takeIf { it == wish } }
            }
        } finally {
            hub.stop()
        }
    }
}
