/*
 * Holds the media list in a state flow, seeded from the JSON index at construction; each mutation
 * publishes a new sorted list before saving, and categories and byCategory read the current list.
 */
package com.dalvevel.templecast.library

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Local persistent library of imported media.
 *
 * Files live in app-specific storage (`getExternalFilesDir(null)`), so they survive
 * process death and reboots but are removed on uninstall. The JSON index is rewritten
 * on every mutation.
 */
class MediaLibrary(context: Context) {

    val mediaDir: File = File(context.getExternalFilesDir(null), "media").apply { mkdirs() }
    val thumbDir: File = File(context.getExternalFilesDir(null), "thumbs").apply { mkdirs() }
    private val indexFile = File(context.getExternalFilesDir(null), "library.json")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    /**
     * Runs loadIndex during construction, so indexFile and json must stay declared above this
     * line.
     */
    private val _items = MutableStateFlow(loadIndex())
    val items: StateFlow<List<MediaItem>> = _items.asStateFlow()

    /** Categories: the defaults plus any user-created ones already in the library. */
    val categories: List<String>
        get() = (DEFAULT_CATEGORIES + _items.value.map { it.category }).distinct()

    /**
     * A missing or unreadable index gives an empty library, and the next save overwrites it.
     */
    private fun loadIndex(): List<MediaItem> = try {
        if (indexFile.exists())
            json.decodeFromString<LibraryIndex>(indexFile.readText()).items else emptyList()
    } catch (e: Exception) { emptyList() }

    @Synchronized
    fun upsert(item: MediaItem) {
        // Dropping any entry with the same id makes this insert-or-replace; sorting ignores case,
        // so "aarti" precedes "Bhajan".
        _items.value = (_items.value.filterNot { it.id == item.id } + item)
            .sortedBy { it.displayName.lowercase() }
        save()
    }

    @Synchronized
    fun remove(id: String) {
        // An unknown id deletes nothing but still rewrites the index.
        _items.value.firstOrNull { it.id == id }?.let { item ->
            File(mediaDir, item.fileName).delete()
            if (item.thumbnailPath.isNotEmpty()) File(item.thumbnailPath).delete()
        }
        _items.value = _items.value.filterNot { it.id == id }
        save()
    }

    /**
     * A null category returns every item.
     */
    fun byCategory(category: String?): List<MediaItem> =
        if (category == null) _items.value else _items.value.filter { it.category == category }

    private fun save() {
        // Write failures are ignored, so memory can differ from disk.
        try { indexFile.writeText(json.encodeToString(LibraryIndex(_items.value))) } catch (_: Exception) {}
    }

    companion object {
        val DEFAULT_CATEGORIES = listOf("Aartis", "Bhajans", "Deity Images", "Announcements")
    }
}
