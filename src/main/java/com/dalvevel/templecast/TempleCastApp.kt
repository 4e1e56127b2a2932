package com.dalvevel.templecast

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import com.dalvevel.templecast.library.MediaLibrary
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.SettingsStore

/**
 * Implementing ImageLoaderFactory makes Coil build its shared ImageLoader through newImageLoader.
 */
class TempleCastApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // One-time wiring of the shared runtime: context, media library and settings store.
        CastRuntime.initContext(this)
        CastRuntime.initLibrary(MediaLibrary(this))
        CastRuntime.initSettings(SettingsStore(this))
    }

    // Coil image loader with VideoFrameDecoder registered so video files can be decoded.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(VideoFrameDecoder.Factory()) }
            .crossfade(true)
            .build()
}
