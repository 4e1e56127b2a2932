/*
 * Drives the Compose screens of a MainActivity started by the rule. It checks navigation between
 * destinations, pairing with a dialable WallPc, sending chat, and closing the media viewer by its
 * Close button, by Back or by minimizing. startHub builds CastService through Robolectric only
 * where a test needs a hub, then waits until CastRuntime publishes its server. Chat and the
 * library live in CastRuntime across tests, so teardown clears chat and tests remove the media
 * they add.
 */
package com.dalvevel.templecast.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.dalvevel.templecast.MainActivity
import com.dalvevel.templecast.library.MediaItem
import com.dalvevel.templecast.library.MediaType
import com.dalvevel.templecast.service.CastService
import com.dalvevel.templecast.state.CastRuntime
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import stubs.WallPc

/** The screens as the app starts them; the hub, where a test needs it, runs on loopback. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Launches MainActivity before each test and gives access to its Compose tree.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Set only by startHub, so tearDown destroys a service only when one was created.
     */
    private var hub: ServiceController<CastService>? = null

    @After
    fun tearDown() {
        hub?.destroy()
        CastRuntime.clearChat()
    }

    private fun startHub() {
        hub = Robolectric.buildService(CastService::class.java).create()
        // Waits for the created service to publish its server, up to 10 s.
        rule.waitUntil(10_000) { CastRuntime.server.value != null }
    }

    /**
     * Polls up to 15 s for at least one node with the text. The match is exact unless substring is
     * true.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun eachDestinationOpensFromTheNavigation() {
        rule.onNodeWithText("Gallery").performClick()
        rule.onNodeWithText("Import").assertIsDisplayed()
        rule.onNodeWithText("Messages").performClick()
        rule.onNodeWithText("Send").assertIsDisplayed()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Device name").assertIsDisplayed()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Start Share").assertIsDisplayed()
        // assertExists passes even when the node is not on screen, unlike assertIsDisplayed.
        rule.onNodeWithText("How to use").assertExists()
    }

    @Test
    fun pairingFormSavesAPcThatShowsItsState() {
        // Listens on 9765 with code 1234, matching what the form types below. A different code
        // would get a 403 before the WebSocket upgrade. beaconPort 0 leaves the beacon off.
        val pc = WallPc(port = 9765, code = "1234", beaconPort = 0).apply { start() }
        try {
            startHub()
            rule.onNodeWithText("Host").performScrollTo().performTextInput("127.0.0.1")
            // Replaces whatever the Port field already holds, while Host and Code are typed into.
            rule.onNodeWithText("Port").performTextReplacement("9765")
            rule.onNodeWithText("Code").performTextInput("1234")
            rule.onNodeWithText("Save").performScrollTo().performClick()
            // The saved PC's row must show the exact host, port and Connected state.
            waitForText("127.0.0.1:9765 · Connected")
            rule.onNodeWithText("Forget").performScrollTo().performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("127.0.0.1:9765", substring = true).fetchSemanticsNodes().isEmpty() }
        } finally {
            pc.stop()
        }
    }

    @Test
    fun blankMessageSendsNothingWhileATypedOneShows() {
        startHub()
        CastRuntime.clearChat()
        rule.onNodeWithText("Messages").performClick()
        // Only spaces, and the check below expects chat to stay empty after Send.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("Send").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<CastRuntime.ChatLine>(), CastRuntime.chat.value)
        rule.onNode(hasSetTextAction()).performTextReplacement("Jai ho")
        rule.onNodeWithText("Send").performClick()
        waitForText("Jai ho")
        // No participant is connected, so the send gets the not-delivered notice.
        waitForText("Not delivered — nobody is connected right now.")
    }

    @Test
    fun libraryItemOpensInTheViewerAndClosesOnBackOrMinimize() {
        val lib = CastRuntime.library
        // An 8×8 PNG is written straight into the media directory. upsert then lists it without
        // going through import.
        File(lib.mediaDir, "t1.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        lib.upsert(MediaItem("t1", "t1.png", "Temple photo", "Aartis", type = MediaType.IMAGE, hash = "t1"))
        // Never started, so it neither listens nor answers the beacon. It only joins the hub
        // later.
        val pc = WallPc(name = "Wall", beaconPort = 0)
        try {
            rule.onNodeWithText("Gallery").performClick()
            rule.onNodeWithText("Temple photo").performClick()
            rule.onNodeWithContentDescription("Close").assertIsDisplayed().performClick()
            rule.onNodeWithContentDescription("Close").assertDoesNotExist()
            // Back closes it too.
            rule.onNodeWithText("Temple photo").performClick()
            rule.onNodeWithContentDescription("Close").assertIsDisplayed()
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithContentDescription("Close").assertDoesNotExist()
            // Minimizing closes it too, and a connected PC returns to the idle image.
            startHub()
            pc.join(8765)
            // Joining only opens the link, so the test waits until the hub lists a participant
            // named Wall.
            rule.waitUntil(10_000) { CastRuntime.participants.value.any { it.name == "Wall" } }
            rule.onNodeWithText("Temple photo").performClick()
            rule.waitUntil(10_000) { pc.received.any { it["type"] == JsonPrimitive("showImage") } }
            // The wall has fetched the photo, so no request is still being served when it is removed.
            rule.waitUntil(10_000) { CastRuntime.server.value?.registry?.all()?.any { it.lastState == "FILE" } == true }
            rule.onNodeWithContentDescription("Close").assertIsDisplayed()
            // Cleared so that the idle check only sees messages sent after minimizing.
            pc.received.clear()
            // CREATED takes the activity through onStop, as minimizing does.
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            rule.waitUntil(10_000) { pc.received.any { it["type"] == JsonPrimitive("idle") } }
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            // After resuming, the viewer must already be closed.
            rule.onNodeWithContentDescription("Close").assertDoesNotExist()
        } finally {
            // Stops the PC and removes the item even when an assertion fails.
            pc.stop()
            lib.remove("t1")
        }
    }
}
