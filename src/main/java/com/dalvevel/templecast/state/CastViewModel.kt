package com.dalvevel.templecast.state

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvevel.templecast.library.MediaItem
import com.dalvevel.templecast.library.MediaType
import com.dalvevel.templecast.library.Thumbnailer
import com.dalvevel.templecast.net.Participant
import com.dalvevel.templecast.net.PcEndpoint
import com.dalvevel.templecast.net.SavedPc
import com.dalvevel.templecast.player.LocalPreviewPlayer
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one place the screens act through: the hub's state, the PCs, chat, settings, the media
 * library and what the wall shows.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CastViewModel(app: Application) : AndroidViewModel(app) {

    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    // ---- the hub ----
    val started: StateFlow<Boolean> = ManagerPresenceFlow(CastRuntime.server).state(false)
    val sharing: StateFlow<Boolean> = StatusActiveFlow(Broadcaster.streamStatus).state(false)
    val streamStatus: StateFlow<String> = Broadcaster.streamStatus
    val connection: StateFlow<ConnectionState> =
        CastRuntime.server.flatMapLatest { flow { emitConnection(it) } }.state(ConnectionState())
    /** "host:port" of each saved PC with a live link. */
    val pcConnected: StateFlow<Set<String>> =
        CastRuntime.server.flatMapLatest { flow { emitConnected(it) } }.state(emptySet())
    /** The friendly error of each saved PC ("host:port") whose last dial failed. */
    val pcErrors: StateFlow<Map<String, String>> =
        CastRuntime.server.flatMapLatest { flow { emitErrors(it) } }.state(emptyMap())
    private val _advertisedName = MutableStateFlow<String?>(null)
    /** The name this hub is advertised under on the network. */
    val advertisedName: StateFlow<String?> = _advertisedName.asStateFlow()

    // ---- PCs ----
    /** Hosts (lowercase) already remembered as last seen; filled by [PcDiscoveryCollector]. */
    internal val rememberedHosts: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    val discoveredPcs: StateFlow<List<PcEndpoint>> = CastRuntime.pcDiscovery.pcs
    val knownPcs: StateFlow<List<PcEndpoint>> =
        combine(CastRuntime.lastSeenPcs.flow, CastRuntime.pcDiscovery.pcs) { last, found -> knownPcs(last, found) }
            .state(emptyList())
    val savedPcs: StateFlow<List<SavedPc>> = CastRuntime.savedPcs.flow.state(emptyList())

    // ---- chat ----
    val chat: StateFlow<List<CastRuntime.ChatLine>> = CastRuntime.chat
    val participants: StateFlow<List<Participant>> = CastRuntime.participants

    // ---- settings ----
    val settings: StateFlow<SettingsSnapshot> = CastRuntime.settings.flow.state(SettingsSnapshot())

    // ---- the library and the wall ----
    val library = CastRuntime.library
    private val _output = MutableStateFlow(OutputState())
    private val _viewingMedia = MutableStateFlow<ViewingMedia?>(null)
    val viewingMedia: StateFlow<ViewingMedia?> = _viewingMedia.asStateFlow()
    /** What the wall shows: the open item, or LIVE while the screen is shared. */
    val output: StateFlow<OutputState> = combine(_output, sharing) { out, live ->
        if (live) out.copy(mode = OutputMode.LIVE, live = true) else out
    }.state(OutputState())
    private var player: LocalPreviewPlayer? = null
    /** The local preview of an open video, made when the first one opens. */
    val preview: LocalPreviewPlayer
        get() = player ?: LocalPreviewPlayer(getApplication()).also { player = it }

    /** Each value asks the activity for the user's screen-capture consent. */
    val reproject: Flow<Unit> = Broadcaster.consentRequests

    init {
        viewModelScope.launch { CastRuntime.pcDiscovery.pcs.collect(PcDiscoveryCollector(this@CastViewModel, viewModelScope)) }
        viewModelScope.launch { _advertisedName.value = firstAdvertisedName() }
        // After a power cut the app starts again and resumes sharing on its own.
        viewModelScope.launch { if (CastRuntime.settings.flow.first().autoShareOnLaunch) startShare() }
    }

    // ---- PCs ----
    fun addPc(host: String, port: Int, code: String) {
        viewModelScope.launch { com.dalvevel.templecast.state.addPc(host.trim(), port, code) }
    }

    /** Saves the PC of a `templecast://pair?…` link; false when the link is not one. */
    fun addPcFromLink(link: String): Boolean {
        val pc = SavedPcStore.parsePairLink(link.trim()) ?: return false
        viewModelScope.launch { com.dalvevel.templecast.state.addPcFromLink(pc) }
        return true
    }

    /** Saves a found PC with its pairing code and remembers it as the last paired one. */
    fun pairWith(pc: PcEndpoint, code: String) {
        CastRuntime.lastPairedPcHost = pc.host
        viewModelScope.launch {
            com.dalvevel.templecast.state.pairWith(pc)
            CastRuntime.savedPcs.save(SavedPc(pc.host, pc.port, code.trim(), pc.name))
        }
    }

    fun removePc(pc: SavedPc) {
        viewModelScope.launch { com.dalvevel.templecast.state.removePc(pc) }
    }

    fun refreshPcs() {
        viewModelScope.launch {
            runCatching { refreshPcDiscovery() }
            seedPcDiscovery()
        }
    }

    // ---- share and the wall ----
    fun startShare() = Broadcaster.requestShare()
    fun stopShare() = Broadcaster.stop()

    /** The wall returns to the idle image. */
    fun showIdle() {
        CastRuntime.server.value?.idle()
        _output.value = OutputState()
    }

    /** Opens a library item here and on the wall. */
    fun openMedia(item: MediaItem) {
        val file = File(library.mediaDir, item.fileName)
        val isVideo = item.type == MediaType.VIDEO
        _viewingMedia.value = ViewingMedia(Uri.fromFile(file), isVideo, item.displayName)
        _output.value = OutputState(OutputMode.FILE, item.fileName, 0L)
        val server = CastRuntime.server.value
        if (isVideo) {
            preview.preview(file)
            server?.play(item.fileName)
        } else {
            server?.showImage(item.fileName, settings.value.imageFit)
        }
    }

    fun pause() {
        preview.pause()
        CastRuntime.server.value?.pause()
    }

    fun resume() {
        preview.resume()
        CastRuntime.server.value?.resume()
    }

    /** Moves the open video by [deltaMs] (Back 10s is -10 000). */
    fun seekBy(deltaMs: Long) {
        val to = (preview.exo.currentPosition + deltaMs).coerceAtLeast(0L)
        preview.seekTo(to)
        CastRuntime.server.value?.seek(to)
        _output.value = _output.value.copy(positionMs = to)
    }

    /** Closes the viewer; the wall returns to the idle image. */
    fun closeViewer() {
        player?.stop()
        _viewingMedia.value = null
        showIdle()
    }

    // ---- the library ----
    /** Copies a picked photo or video into the library under its content hash. */
    fun importMedia(uri: Uri, category: String) {
        viewModelScope.launch(Dispatchers.IO) { import(uri, category) }
    }

    internal suspend fun import(uri: Uri, category: String): MediaItem? = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        val resolver = app.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: hash
        val mime = resolver.getType(uri).orEmpty()
        val isVideo = mime.startsWith("video/") ||
            name.substringAfterLast('.', "").lowercase() in setOf("mp4", "mkv", "mov", "webm", "3gp")
        val ext = name.substringAfterLast('.', if (isVideo) "mp4" else "jpg").lowercase()
        val fileName = "$hash.$ext"
        val file = File(library.mediaDir, fileName)
        if (!file.exists()) file.writeBytes(bytes)
        val thumb = if (!settings.value.autoThumbnails) "" else Thumbnailer(app, library).let {
            if (isVideo) it.fromVideo(file, hash) else it.fromImage(file, hash)
        }
        val item = MediaItem(
            id = hash, fileName = fileName, displayName = name.substringBeforeLast('.'),
            category = category, thumbnailPath = thumb,
            type = if (isVideo) MediaType.VIDEO else MediaType.IMAGE, hash = hash,
        )
        library.upsert(item)
        item
    }

    fun removeMedia(item: MediaItem) = library.remove(item.id)

    // ---- chat ----
    fun sendChat(text: String, to: String = "all") {
        CastRuntime.server.value?.sendChat(text, to)
    }

    /** The lines on screen were seen: mark them read here and tell the others. */
    fun markChatSeen() {
        val ids = CastRuntime.unreadIncomingIds()
        if (ids.isEmpty()) return
        CastRuntime.markOwnRead(ids)
        CastRuntime.server.value?.markChatRead(ids)
    }

    fun clearChat() = CastRuntime.clearChat()

    // ---- settings ----
    fun setString(key: String, value: String) { viewModelScope.launch { CastRuntime.settings.setString(key, value) } }
    fun setInt(key: String, value: Int) { viewModelScope.launch { CastRuntime.settings.setInt(key, value) } }
    fun setBool(key: String, value: Boolean) { viewModelScope.launch { CastRuntime.settings.setBool(key, value) } }

    override fun onCleared() {
        player?.release()
    }
}
