/*
 * Drives the CastViewModel that ViewModelProvider returns for a Robolectric-built MainActivity,
 * and checks its effects on the media library, a loopback TestHub, PC discovery, chat and
 * settings. A new activity and model are made before each test. Only tests that need a hub create
 * one, and teardown stops it before taking the activity down. Tests that import media remove it
 * again at the end, since the library's files outlive the test.
 */
package com.dalvevel.templecast.state

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.dalvevel.templecast.MainActivity
import com.dalvevel.templecast.TestHub
import com.dalvevel.templecast.library.MediaLibrary
import com.dalvevel.templecast.net.Idle
import com.dalvevel.templecast.net.ShowImage
import com.dalvevel.templecast.net.Welcome
import com.dalvevel.templecast.nextOf
import com.dalvevel.templecast.waitFor
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.WallPc

/** The view model as the app creates it, acting on the hub, the library and the settings. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CastViewModelTest {
    /**
     * Rebuilt for each test by openApp and torn down by closeApp.
     */
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var model: CastViewModel
    /**
     * Stays null unless a test starts a hub, so closeApp stops one only when it exists.
     */
    private var hub: TestHub? = null

    @Before
    fun openApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The provider is keyed to the activity, so this returns the activity-scoped instance
        // instead of a model built outside the app's path.
        model = ViewModelProvider(activity.get())[CastViewModel::class.java]
    }

    @After
    fun closeApp() {
        hub?.stop()
        // The hub stops before the activity goes down. The looper is then idled so that work
        // posted during teardown runs before the next test.
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun photo(): Uri {
        val file = File(activity.get().cacheDir, "diya.png")
        // A 32×24 bitmap filled with one opaque colour, written as PNG into the cache directory
        // and handed over as a file Uri for import.
        val bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF9900.toInt()) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun importedPhotoIsListedInItsCategoryAndSurvivesARestart() {
        val item = runBlocking { model.import(photo(), "Deity Images") }!!
        assertEquals(listOf(item), model.library.byCategory("Deity Images"))
        assertTrue(File(model.library.mediaDir, item.fileName).isFile)
        // A new MediaLibrary on the same context still lists the item, which shows it was
        // persisted, as if after a restart.
        assertEquals(listOf(item), MediaLibrary(activity.get()).byCategory("Deity Images"))
        model.removeMedia(item)
        // After removeMedia, a freshly loaded library is empty.
        assertTrue(MediaLibrary(activity.get()).items.value.isEmpty())
    }

    @Test
    fun openingAnImageShowsItOnTheWallAndClosingReturnsToIdle() {
        val item = runBlocking { model.import(photo(), "Announcements") }!!
        hub = TestHub()
        val pc = hub!!.join("pc1", "pc", "Wall")
        pc.nextOf<Welcome>()
        // Opening media before pc1 is in the registry could leave no wall to send to.
        waitFor("the PC registered") { hub!!.server.registry.get("pc1") }
        model.openMedia(item)
        assertTrue(pc.nextOf<ShowImage>().url.endsWith("/media/${item.fileName}"))
        // waitFor yields the block's first non-null result; takeIf keeps it null until the mode
        // reaches FILE.
        assertEquals(OutputMode.FILE, waitFor("FILE") { model.output.value.mode.takeIf { it == OutputMode.FILE } })
        model.closeViewer()
        pc.nextOf<Idle>()
        assertEquals(null, model.viewingMedia.value)
        waitFor("IDLE") { model.output.value.takeIf { it.mode == OutputMode.IDLE } }
        model.removeMedia(item)
    }

    @Test
    fun discoveredPcIsRememberedOncePerHost() {
        hub = TestHub()
        // A WallPc answering the beacon on 8766, so the sweep can find it on loopback.
        val pc = WallPc(name = "Hall PC", port = 9768, beaconPort = 8766).apply { start() }
        try {
            // The sweep runs off the test thread so that the poll below can watch the remembered
            // list fill.
            GlobalScope.launch { CastRuntime.pcDiscovery.sweepNow() }
            waitFor("the PC remembered") {
                runBlocking { CastRuntime.lastSeenPcs.flow.first() }.filter { it.host == "127.0.0.1" }.takeIf { it.isNotEmpty() }
            }.let { assertEquals(listOf("Hall PC"), it.map { seen -> seen.name }) }
            // rememberedHosts is a set, so repeated sightings of the PC still give one entry.
            assertEquals(setOf("127.0.0.1"), model.rememberedHosts)
        } finally {
            pc.stop()
        }
    }

    @Test
    fun chatWithNobodyConnectedIsNotDelivered() {
        hub = TestHub()
        // Chat lives in CastRuntime for the whole process, so lines from earlier tests are dropped
        // first.
        CastRuntime.clearChat()
        model.sendChat("Aarti at seven", "all")
        val lines = model.chat.value
        // Two lines come back: the sent text, flagged mine, and the not-delivered notice, not
        // flagged mine.
        assertEquals(listOf("Aarti at seven", "Not delivered — nobody is connected right now."), lines.map { it.text })
        assertEquals(listOf(true, false), lines.map { it.mine })
    }

    @Test
    fun settingsChangeComesBack() {
        model.setString("deviceName", "Hall tablet")
        // The settings flow updates asynchronously, so the new name is polled for.
        waitFor("the new name") { model.settings.value.takeIf { it.deviceName == "Hall tablet" } }
    }
}
